/*
 * Adds no behaviour of its own. The constructor passes the activity, flipper and end-of-animation
 * listener straight to IntroGestureHandler, giving module screens the intro's fling handling under
 * their own type.
 */
package com.evrorex.ui.builder.module;

import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.intro.IntroGestureHandler;
import com.evrorex.ui.views.ABViewFlipper;

/**
 * Flips the pages of an ABViewFlipper on horizontal flings, as IntroGestureHandler does, and
 * calls the listener when the new page's animation ends.
 */
public class FlingGestureHandler extends IntroGestureHandler {

	public FlingGestureHandler(BaseActivity activity, ABViewFlipper viewFlipper,
			OnEndProgressCallBackListener onEndProgressCallBackListener) {
		super(activity, viewFlipper, onEndProgressCallBackListener);
	}
}
