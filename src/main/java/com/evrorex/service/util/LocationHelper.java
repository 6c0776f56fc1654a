/*
 * Groups location and map geometry utilities behind a singleton. These cover reading the device's
 * last known position, converting GeoJSON coordinates to Google Maps LatLng, testing whether a
 * position lies inside a polygon, and choosing the zoom level that fits given bounds into a map
 * view. The zoom calculation measures latitude through the Mercator projection and takes the
 * tighter of the latitude and longitude fits. No state is kept between calls.
 */
package com.evrorex.service.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.evrorex.ui.framework.Session;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import org.geojson.LngLatAlt;

/**
 * Class to get all the location information from the GPS
 */

public class LocationHelper {

	private static LocationHelper instance = new LocationHelper();

	/*
	 * Constructor
	 */
	protected LocationHelper() {
	}

	public static LocationHelper getInstance() {
		return instance;
	}

	/**
	 * Get location from the cached location stored in the local.
	 * 
	 * @return Last Known location.
	 */
	public Location getLocation() {
		LocationManager locationManager = (LocationManager) Session.getInstance().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

		// getting all the providers.
		List<String> list = locationManager.getAllProviders();

		// The first provider with a cached fix wins, in the order getAllProviders returns them,
		// rather than the most recent fix. The result is null when no provider has a fix or
		// permission is missing.
		Location myLocation = null;
		for (String providerName : list) {
			try {
				myLocation = locationManager.getLastKnownLocation(providerName);
			} catch (SecurityException e) {
				// no location permission: no location
				myLocation = null;
			}

			if (myLocation != null) {
				break;
			}
		}
		return myLocation;
	}

	/**
	 * Coordinates Conversion between geospatial coordinate (longitude and latitude) and Latlng.
	 * 
	 * @param coords
	 * @return latlng list.
	 */
	public List<LatLng> convertCoords(List<LngLatAlt> coords) {
		List<LatLng> latLngs = new ArrayList<LatLng>();
		for (LngLatAlt c : coords) {
			// LngLatAlt holds longitude first while LatLng takes latitude first; altitude is
			// dropped.
			latLngs.add(new LatLng(c.getLatitude(), c.getLongitude()));
		}
		return latLngs;
	}

	/**
	 * Check whether the polygon given by the coordinates contains the location
	 * 
	 * @param coords
	 * @param myLocation
	 * @return true if the location is inside the polygon
	 */
	public boolean containsCoord(List<LngLatAlt> coords, Location myLocation) {

		// If the current location is null then return False because there is no
		// current location. An empty ring contains nothing.
		if (myLocation == null || coords == null || coords.isEmpty()) {
			return false;
		} else {

			// RayCasting Algorithms to find the points inside the polygon. True if
			// inside the polygon.
			boolean blnOddNodes = false;
			// Starting from the last vertex closes the ring, so the polygon need not repeat its
			// first point at the end.
			LngLatAlt ptPrevious = coords.get(coords.size() - 1);
			double x = myLocation.getLongitude();

			for (LngLatAlt ptCurrent : coords) {
				double x1 = ptPrevious.getLongitude();
				double x2 = ptCurrent.getLongitude();
				double dx = x2 - x1;
				// edge crosses the antimeridian: move both ends to the side of the location.
				if (Math.abs(dx) > 180) {
					// Example: with the location at longitude 179 and an edge from 170 to -170, dx
					// is -340. Since x > 0, the -170 end becomes 190, dx becomes 20, and the edge
					// is tested as 170 to 190.
					if (x > 0) {
						while (x1 < 0) {
							x1 += 360.0;
						}
						while (x2 < 0) {
							x2 += 360.0;
						}
					} else {
						while (x1 > 0) {
							x1 -= 360.0;
						}
						while (x2 > 0) {
							x2 -= 360.0;
						}
					}
					dx = x2 - x1;
				}

				// The half-open test counts a vertex lying on the ray's longitude for only one of
				// its two edges. It also guarantees that x1 differs from x2 here, so dx is never
				// zero in the division.
				if (((x1 <= x) && (x2 > x)) || ((x1 >= x) && (x2 < x))) {
					double grad = (ptCurrent.getLatitude() - ptPrevious.getLatitude()) / dx;
					double lat = ptPrevious.getLatitude() + (x - x1) * grad;
					// Only crossings north of the location are counted, and an odd count means the
					// location is inside.
					if (lat > myLocation.getLatitude()) {
						if (blnOddNodes == false) {
							blnOddNodes = true;
						} else {
							blnOddNodes = false;
						}
					}
				}

				ptPrevious = ptCurrent;
			}
			return blnOddNodes;
		}
	}

	/**
	 * Get Current zoom level based on width and height
	 * 
	 * @param bounds
	 * @param mapWidth
	 * @param mapHeight
	 * @return the zoom level
	 */
	public static int getBoundsZoomLevel(LatLngBounds bounds, int mapWidth, int mapHeight) {
		return getBoundsZoomLevel(bounds.northeast, bounds.southwest, mapWidth, mapHeight);
	}

	/**
	 * Get Current zoom level based on width and height. Limited to 21, the max
	 * zoom level for the SDK.
	 * 
	 * @param northeast
	 * @param southwest
	 * @param mapWidth
	 * @param mapHeight
	 * @return the min of the latitude or longitude zoomlevel or max 21.
	 */
	public static int getBoundsZoomLevel(LatLng northeast, LatLng southwest, int mapWidth, int mapHeight) {

		// latFraction is the share of the full Mercator height that the bounds span, and
		// lngFraction is the share of 360 degrees. A negative longitude difference means the
		// bounds cross the antimeridian, so 360 is added.
		double latFraction = (latRad(northeast.latitude) - latRad(southwest.latitude)) / Math.PI;

		double lngDiff = northeast.longitude - southwest.longitude;
		double lngFraction = ((lngDiff < 0) ? (lngDiff + 360) : lngDiff) / 360;

		double latZoom = zoom(mapHeight, 256, latFraction);
		// 256 is the world width in pixels at zoom 0, so each fit is log2(mapPx / 256 / fraction).
		// For example, a 512-pixel map showing all 360 degrees gives log2(2) = 1.
		double lngZoom = zoom(mapWidth, 256, lngFraction);

		double result = Math.min(latZoom, lngZoom);
		// Bounds of a single point give a zero fraction, an infinite zoom and so 21. The cast
		// truncates, so 3.9 becomes 3.
		return (int) Math.min(result, 21);
	}

	/**
	 * Converting latitude to radian
	 * 
	 * @param lat
	 * @return latitude
	 */
	private static double latRad(double lat) {
		double sin = Math.sin(lat * Math.PI / 180);
		// ln((1+sin)/(1-sin))/2 is the Mercator y of the latitude. It is clamped to [-π, π] and
		// halved, so the equator maps to 0 and the poles to ±π/2.
		double radX2 = Math.log((1 + sin) / (1 - sin)) / 2;
		return Math.max(Math.min(radX2, Math.PI), -Math.PI) / 2;
	}

	/**
	 * Get zoom level
	 * 
	 * @param mapPx
	 * @param worldPx
	 * @param fraction
	 * @return
	 */
	private static double zoom(double mapPx, double worldPx, double fraction) {
		final double LN2 = 0.693147180559945309417;
		return (Math.log(mapPx / worldPx / fraction) / LN2);
	}
}
