/*
 * Holds named values of any type in one hash map and returns each one only when it matches the
 * class the caller asks for.
 */
package com.evrorex.service.util;

import java.util.HashMap;

/**
 * Named parameters of different types, read back with the type the caller expects.
 */
public class MultiTypedMap {

	private final HashMap<String, Object> values = new HashMap<String, Object>();

	public MultiTypedMap add(String name, Object value) {
		values.put(name, value);
		return this;
	}

	/**
	 * Returns null when the name is unknown or its value is not of the given type.
	 */
	public <T> T get(Class<T> type, String name) {
		Object value = values.get(name);
		// For example, after add("n", 5), get(Integer.class, "n") gives 5 and get(String.class,
		// "n") gives null. A stored null is never an instance, so it also reads back as null.
		if (type.isInstance(value)) {
			return type.cast(value);
		}
		return null;
	}
}
