package com.evrorex;

/**
 * Shared constants used throughout the application.
 */
public class ABConstants {

	/**
	 * Charset name passed to string and stream conversions that take an encoding by name.
	 */
	public static final String ENCODING_UTF8 = "UTF-8";
	public static final String MIME_TEXT_HTML = "text/html";
	public static final String VIDEO_URI = "videoUri";
}
