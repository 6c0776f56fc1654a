/*
 * Stand-in for pdfium-android's com.shockwave.pdfium.PdfDocument (the served library carries
 * native code that does not load on the JVM): an open PDF held by Apache PDFBox.
 */
package com.shockwave.pdfium;

import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfDocument {

	final PDDocument document;

	PdfDocument(PDDocument document) {
		this.document = document;
	}
}
