package com.evrorex.service.util;

import java.util.LinkedHashMap;

/**
 * The map the config beans and request extras use: keeps insertion order, travels in a Serializable
 * RequestInfo and is read by Jackson like any map.
 */
public class CompactMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	public CompactMap() {
		super();
	}

	public CompactMap<K, V> add(K key, V value) {
		put(key, value);
		return this;
	}
}
