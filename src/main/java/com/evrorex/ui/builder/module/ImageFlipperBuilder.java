/*
 * Builds the image flipper screen for a feed, either straight into the activity's layout or, when
 * the action bar builder reports holo, inside a detail fragment posted to the activity's handler.
 * Both paths end in executeFlipperBuilder, which wires the ImageFlipper view, preloads up to two
 * stories, and installs a touch listener. That listener sends swipes to a gesture detector and
 * schedules a long-press runnable. The builder is a single shared instance, so its handler and
 * doLongPress runnable serve every screen it builds.
 */
package com.evrorex.ui.builder.module;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ImageFlipper;
import com.evrorex.ui.helper.SwipeGestureHandler;

public class ImageFlipperBuilder {
	
	private static ImageFlipperBuilder instance = new ImageFlipperBuilder();
	/**
	 * Runs the delayed long-press callback for every touch listener this shared builder installs.
	 */
	private Handler longPressHandler = new Handler();

	/**
	 * Replaced on each build so the long press acts on the latest activity; the touch listener
	 * reads this field when an event arrives, not when it is installed.
	 */
	public ImageFlipperLongPressRunnable doLongPress = null;
	
	protected ImageFlipperBuilder() {
		
	}
	
	public static ImageFlipperBuilder getInstance() {
		return instance;
	}
	
	public void build(final BaseActivity parent, final RequestInfo requestInfo, final FeedInfo feedInfo, final int startingStoryPosition) throws ABSystemException {
  		
		doLongPress = new ImageFlipperLongPressRunnable(parent);
		
		// The non-holo path builds at once; the holo path defers, and the fragment's populate
		// later calls executeFlipperBuilder.
		if(!ActionBarBuilder.getInstance().isHolo()) {
			parent.setContentView(R.layout.image_flipper);
			executeFlipperBuilder(parent, feedInfo, startingStoryPosition);
		}
		else {
			parent.getHandler().post(new Runnable() {
			@Override
			public void run() {
				//Build fragment and display
				
				// Wrap in post handler so that fragment can be inserted safely
				ImageFlipperFragment fragment = new ImageFlipperFragment();
				// Set directly, which works because the fragment is nested here; a fragment the
				// system recreates gets none of these values.
				fragment.feedInfo = feedInfo;
				fragment.startingStoryPosition = startingStoryPosition;
				
				fragment.init(requestInfo.getModule(), requestInfo.getNavLocation(), R.layout.image_flipper);		
				ActionBarBuilder.getInstance().addDetailFragment(parent, fragment, requestInfo);
			}
			});
		}
	}
	
	private void executeFlipperBuilder(BaseActivity parent, 			
			FeedInfo feedInfo,
			int startingStoryPosition) {
		
		View v = parent.findViewById(R.id.splash_layout);
		
		if(v != null) {
			ModuleBuilder.drawBackground(v, parent);
		}
		
		ImageFlipper imageFlipper = (ImageFlipper) parent.findViewById(R.id.imageFlipper);
		ModuleBuilder.drawBackground(imageFlipper, parent);
		imageFlipper.setBaseActivity(parent);	
		imageFlipper.setFeedInfo(feedInfo);
		imageFlipper.setInAnimation(AnimationUtils.loadAnimation(parent, R.layout.slide_in_right));
		imageFlipper.setOutAnimation(AnimationUtils.loadAnimation(parent, R.layout.slide_out_left));
		
		
		// Pre-load up to two photos in advance
		for (int i = startingStoryPosition; i < startingStoryPosition + 2; i++) {
			// Stops early near the end of the feed; with 5 stories and a start of 4, only index 4
			// is added.
			if (i >= feedInfo.getStories().size()) {
				break;
			}
			imageFlipper.addView(parent, i, false);
		}

		// Runs after the preloaded views are added.
		imageFlipper.setImagePosition(startingStoryPosition);
		
		final GestureDetector gestureDetector = new GestureDetector(parent, new SwipeGestureHandler(parent, imageFlipper));
		
		/**
		 * Aggregate touch events together for long press functionality.
		 */
		imageFlipper.setOnTouchListener(new View.OnTouchListener() {
			
			private float startX = 0;
			private float startY = 0;
			
            @Override
            public boolean onTouch(View v,
                    MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                	startX = event.getX();
                	startY = event.getY();

                	// A press held for 1000 ms with no up, cancel or large move fires the long
                	// press.
                	longPressHandler.postDelayed(doLongPress, 1000);
                }
                
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                	longPressHandler.removeCallbacks(doLongPress);
                }
                
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                	// Movement over 10 pixels on either axis cancels the long press; from x 100, a
                	// move to 111 cancels it, a move to 110 does not.
                	if (Math.abs(event.getX() - startX) > 10 || Math.abs(event.getY() - startY) > 10) {
                		longPressHandler.removeCallbacks(doLongPress);
                	}
                }
                // Every event still reaches the gesture detector, and its result is returned, so
                // swipes work alongside the long-press tracking.
                return gestureDetector.onTouchEvent(event);
            }
        });
	}

	/**
	 * The image viewer's detail fragment (a public static class, as the fragment manager requires).
	 */
	public static class ImageFlipperFragment extends GenericDetailFragment {
		private FeedInfo feedInfo;
		private int startingStoryPosition;

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void populate(Bundle bundle) throws ABSystemException {
			// A fragment the system recreates has no feed; it shows the session's.
			if (feedInfo == null) {
				feedInfo = Session.getInstance().getFeedInfo();
				startingStoryPosition = Session.getInstance().getStoryPosition();
			}
			// Goes through getInstance because a static nested class has no outer builder
			// instance.
			getInstance().executeFlipperBuilder((BaseActivity) getActivity(), feedInfo, startingStoryPosition);
		}
	}
}
