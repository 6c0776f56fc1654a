/*
 * A stateless lookup that steps through maps by key and lists by index, one path segment at a
 * time.
 */
package com.evrorex.ui.framework;

import java.util.List;
import java.util.Map;

/**
 * Reads values out of nested story data.
 */
public class DataHelper {

	/**
	 * The value at a dotted path ("user.screen_name", "items.0.id": a number indexes a list) as
	 * text; null when the path leads nowhere.
	 */
	@SuppressWarnings("rawtypes")
	public static String getNestedValue(Map<String, Object> data, String path) {
		if (data == null || path == null) {
			return null;
		}
		Object value = data;
		// Example: with {"items": [{"id": 7}]}, "items.0.id" goes map, list, map and returns "7";
		// "items.x" or "items.5" ends in the catch with null.
		for (String key : path.split("\\.")) {
			if (value instanceof Map) {
				value = ((Map) value).get(key);
			} else if (value instanceof List) {
				try {
					value = ((List) value).get(Integer.parseInt(key));
				} catch (RuntimeException e) {
					return null;
				}
			} else {
				// A segment that follows a plain value, such as a string or number, also yields
				// null.
				return null;
			}
		}
		return (value == null) ? null : value.toString();
	}
}
