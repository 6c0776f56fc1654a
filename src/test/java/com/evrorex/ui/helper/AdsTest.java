/*
 * Checks the config's ad zones after a launch: the full-screen interstitial, the bottom banner bar
 * and the footer of the home shell's list. Setup starts the server, launches home and runs the
 * looper for three seconds, so every test begins with the launch ads already placed. Zones are
 * fetched from AdHelper by key, and their units can be replaced. The engine picks units by tier,
 * skips units it cannot render or that are disabled, and moves on to the next tier.
 */
package com.evrorex.ui.helper;

import static com.evrorex.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.evrorex.R;
import com.evrorex.TestApp;
import com.evrorex.service.config.transfer.AdUnit;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.builder.navigation.NavigationTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The config's ad zones from the app's start: the launch interstitial, the bottom ad bar and the
 * home shell's footer, each falling back from a network unit (no fill) to the house image.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	private HttpServer server;
	private ABActivity activity;

	@Before
	public void start() throws Exception {
		server = TestApp.startServer();
		activity = TestApp.launchToHome();
		run(3000);
	}

	/**
	 * Lets the ads' delayed steps run: advances the main looper's clock while background tasks work.
	 */
	static void run(long millis) throws InterruptedException {
		// Works in 100 ms steps. Each step advances the main looper's clock by 100 ms for posted
		// delayed work, then sleeps 20 ms of real time so background threads can progress. A 3000
		// ms call makes 30 steps and takes about 600 ms of real time.
		for (long t = 0; t < millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void launchInterstitialShowsTheHouseImageAndCloses() throws Exception {
		ViewGroup full = (ViewGroup) activity.findViewById(R.id.ad_full_container);
		View close = activity.findViewById(R.id.button_back);
		assertEquals(View.VISIBLE, full.getVisibility());
		// The house fallback is an ImageView placed as the container's first child.
		assertTrue(full.getChildAt(0) instanceof ImageView);
		assertEquals(View.VISIBLE, close.getVisibility());

		close.performClick();
		assertEquals(View.GONE, full.getVisibility());
		// Closing removes the container entirely but only makes the close button invisible, so it
		// still takes its space.
		assertEquals(View.INVISIBLE, close.getVisibility());
	}

	@Test
	public void tappedInterstitialIsClosedWithItsCloseButton() throws Exception {
		ViewGroup full = (ViewGroup) activity.findViewById(R.id.ad_full_container);
		// Tapping the ad itself also closes the interstitial and hides the close button.
		full.getChildAt(0).performClick();
		assertEquals(View.GONE, full.getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_back).getVisibility());
	}

	@Test
	public void disabledDetailInterstitialIsNotShown() throws Exception {
		activity.findViewById(R.id.button_back).performClick();
		// The detail zone is given one enabled image unit, yet after opening a news row and
		// waiting the container must stay gone.
		AdHelper.getInstance().findAdZoneByKey("detailInterstitial").setUnits(new ArrayList<AdUnit>(List.of(unit(0, "Image", "Detail"))));
		NavigationTest.openRow(activity, R.id.shell_ListView, "News");
		NavigationTest.openRow(activity, R.id.genericfeed_ListView, null);
		run(3000);
		assertEquals(View.GONE, activity.findViewById(R.id.ad_full_container).getVisibility());
	}

	@Test
	public void bottomBarShowsTheHouseBannerAndATapOpensItsLink() throws Exception {
		ViewGroup placeholder = (ViewGroup) activity.findViewById(R.id.ad_placeholder);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_container).getVisibility());
		ImageView banner = (ImageView) placeholder.getChildAt(0);
		assertEquals("House banner", banner.getContentDescription());

		banner.performClick();
		// The banner tap is checked through the next started activity: a VIEW intent whose data
		// ends with the offer page under the server's data path.
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertTrue(link.getDataString(), link.getDataString().endsWith("/data/ads/offer.html"));
	}

	@Test
	public void homeShellFooterShowsItsZone() throws Exception {
		View footer = footer();
		assertEquals(View.VISIBLE, footer.getVisibility());
		assertEquals("House footer", ((ViewGroup) footer).getChildAt(0).getContentDescription());
	}

	@Test
	public void engineSkipsUnitsWithoutRendererOrDisabledAndFallsToTheNextTier() throws Exception {
		AdZone zone = AdHelper.getInstance().findAdZoneByKey("shellFooter");
		// Three units: a unit of provider "iAd", a disabled image unit at tier 0, and an image
		// unit at tier 1. Resetting the last refresh time to 0 and switching tabs away and back
		// rebuilds the footer, which must end on the tier-1 unit.
		zone.setUnits(new ArrayList<AdUnit>(List.of(unit(0, "iAd", "Apple"), unit(0, "Image", "Disabled"), unit(1, "Image", "Second tier"))));
		zone.getUnits().get(1).setEnabled(false);
		zone.setLastRefreshMillis(0);
		ActionBar bar = activity.getActionBar();
		bar.selectTab(bar.getTabAt(1));
		run(1500);
		bar.selectTab(bar.getTabAt(0));
		run(1500);

		View footer = footer();
		assertEquals(View.VISIBLE, footer.getVisibility());
		assertEquals("Second tier", ((ViewGroup) footer).getChildAt(0).getContentDescription());
	}

	@Test
	public void weightedPickTakesOnlyUnitsOfTheCurrentTier() throws Exception {
		AdZone zone = AdHelper.getInstance().findAdZoneByKey("shellFooter");
		zone.setUnits(new ArrayList<AdUnit>(List.of(unit(1, "Image", "Second tier"), unit(0, "Image", "First tier"))));
		// With the current tier set to 0, getNextAd must return the tier-0 unit even though the
		// tier-1 unit comes first in the list.
		zone.setCurrentTier(0);
		assertEquals("First tier", AdHelper.getInstance().getNextAd(zone).getTitle());
	}

	private View footer() {
		ListView list = (ListView) activity.findViewById(R.id.shell_ListView);
		// The shell list has exactly one footer view; as the adapter's last position, it is built
		// with getView to read its ad.
		assertEquals(1, list.getFooterViewsCount());
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	private static AdUnit unit(int tier, String provider, String title) {
		AdUnit unit = new AdUnit();
		unit.setTier(tier);
		unit.setEnabled(true);
		unit.setFrequency(1);
		unit.setProvider(provider);
		unit.setTitle(title);
		// Each unit copies the unit id of the configured shellFooter zone's second unit, so unit()
		// must run before that zone's units are replaced. In the tests, all units are built inside
		// List.of before setUnits is called.
		unit.setUnitId(AdHelper.getInstance().findAdZoneByKey("shellFooter").getUnits().get(1).getUnitId());
		return unit;
	}
}
