/*
 * Both public methods differ only in duration and return at once; the toast appears later, when
 * the main looper runs the posted Runnable.
 */
package com.evrorex.ui.helper;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.evrorex.ui.framework.Session;

/**
 * Toasts from anywhere, background threads included: each is posted to the main looper with the
 * application context.
 */
public class NotificationHelper {

	/**
	 * Bound to the main looper when the class loads, so posting works from any thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void shortToast(String message) {
		show(message, Toast.LENGTH_SHORT);
	}

	public static void longToast(String message) {
		show(message, Toast.LENGTH_LONG);
	}

	private static void show(final String message, final int duration) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The application context is read from Session when the Runnable runs, not when
				// the toast is requested.
				Toast.makeText(Session.getInstance().getApplicationContext(), message, duration).show();
			}
		});
	}
}
