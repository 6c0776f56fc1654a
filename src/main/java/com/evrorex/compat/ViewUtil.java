/*
 * Sets a view's background through whichever method the running API level has.
 */
package com.evrorex.compat;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/**
 * View calls whose name changed between API levels.
 */
public class ViewUtil {

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static void setBackgroundDrawable(View view, Drawable drawable) {
		// setBackground exists from API 16; older devices use the deprecated
		// setBackgroundDrawable, which the two suppressions allow.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}
}
