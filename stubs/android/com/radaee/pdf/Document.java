/*
 * Stand-in for the Radaee PDF library's com.radaee.pdf.Document: opens a PDF file with Apache
 * PDFBox (a served Java PDF package) and renders its pages into Android bitmaps.
 */
package com.radaee.pdf;

import android.graphics.Bitmap;
import android.util.Log;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.File;

public class Document {

	private PDDocument document;
	private PDFRenderer renderer;

	/**
	 * Opens the file; 0 on success, -1 when it cannot be read as a PDF, -2 when the password is
	 * wrong or missing.
	 */
	public int Open(String path, String password) {
		Close();
		try {
			document = password != null ? PDDocument.load(new File(path), password) : PDDocument.load(new File(path));
			renderer = new PDFRenderer(document);
			return 0;
		} catch (org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException ex) {
			Log.e("Document", "Wrong password for " + path);
			return -2;
		} catch (Exception ex) {
			Log.e("Document", "Cannot open " + path + ": " + ex.getMessage());
			return -1;
		}
	}

	public boolean IsOpened() {
		return document != null;
	}

	/** Number of pages, 0 when no document is open. */
	public int GetPageCount() {
		return document != null ? document.getNumberOfPages() : 0;
	}

	public float GetPageWidth(int pageno) {
		PDRectangle box = document.getPage(pageno).getCropBox();
		int rotation = document.getPage(pageno).getRotation();
		return rotation % 180 == 0 ? box.getWidth() : box.getHeight();
	}

	public float GetPageHeight(int pageno) {
		PDRectangle box = document.getPage(pageno).getCropBox();
		int rotation = document.getPage(pageno).getRotation();
		return rotation % 180 == 0 ? box.getHeight() : box.getWidth();
	}

	/**
	 * Renders a page (0-based) scaled to the given width in pixels.
	 */
	public Bitmap RenderPage(int pageno, int width) {
		if (document == null || pageno < 0 || pageno >= GetPageCount()) {
			return null;
		}
		try {
			float scale = width / GetPageWidth(pageno);
			BufferedImage image = renderer.renderImage(pageno, scale);
			return toBitmap(image);
		} catch (Exception ex) {
			Log.e("Document", "Cannot render page " + pageno + ": " + ex.getMessage());
			return null;
		}
	}

	static Bitmap toBitmap(BufferedImage image) {
		int w = image.getWidth();
		int h = image.getHeight();
		int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	public void Close() {
		if (document != null) {
			try {
				document.close();
			} catch (Exception ignore) {
			}
		}
		document = null;
		renderer = null;
	}
}
