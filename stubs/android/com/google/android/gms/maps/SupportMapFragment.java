/*
 * Stand-in for the Google Maps Android SDK (play-services-maps). The served SDK draws through the
 * Google Play services app, which does not exist on the JVM, so this keeps what the app adds to a
 * map (markers, polygons, camera, map type) in memory where a run or a test can read it.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(0xFFAAD3DF);
		return view;
	}

	/**
	 * The map of this fragment; one per fragment, created on first use.
	 */
	public GoogleMap getMap() {
		// Never null here, even before the view exists; the real getMap can return null until
		// then.
		if (map == null) {
			map = new GoogleMap();
		}
		return map;
	}
}
