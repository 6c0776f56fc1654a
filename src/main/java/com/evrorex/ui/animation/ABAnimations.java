/*
 * Holds one shared AlphaAnimation from transparent to opaque; every view started with FADE_IN uses
 * that same object.
 */
package com.evrorex.ui.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Shared view animations.
 */
public class ABAnimations {

	/** Fades a view in over 300 ms. */
	public static Animation FADE_IN = fadeIn();

	private static Animation fadeIn() {
		Animation animation = new AlphaAnimation(0f, 1f);
		animation.setDuration(300);
		return animation;
	}
}
