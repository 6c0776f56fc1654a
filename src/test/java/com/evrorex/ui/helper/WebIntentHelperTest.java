/*
 * Drives WebIntentHelper.routeWebIntent with custom-scheme and web URIs from the home activity,
 * then reads the Session singleton to see which module and story became current, or whether the
 * login activity was started in their place. Every URI goes through route, which parses it, routes
 * it and waits before the test reads any state. Each test gets its own HttpServer from TestApp,
 * which stopServer stops with no delay.
 */
package com.evrorex.ui.helper;

import static com.evrorex.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.evrorex.TestApp;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.framework.Session;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Deep links into the app: to a module, to a story, by a module's web id, and behind the login.
 */
@RunWith(RobolectricTestRunner.class)
public class WebIntentHelperTest {

	/**
	 * Assigned fresh in start before each test; stopServer calls stop on it, so it must be set
	 * before anything else can fail.
	 */
	private HttpServer server;

	@Before
	public void start() throws Exception {
		server = TestApp.startServer();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void storyLinksOpenTheirStory() throws Exception {
		ABActivity activity = TestApp.launchToHome();
		// The custom-scheme form gives the module (news), then a key (id) and its value (n1); the
		// story whose data id is n1 becomes the current story.
		assertTrue(route(activity, "evrorex://switchToDetail/news/id/n1"));
		assertEquals("n1", Session.getInstance().getCurrentStory().getData().get("id"));

		// The web form joins route id and story id with a dash: whatsnew-n3 selects module
		// whatsnew and story n3.
		assertTrue(route(activity, "https://example.org/app/whatsnew-n3"));
		assertEquals("whatsnew", Session.getInstance().getCurrentModule().getRouteId());
		assertEquals("n3", Session.getInstance().getCurrentStory().getData().get("id"));

		// With no dash part only the module opens, and the current story is cleared to null.
		assertTrue(route(activity, "https://example.org/app/whatsnew"));
		assertNull(Session.getInstance().getCurrentStory());
		// Without the id key segment the switchToDetail path is refused and routeWebIntent answers
		// false.
		assertFalse(route(activity, "evrorex://switchToDetail/news/n1"));
	}

	@Test
	public void linksToProtectedModulesAskForTheLoginFirst() throws Exception {
		ABActivity activity = TestApp.launchToHome();
		// Empties the stored auth token and resets the auth-shown flag, so the editors link meets
		// a signed-out app.
		IOHelper.writeSharedPreferences(AuthHelper.AUTH_TOKEN, "");
		AuthHelper.setAuthShown(false);
		// The link is still accepted (true). However, the activity started is the login one, whose
		// action is the app id plus .authActivity, and the current module stays home.
		assertTrue(route(activity, "evrorex://switchToModule/editors"));
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(ConfigService.getAppId() + ".authActivity", login.getAction());
		assertEquals("home", Session.getInstance().getCurrentModule().getRouteId());
	}

	/**
	 * Returns routeWebIntent's answer only after idle(2000), so the Session checks the caller
	 * makes next come after that wait.
	 */
	private static boolean route(ABActivity activity, String uri) throws InterruptedException {
		boolean routed = WebIntentHelper.getInstance().routeWebIntent(activity, Uri.parse(uri));
		idle(2000);
		return routed;
	}
}
