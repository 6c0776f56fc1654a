/*
 * Stand-in for the Radaee PDF library's com.radaee.pdf.Global (commercial, native code, not
 * served). Init only marks the library ready; pages are rendered by Apache PDFBox (see Document).
 */
package com.radaee.pdf;

import android.app.Activity;

public class Global {

	private static boolean initialized;

	public static boolean Init(Activity activity) {
		initialized = true;
		return true;
	}

	public static boolean isInitialized() {
		return initialized;
	}
}
