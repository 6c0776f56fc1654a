/*
 * Makes the drawables used for tab icons, tab backgrounds and module backgrounds. Icons are config
 * images with an optional tint. Unselected tabs get a flat colour, and the selected tab gets that
 * colour with a white strip laid along its bottom edge. The class keeps no state, so the singleton
 * can be shared freely.
 */
package com.evrorex.ui.builder.navigation;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import com.evrorex.service.util.ImageStatic;

/**
 * Builds the drawables of the action bar tabs and module backgrounds from config images and
 * colours.
 */
public class DrawableHelper {

	/**
	 * Height in pixels of the bar under a selected tab.
	 */
	private static final int SELECTED_BAR_HEIGHT = 6;

	private static DrawableHelper instance = new DrawableHelper();

	private DrawableHelper() {
	}

	public static DrawableHelper getInstance() {
		return instance;
	}

	/**
	 * The config image of that name, tinted with the colour unless the colour is 0. A missing
	 * image gives a drawable that draws nothing, so tab icon states can still be set.
	 */
	public Drawable getBitmapDrawable(int tintColor, String imageName) {
		// The image comes from ImageStatic by name; the null second argument is passed as it
		// stands.
		Bitmap bitmap = ImageStatic.getInstance().getOptimizedImage(imageName, null);

		BitmapDrawable drawable = new BitmapDrawable(null, bitmap);
		if (tintColor != 0) {
			// SRC_ATOP keeps the image's transparency and paints its opaque pixels in the tint, so
			// the shape stays and only its colour changes.
			drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
		}
		return drawable;
	}

	/**
	 * Background of an unselected tab: the plain colour.
	 */
	public Drawable getColorDrawable(int color) {
		return new ColorDrawable(color);
	}

	/**
	 * Background of the selected tab: the colour with a light bar along its bottom edge.
	 */
	public Drawable getColorSelectedDrawable(int color) {
		GradientDrawable bar = new GradientDrawable();
		bar.setColor(Color.WHITE);

		// Layer 0 is the tab colour and layer 1 is the white bar on top of it.
		LayerDrawable drawable = new LayerDrawable(new Drawable[] { new ColorDrawable(color), bar });
		// Layer 1 keeps to the bottom edge and stretches across the full width.
		drawable.setLayerGravity(1, android.view.Gravity.BOTTOM | android.view.Gravity.FILL_HORIZONTAL);
		// The bar is SELECTED_BAR_HEIGHT pixels tall whatever the tab height is.
		drawable.setLayerHeight(1, SELECTED_BAR_HEIGHT);
		return drawable;
	}
}
