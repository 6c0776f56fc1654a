/*
 * Drives the gallery's image viewer through the real app against a local HTTP server, using
 * Robolectric. Before each test it starts the server, opens the home screen, enters the "gallery"
 * feed, clicks the first grid cell and keeps the flipper it shows. The tests then send synthetic
 * touch events, or rebuild the fragment, and check the pictures, position and dialogs. The server
 * is stopped after each test.
 */
package com.evrorex.ui.builder.module;

import static com.evrorex.ui.builder.module.FeedScreens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.evrorex.R;
import com.evrorex.TestApp;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ImageFlipper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * The image viewer opened from a gallery cell.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageFlipperBuilderTest {

	private HttpServer server;
	private ABActivity activity;
	private ImageFlipper flipper;

	@Before
	public void openViewer() throws Exception {
		server = TestApp.startServer();
		activity = TestApp.launchToHome();
		open(activity, "gallery");
		GridView grid = (GridView) activity.findViewById(R.id.genericfeed_GridView);
		// Gets the view the adapter builds for cell 0 and clicks it, so the cell's own click
		// handling opens the viewer.
		grid.getAdapter().getView(0, null, grid).performClick();
		TestApp.idle(2500);
		flipper = (ImageFlipper) activity.findViewById(R.id.imageFlipper);
	}

	@After
	public void stopServer() {
		// A delay of zero stops the JDK server at once, without waiting for open exchanges to
		// finish.
		server.stop(0);
	}

	@Test
	public void galleryCellOpensTheViewerWithTwoPicturesLoaded() {
		assertEquals(2, flipper.getChildCount());
	}

	@Test
	public void onlyALongPressShowsTheCaption() throws Exception {
		// Taken first so the check after the tap can tell whether any new dialog appeared.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		touch(MotionEvent.ACTION_DOWN);
		touch(MotionEvent.ACTION_UP);
		waitASecondAndAHalf();
		assertSame("a tap", before, ShadowAlertDialog.getLatestAlertDialog());

		// The press is never released here; advancing the clock 1.5 s is what turns it into a long
		// press.
		touch(MotionEvent.ACTION_DOWN);
		waitASecondAndAHalf();
		// The caption is the title and the text joined by a newline.
		assertEquals("Harbour at dawn\nBoats waiting for the tide.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void swipesShowTheNextAndThePreviousPicture() {
		View first = flipper.getCurrentView();
		View second = flipper.getChildAt(1);
		// Moving right to left, from 300 to 40, advances to the picture at index 1; 40 to 300 goes
		// back to 0.
		swipe(300, 40);
		assertEquals(1, flipper.getImagePosition());
		assertSame(second, flipper.getCurrentView());
		swipe(40, 300);
		assertEquals(0, flipper.getImagePosition());
		assertSame(first, flipper.getCurrentView());
	}

	@Test
	public void viewerRecreatedByTheSystemShowsTheSessionsPictures() throws Exception {
		// as the fragment manager recreates it: a new instance with its saved module and layout
		ImageFlipperBuilder.ImageFlipperFragment recreated = new ImageFlipperBuilder.ImageFlipperFragment();
		// Only the saved module and layout are given, so the pictures must come from the session's
		// current module.
		recreated.init(Session.getInstance().getCurrentModule(), SLNavigationLocation.unknown, R.layout.image_flipper);
		ActionBarBuilder.getInstance().addDetailFragment(activity, recreated);
		TestApp.idle(1000);
		assertEquals(2, ((ImageFlipper) recreated.getView().findViewById(R.id.imageFlipper)).getChildCount());
	}

	private void swipe(float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		flipper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		// The move sits at the midpoint, 170 for a 300 to 40 swipe, and the events are 40 ms apart
		// with a shared down time.
		flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	/** The main looper's clock stands still between tasks; this moves it on. */
	private static void waitASecondAndAHalf() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
	}

	private void touch(int action) {
		flipper.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
	}
}
