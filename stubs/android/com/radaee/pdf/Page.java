/*
 * Stand-in for the Radaee PDF library's com.radaee.pdf.Page; only the Annotation type, which the
 * reader's listener names, is used.
 */
package com.radaee.pdf;

public class Page {

	/** An annotation of a page; this stand-in reports none. */
	public class Annotation {
	}
}
