/*
 * Extends ViewPager to hold an intent URI and a flip listener for callers. setPagination does
 * nothing, and OnFlipListener declares no methods.
 */
package com.evrorex.ui.tutorial;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class TutorialFlipper extends ViewPager
{
	
	public interface OnFlipListener {
		
	}
	
	public TutorialFlipper(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public TutorialFlipper(Context context)
	{
		super(context);
	}

	public void setPagination(boolean visible) {
	}
	/**
	 * Only stored and returned here; the activity navigates with its own copy of the URI.
	 */
	private Uri intentUri;
	private OnFlipListener onFlipListener;
	

	public Uri getIntentUri()
	{
		return intentUri;
	}

	public OnFlipListener getOnFlip()
	{
		return onFlipListener;
	}

	public void setIntentUri(Uri intentUri)
	{
		this.intentUri = intentUri;
	}

	
	public void setOnFlip(OnFlipListener onFlipListener)
	{
		this.onFlipListener = onFlipListener;
	}
	
}
