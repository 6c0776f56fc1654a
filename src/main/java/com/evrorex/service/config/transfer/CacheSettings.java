/*
 * An immutable pair of cache id and lifetime; FeedSliderAsyncTask builds one from a module's cache
 * id and cache time.
 */
package com.evrorex.service.config.transfer;

/**
 * How a download is cached: under which id, and for how many seconds the cached copy stays good.
 */
public class CacheSettings {

	private final String cacheId;
	private final int cacheTimeSeconds;

	public CacheSettings(String cacheId, int cacheTimeSeconds) {
		this.cacheId = cacheId;
		this.cacheTimeSeconds = cacheTimeSeconds;
	}

	public String getCacheId() {
		return cacheId;
	}

	public int getCacheTimeSeconds() {
		return cacheTimeSeconds;
	}
}
