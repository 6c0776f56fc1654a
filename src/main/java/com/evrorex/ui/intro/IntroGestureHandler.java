/*
 * Turns horizontal flings into ViewFlipper page changes with slide-and-fade animations. The
 * constructor loads four animations and builds one listener that calls the optional progress
 * callback when an incoming animation ends. onFling checks distance and speed, picks the left or
 * right animation pair, attaches the listener to the in-animation, then shows the next or previous
 * child.
 */
package com.evrorex.ui.intro;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.evrorex.R;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.BaseActivity;

public class IntroGestureHandler extends GestureDetector.SimpleOnGestureListener { 
	
	/**
	 * Distances are in pixels from the event coordinates, and the velocity limit is in pixels per
	 * second as reported to onFling.
	 */
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_MIN_DISTANCE = 120; 
	private static final int SWIPE_THRESHOLD_VELOCITY = 200; 
	private ViewFlipper viewFlipper;
	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;
	private Animation.AnimationListener animationListener;
	
	public IntroGestureHandler(BaseActivity activity, ViewFlipper imageFlipper, 
			final OnEndProgressCallBackListener onEndProgressCallBackListener) {
		viewFlipper = imageFlipper;
		slideLeftIn = AnimationUtils.loadAnimation(activity, R.anim.slide_left_in_fade);
        slideLeftOut = AnimationUtils.loadAnimation(activity, R.anim.slide_left_out_fade);
        slideRightIn = AnimationUtils.loadAnimation(activity, R.anim.slide_right_in_fade);
        slideRightOut = AnimationUtils.loadAnimation(activity, R.anim.slide_right_out_fade); 
        
        animationListener = new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (onEndProgressCallBackListener != null) {
					onEndProgressCallBackListener.onProgressEnd();
				}
			}
        	
        };
        
	} 
 
	/**
	 * Returning true claims the down event, so the detector keeps receiving the rest of the
	 * gesture and can report the fling.
	 */
	@Override
	public boolean onDown(MotionEvent e) {   
		return true;
	} 

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean returns = false;
		
		try {
			// A fling drifting more than 250 px vertically counts as not horizontal and is left
			// unhandled.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
				return false;
			}            
			
			// Example: a fling from x=400 to x=250 moves 150 px leftward; with velocityX -800 both
			// limits pass (150 > 120, 800 > 200), so the next child slides in. A 100 px move fails
			// the distance check.
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				viewFlipper.setInAnimation(slideLeftIn);
				viewFlipper.setOutAnimation(slideLeftOut);
				// The listener is attached to the in-animation chosen just above, so the callback
				// fires when the incoming child finishes sliding in.
				viewFlipper.getInAnimation().setAnimationListener(animationListener);
				
				viewFlipper.showNext();
				
				returns = true;
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
		    	viewFlipper.setInAnimation(slideRightIn);
		    	viewFlipper.setOutAnimation(slideRightOut);
				viewFlipper.getInAnimation().setAnimationListener(animationListener);
		    	
				viewFlipper.showPrevious();
				
				returns = true;
			}
			
		} catch (Exception e) {
		   // Any exception during the checks or the flip reports the fling as unhandled.
		   returns = false;
		}
		
		return returns;
		
	} 
}
