/*
 * Adds no behaviour of its own; the AttributeSet constructor is the one layout inflation calls
 * when the view is named in XML.
 */
package com.evrorex.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The app's view flipper, one page per child; used from layouts (camera viewer).
 */
public class ABViewFlipper extends ViewFlipper {

	public ABViewFlipper(Context context) {
		super(context);
	}

	public ABViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
