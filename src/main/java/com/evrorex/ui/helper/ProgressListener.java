/*
 * One callback per progress step, taking a percentage and returning nothing.
 */
package com.evrorex.ui.helper;

/**
 * Hears how far a download has got, in percent.
 */
public interface ProgressListener {

	void progressUpdate(int percent);
}
