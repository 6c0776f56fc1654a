/*
 * Tests the hexmap module, which needs a current story carrying a world_id before its map can
 * load. openFor builds such a story, makes it current, requests the module, starts the activity
 * from the intent that request launches, and idles while the map data loads. MapManager is a
 * shared singleton, so setup resets it before every test, and the tests then read its hexes, map
 * index and layer visibility. Cases cover one map with a layer toggle, several maps with a
 * selector dialog, and a world whose map feed cannot be loaded.
 */
package com.evrorex.ui.builder.module;

import static com.evrorex.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.evrorex.R;
import com.evrorex.TestApp;
import com.evrorex.mapv2.hex.MapManager;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ConfigHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/**
 * The hex map of a ps2map module: its data from the map feed of the current story's world, the map
 * selector and the layer actions.
 */
@RunWith(RobolectricTestRunner.class)
public class PS2MapBuilderTest {

	private HttpServer server;
	private ABActivity home;
	private Modules module;

	@Before
	public void start() throws Exception {
		server = TestApp.startServer();
		home = TestApp.launchToHome();
		// Clears map data left on the singleton by an earlier test, so the null checks on
		// getMappingData cannot see old hexes.
		MapManager.getInstance().resetMap();
		module = Session.getInstance().getModuleByRouteId("hexmap");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void worldStoryOpensItsHexMapAndFacilitiesToggleOff() throws Exception {
		ABActivity map = openFor("1");
		// World 1's feed gives six hexes, and the map view is visible once they are in.
		assertEquals(6, MapManager.getInstance().getMappingData().getHexes().size());
		assertEquals(View.VISIBLE, map.findViewById(R.id.map).getVisibility());

		// The togglefacilities action hides layer 1 and leaves layer 2 shown.
		ActionHandler.getInstance().handleAction(map, module, "evrorex://togglefacilities");
		assertFalse(MapManager.getInstance().isLayerVisible(1));
		assertTrue(MapManager.getInstance().isLayerVisible(2));
	}

	@Test
	public void severalMapsAskWhichOneAndBackForgetsTheChoice() throws Exception {
		// Two comma-separated names make the module ask which map to show; item 1 must read
		// "Lowlands", without the space that follows the comma.
		module.getGenericDictionary().put("maps", "Highlands, Lowlands");
		ABActivity map = openFor("1");
		AlertDialog selector = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(selector);
		assertEquals("Lowlands", shadowOf(selector).getItems()[1].toString());
		// No map data loads until a map has been picked.
		assertNull(MapManager.getInstance().getMappingData());

		// Picking item 1 sets map index 1, and the idle lets that map's data load.
		shadowOf(selector).clickOnItem(1);
		idle(1500);
		assertEquals(1, MapManager.getInstance().getMapIndex());
		assertEquals(6, MapManager.getInstance().getMappingData().getHexes().size());

		// Back resets the index to -1, so the choice is not kept for the next visit.
		map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(-1, MapManager.getInstance().getMapIndex());
	}

	@Test
	public void worldWithoutAMapFeedShowsTheErrorAndNoMap() throws Exception {
		// World 9 is expected to have no map feed: data stays null, the map is INVISIBLE rather
		// than GONE, and the technical difficulties toast shows.
		ABActivity map = openFor("9");
		assertNull(MapManager.getInstance().getMappingData());
		assertEquals(View.INVISIBLE, map.findViewById(R.id.map).getVisibility());
		assertEquals(ConfigHelper.localize("technical_difficulties_message"), ShadowToast.getTextOfLatestToast());
	}

	/** Makes a story of the given world current, requests the map and follows it to its screen. */
	private ABActivity openFor(String worldId) throws Exception {
		// The story only needs world_id in its data map, and the value is given as a string.
		FeedStoryModel story = new FeedStoryModel();
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("world_id", worldId);
		story.setData(data);
		Session.getInstance().setCurrentStory(0, story);
		RequestProcessor.getInstance().request(home, new RequestInfo(module, SLNavigationLocation.unknown));
		// The request starts a new activity instead of drawing into home, so the intent is caught
		// and built into an ABActivity, and setup runs its lifecycle.
		Intent next = TestApp.awaitNextActivity(home);
		ABActivity map = Robolectric.buildActivity(ABActivity.class, next).setup().get();
		// Gives the map feed 2000 ms to load before the caller reads MapManager.
		idle(2000);
		return map;
	}
}
