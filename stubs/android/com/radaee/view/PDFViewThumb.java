/*
 * Stand-in for the Radaee PDF library's com.radaee.view.PDFViewThumb; only its listener type is
 * used (by com.radaee.util.PDFThumbView).
 */
package com.radaee.view;

public class PDFViewThumb {

	public interface PDFThumbListener {
		void OnPageClicked(int pageno);
	}
}
