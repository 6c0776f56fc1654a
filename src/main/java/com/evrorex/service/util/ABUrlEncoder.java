package com.evrorex.service.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * UTF-8 form encoding of the parts of action URLs and of URLs handed to other services.
 * decode turns "+" into a space; a value that is not validly encoded is returned unchanged.
 */
public class ABUrlEncoder {
	private static final String CHARSET = "UTF-8";

	public static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, CHARSET);
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	public static String decode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLDecoder.decode(value, CHARSET);
		} catch (Exception e) {
			// a stray "%" that starts no escape: keep the text as it is
			return value;
		}
	}
}
