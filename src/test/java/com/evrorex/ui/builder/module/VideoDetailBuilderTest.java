/*
 * Tests the video detail screen, which is reached through the playandroidvideo action URL whose
 * last segment is the encoded video URL. Robolectric's ShadowVideoView does not play media, so the
 * tests call the prepared and error listeners the screen registered and check the status text and
 * video state after each one. Other cases route the builder a URI of "null", and check that back
 * from the video screen and from the voice screen brings the list back.
 */
package com.evrorex.ui.builder.module;

import static com.evrorex.TestApp.idle;
import static com.evrorex.ui.builder.module.FeedScreens.list;
import static com.evrorex.ui.builder.module.FeedScreens.open;
import static com.evrorex.ui.builder.module.FeedScreens.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.evrorex.R;
import com.evrorex.TestApp;
import com.evrorex.service.util.ABUrlEncoder;
import com.evrorex.stub.StubServer;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.framework.Session;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The playandroidvideo action: the video screen plays the URL, and tells when it cannot.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoDetailBuilderTest {

	private HttpServer server;

	@After
	public void stopServer() {
		// The null check lets teardown run even when a test fails before it assigns the server.
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void playAndroidVideoActionPlaysTheUrl() throws Exception {
		server = TestApp.startServer();
		ABActivity activity = TestApp.launchToHome();
		String url = "http://localhost:" + StubServer.PORT + "/data/media/video/clip.mp4";
		// The video URL is encoded so its colon and slashes stay inside the action URL's last path
		// segment.
		ActionHandler.getInstance().handleAction(activity, Session.getInstance().getModuleByRouteId("briefings"),
				"evrorex://playandroidvideo/" + ABUrlEncoder.encode(url));
		idle(1000);

		VideoView video = (VideoView) activity.findViewById(R.id.videoview);
		ShadowVideoView shadow = shadowOf(video);
		// The view must receive exactly the original URL, decoded back from the action.
		assertEquals(url, shadow.getVideoURIString());
		TextView status = (TextView) activity.findViewById(R.id.video_status);
		// The status text stays visible while the video has not been prepared.
		assertEquals(View.VISIBLE, status.getVisibility());

		// Firing the prepared listener hides the status and starts playback.
		shadow.getOnPreparedListener().onPrepared(new android.media.MediaPlayer());
		assertEquals(View.GONE, status.getVisibility());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

		// An error after playback started shows the status again with the cannot-play text; 1 and
		// 0 are the what and extra codes passed to onError.
		shadow.getOnErrorListener().onError(new android.media.MediaPlayer(), 1, 0);
		assertEquals(View.VISIBLE, status.getVisibility());
		assertEquals("This video cannot be played.", status.getText().toString());
	}

	@Test
	public void videoUriNullShowsTheCannotPlayAlert() throws Exception {
		server = TestApp.startServer();
		ABActivity activity = TestApp.launchToHome();
		// The string "null", not a null reference, is what makes the builder show the cannot-play
		// alert; no video view is ever created.
		VideoDetailBuilder.getInstance().routeTo(activity, Session.getInstance().getModuleByRouteId("briefings"), "null");
		idle(500);
		assertEquals("This video cannot be played.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(activity.findViewById(R.id.videoview));
	}

	@Test
	public void backFromAVideoAndFromTheVoiceScreenReturnsToTheList() throws Exception {
		server = TestApp.startServer();
		ABActivity activity = TestApp.launchToHome();
		open(activity, "briefings");
		ActionHandler.getInstance().handleAction(activity, Session.getInstance().getModuleByRouteId("briefings"),
				"evrorex://playandroidvideo/" + ABUrlEncoder.encode("http://localhost:" + StubServer.PORT + "/data/media/video/clip.mp4"));
		idle(1000);
		assertNotNull(activity.findViewById(R.id.videoview));
		// Back from the video screen removes the video view and shows the briefings list again.
		activity.onBackPressed();
		idle(1000);
		assertNull(activity.findViewById(R.id.videoview));
		assertTrue(activity.findViewById(R.id.genericfeed_ListView).isShown());

		open(activity, "voice");
		// The first row of the voice list opens a screen with the join button, and back must
		// remove it and show the list.
		tapRow(list(activity), 0);
		assertNotNull(activity.findViewById(R.id.vivox_join_button));
		activity.onBackPressed();
		idle(1000);
		assertNull(activity.findViewById(R.id.vivox_join_button));
		assertTrue(activity.findViewById(R.id.genericfeed_ListView).isShown());
	}
}
