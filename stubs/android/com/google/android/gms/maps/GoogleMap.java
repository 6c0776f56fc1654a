/*
 * Stand-in for the Google Maps Android SDK (play-services-maps). The served SDK draws through the
 * Google Play services app, which does not exist on the JVM, so this keeps what the app adds to a
 * map (markers, polygons, camera, map type) in memory where a run or a test can read it.
 */
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private boolean trafficEnabled;
	private Location myLocation;
	private CameraPosition cameraPosition = new CameraPosition(new com.google.android.gms.maps.model.LatLng(0, 0), 2);
	private ArrayList<Marker> markers = new ArrayList<Marker>();
	private ArrayList<Polygon> polygons = new ArrayList<Polygon>();
	private OnMyLocationChangeListener myLocationChangeListener;
	private OnMyLocationButtonClickListener myLocationButtonClickListener;
	private OnMarkerClickListener markerClickListener;

	GoogleMap() {
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void setMyLocationEnabled(boolean enabled) {
		// Only stores the flag; the real map throws SecurityException when location permission is
		// not granted.
		this.myLocationEnabled = enabled;
	}

	public boolean isTrafficEnabled() {
		return trafficEnabled;
	}

	public void setTrafficEnabled(boolean enabled) {
		this.trafficEnabled = enabled;
	}

	/**
	 * The last location reported with setMyLocation (null when there is none or the layer is off).
	 */
	public Location getMyLocation() {
		return myLocationEnabled ? myLocation : null;
	}

	/**
	 * Where a location source would report the device position: stores it and tells the listener.
	 */
	public void setMyLocation(Location location) {
		this.myLocation = location;
		if (myLocationEnabled && myLocationChangeListener != null) {
			myLocationChangeListener.onMyLocationChange(location);
		}
	}

	public void clear() {
		markers.clear();
		polygons.clear();
	}

	/**
	 * Moves at once; there is no animation to wait for.
	 */
	public void animateCamera(CameraUpdate update) {
		cameraPosition = update.apply(cameraPosition);
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.apply(cameraPosition);
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	/**
	 * There is no main-thread check here; the real map throws IllegalStateException when called
	 * off the UI thread.
	 */
	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public Polygon addPolygon(PolygonOptions options) {
		Polygon polygon = new Polygon(this, options);
		polygons.add(polygon);
		return polygon;
	}

	/**
	 * The markers on the map, in the order they were added.
	 */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public List<Polygon> getPolygons() {
		return new ArrayList<Polygon>(polygons);
	}

	public void removeMarker(Marker marker) {
		markers.remove(marker);
	}

	public void removePolygon(Polygon polygon) {
		polygons.remove(polygon);
	}

	/**
	 * Nothing is downloaded, so the map counts as loaded as soon as the main thread is free.
	 */
	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.onMapLoaded();
				}
			});
		}
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		this.myLocationChangeListener = listener;
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
		this.myLocationButtonClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		this.markerClickListener = listener;
	}

	/**
	 * What a tap on the marker does: the listener's answer, false when there is none.
	 */
	public boolean clickMarker(Marker marker) {
		// Only the listener's answer is reported; on false the real map also centres the camera on
		// the marker and opens its info window, which never happens here.
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}

	/**
	 * What a tap on the my-location button does.
	 */
	public boolean clickMyLocationButton() {
		// A false answer leaves the camera where it is, whereas the real map then centres it on
		// the user's location.
		return myLocationButtonClickListener != null && myLocationButtonClickListener.onMyLocationButtonClick();
	}
}
