/*
 * Builds one static Jackson mapper when the class loads and shares it with every caller.
 */
package com.evrorex.service.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The one JSON mapper of the app. The server sends keys the beans do not hold, so unknown
 * properties are skipped.
 */
public class ParserHelper {

	/**
	 * With ACCEPT_SINGLE_VALUE_AS_ARRAY, a lone value where a list is expected is read as a list
	 * of one element.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);

	public static ObjectMapper getObjectMapper() {
		return objectMapper;
	}
}
