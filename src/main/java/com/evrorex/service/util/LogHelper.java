/*
 * Gives the helpers one shared log tag string.
 */
package com.evrorex.service.util;

/**
 * The log tag shared by the helpers that have no tag of their own.
 */
public class LogHelper {
	private static final String LOG_TAG = "evrorex";

	public static String getLog() {
		return LOG_TAG;
	}
}
