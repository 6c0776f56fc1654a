/*
 * Stand-in for the Google Maps Android SDK (play-services-maps). The served SDK draws through the
 * Google Play services app, which does not exist on the JVM, so this keeps what the app adds to a
 * map (markers, polygons, camera, map type) in memory where a run or a test can read it.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {

	private ArrayList<LatLng> points = new ArrayList<LatLng>();
	private int fillColor;
	private int strokeColor = 0xFF000000;
	private float strokeWidth = 10f;

	public PolygonOptions addAll(Iterable<LatLng> points) {
		for (LatLng p : points) {
			this.points.add(p);
		}
		return this;
	}

	public PolygonOptions fillColor(int color) {
		this.fillColor = color;
		return this;
	}

	public PolygonOptions strokeColor(int color) {
		this.strokeColor = color;
		return this;
	}

	public PolygonOptions strokeWidth(float width) {
		this.strokeWidth = width;
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public int getFillColor() {
		return fillColor;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}
}
