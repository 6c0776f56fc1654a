/*
 * Turns horizontal flings on a view into swipe-left and swipe-right callbacks. onTouch feeds every
 * event to a GestureDetector, whose listener measures each fling and calls onSwipeLeft or
 * onSwipeRight. The default callbacks only show short toasts through the session's application
 * context, and overriding them in a subclass changes the reaction.
 */
package com.evrorex.ui.helper;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.evrorex.ui.framework.Session;

/**
 * Detects any touch event on the UI component and calls a callback to the corresponding event
 */
public class OnSwipeTouchListener  implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener() {
        gestureDetector = new GestureDetector(new GestureListener());
    }

    /**
     * Minimum horizontal speed in pixels per second, compared as an absolute value so direction
     * does not matter.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * A fling that drifts vertically by more than this many pixels is not treated as a swipe.
     */
    private static final int SWIPE_MAX_OFF_PATH = 250;
    /**
     * Minimum horizontal travel in pixels between the down and up events.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private boolean flinged = false;

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Leaving the down event unconsumed means onTouch reports it as not handled.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;

            try {
                // For a fling from (400, 300) to (250, 320) at velocityX -900, diffY is -20, which
                // is within the vertical limit, and 400 - 250 = 150 exceeds 120, so it counts as a
                // left swipe.
                float diffY = e1.getY() - e2.getY();
                if (Math.abs(diffY) > SWIPE_MAX_OFF_PATH) {
                    return false;
                }
                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    onSwipeLeft();
                    result = true;
                }
                // left to right swipe
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    onSwipeRight();
                    result = true;
                }
            } catch (Exception e) {
                // nothing
            }
            // True only when a swipe callback ran; any exception leaves it false.
            return result;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The returned value tells the view whether this listener consumed the event.
        return gestureDetector.onTouchEvent(event);
    }

    public void onClick(View v) {
        Toast.makeText(Session.getInstance().getApplicationContext(), "Click" , Toast.LENGTH_SHORT).show();
    }

    public void onSwipeRight() {
        Toast.makeText(Session.getInstance().getApplicationContext(), "Right Swipe" , Toast.LENGTH_SHORT).show();
    }

    public void onSwipeLeft() {
        Toast.makeText(Session.getInstance().getApplicationContext(), "Left Swipe" , Toast.LENGTH_SHORT).show();
    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }
}
