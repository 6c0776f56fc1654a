/*
 * Stand-in for pdfium-android's com.shockwave.pdfium.PdfiumCore (native code, does not load on the
 * JVM): opens documents and renders pages with Apache PDFBox. Sizes are in points (1/72 inch).
 */
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PdfiumCore {

	public PdfiumCore(Context context) {
	}

	public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
		InputStream in = new FileInputStream(fd.getFileDescriptor());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		// Unlike pdfium-android, the whole file is first read into memory and the document is held
		// by PDFBox.
		return new PdfDocument(PDDocument.load(bytes.toByteArray()), fd);
	}

	/** Closes the document and the descriptor that it was opened from. */
	public void closeDocument(PdfDocument doc) {
		try {
			doc.document.close();
			doc.fd.close();
		} catch (IOException ex) {
			android.util.Log.e("PdfiumCore", "Cannot close document: " + ex.getMessage());
		}
	}

	/** Pages need no opening with PDFBox; returns the page index. */
	public long openPage(PdfDocument doc, int pageIndex) {
		return pageIndex;
	}

	public int getPageCount(PdfDocument doc) {
		return doc.document.getNumberOfPages();
	}

	/**
	 * The size comes from the crop box even without openPage; pdfium-android returns 0 for a page
	 * that was not opened first.
	 */
	public int getPageWidthPoint(PdfDocument doc, int index) {
		PDPage page = doc.document.getPage(index);
		return (int) (page.getRotation() % 180 == 0 ? page.getCropBox().getWidth() : page.getCropBox().getHeight());
	}

	public int getPageHeightPoint(PdfDocument doc, int index) {
		PDPage page = doc.document.getPage(index);
		return (int) (page.getRotation() % 180 == 0 ? page.getCropBox().getHeight() : page.getCropBox().getWidth());
	}

	/**
	 * Renders the page scaled to width x height and draws it into the bitmap at (startX, startY).
	 */
	public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY, int drawSizeX, int drawSizeY) {
		try {
			float scale = drawSizeX / (float) getPageWidthPoint(doc, pageIndex);
			BufferedImage image = new PDFRenderer(doc.document).renderImage(pageIndex, scale);
			int w = image.getWidth();
			int h = image.getHeight();
			int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
			Bitmap page = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
			new Canvas(bitmap).drawBitmap(Bitmap.createScaledBitmap(page, drawSizeX, drawSizeY, true), startX, startY, null);
		} catch (IOException ex) {
			android.util.Log.e("PdfiumCore", "Cannot render page " + pageIndex + ": " + ex.getMessage());
		}
	}
}
