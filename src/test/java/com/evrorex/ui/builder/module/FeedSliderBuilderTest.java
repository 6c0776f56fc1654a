/*
 * Drives the feed slider screen end to end under Robolectric. Before each test the local HTTP
 * server starts, the home screen launches and the "slider" route opens, which shows a section
 * dialog before any rows exist. Answering that dialog builds one child per section in the slider
 * layout, and items reads the second child of a section to count its stories. The tests check the
 * story count per section, that tapping a story loads its web page, and that the dialog can be
 * reopened through the action handler with a changed choice.
 */
package com.evrorex.ui.builder.module;

import static com.evrorex.ui.builder.module.FeedScreens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.evrorex.R;
import com.evrorex.TestApp;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.framework.Session;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The feed slider: one row per configured section, filled from its modules' feeds, as chosen in
 * its section dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedSliderBuilderTest {

	/**
	 * Started fresh before each test and stopped after it, so every test reads the same server
	 * data.
	 */
	private HttpServer server;
	private ABActivity activity;
	private LinearLayout slider;

	@Before
	public void openSlider() throws Exception {
		server = TestApp.startServer();
		activity = TestApp.launchToHome();
		// Opening the route leaves the section dialog showing; the tests fetch it through
		// ShadowAlertDialog.getLatestAlertDialog instead of keeping a reference here.
		open(activity, "slider");
		slider = (LinearLayout) activity.findViewById(R.id.slider);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void sliderShowsEachSectionsStoriesAndOpensThem() throws Exception {
		// No section is built until the positive button is pressed, so the counts below depend on
		// this answer coming first.
		answer(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, slider.getChildCount());
		assertEquals("News: news and headlines up to maxItems", 4, items(slider, 0).getChildCount());
		assertEquals("Gallery", 3, items(slider, 1).getChildCount());

		// The fourth story of the first section is the one expected to come from the headlines
		// module, which is why tapping it loads a web page ending in bridge.html.
		items(slider, 0).getChildAt(3).performClick();
		TestApp.idle(2500);
		String url = shadowOf((ABWebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue("the headlines story opens as a headlines detail: " + url, url.endsWith("/data/pages/bridge.html"));
	}

	@Test
	public void sectionDialogOpensAgainAfterBackAndItsChoiceIsShown() throws Exception {
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		first.onBackPressed();
		TestApp.idle(100);
		// Reopens the dialog through the same action URL the app uses; assertNotSame proves a new
		// dialog was built instead of the dismissed one being reused.
		ActionHandler.getInstance().handleAction(activity, Session.getInstance().getModuleByRouteId("slider"), "evrorex://launchFeedSliderConfig");
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(first, again);

		((ToggleButton) shadowOf(again).getView().findViewWithTag("headlines")).setChecked(false);
		// Toggles in the dialog carry module route ids as tags, so unchecking "headlines" before
		// confirming leaves only news and drops the first section from 4 stories to 3.
		answer(again, AlertDialog.BUTTON_POSITIVE);
		assertEquals("news only", 3, items(slider, 0).getChildCount());
	}

	private static void answer(AlertDialog dialog, int button) throws InterruptedException {
		// The click is followed by a 2500 ms idle so the feeds loaded for the chosen sections
		// arrive before the caller counts rows.
		dialog.getButton(button).performClick();
		TestApp.idle(2500);
	}

	/** The stories shown in a section: its second child holds one view per story. */
	private static ViewGroup items(LinearLayout slider, int section) {
		// An out-of-range section index makes getChildAt return null, so the call then fails with
		// a NullPointerException instead of giving an empty group.
		return (ViewGroup) ((ViewGroup) slider.getChildAt(section)).getChildAt(1);
	}
}
