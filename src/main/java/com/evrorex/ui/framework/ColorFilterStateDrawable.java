package com.evrorex.ui.framework;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/*
 * Applies a color filter to the given image depending on whether the drawable
 * is in the pressed/selected state or not.
 */
public class ColorFilterStateDrawable extends LayerDrawable {
	private int normalColor;
	private int selectedColor;
	private boolean hasActive = false;
	
	/**
	 * Bitmap that we will alter the color of and return for the default state.
	 * 
	 * @param bmp
	 * @param normalColor - Color to show in the non-active/non-pressed state
	 * @param selectedColor - Color to show in the pressed/active state
	 * 
	 */
	public ColorFilterStateDrawable(Bitmap bmp, int normalColor, int selectedColor) {
		// A single layer: state changes only swap the tint, since hasActive stays false.
		super(new Drawable[] {
				   new BitmapDrawable(null,bmp)
				});
		
		this.normalColor = normalColor;
		this.selectedColor = selectedColor;
	}
	
	/**
	 * ColorFilterStateDrawable constructor.  Provide us with two bitmaps to build the state with.  
	 * 
	 * @param bmp
	 * @param pressedBmp
	 * @param normalColor
	 * @param selectedColor
	 */
	public ColorFilterStateDrawable(Bitmap bmp, Bitmap pressedBmp, int normalColor, int selectedColor){
		super(new Drawable[] {
				   new BitmapDrawable(null,bmp),
				   new BitmapDrawable(null,pressedBmp)
				});
		
		this.normalColor = normalColor;
		this.selectedColor = selectedColor;
		
		hasActive = true;
		
		// The pressed layer starts hidden, so only the normal bitmap shows until a pressed or
		// selected state arrives.
		getDrawable(1).setAlpha(0);
	}
	
	public ColorFilterStateDrawable(Drawable[] layers) {
		super(layers);
	}

	@Override
	protected boolean onStateChange(int[] stateSet) {
		// Pressed or selected anywhere in the set gives the selected look; any other set, an empty
		// one too, gives the normal look.
		boolean active = false;
		for (int state: stateSet) {
			active |= state == android.R.attr.state_pressed || state == android.R.attr.state_selected;
		}
		if (active) {
			if (hasActive){
				getDrawable(0).setAlpha(0);
				getDrawable(1).setAlpha(255);
			}
	        	 
			// SRC_ATOP tints only the opaque pixels of the bitmap and keeps its transparency.
			super.setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
		}
		else {
			if (hasActive){
				getDrawable(0).setAlpha(255);
				getDrawable(1).setAlpha(0);
			}
	        	 
			super.setColorFilter(normalColor, PorterDuff.Mode.SRC_ATOP);
		}

		return super.onStateChange(stateSet);
	}

	@Override
	public boolean isStateful() {
		return true;
	}
}
