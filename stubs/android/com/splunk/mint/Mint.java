/*
 * Stand-in for the Splunk Mint crash reporter (com.splunk.mint.Mint), which no registry serves and
 * whose service is outside this machine. It keeps the extra data and the exceptions the app hands
 * it, in memory.
 */
package com.splunk.mint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Mint {

	private static final Map<String, String> extraData = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	private static final List<Exception> exceptions = Collections.synchronizedList(new ArrayList<Exception>());

	private Mint() {
	}

	public static void addExtraData(String key, String value) {
		extraData.put(key, value);
	}

	public static void logException(Exception exception) {
		exceptions.add(exception);
	}

	public static Map<String, String> getExtraData() {
		synchronized (extraData) {
			return new LinkedHashMap<String, String>(extraData);
		}
	}

	public static List<Exception> getLoggedExceptions() {
		synchronized (exceptions) {
			return new ArrayList<Exception>(exceptions);
		}
	}
}
