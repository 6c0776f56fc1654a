/*
 * Stand-in for pdfium-android's com.shockwave.pdfium.PdfDocument (the served library carries
 * native code that does not load on the JVM): an open PDF held by Apache PDFBox.
 */
package com.shockwave.pdfium;

import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfDocument {

	final PDDocument document;

	final ParcelFileDescriptor fd;

	PdfDocument(PDDocument document, ParcelFileDescriptor fd) {
		this.document = document;
		this.fd = fd;
	}
}
