/*
 * Callbacks a renderer reports through; ImageRenderer sends click then dismiss on a tap, and
 * success or failure once per render.
 */
package com.evrorex.ui.builder.ads;

/**
 * How a renderer reports back to AdHelper: the ad showed (with or without its own close button),
 * failed to load (no fill), was dismissed or was tapped.
 */
public interface AdEventDelegate {

	void success(boolean closeButtonShown);

	void failure();

	void dismiss();

	void click();
}
