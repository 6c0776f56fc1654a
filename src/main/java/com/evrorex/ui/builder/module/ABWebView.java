/*
 * Passes every touch to an optional gesture detector and then to WebView's own handling, so swipes
 * can be detected while scrolling and links keep working.
 */
package com.evrorex.ui.builder.module;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * The web view of detail pages: touches also go to a gesture detector (swipe actions), when one
 * is set.
 */
public class ABWebView extends WebView {

	private GestureDetector gestureDetector;

	public ABWebView(Context context) {
		super(context);
	}

	public ABWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ABWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (this.gestureDetector != null) {
			// The detector's result is ignored and the event always goes on to WebView, so a
			// detected swipe never stops scrolling or taps.
			this.gestureDetector.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}
}
