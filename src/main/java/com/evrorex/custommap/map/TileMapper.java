/*
 * Process-wide singleton cache in front of TileBitmapLoader, keyed by the resolved tile path.
 */
package com.evrorex.custommap.map;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.LruCache;

@TargetApi(12)
public class TileMapper {
	
	private static TileMapper instance = new TileMapper();
	
	/**
	 * Holds at most 200 bitmaps, counted by entry, and is only created on Ice Cream Sandwich or
	 * later.
	 */
	private LruCache<String, Bitmap> memcache;
	
	static {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			instance.memcache = new LruCache<String, Bitmap>(200);
		}
	}
	
	private TileMapper() {}

	public static TileMapper getInstance() {
		return instance;
	}
	
	public Bitmap getBitmap(String filePattern, int row, int col) {
		Bitmap b = null;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			String path = TileBitmapLoader.getBitmapPath(filePattern, row, col);
			b = memcache.get(path);
			// Missing tiles are not stored, so each request for one reads the disk again.
			if(b == null) {
				b = TileBitmapLoader.getBitmap(filePattern, row, col);
				if(b != null) {
					memcache.put(path, b);
				}
			}
		} else {
			b = TileBitmapLoader.getBitmap(filePattern, row, col);
		}
		
		return b;
	}
	
	public int getCacheSize() {
		return memcache.size();
	}
	
	/**
	 * Drops the entry without recycling the bitmap; TileView.recycle does that itself.
	 */
	public void remove(String filePattern, int row, int col) {
		String path = TileBitmapLoader.getBitmapPath(filePattern, row, col);
		memcache.remove(path);
	}
}
