/*
 * Checks the location helper's point-in-ring test and its bounds-to-zoom calculation against fixed
 * coordinates. ring() builds closed boxes of GeoJSON positions and at() builds Android Locations.
 * containsCoord must reject a null point and an empty ring, and must handle a box that crosses the
 * antimeridian.
 */
package com.evrorex.service.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import org.geojson.LngLatAlt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Region hit tests and map zoom of the location helper, also across the antimeridian.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {

	private final LocationHelper helper = LocationHelper.getInstance();

	@Test
	public void ringContainsOnlyPointsInside() {
		List<LngLatAlt> square = ring(-74, 44, -72, 46);
		assertTrue(helper.containsCoord(square, at(45, -73)));
		assertFalse(helper.containsCoord(square, at(47, -73)));
		assertFalse(helper.containsCoord(square, null));
		assertFalse(helper.containsCoord(new ArrayList<LngLatAlt>(), at(45, -73)));

		// The west edge 170 lies east of the east edge -170, so this box spans the antimeridian. A
		// plain min/max longitude check would put 175 and -175 outside and 0 inside, the reverse
		// of what is asserted.
		List<LngLatAlt> acrossTheDateLine = ring(170, 10, -170, 20);
		assertTrue(helper.containsCoord(acrossTheDateLine, at(15, 175)));
		assertTrue(helper.containsCoord(acrossTheDateLine, at(15, -175)));
		assertFalse(helper.containsCoord(acrossTheDateLine, at(15, 0)));
	}

	@Test
	public void zoomFitsTheBoundsUpToTheLimit() {
		// A 40-degree span on a 256-pixel view gives zoom 3. The second pair, from -160 to 160, is
		// also only 40 degrees when measured across the antimeridian, so it gives 3 too. The third
		// span is so small that only the cap of 21 applies.
		assertEquals(3, LocationHelper.getBoundsZoomLevel(new LatLng(10.1, 20), new LatLng(10, -20), 256, 256));
		assertEquals(3, LocationHelper.getBoundsZoomLevel(new LatLng(10.1, -160), new LatLng(10, 160), 256, 256));
		assertEquals(21, LocationHelper.getBoundsZoomLevel(new LatLng(10.00001, 20.00001), new LatLng(10, 20), 256, 256));
	}

	/**
	 * Corners run south-west, south-east, north-east, north-west and back to south-west, so the
	 * first and last positions match and the ring is closed. LngLatAlt takes longitude first.
	 */
	private static List<LngLatAlt> ring(double west, double south, double east, double north) {
		return Arrays.asList(new LngLatAlt(west, south), new LngLatAlt(east, south), new LngLatAlt(east, north),
				new LngLatAlt(west, north), new LngLatAlt(west, south));
	}

	/**
	 * "test" is only the provider name; only latitude and longitude are set.
	 */
	private static Location at(double latitude, double longitude) {
		Location location = new Location("test");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}
}
