/*
 * Follows links into the app from a notification tap through the splash screen to the home screen.
 * followSplash runs SplashActivity with an intent and returns the next activity intent it starts;
 * the chosen link rides in that intent's "INTENT_URI" extra. Tests then build ABActivity with it
 * and check the session's current module by route id. The splash ranks its sources: intent data
 * first, then the "link" extra, then ABApplication's pending link, which is cleared once used.
 */
package com.evrorex.ui;

import static com.evrorex.TestApp.awaitNextActivity;
import static com.evrorex.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.evrorex.HandleNotificationService;
import com.evrorex.TestApp;
import com.evrorex.ui.framework.Session;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Links into the app (a tapped notification): the splash screen hands them to the home screen,
 * which opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

	/**
	 * A switchToModule link to the news route, used as the "link" extra throughout.
	 */
	private static final String NEWS = "evrorex://switchToModule/news";

	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		server = TestApp.startServer();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void notificationLinkOpensItsModuleThroughTheSplash() throws Exception {
		Session.getInstance().setLoggedId(false);
		Intent tap = new Intent(RuntimeEnvironment.getApplication(), HandleNotificationService.class).putExtra("link", NEWS);
		// The service started with the link extra must open SplashActivity, not the home screen.
		// startCommand gets no flags and start id 1.
		Robolectric.buildService(HandleNotificationService.class, tap).create().startCommand(0, 1);
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());

		Intent home = followSplash(opened);
		Robolectric.buildActivity(ABActivity.class, home).setup();
		idle(2000);
		assertEquals("news", Session.getInstance().getCurrentModule().getRouteId());
	}

	@Test
	public void splashTakesTheDataThenTheLinkExtraThenThePendingLink() throws Exception {
		// All three sources are set, so the data URI must win. The next case drops the data, so
		// the extra wins. The last keeps only the pending link, which is used and then cleared to
		// "".
		Intent intent = new Intent().setData(Uri.parse("evrorex://switchToModule/website")).putExtra("link", NEWS);
		ABApplication.setPendingLink("evrorex://switchToModule/notes");
		assertEquals("evrorex://switchToModule/website", followSplash(intent).getStringExtra("INTENT_URI"));

		// Set again before each case so every case starts with a pending link.
		ABApplication.setPendingLink("evrorex://switchToModule/notes");
		assertEquals(NEWS, followSplash(new Intent().putExtra("link", NEWS)).getStringExtra("INTENT_URI"));

		ABApplication.setPendingLink("evrorex://switchToModule/notes");
		assertEquals("evrorex://switchToModule/notes", followSplash(new Intent()).getStringExtra("INTENT_URI"));
		assertEquals("", ABApplication.getPendingLink());
	}

	@Test
	public void linkExtraOnTheHomeScreenRunsItsAction() throws Exception {
		TestApp.launchToHome();
		// A second home activity is built with the link extra after launchToHome has loaded the
		// config.
		Robolectric.buildActivity(ABActivity.class, new Intent().putExtra("link", NEWS)).setup();
		idle(2000);
		assertEquals("news", Session.getInstance().getCurrentModule().getRouteId());
	}

	@Test
	public void linkBeforeTheConfigIsLoadedRestartsTheSplashWithIt() throws Exception {
		ABActivity home = TestApp.launchToHome();
		// With the private configLoaded flag forced false, the home screen must restart the splash
		// with the same link extra and finish itself.
		ReflectionHelpers.setField(Session.getInstance(), "configLoaded", false);
		home.onNewIntent(new Intent().putExtra("link", NEWS));

		Intent splash = shadowOf(home).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		assertEquals(NEWS, splash.getStringExtra("link"));
		assertTrue(home.isFinishing());
		// The restarted splash passes the link on as INTENT_URI, like any other.
		assertEquals(NEWS, followSplash(splash).getStringExtra("INTENT_URI"));
	}

	private static Intent followSplash(Intent intent) throws InterruptedException {
		return awaitNextActivity(Robolectric.buildActivity(SplashActivity.class, intent).setup().get());
	}
}
