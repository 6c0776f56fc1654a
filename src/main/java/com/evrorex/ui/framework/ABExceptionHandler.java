/*
 * Each instance keeps only its activity's class name. The earlier default handler sits in one
 * static field shared by all instances, captured by the first construction that finds a handler
 * other than this class installed.
 */
package com.evrorex.ui.framework;

import android.app.Activity;
import android.util.Log;

/**
 * Logs an uncaught exception with the activity it happened under, then hands it to the handler the
 * process had before the app installed its own.
 */
public class ABExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static Thread.UncaughtExceptionHandler systemHandler;

	private final String activityName;

	public ABExceptionHandler(Activity activity) {
		this.activityName = activity.getClass().getName();
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Skipping an ABExceptionHandler keeps the chain from leading back into this class.
		if (systemHandler == null && !(current instanceof ABExceptionHandler)) {
			systemHandler = current;
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("ABExceptionHandler", "Uncaught in " + activityName + ": " + ex.getMessage(), ex);
		// When no earlier handler was recorded, the exception is only logged.
		if (systemHandler != null) {
			systemHandler.uncaughtException(thread, ex);
		}
	}
}
