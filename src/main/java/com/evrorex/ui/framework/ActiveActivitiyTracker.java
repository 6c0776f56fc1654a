package com.evrorex.ui.framework;

/**
 * Counts started activities in the whole process so callers can tell when the app enters or leaves
 * the foreground. The counter is static and not synchronized, so it must only be called from the
 * main thread.
 */
public class ActiveActivitiyTracker {

	private static int sActiveActivities = 0;

	/**
	 * Returns true only for the first start, when the count goes from 0 to 1.
	 */
	public static Boolean activityStarted() {
		Boolean returnValue = false;
		// increment the active count and check to see if we are in the
		// foreground.
		if (sActiveActivities == 0) {
			returnValue = true;
		}
		sActiveActivities++;

		return returnValue;
	}

	/**
	 * Returns true when the count drops back to 0. An extra stop drives the count negative, and
	 * later starts then fail to report the foreground.
	 */
	public static Boolean activityStopped() {
		Boolean returnValue = false;
		sActiveActivities--;

		if (sActiveActivities == 0) {
			// we stopped with no other active activities, we're done!
			returnValue = true;
		}
		return returnValue;
	}
}
