/*
 * Stand-in for the Google Maps Android SDK (play-services-maps). The served SDK draws through the
 * Google Play services app, which does not exist on the JVM, so this keeps what the app adds to a
 * map (markers, polygons, camera, map type) in memory where a run or a test can read it.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	/**
	 * Latitude is clamped to -90..90, longitude wrapped into -180..180.
	 */
	public LatLng(double latitude, double longitude) {
		this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
		double lng = ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
		// Keeps 180 as 180, where the real LatLng turns it into -180; 540 still wraps to -180
		// here.
		this.longitude = longitude == 180.0 ? 180.0 : lng;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LatLng)) {
			return false;
		}
		LatLng l = (LatLng) o;
		return Double.compare(l.latitude, latitude) == 0 && Double.compare(l.longitude, longitude) == 0;
	}

	@Override
	public int hashCode() {
		return Double.valueOf(latitude).hashCode() * 31 + Double.valueOf(longitude).hashCode();
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
