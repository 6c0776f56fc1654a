/*
 * Keeps a process-wide registry of named ImageInfo entries, reached through getInstance and split
 * into images and wave sounds. addImages fills both maps and marks the Session as loaded. getImage
 * and getOptimizedImage look up a name and let the ImageInfo decode the bitmap or reuse it from
 * the activity's cache, while getStaticWave only returns a path. Image names are matched exactly;
 * wave names are matched in lower case.
 */
package com.evrorex.service.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;

import java.util.ArrayList;

/**
 *  Registry of the static images and sound files of the application.
 */
public class ImageStatic {

	/**
	 * Created when the class loads, so every caller shares the same two maps.
	 */
	private static ImageStatic instance = new ImageStatic();
	private CompactMap<String, ImageInfo> staticImages;
	private CompactMap<String, ImageInfo> staticWaves;

	/*
	 * Constructor
	 */
	protected ImageStatic() {
		staticImages = new CompactMap<String, ImageInfo>();
		staticWaves = new CompactMap<String, ImageInfo>();
	}

	public static ImageStatic getInstance() {
		return instance;
	}

	/**
	 * Synchronized to reduce simultaneous calls. Gets bitmaps list.
	 * 
	 * @param cacheName
	 * @param baseActivity
	 * @return bitmap get
	 */
	public synchronized Bitmap getImage(String cacheName,
			BaseActivity baseActivity) {
		Bitmap bitMap = null;
		// An unknown name gives null rather than an exception.
		if (this.staticImages.containsKey(cacheName)) {
			ImageInfo imageInfo = this.staticImages.get(cacheName);
			bitMap = imageInfo.getBitMap(baseActivity);
		}
		return bitMap;
	}

	/**
	 * Get Optimized image for screen.
	 * 
	 * @param cacheName
	 * @param baseActivity
	 * @return bitmap get
	 */
	public Bitmap getOptimizedImage(String cacheName, BaseActivity baseActivity) {

		Bitmap bitMap = null;
		if (cacheName == null) {
			return null;
		}
		String newCache = cacheName.replace(".png", "@2x.png");
		newCache = newCache.replace(".jpg", "@2x.jpg");

		bitMap = getImage(newCache, baseActivity);
		if (bitMap == null) {
			bitMap = getImage(cacheName, baseActivity);
		}

		return bitMap;
	}

	/**
	 * Add static images; names containing ".wav" are added as static waves.
	 * 
	 * @param context
	 * @param subList
	 * @param isAssets
	 * @param isStaticImages
	 */
	public void addImages(Context context, ArrayList<ImageInfo> subList,
			boolean isAssets, boolean isStaticImages) {
		// A null or empty list returns before the Session flags are set.
		if (subList == null || subList.size() <= 0)
			return;
		// The Session flags are set before any entry is added, whatever the entries' names.
		if (isAssets) {
			Session.getInstance().setAssetsAlreadyLoaded(true);
		}
		if (isStaticImages) {
			Session.getInstance().setImagesAlreadyLoaded(context, true);
		}
		for (ImageInfo imageInfo : subList) {
			// Any name containing ".wav", in any case, goes to the wave map under its lower-cased
			// name, so "Click.WAV" is stored as "click.wav". All other names keep their case in
			// the image map, and a later entry with the same name replaces an earlier one.
			if (imageInfo.getBitMapName().toLowerCase().contains(".wav")) {
				this.staticWaves.put(imageInfo.getBitMapName().toLowerCase(), imageInfo);
			} else {
				this.staticImages.put(imageInfo.getBitMapName(), imageInfo);
			}
		}
	}

	/**
	 * Add Static waves
	 * 
	 * @param context
	 * @param subList
	 */
	public void addWaves(Context context, ArrayList<ImageInfo> subList) {
		for (ImageInfo imageInfo : subList) {
			this.staticWaves.put(imageInfo.getBitMapName().toLowerCase(), imageInfo);
		}
	}

	/**
	 * Get the path of a static wave
	 * 
	 * @param cacheName
	 *            name of the wave, matched case-insensitively
	 * @return absolute path of the wave file, or null if unknown.
	 */
	public String getStaticWave(String cacheName) {
		// Lower-casing here matches the lower-cased keys written by addImages and addWaves.
		if (this.staticWaves.containsKey(cacheName.toLowerCase())) {
			ImageInfo imageInfo = this.staticWaves.get(cacheName.toLowerCase());
			return imageInfo.getAbsolutePath();
		} else
			return null;
	}

	/**
	 * Get Static Images count
	 * 
	 * @return staticImages.
	 */
	public int getImageCount() {
		return this.staticImages.size();
	}

}
