package com.evrorex.ui.builder.module;

import static com.evrorex.TestApp.idle;
import static com.evrorex.ui.builder.module.FeedScreens.list;
import static com.evrorex.ui.builder.module.FeedScreens.open;
import static com.evrorex.ui.builder.module.FeedScreens.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.Location;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evrorex.TestApp;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.framework.Session;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/**
 * The earth map module: regions from the GeoJSON file, their icons and popups, the list beside the
 * map and the map actions.
 */
@RunWith(RobolectricTestRunner.class)
public class EarthmapBuilderTest {

	private HttpServer server;
	private ABActivity activity;

	@Before
	public void start() throws Exception {
		server = TestApp.startServer();
		activity = TestApp.launchToHome();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void officesShowColouredRegionsAndIconsAndARowMovesTheMap() throws Exception {
		open(activity, "offices");
		GoogleMap map = map();
		assertEquals(3, map.getPolygons().size());
		assertEquals(3, map.getMarkers().size());

		tapRow(list(activity), 2);
		assertEquals(new LatLng(44.6, -71.2), map.getCameraPosition().target);

		ActionHandler.getInstance().handleAction(activity, Session.getInstance().getCurrentModule(), "evrorex://toggleterrain");
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());

		assertEquals("Northern office", popupFor(map, map.getMarkers().get(0)));
	}

	@Test
	public void regionIconPopupShowsTheStoryOfThatIconAndNoneForARegionWithoutStories() throws Exception {
		Map<String, Object> dictionary = Session.getInstance().getModuleByRouteId("offices").getGenericDictionary();
		dictionary.put("region-east-icon-count", "1");
		dictionary.put("region-east-icon0-coords", "{45.0,-70.5}");
		dictionary.put("region-east-icon0-size", "{32,32}");
		dictionary.put("region-east-icon0-file", "cache://north.png");
		open(activity, "offices");
		GoogleMap map = map();
		assertEquals(4, map.getMarkers().size());
		assertEquals(new LatLng(44.5, -73.0), map.getMarkers().get(1).getPosition());
		assertEquals("Southern office", popupFor(map, map.getMarkers().get(1)));
		assertEquals("Southern depot", popupFor(map, map.getMarkers().get(2)));

		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(map.clickMarker(map.getMarkers().get(3)));
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void withoutGeoJsonEachStoryGetsAMarkerWithItsDetailPopup() throws Exception {
		Map<String, Object> dictionary = Session.getInstance().getModuleByRouteId("offices").getGenericDictionary();
		dictionary.remove("geoJsonFileName");
		dictionary.put("coordsKey", "coords");
		dictionary.put("fileUrl", "news.png");
		open(activity, "offices");
		GoogleMap map = map();
		assertEquals(0, map.getPolygons().size());
		assertEquals(3, map.getMarkers().size());
		assertEquals(new LatLng(44.1, -72.9), map.getMarkers().get(1).getPosition());

		tapRow(list(activity), 0);
		assertEquals(new LatLng(45.9, -73.4), map.getCameraPosition().target);

		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(map.clickMarker(map.getMarkers().get(1)));
		idle(300);
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("no popup", popup != null && popup != before);
		WebView web = (WebView) ((ViewGroup) ((ViewGroup) shadowOf(popup).getView()).getChildAt(0)).getChildAt(0);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h2>Southern office</h2>"));
	}

	@Test
	public void findMeMovesTheMapToTheDevice() throws Exception {
		open(activity, "offices");
		GoogleMap map = map();
		Location here = new Location("gps");
		here.setLatitude(45.2);
		here.setLongitude(-72.5);
		map.setMyLocation(here);
		ActionHandler.getInstance().handleAction(activity, Session.getInstance().getCurrentModule(), "evrorex://findme");
		assertEquals(new LatLng(45.2, -72.5), map.getCameraPosition().target);
	}

	/** The map in the detail pane, once the background setup has put its icons on it. */
	private GoogleMap map() throws Exception {
		EarthmapBuilder.EarthmapFragment fragment = (EarthmapBuilder.EarthmapFragment) EarthmapBuilder.getMapDetailFragment(activity);
		GoogleMap map = ((SupportMapFragment) fragment.getMapFragment()).getMap();
		for (int i = 0; i < 50 && map.getMarkers().isEmpty(); i++) {
			idle(200);
		}
		return map;
	}

	/** Taps the marker and returns the title in the popup it opens. */
	private static String popupFor(GoogleMap map, Marker marker) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(map.clickMarker(marker));
		idle(300);
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("no popup", popup != null && popup != before);
		WebView web = (WebView) shadowOf(popup).getView();
		assertNotNull(web);
		String html = shadowOf(web).getLastLoadData().data;
		return html.replaceAll("(?s).*<h2>(.*?)</h2>.*", "$1");
	}
}
