package com.evrorex.service.util;

import java.util.List;
import java.util.Map;

/**
 * Reads a value out of parsed JSON (maps and lists) by a dot-separated path such as
 * "account.credentials.user"; a numeric part indexes a list. A blank path gives the root.
 */
public class PropMapper {

	private PropMapper() {

	}

	public static Object query(Map<String, Object> root, String path) {
		Object current = root;
		if (path == null || path.trim().length() == 0) {
			return current;
		}
		for (String part : path.trim().split("\\.")) {
			if (current instanceof Map) {
				current = ((Map) current).get(part);
			} else if (current instanceof List) {
				int index = ConvertHelper.stringToInt(part, -1);
				List list = (List) current;
				current = index >= 0 && index < list.size() ? list.get(index) : null;
			} else {
				return null;
			}
		}
		return current;
	}
}
