/*
 * Pairs a name with a file path and decodes that file into a Bitmap on request, keeping the result
 * in the map that the given BaseActivity returns from getBitmaps, keyed by the absolute path.
 * getBitMap reuses a cached bitmap that is not recycled, and otherwise decodes the file and stores
 * the new bitmap. The static clearCache empties that map. The activity map is the state shared by
 * every ImageInfo, so two names that point at the same file share one decoded bitmap.
 */
package com.evrorex.service.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;

/**
 * Named image file that is decoded on demand and cached per activity.
 */

public class ImageInfo {

	private String bitMapName;
	private String absolutePath;
	
	/**
	 * Get Absolute Path
	 * @return
	 */
	public String getAbsolutePath() {
		return absolutePath;
	}
	/* Constructor */
	public ImageInfo(String bitMapName, String absolutePath){
			this.bitMapName = bitMapName;
			this.absolutePath = absolutePath;
	}
	
	/**
	 * Get Bitmap Name
	 * @return
	 */
	public String getBitMapName() {
		return bitMapName;
	}

	/**
	 * Clear the bitmap cache of the activity
	 * @param baseActivity
	 */
	public synchronized static void clearCache(BaseActivity baseActivity) {
		// Any failure, including a null activity, is swallowed, so clearing never throws to the
		// caller.
		try {
			for (Bitmap bitmap : baseActivity.getBitmaps().values()) {
				try {
					bitmap.isRecycled();
				} catch (Throwable e) {
				}
			}
			baseActivity.getBitmaps().clear();
		} catch (Throwable e) {
		} 
	}

	/**
	 * Get Bitmap from base activity
	 * @param baseActivity
	 * @return
	 */
	public Bitmap getBitMap(BaseActivity baseActivity) {
		
		Bitmap map = null;
		try {
			// A null or blank path yields null without touching the cache.
			if (absolutePath == null || absolutePath.trim().length() == 0) {
				return map;
			}

			if (baseActivity != null) {
				map = (Bitmap) baseActivity.getBitmaps().get(absolutePath);
				// A recycled bitmap can no longer be drawn, so its entry is dropped and the file
				// is decoded again below.
				if (map != null && map.isRecycled()) {
					map = null;
					baseActivity.getBitmaps().remove(absolutePath);
					
				}
			}

			if (map == null) { 
				BitmapFactory.Options options = new BitmapFactory.Options();

				options.inTempStorage = new byte[16 * 1000];
				options.inPurgeable = true;
				options.inSampleSize = 1;

				if (ActionBarBuilder.getInstance().isHolo()) {
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				} else {
					options.inPreferredConfig = Bitmap.Config.RGB_565;
				}

				// The scaling factor is inTargetDensity / inDensity, which equals densityDpi² /
				// 57600. At 240 dpi inDensity is 240 and the image is not scaled; at 480 dpi
				// inDensity is 120 and each side grows four times; at 160 dpi inDensity is 360 and
				// each side shrinks to 160/360.
				int pixelDen = Math.round(320 * 180f / Session.getInstance().getApplicationContext().getResources().getDisplayMetrics().densityDpi);
				options.inDensity = pixelDen;
				options.inTargetDensity = Session.getInstance().getApplicationContext().getResources().getDisplayMetrics().densityDpi;

				// decodeFile returns null for an unreadable file. When an activity is given, that
				// null is still put under the path, so the next call finds null and decodes the
				// file again.
				map = BitmapFactory.decodeFile(absolutePath, options);
				if (baseActivity != null)
					baseActivity.getBitmaps().put(absolutePath, map);
			}
		} catch (Throwable e) {
			// Decoding errors, including out-of-memory errors, which are Throwables, end in a null
			// result.
			map=null;
		}
		return map;

	}

}
