package com.evrorex.service.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Downloaded images by URL, kept in memory within a size limit (least recently used go first).
 * Images put with keep=false (large ones) are not kept.
 */
public class ABImageCache {

	private static final ABImageCache instance = new ABImageCache();

	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public static ABImageCache getInstance() {
		return instance;
	}

	public Bitmap get(String url) {
		return (url == null) ? null : cache.get(url);
	}

	public void put(Bitmap bitmap, String key, boolean keep) {
		if (bitmap != null && key != null && keep) {
			cache.put(key, bitmap);
		}
	}
}
