package com.evrorex.ui.views;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * This class is an image view that provides a square to center the provided content depending on
 * the scale type in the xml.
 */
public class SquareImageView extends AppCompatImageView {
	public SquareImageView(final Context context) {
		super(context);
	}

	public SquareImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The height always equals the measured width, whatever height the parent allows. The
		// drawable is then placed inside that square according to the scale type.
		this.setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}
