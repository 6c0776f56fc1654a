/*
 * Two no-argument callbacks, one for resume and one for pause, with no result.
 */
package com.evrorex.ui.framework;

/**
 * Hears the resume and pause of the activity it is set on.
 */
public interface OnActivityStateChange {

	void resume();

	void pause();
}
