/*
 * Stand-in for the Google Maps Android SDK (play-services-maps). The served SDK draws through the
 * Google Play services app, which does not exist on the JVM, so this keeps what the app adds to a
 * map (markers, polygons, camera, map type) in memory where a run or a test can read it.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image: a bitmap, or the path of an image file.
 */
public final class BitmapDescriptor {

	private final Bitmap bitmap;
	private final String path;

	BitmapDescriptor(Bitmap bitmap, String path) {
		this.bitmap = bitmap;
		this.path = path;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public String getPath() {
		return path;
	}
}
