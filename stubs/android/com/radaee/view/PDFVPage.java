/*
 * Stand-in for the Radaee PDF library's com.radaee.view.PDFVPage: one page shown in a reader.
 */
package com.radaee.view;

public class PDFVPage {

	private final int pageno;

	public PDFVPage(int pageno) {
		this.pageno = pageno;
	}

	public int GetPageNo() {
		return pageno;
	}
}
