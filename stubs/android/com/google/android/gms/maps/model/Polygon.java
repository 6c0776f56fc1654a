/*
 * Stand-in for the Google Maps Android SDK (play-services-maps). The served SDK draws through the
 * Google Play services app, which does not exist on the JVM, so this keeps what the app adds to a
 * map (markers, polygons, camera, map type) in memory where a run or a test can read it.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public final class Polygon {

	private final GoogleMap map;
	private final PolygonOptions options;

	public Polygon(GoogleMap map, PolygonOptions options) {
		this.map = map;
		this.options = options;
	}

	public List<LatLng> getPoints() {
		return options.getPoints();
	}

	public int getFillColor() {
		return options.getFillColor();
	}

	public void remove() {
		map.removePolygon(this);
	}
}
