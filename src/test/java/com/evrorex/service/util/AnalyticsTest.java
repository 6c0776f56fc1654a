/*
 * Checks the analytics the app sends from its start: Piwik hits and Flurry events for the session,
 * module and story views, and dispatch of the Piwik hits to the stub server. Before each test,
 * AnalyticsHelper's static provider map and the count of active activities are cleared, so
 * SplashActivity and then ABActivity start as in a fresh process. The tracker, hit and last
 * helpers read the Piwik tracker's queued hits by reflection. serverHits polls the stub server's
 * record of received hits after both activities are stopped.
 */
package com.evrorex.service.util;

import static com.evrorex.TestApp.awaitNextActivity;
import static com.evrorex.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.evrorex.R;
import com.evrorex.TestApp;
import com.evrorex.service.config.transfer.AnalyticSetting;
import com.evrorex.stub.StubServer;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.SplashActivity;
import com.evrorex.ui.builder.navigation.NavigationTest;
import com.evrorex.ui.framework.ActiveActivitiyTracker;
import com.evrorex.ui.framework.Session;
import com.flurry.android.FlurryAgent;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.piwik.sdk.Tracker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Analytics from the app's start: the config's Piwik and Flurry providers get the session, the
 * module views and the events, and the Piwik hits reach the server when the app stops.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	private HttpServer server;
	private ActivityController<SplashActivity> splash;
	private ActivityController<ABActivity> home;

	@Before
	public void start() throws Exception {
		// a fresh process: no provider registered, no activity started
		((Map<?, ?>) ReflectionHelpers.getStaticField(AnalyticsHelper.class, "providers")).clear();
		// With the count back at zero, the splash start counts as the first activity of the app.
		ReflectionHelpers.setStaticField(ActiveActivitiyTracker.class, "sActiveActivities", 0);
		server = TestApp.startServer();
		splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// ABActivity is built from the intent the splash started, as the real launch does.
		home = Robolectric.buildActivity(ABActivity.class, awaitNextActivity(splash.get())).setup();
		// Waits for the home screen to load and for the first analytics to be queued.
		idle(1500);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void moduleViewReachesBothProvidersAndHitsAreSentOnStop() throws Exception {
		// Takes the size of the event log first, so only events logged after opening News are
		// searched.
		int flurryEvents = FlurryAgent.getLoggedEvents().size();
		NavigationTest.openRow(home.get(), R.id.shell_ListView, "News");
		idle(500);

		List<Map<String, String>> hits = tracker().getQueuedHits();
		Map<String, String> installed = hit(hits, "e_a", "Installed");
		assertEquals("App", installed.get("e_c"));
		Map<String, String> view = hit(hits, "action_name", "News");
		// The view's URL ends in the locale followed by the module path, here "/en_US/news/news".
		assertTrue(view.get("url"), view.get("url").endsWith("/en_US/news/news"));
		List<FlurryAgent.Event> events = FlurryAgent.getLoggedEvents();
		boolean viewed = false;
		for (FlurryAgent.Event event : events.subList(flurryEvents, events.size())) {
			// An event counts only if it is named "Module Viewed" and its "Module Title" parameter
			// is News.
			viewed |= "Module Viewed".equals(event.name) && "News".equals(event.parameters.get("Module Title"));
		}
		assertTrue(viewed);

		// Stopping both activities is what sends the queued hits to the server.
		splash.pause().stop();
		home.pause().stop();
		// A JSON fragment that matches only this visitor's hits on the server.
		String visitor = "\"_id\":\"" + installed.get("_id") + "\"";
		String sent = "";
		// Polls up to 50 times, 100 ms apart, so about five seconds, until the view hit has
		// arrived.
		for (int i = 0; i < 50 && !sent.contains("\"action_name\":\"News\""); i++) {
			idle(100);
			sent = serverHits(visitor);
		}
		assertTrue(sent, sent.contains("\"e_a\":\"Installed\"") && sent.contains("\"action_name\":\"News\""));
	}

	@Test
	public void coldStartSendsOpenedToTheServer() throws Exception {
		String visitor = "\"_id\":\"" + hit(tracker().getQueuedHits(), "e_a", "Installed").get("_id") + "\"";
		splash.pause().stop();
		home.pause().stop();
		String sent = "";
		for (int i = 0; i < 50 && !sent.contains("\"e_a\":\"Opened\""); i++) {
			idle(100);
			sent = serverHits(visitor);
		}
		assertTrue(sent, sent.contains("\"e_a\":\"Opened\""));
	}

	@Test
	public void openingAStoryLogsItsDetailView() throws Exception {
		// The feed title is changed first, and the detail URL checked below is built from the
		// module path, the story's slug and its feed-and-id suffix, with no sign of this title.
		Session.getInstance().getModuleByRouteId("news").setFeedTitle("Daily news");
		NavigationTest.openRow(home.get(), R.id.shell_ListView, "News");
		NavigationTest.openRow(home.get(), R.id.genericfeed_ListView, null);

		Map<String, String> view = hit(tracker().getQueuedHits(), "action_name", "New season schedule announced");
		assertTrue(view.get("url"), view.get("url").endsWith("/en_US/news/new-season-schedule-announced/news-n1"));
	}

	@Test
	public void reopeningTheAppCountsASecondVisitOfTheSameVisitor() throws Exception {
		String visitor = hit(tracker().getQueuedHits(), "e_a", "Installed").get("_id");
		splash.pause().stop();
		home.pause().stop();
		// Restarting after both stops starts a new visit, so the last hit is Opened with visit
		// count 2 and new_visit set.
		home.restart().resume();
		idle(300);

		List<Map<String, String>> hits = tracker().getQueuedHits();
		Map<String, String> opened = hits.get(hits.size() - 1);
		assertEquals("Opened", opened.get("e_a"));
		assertEquals(visitor, opened.get("_id"));
		assertEquals("2", opened.get("_idvc"));
		assertEquals("1", opened.get("new_visit"));
	}

	@Test
	public void sessionSendsTheDeviceLocationWhenThereIsOne() throws Exception {
		// No location is known yet, so a session and an event carry no "lat".
		AnalyticsHelper.startSession(home.get());
		AnalyticsHelper.logEvent(home.get(), "Test", "Nowhere");
		assertFalse(last().containsKey("lat"));

		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(45.5);
		location.setLongitude(-73.5);
		LocationManager manager = (LocationManager) home.get().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		// Gives the shadow location manager a last known GPS fix, which the next session picks up.
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		AnalyticsHelper.startSession(home.get());
		AnalyticsHelper.logEvent(home.get(), "Test", "Somewhere");
		// Coordinates are sent as their decimal strings, so 45.5 becomes "45.5".
		assertEquals("45.5", last().get("lat"));
		assertEquals("-73.5", last().get("long"));
		// the geocoder finds no address here
		assertFalse(last().containsKey("country"));
	}

	@Test
	public void malformedPiwikUrlLeavesTheOtherSettingsTheirProviders() {
		AnalyticSetting piwik = new AnalyticSetting();
		piwik.setType("piwik");
		// A Piwik URL with no scheme; the Flurry setting after it must still get a provider.
		piwik.setUrl("localhost/piwik/");
		AnalyticSetting flurry = new AnalyticSetting();
		flurry.setType("flurry");
		flurry.setApiKey("SECONDFLURRYKEY");
		AnalyticsHelper.putProviders(home.get(), List.of(piwik, flurry));
		Map<String, AnalyticsProvider> providers = ReflectionHelpers.getStaticField(AnalyticsHelper.class, "providers");
		// Flurry providers are keyed by "flurry_" and their API key.
		assertTrue(providers.keySet().toString(), providers.containsKey("flurry_SECONDFLURRYKEY"));
	}

	private Map<String, String> last() {
		List<Map<String, String>> hits = tracker().getQueuedHits();
		return hits.get(hits.size() - 1);
	}

	private static Tracker tracker() {
		// Returns the tracker of the first Piwik provider found in the map, and fails the test if
		// there is none.
		Map<String, AnalyticsProvider> providers = ReflectionHelpers.getStaticField(AnalyticsHelper.class, "providers");
		for (AnalyticsProvider provider : providers.values()) {
			if (provider instanceof PiwikProvider) {
				return ReflectionHelpers.getField(provider, "piwikTracker");
			}
		}
		throw new AssertionError("no Piwik provider registered: " + providers.keySet());
	}

	/**
	 * Returns the first hit whose value for the key matches, and lists every hit in the failure
	 * message.
	 */
	private static Map<String, String> hit(List<Map<String, String>> hits, String key, String value) {
		for (Map<String, String> hit : hits) {
			if (value.equals(hit.get(key))) {
				return hit;
			}
		}
		throw new AssertionError("no hit with " + key + "=" + value + " in " + hits);
	}

	/**
	 * The hits the server received from the given visitor.
	 */
	private static String serverHits(String visitor) throws Exception {
		// Reads the server's whole list of received hits in one request.
		try (InputStream in = new URL("http://localhost:" + StubServer.PORT + "/piwik/hits").openStream()) {
			StringBuilder own = new StringBuilder();
			// Cuts the JSON array at each "},{", so [{"_id":"a"},{"_id":"b"}] gives one piece per
			// hit, and keeps the pieces that hold the visitor fragment, one per line.
			for (String hit : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\},\\{")) {
				if (hit.contains(visitor)) {
					own.append(hit).append('\n');
				}
			}
			return own.toString();
		}
	}
}
