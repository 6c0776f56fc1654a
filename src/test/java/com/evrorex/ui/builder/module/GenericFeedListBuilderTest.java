/*
 * Checks how feed modules turn into lists and grids: each test starts a server, launches home,
 * opens a route and then reads counts and row text from the adapters. Most tests use the shared
 * data through TestApp, while the refresh test serves a writable copy through StubServer so it can
 * change a feed between loads. Other cases cover a recycled grid cell opening the image viewer, a
 * keyed request that skips the list when androidHideDetailNav is set, and a feed URL that fails to
 * load. There is no @Before, so each test starts its own server.
 */
package com.evrorex.ui.builder.module;

import static com.evrorex.ui.builder.module.FeedScreens.copyOfServerData;
import static com.evrorex.ui.builder.module.FeedScreens.list;
import static com.evrorex.ui.builder.module.FeedScreens.open;
import static com.evrorex.ui.builder.module.FeedScreens.request;
import static com.evrorex.ui.builder.module.FeedScreens.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.TestApp;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.stub.StubServer;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.ImageFlipper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * Feed lists and grids: a module's feed fetched from the server and drawn through its template.
 */
@RunWith(RobolectricTestRunner.class)
public class GenericFeedListBuilderTest {

	/**
	 * Set by every test before anything else, because stopServer calls stop on it without a null
	 * check.
	 */
	private HttpServer server;

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void newsModuleListsTheFeedsStories() throws Exception {
		server = TestApp.startServer();
		ABActivity activity = TestApp.launchToHome();
		open(activity, "news");
		ListView list = list(activity);
		assertEquals(3, list.getAdapter().getCount());
		// The title must be the first field of the row text and must be followed by a '|'.
		assertTrue(rowText(list, 0), rowText(list, 0).startsWith("New season schedule announced|"));
	}

	@Test
	public void gridModuleFillsTheGrid() throws Exception {
		server = TestApp.startServer();
		ABActivity activity = TestApp.launchToHome();
		open(activity, "gallery");
		GridView grid = (GridView) activity.findViewById(R.id.genericfeed_GridView);
		assertEquals(3, grid.getAdapter().getCount());
		// The gallery grid is expected to lay out its three pictures in three columns.
		assertEquals(3, grid.getNumColumns());
	}

	@Test
	public void recycledGridCellOpensTheViewer() throws Exception {
		server = TestApp.startServer();
		ABActivity activity = TestApp.launchToHome();
		open(activity, "gallery");
		GridView grid = (GridView) activity.findViewById(R.id.genericfeed_GridView);
		// Building cell 0 and passing it back as convertView for position 1 makes the adapter
		// reuse a view; the click must then open position 1, not the position the view was first
		// made for.
		View recycled = grid.getAdapter().getView(0, null, grid);
		grid.getAdapter().getView(1, recycled, grid).performClick();
		TestApp.idle(2500);
		// Image position 1 in the viewer shows that the recycled cell took on its new position.
		assertEquals(1, ((ImageFlipper) activity.findViewById(R.id.imageFlipper)).getImagePosition());
	}

	@Test
	public void hiddenDetailNavOpensAKeyedStoryWithoutTheList() throws Exception {
		server = TestApp.startServer();
		ABActivity activity = TestApp.launchToHome();
		Modules news = Session.getInstance().getModuleByRouteId("news");
		// Put on the live module so the request built below sees the flag.
		news.getGenericDictionary().put("androidHideDetailNav", "true");
		// With a key name and value on the request, the builder goes straight to story n3 and
		// makes it current, and no list view is created.
		RequestInfo keyed = new RequestInfo(news, SLNavigationLocation.unknown);
		keyed.setKeyName("id");
		keyed.setKeyValue("n3");
		request(activity, keyed);
		assertEquals("Library opens late on Fridays", Session.getInstance().getCurrentStory().getTitle());
		assertNull(activity.findViewById(R.id.genericfeed_ListView));

		// Opening the same route without a key still builds the normal three-row list, so the flag
		// only changes keyed requests.
		open(activity, "news");
		assertEquals("without keys the list is built", 3, list(activity).getAdapter().getCount());
	}

	@Test
	public void feedThatFailsToLoadShowsTheErrorAndTheNoResultsText() throws Exception {
		server = TestApp.startServer();
		ABActivity activity = TestApp.launchToHome();
		// Points the module at a feed path the server has no file for, so the fetch fails.
		Session.getInstance().getModuleByRouteId("headlines").setFeedUrl("http://localhost:" + StubServer.PORT + "/data/feeds/missing.rss");
		open(activity, "headlines");
		// A failed load shows the localized technical difficulties toast, then the empty view
		// shows the module's own no-results text and the adapter stays at zero rows.
		assertTrue(ShadowToast.showedToast(ConfigHelper.localize("technical_difficulties_message")));
		TextView empty = (TextView) activity.findViewById(R.id.text_view_empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("No headlines right now.", empty.getText().toString());
		assertEquals(0, list(activity).getAdapter().getCount());
	}

	@Test
	public void pullToRefreshReloadsTheFeed() throws Exception {
		// Works on a copy so the test can rewrite a feed file without changing the data the other
		// tests read.
		File data = copyOfServerData();
		server = StubServer.start(StubServer.PORT, data);
		ABActivity activity = TestApp.launchToHome();
		open(activity, "news");
		assertEquals(3, list(activity).getAdapter().getCount());

		File news = new File(data, "feeds/news.json");
		// Replaces news.json with a single story; the server serves from this directory, so the
		// next fetch returns it.
		Files.writeString(news.toPath(), "{\"stories\": [{\"id\": \"n9\", \"title\": \"Only story\"}]}");

		// Here the list id resolves to the SwipeRefreshLayout that wraps the list, which is why
		// the cast holds.
		pull((SwipeRefreshLayout) activity.findViewById(R.id.genericfeed_ListView));
		ListView list = list(activity);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(rowText(list, 0), rowText(list, 0).startsWith("Only story|"));
	}

	/** What the widget does once the user has pulled the list down far enough (its animation does not run here). */
	private static void pull(SwipeRefreshLayout layout) throws Exception {
		// There is no public getter for the listener, so it is read from the private mListener
		// field; if that field is renamed, getDeclaredField throws NoSuchFieldException.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
		// The idle lets the new fetch finish before the caller reads the adapter.
		TestApp.idle(2500);
	}
}
