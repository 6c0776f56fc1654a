/*
 * Stand-in for Vitamio's io.vov.vitamio.utils.Log: hands each message to android.util.Log under
 * the given tag.
 */
package io.vov.vitamio.utils;

public class Log {

	public static void e(String tag, String msg, Throwable t) {
		android.util.Log.e(tag, String.valueOf(msg), t);
	}
}
