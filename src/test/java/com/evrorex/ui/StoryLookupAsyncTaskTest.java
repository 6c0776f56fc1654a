/*
 * Checks lookups into the news feed by key. lookUp gives a RequestInfo for the news module, with a
 * key name and value, to FeedScreens.request. The session's current story and position are then
 * read. The "goto"/"singleview" key opens the first story and loads its detail into the web view,
 * and an "id" key finds the story whose data matches.
 */
package com.evrorex.ui;

import static com.evrorex.ui.builder.module.FeedScreens.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.evrorex.R;
import com.evrorex.TestApp;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.builder.module.ABWebView;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Deep links into a feed: the story is looked up by key and its detail opened.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryLookupAsyncTaskTest {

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

	private void lookUp(String keyName, String keyValue) throws Exception {
		// The module is looked up by route id after launchToHome has loaded the config.
		RequestInfo info = new RequestInfo(Session.getInstance().getModuleByRouteId("news"), SLNavigationLocation.unknown);
		info.setKeyName(keyName);
		info.setKeyValue(keyValue);
		request(activity, info);
	}

	@Test
	public void singleviewKeyOpensTheFirstStory() throws Exception {
		lookUp("goto", "singleview");
		assertEquals("n1", Session.getInstance().getCurrentStory().getData().get("id"));
		String url = shadowOf((ABWebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
		// The detail is expected to load from a local temp.htm; the URL doubles as the failure
		// message.
		assertTrue(url, url.endsWith("temp.htm"));
	}

	@Test
	public void dataKeyOpensTheMatchingStory() throws Exception {
		lookUp("id", "n2");
		assertEquals("Harbour festival returns", Session.getInstance().getCurrentStory().getData().get("title"));
		// n2 is the second story, so its zero-based position is 1.
		assertEquals(1, Session.getInstance().getStoryPosition());
	}
}
