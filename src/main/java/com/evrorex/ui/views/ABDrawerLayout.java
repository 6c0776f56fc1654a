/*
 * Swaps DrawerLayout's scrim and elevation for a sliding effect. The listener records the slide
 * offset, and drawChild repositions each child before it is drawn. The content shifts right by the
 * visible drawer width, while the drawer is clipped to that width, starts up to 50dp further left
 * and has a 10dp shadow view at its right edge.
 */
package com.evrorex.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.evrorex.R;
import com.evrorex.service.util.ConvertHelper;

public class ABDrawerLayout extends DrawerLayout {

	public ABDrawerLayout(Context context) {
		super(context);

		addDrawerListener(shadowListener);
		// A transparent scrim and zero elevation leave the custom shadow as the only depth cue.
		setScrimColor(0x00000000);
		setDrawerElevation(0f);
	}

	public ABDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		addDrawerListener(shadowListener);
		setScrimColor(0x00000000);
		setDrawerElevation(0f);
 	}

	public ABDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		addDrawerListener(shadowListener);
		setScrimColor(0x00000000);
		setDrawerElevation(0f);
	}

	private View shadowView;
	/**
	 * Fraction of the drawer slid in, from 0 (closed) to 1 (open), as reported by onDrawerSlide.
	 */
	private float slideOffset = 0.0f;

	private final ShadowDrawerListener shadowListener = new ShadowDrawerListener();

	/**
	 * Stays 0 until the drawer is first drawn, so until then the content is not shifted.
	 */
	private int drawerWidth = 0;

	private void drawSlidingDrawer(Canvas canvas, View child) {
		// Uses the drawer width measured on the previous draw
		float visibleWidth = slideOffset * drawerWidth;
		if(isContentView(child)) {
            child.setX(visibleWidth);
		}
		else {

			drawerWidth = child.getWidth();
			// At slideOffset 0.5 the drawer sits 25dp left of its resting place; fully open gives
			// 0.
			float xOffset = -(1.0f - slideOffset) * ConvertHelper.pixelsFromDip(50.0f, child.getContext());

			canvas.clipRect(0f,0f,visibleWidth, getHeight());

            child.setX(xOffset);

			// A new shadow is added as the drawer's last child when none exists or it belongs to
			// another parent.
			if(shadowView == null || shadowView.getParent() != child) {
				shadowView = new View(getContext());
				shadowView.setBackgroundResource(R.drawable.shadow);

				((ViewGroup)child).addView(shadowView);
			}

			int shadowWidth = ConvertHelper.pixelsFromDip(10.0f, child.getContext());
			// xOffset is negative or zero, so this adds its size; with right 300 and xOffset -25,
			// startX is 325.
			int startX = child.getRight() - (int)xOffset;

			shadowView.layout(startX - shadowWidth, 0, startX , getHeight());
		}




	}

	private boolean isContentView(View view) {
		// The content view has no gravity in its DrawerLayout params, while drawers carry an edge
		// gravity.
		return ((DrawerLayout.LayoutParams) view.getLayoutParams()).gravity == Gravity.NO_GRAVITY;
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		drawSlidingDrawer(canvas, child);
		return super.drawChild(canvas, child, drawingTime);
	}

	class ShadowDrawerListener implements DrawerLayout.DrawerListener {

		@Override
		public void onDrawerOpened(View arg0) {
		}

		@Override
		public void onDrawerSlide(View arg0, float arg1) {
			slideOffset = arg1;
		}

		@Override
		public void onDrawerStateChanged(int arg0) {
		}

		@Override
		public void onDrawerClosed(View arg0) {
		}
		
	}
	
}
