/*
 * Checks the intro tutorial flow. A config served with launchTutorial set to welcome makes
 * SplashActivity start IntroActivity, whose flipper and page indicator show the tutorial's three
 * pages. Skipping, or dragging past the last page, stores the tutorial-displayed preference,
 * starts the activity with the evroRexDefault action and finishes the intro. The last test reaches
 * the same pages from a launchtutorial action URI on the home screen instead of at start.
 */
package com.evrorex.ui.intro;

import static com.evrorex.TestApp.awaitNextActivity;
import static com.evrorex.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.ServedVariant;
import com.evrorex.TestApp;
import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.SplashActivity;
import com.evrorex.ui.builder.module.ActionHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The intro pages the config's launchTutorial names ("welcome", three slides), shown once at start.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

	private HttpServer server;

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void startShowsTheTutorialPagesAndSkipGoesHome() throws Exception {
		serveLaunchTutorial();
		// Resolving the splash's intent through the package manager checks that it maps to the
		// IntroActivity class, not just that it carries some action.
		Intent intro = awaitNextActivity(Robolectric.buildActivity(SplashActivity.class).setup().get());
		assertEquals(IntroActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intro, 0).activityInfo.name);
		// Robolectric only records started intents, so the intent is replayed by hand into a fresh
		// IntroActivity.
		IntroActivity activity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
		idle(200);
		IntroFlipper flipper = (IntroFlipper) activity.findViewById(R.id.intro_flipper);
		PageIndicator indicator = (PageIndicator) activity.findViewById(R.id.page_indicatgor);
		// The adapter and the indicator must agree on the page count: three pages for the welcome
		// tutorial.
		assertEquals(3, flipper.getAdapter().getCount());
		assertEquals(3, indicator.getPageCount());
		assertEquals("The latest stories, every day.", ((TextView) flipper.getChildAt(0).findViewById(R.id.textview_description)).getText().toString());
		// Moving the flipper to page 1 must move the indicator too, once the looper has run.
		flipper.setCurrentItem(1);
		idle(200);
		assertEquals(1, indicator.getCurrentPage());

		// Skip writes tutorial-displayed under the tutorial key, which is what
		// seenTutorialIsNotShownAgain sets up by hand. It also starts the default action and
		// finishes the intro.
		activity.findViewById(R.id.text_skip).performClick();
		assertEquals("tutorial-displayed", IOHelper.getSharedPreferences("tutorial", ""));
		assertEquals("com.evrorex.iCamViewer.evroRexDefault", shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void draggingOnTheLastPageGoesHomeOnce() throws Exception {
		serveLaunchTutorial();
		Intent intro = awaitNextActivity(Robolectric.buildActivity(SplashActivity.class).setup().get());
		IntroActivity activity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
		IntroFlipper flipper = (IntroFlipper) activity.findViewById(R.id.intro_flipper);
		// Jumps to the last page (index 2) without animation, so the drags below start from there.
		flipper.setCurrentItem(2, false);
		idle(200);
		// Two leftward fake drags of 40 plus 40 pixels each, both past the last page. The first
		// must go home; the second must start nothing more.
		for (int i = 0; i < 2; i++) {
			flipper.beginFakeDrag();
			flipper.fakeDragBy(-40);
			flipper.fakeDragBy(-40);
			flipper.endFakeDrag();
			idle(200);
		}
		assertEquals("com.evrorex.iCamViewer.evroRexDefault", shadowOf(activity).getNextStartedActivity().getAction());
		// getNextStartedActivity takes the intent off Robolectric's queue, so null here means the
		// second drag started no second activity.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void seenTutorialIsNotShownAgain() throws Exception {
		serveLaunchTutorial();
		// The same value that skip writes, stored before the splash starts, sends the splash
		// straight to the default action.
		IOHelper.writeSharedPreferences("tutorial", "tutorial-displayed");
		Intent next = awaitNextActivity(Robolectric.buildActivity(SplashActivity.class).setup().get());
		assertEquals("com.evrorex.iCamViewer.evroRexDefault", next.getAction());
	}

	@Test
	public void launchTutorialActionOpensTheNamedTutorial() throws Exception {
		server = TestApp.startServer();
		ABActivity home = TestApp.launchToHome();
		// The action handler gets a null second argument and a URI naming the welcome tutorial.
		// The intent it starts on home builds an intro with the same three pages.
		ActionHandler.getInstance().handleAction(home, null, "evrorex://launchtutorial/welcome");
		Intent intro = shadowOf(home).getNextStartedActivity();
		IntroActivity activity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
		assertEquals(3, ((IntroFlipper) activity.findViewById(R.id.intro_flipper)).getAdapter().getCount());
	}

	private void serveLaunchTutorial() throws Exception {
		// Serves the packaged config.json with settings.genericDictionary.launchTutorial set to
		// welcome, and keeps the server for stopServer.
		server = ServedVariant.serve("packages/config.json", config -> config.with("settings").with("genericDictionary").put("launchTutorial", "welcome"));
	}
}
