/*
 * One callback with no arguments or result: implementers learn only that loading ended.
 */
package com.evrorex.ui.fragments;

/**
 * Told when a screen's content has finished loading, so its progress view can go.
 */
public interface OnEndProgressCallBackListener {

	void onProgressEnd();
}
