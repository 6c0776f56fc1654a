/*
 * Thresholds are in pixels and pixels per second. onDown claims every gesture so the detector goes
 * on to report flings, and onFling then picks next, previous or nothing, calling the flipper's
 * show method before its matching update method.
 */
package com.evrorex.ui.helper;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.evrorex.ui.framework.BaseActivity;

/**
 * Swipes on the image viewer: right to left shows the next image, left to right the previous.
 */
public class SwipeGestureHandler extends GestureDetector.SimpleOnGestureListener {

	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	private BaseActivity baseActivity;
	private ImageFlipper imageFlipper;

	public SwipeGestureHandler(BaseActivity baseActivity, ImageFlipper imageFlipper) {
		this.baseActivity = baseActivity;
		this.imageFlipper = imageFlipper;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Too much vertical drift or too slow a horizontal fling is ignored: a fling at 150 px/s,
		// or one that drifts 300 px up or down, does nothing.
		if (e1 == null || e2 == null || Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH || Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY) {
			return false;
		}
		// Example: a fling from x 400 to x 250 covers 150 px leftward, more than 120, so the next
		// image is shown.
		if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {
			this.imageFlipper.showNext();
			this.imageFlipper.showNextUpdate();
			return true;
		}
		if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {
			this.imageFlipper.showPrevious();
			this.imageFlipper.showPreviousUpdate();
			return true;
		}
		return false;
	}
}
