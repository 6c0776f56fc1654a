/*
 * A ViewPager that stores three values for its owner: an OnFlip callback taking a page index, an
 * intent URI and a pagination flag. IntroActivity sets the URI and turns pagination on. The pager
 * logic itself comes from ViewPager unchanged.
 */
package com.evrorex.ui.intro;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class IntroFlipper extends ViewPager {
	
	private OnFlip onFlip;
	private Uri intentUri;
	private boolean pagination;
	
	public IntroFlipper(Context context) {
		super(context);
	}

	public IntroFlipper(Context context, AttributeSet attrs) { 
		super(context, attrs);
	}

	public OnFlip getOnFlip() {
		return onFlip;
	}

	public void setOnFlip(OnFlip onFlip) {
		this.onFlip = onFlip;
	}

	public Uri getIntentUri() {
		return intentUri;
	}

	public void setIntentUri(Uri intentUri) {
		this.intentUri = intentUri;
	}

	public boolean isPagination() {
		return pagination;
	}

	public void setPagination(boolean pagination) {
		this.pagination = pagination;
	}

	public interface OnFlip {
		public void flip(int index);
	}

}
