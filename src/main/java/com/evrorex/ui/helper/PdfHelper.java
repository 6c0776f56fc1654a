/*
 * An eagerly created singleton with no state; each call asks the library again.
 */
package com.evrorex.ui.helper;

import com.radaee.pdf.Global;

/**
 * Tells whether PDFs can be shown in the app's own viewer (the PDF library is present and has been
 * initialised by BaseActivity.onCreate); otherwise callers load a hosted document viewer.
 */
public class PdfHelper {

	private static PdfHelper instance = new PdfHelper();

	private PdfHelper() {

	}

	public static PdfHelper getInstance() {
		return instance;
	}

	public boolean isViewerSupported() {
		try {
			return Global.isInitialized();
		} catch (Throwable t) {
			return false;
		}
	}
}
