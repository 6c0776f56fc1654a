/*
 * Covers MapActivity's tiled map. Each test opens the map from an exhibitors feed row or a module
 * on the home activity, replays the intent home started into a MapActivity, and drives its
 * TiledScrollView with synthetic touches. Booths are read by reflection from the map view's config
 * field. Taps are given in DEFAULT-level map pixels and turned into view pixels with the booth
 * scale and the current scroll. Bookmarks are reset to an empty list before each test, so bookmark
 * checks start from none.
 */
package com.evrorex.ui.maps;

import static com.evrorex.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evrorex.R;
import com.evrorex.TestApp;
import com.evrorex.custommap.map.ExhibitionConfig;
import com.evrorex.custommap.map.Exhibitor;
import com.evrorex.custommap.map.TileView;
import com.evrorex.custommap.view.TiledScrollView;
import com.evrorex.custommap.view.TiledScrollViewWorker.ZoomLevel;
import com.evrorex.service.config.transfer.Bookmark;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.builder.module.FeedScreens;
import com.evrorex.ui.framework.Session;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The tiled booth map: opened from an exhibitor row or a tiled image module; booth taps, their
 * menu, zoom and the tiles of each level.
 */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

	private HttpServer server;
	/**
	 * The activity every map is opened from; startMap reads the intents it started.
	 */
	private ABActivity home;

	@Before
	public void start() throws Exception {
		server = TestApp.startServer();
		home = TestApp.launchToHome();
		BookmarkHelper.saveBookmarks(home, new ArrayList<Bookmark>());
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void exhibitorRowOpensTheMapOnItsBoothAndTheBoothMenuBookmarksIt() throws Exception {
		// Row 0 is the exhibitor on booth A1. The map opens visible with tiles, zoomed to LEVEL_2
		// with A1 selected.
		TiledScrollView view = mapView(openExhibitor(0));
		assertEquals(View.VISIBLE, view.getVisibility());
		assertTrue(view.getWorker().getTileCount() > 0);
		assertEquals(List.of("A1", "A2", "B1", "B2"), booths(view));
		Exhibitor a1 = booth(view, "A1");
		assertTrue(a1.isSelected());
		assertEquals(ZoomLevel.LEVEL_2, view.getZoomLevel());

		// Tapping the booth centre opens its menu. As the tests use it, item 0 is information,
		// item 1 is bookmark and item 2 is visited.
		AlertDialog menu = tapAt(view, a1.getBounds().centerX(), a1.getBounds().centerY());
		assertEquals("Bookmark (\u2605)", item(menu, 1));
		shadowOf(menu).clickOnItem(1);
		idle(300);
		assertTrue(a1.isBookmarked());
		// The bookmark must also be saved through BookmarkHelper, not only flagged on the
		// Exhibitor.
		assertTrue(BookmarkHelper.isBookmarked(home, a1.getStory(), a1.getModule(), BookmarkType.bookmark));
	}

	@Test
	public void visitedBoothIsMarkedWhenTheMapOpensAgain() throws Exception {
		MapActivity map = openExhibitor(2);
		Exhibitor b1 = booth(mapView(map), "B1");
		// The tap is 8 map pixels right and below B1's centre, a point the test takes to lie
		// inside B1's outline.
		AlertDialog menu = tapAt(mapView(map), b1.getBounds().centerX() + 8, b1.getBounds().centerY() + 8);
		assertEquals("Visited (\u2713)", item(menu, 2));
		shadowOf(menu).clickOnItem(2);
		idle(300);
		// Finishing the map and opening row 2 again builds a new map, so isVisited below cannot
		// come from the old Exhibitor objects.
		map.finish();

		TiledScrollView again = mapView(openExhibitor(2));
		assertTrue(booth(again, "B1").isVisited());
		assertFalse(booth(again, "A1").isVisited());
		// b1's bounds come from the first map's Exhibitor, so this tap assumes the new map lays
		// the booths out the same way.
		menu = tapAt(again, b1.getBounds().centerX() + 8, b1.getBounds().centerY() + 8);
		assertFalse(item(menu, 2).startsWith("Visited"));
	}

	@Test
	public void boothInformationShowsItsDetailOnTheHomeScreen() throws Exception {
		MapActivity map = openExhibitor(1);
		Exhibitor a2 = booth(mapView(map), "A2");
		AlertDialog menu = tapAt(mapView(map), a2.getBounds().centerX(), a2.getBounds().centerY());
		// Item 0 finishes the map, writes the booth's detail HTML to temp.htm in the external
		// directory, and makes a2's story the current one.
		shadowOf(menu).clickOnItem(0);
		idle(2500);
		assertTrue(map.isFinishing());
		String html = new String(Files.readAllBytes(new File(IOHelper.getExternalDirectory() + "temp.htm").toPath()), "UTF-8");
		assertTrue(html, html.contains("<h1>Blue Harbor Foods"));
		// assertSame requires the very Story object the Exhibitor holds, not an equal copy.
		assertSame(a2.getStory(), Session.getInstance().getCurrentStory());
	}

	@Test
	public void rowWithoutABoothShowsTheWholeMapAndTapsFollowTheBoothOutline() throws Exception {
		// Row 4 names no booth, so the map opens at DEFAULT zoom with no exhibitor selected.
		TiledScrollView view = mapView(openExhibitor(4));
		assertEquals(ZoomLevel.DEFAULT, view.getZoomLevel());
		for (Exhibitor e : exhibitors(view)) {
			assertFalse(e.getBooth(), e.isSelected());
		}
		// B1 is an L shape: its bounding box's empty corner is no booth.
		int dialogs = ShadowDialog.getShownDialogs().size();
		// Counting shown dialogs before and after proves the tap at (92, 50) opened none. The
		// point (112, 50) lies inside the outline and does open B1's menu.
		tapAt(view, 92, 50);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		AlertDialog menu = tapAt(view, 112, 50);
		assertEquals("Cedar Print Works", shadowOf(menu).getTitle().toString());
	}

	@Test
	public void doubleTapZoomsInKeepingTheBoothUnderTheFingerAndRotationKeepsTheTiles() throws Exception {
		ActivityController<MapActivity> controller = exhibitorMap(4);
		TiledScrollView view = mapView(controller.get());
		// View pixels over map point (112, 20). touch idles 100 ms after each touch, so the two
		// calls land 100 ms apart and count as a double tap.
		float x = 112 * view.getBoothScale() - view.getScrollView().getScrollX();
		float y = 20 * view.getBoothScale() - view.getScrollView().getScrollY();
		touch(view, x, y);
		touch(view, x, y);
		assertEquals(ZoomLevel.LEVEL_1, view.getZoomLevel());
		// The map scale doubles from DEFAULT to LEVEL_1, so the finger's point moves from x to 2x.
		// Starting from scroll 0, scrollX becomes x to keep the point under the finger; for
		// example, x = 150 gives scrollX 150.
		assertEquals(Math.round(2 * x - x), view.getScrollView().getScrollX());
		// LEVEL_1 tiles come from the hall/map_250_ file pattern.
		assertTrue(view.getWorker().getConfigurationSet().getFilePattern().startsWith("hall/map_250_"));
		// The same view point must still hit B1 after the zoom.
		assertEquals("B1", view.getExhibitorAt(x, y).getBooth());

		// A copy of the current configuration with landscape orientation; after the change the
		// view must still hold tiles.
		Configuration land = new Configuration(controller.get().getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(land);
		idle(300);
		assertTrue(view.getWorker().getTileCount() > 0);
	}

	@Test
	public void tiledImageModuleShowsTilesWithoutBooths() throws Exception {
		TiledScrollView view = mapView(openModule("hallplan"));
		assertEquals(View.VISIBLE, view.getVisibility());
		assertTrue(view.getWorker().getTileCount() > 0);
		// A tiled image module has no booth layer: getMapView is null, so exhibitors() cannot be
		// used on it.
		assertNull(view.getMapView());
	}

	@Test
	public void missingTilesStayDrawableAfterAZoom() throws Exception {
		// Set on the Session module before the map opens, so MapActivity reads the changed
		// directory.
		Session.getInstance().getModuleByRouteId("hallplan").getGenericDictionary().put("mapDirectory", "nowhere");
		TiledScrollView view = mapView(openModule("hallplan"));
		assertTrue(view.getWorker().getTileCount() > 0);
		// One step in about (0, 0), then one step back out.
		view.zoom(1, 0, 0);
		view.zoom(-1, 0, 0);
		// A device's canvas refuses a recycled bitmap.
		List<TileView> tiles = tileViews(view, new ArrayList<TileView>());
		assertEquals(view.getWorker().getTileCount(), tiles.size());
		for (TileView tile : tiles) {
			assertFalse(ReflectionHelpers.<Bitmap>getField(tile, "bm").isRecycled());
		}
	}

	/**
	 * Depth-first walk that adds each TileView it finds. A TileView's own children are not
	 * searched, and the list passed in is returned.
	 */
	private static List<TileView> tileViews(View v, List<TileView> found) {
		if (v instanceof TileView) {
			found.add((TileView) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				tileViews(((ViewGroup) v).getChildAt(i), found);
			}
		}
		return found;
	}

	/**
	 * Opens the exhibitors feed, taps the given row and starts the map that tap launched. The
	 * controller is returned so a test can change the configuration.
	 */
	private ActivityController<MapActivity> exhibitorMap(int row) throws Exception {
		FeedScreens.open(home, "exhibitors");
		FeedScreens.tapRow(FeedScreens.list(home), row);
		return startMap();
	}

	private MapActivity openExhibitor(int row) throws Exception {
		return exhibitorMap(row).get();
	}

	private MapActivity openModule(String routeId) throws Exception {
		FeedScreens.open(home, routeId);
		return startMap().get();
	}

	/**
	 * Takes the oldest intent home started that nobody has read yet, failing with "no map started"
	 * if there is none. setup() runs create, start and resume, and the wait follows before the
	 * first check.
	 */
	private ActivityController<MapActivity> startMap() throws Exception {
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertNotNull("no map started", intent);
		ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
		idle(2000);
		return controller;
	}

	private static TiledScrollView mapView(MapActivity map) {
		return (TiledScrollView) map.findViewById(R.id.custom_map);
	}

	private static List<Exhibitor> exhibitors(TiledScrollView view) {
		// Needs a booth map: on a tiled image module getMapView is null.
		return ReflectionHelpers.<ExhibitionConfig>getField(view.getMapView(), "config").getExhibitors();
	}

	private static List<String> booths(TiledScrollView view) {
		List<String> booths = new ArrayList<String>();
		for (Exhibitor e : exhibitors(view)) {
			booths.add(e.getBooth());
		}
		return booths;
	}

	/**
	 * Linear search by booth name. An unknown name fails and lists what is there, for example no
	 * booth C1 in [A1, A2, B1, B2].
	 */
	private static Exhibitor booth(TiledScrollView view, String booth) {
		for (Exhibitor e : exhibitors(view)) {
			if (booth.equals(e.getBooth())) {
				return e;
			}
		}
		throw new AssertionError("no booth " + booth + " in " + booths(view));
	}

	/**
	 * Label of the i-th menu entry, taken from the dialog's list adapter.
	 */
	private static String item(AlertDialog menu, int i) {
		return menu.getListView().getAdapter().getItem(i).toString();
	}

	/** A single tap at a point of the map (DEFAULT level pixels); returns the latest dialog. */
	private static AlertDialog tapAt(TiledScrollView view, float mapX, float mapY) throws Exception {
		// Map point to view pixel: multiply by the booth scale, then subtract the scroll. For
		// example, with scale 2 and scrollX 100, mapX 112 becomes 124.
		touch(view, mapX * view.getBoothScale() - view.getScrollView().getScrollX(), mapY * view.getBoothScale() - view.getScrollView().getScrollY());
		// A single tap can only be told from a double tap once no second tap comes, so the looper
		// runs 400 ms more before the menu is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		idle(200);
		// Returns the latest dialog ever shown, even one from an earlier tap; that is why the
		// outline test counts dialogs instead.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** A finger down and up at a point of the view. */
	private static void touch(TiledScrollView view, float x, float y) {
		// Both events share one down time, and the up is stamped 10 ms later at the same point.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
		// Advances the main looper 100 ms, so two touches in a row are 100 ms apart.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
