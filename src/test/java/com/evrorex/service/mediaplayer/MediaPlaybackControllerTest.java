/*
 * Plays the briefings module's story audio under Robolectric and checks the state that
 * MediaPlaybackController reports. Each test starts the stub server and launches to the home
 * screen. It then uses openBriefing to open a story and register its audio with ShadowMediaPlayer.
 * The story is played through action URIs, the web page's script bridge, the notification service,
 * the playback bar or the controller's static methods. The player, its speed and the media state
 * are static and outlive a test, so @After stops playback and the server before the next test
 * starts.
 */
package com.evrorex.service.mediaplayer;

import static com.evrorex.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.evrorex.R;
import com.evrorex.TestApp;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.ABUrlEncoder;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.builder.module.ActionHandler;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.JavaScriptInterface;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Story audio of the briefings module: play/pause/stop actions, the interface sound of a tap,
 * the screen's playback listener, and the media notification with its controls.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackControllerTest {

	/**
	 * Stays null in a test that fails before starting the server, so stop() checks it before
	 * calling stop.
	 */
	private HttpServer server;

	@After
	public void stop() {
		// Resets the static controller so a test cannot inherit a playing or paused player.
		MediaPlaybackController.stopPlayback();
		if (server != null) {
			server.stop(0);
		}
	}

	/** Opens briefings and taps the story at the row; returns the story's audio URL. */
	private static String openBriefing(ABActivity activity, int row) throws Exception {
		Modules briefings = Session.getInstance().getModuleByRouteId("briefings");
		// Navigates to the briefings module as a plain request with an unknown navigation
		// location.
		RequestProcessor.getInstance().request(activity, new RequestInfo(briefings, SLNavigationLocation.unknown));
		// The tap plays this interface sound, so its source is registered before the tap with a
		// 100 ms duration and no preparation delay.
		String cue = ImageStatic.getInstance().getStaticWave("ui_menu_side_select.wav");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cue), new ShadowMediaPlayer.MediaInfo(100, 0));
		// Gives the feed time to load before its list is read.
		idle(2000);
		// The pull-to-refresh wrapper holds the real ListView, which owns the adapter.
		ListView rows = ((PullToRefreshListView) activity.findViewById(R.id.genericfeed_ListView)).getRefreshableView();
		// Builds the row's view from the adapter and clicks it, which opens the story and makes it
		// the session's current story.
		rows.getAdapter().getView(row, null, rows).performClick();
		idle(2500);
		Object link = Session.getInstance().getCurrentStory().getData().get("link");
		String url = String.valueOf(link instanceof Map ? ((Map) link).get("value") : link);
		// Only after this can the shadow player prepare the story's URL; it reports a 1000 ms
		// duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		return url;
	}

	@Test
	public void playPauseAndStopTheOpenStorysAudio() throws Exception {
		server = TestApp.startServer();
		ABActivity activity = TestApp.launchToHome();
		final List<ShadowMediaPlayer> created = new ArrayList<ShadowMediaPlayer>();
		// Records every player shadow created from here on, so the test can count the players the
		// tap made.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				created.add(shadow);
			}
		});
		String url = openBriefing(activity, 0);
		assertEquals("Morning briefing", Session.getInstance().getCurrentStory().getTitle());
		// the tap played the interface sound UI_MENU_SIDE_SELECT from package-audio
		assertEquals(1, created.size());
		// The one player created so far must be the tap's interface sound, and it must already be
		// started.
		assertEquals(DataSource.toDataSource(ImageStatic.getInstance().getStaticWave("ui_menu_side_select.wav")), created.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, created.get(0).getState());

		ABApplication app = (ABApplication) activity.getApplication();
		// Nothing is playing yet, so the toggle loads and starts the current story's audio.
		ActionHandler.getInstance().handleAction(activity, null, ActionHandler.MODULE_AUDIO_PLAY_PAUSE);
		idle(500);
		// only the story's URL is known to the player, so playing means it was the one loaded
		assertTrue(app.isMediaPlaying());
		// the screen's listener keeps the home screen awake while playing
		assertTrue(keepsScreenOn(activity));

		// A second toggle on a playing story pauses it, and the screen listener then clears the
		// keep-on flag.
		ActionHandler.getInstance().handleAction(activity, null, ActionHandler.MODULE_AUDIO_PLAY_PAUSE);
		idle(200);
		assertEquals(MediaPlaybackController.MediaState.PAUSED, MediaPlaybackController.getMediaState());
		assertFalse(keepsScreenOn(activity));

		ActionHandler.getInstance().handleAction(activity, null, "evrorex://audiostop");
		idle(200);
		assertEquals(MediaPlaybackController.MediaState.STOPPED, MediaPlaybackController.getMediaState());
	}

	@Test
	public void storyLinkGivenAsValueMapPlays() throws Exception {
		server = TestApp.startServer();
		ABActivity activity = TestApp.launchToHome();
		// The second row's story carries its link as a value map, which openBriefing unwraps to
		// the URL that is registered with the player.
		openBriefing(activity, 1);
		ActionHandler.getInstance().handleAction(activity, null, "module://audioplaypause");
		idle(500);
		assertEquals(MediaPlaybackController.MediaState.PLAYING, MediaPlaybackController.getMediaState());
	}

	@Test
	public void detailPagePlayLinkPlaysThroughTheScriptBridge() throws Exception {
		server = TestApp.startServer();
		ABActivity activity = TestApp.launchToHome();
		String url = openBriefing(activity, 0);
		WebView web = (WebView) activity.findViewById(R.id.webview);
		// The detail page was loaded from a file URI, so its HTML is read straight from that file.
		String html = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(java.net.URI.create(shadowOf(web).getLastLoadedUrl()))), "UTF-8");
		// The page's play link must call the "evrorex" bridge with the exact story URL.
		assertTrue(html, html.contains("href=\"javascript:evrorex.playMedia('" + url + "')\""));

		((JavaScriptInterface) shadowOf(web).getJavascriptInterface("evrorex")).playMedia(url);
		idle(500);
		assertEquals(MediaPlaybackController.MediaState.PLAYING, MediaPlaybackController.getMediaState());
	}

	@Test
	public void notificationWhilePlayingAndItsPauseControl() throws Exception {
		server = TestApp.startServer();
		ABActivity activity = TestApp.launchToHome();
		String url = openBriefing(activity, 0);
		// The URL is encoded into the playaudio path so that its own slashes and colon survive as
		// one path segment.
		ActionHandler.getInstance().handleAction(activity, null, "evrorex://playaudio/" + ABUrlEncoder.encode(url));
		idle(500);
		// Playing starts MediaPlaybackController as a service, and the shadow application records
		// the intent.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull("the playback service was not started", started);
		assertEquals(MediaPlaybackController.class.getName(), started.getComponent().getClassName());

		// Creates the service from the recorded intent and runs its first start command with
		// startId 1, which posts the notification.
		MediaPlaybackController service = Robolectric.buildService(MediaPlaybackController.class, started).create().startCommand(0, 1).get();
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification posted = shadowOf(manager).getNotification(MediaNotification.NOTIFICATION_ID);
		assertNotNull("no media notification", posted);
		// The notification goes to its own channel, which must exist on the manager, and it is the
		// one the service runs in the foreground with.
		assertEquals("media_playback_channel", posted.getChannelId());
		assertNotNull(manager.getNotificationChannel("media_playback_channel"));
		assertEquals(posted, shadowOf(service).getLastForegroundNotification());

		// the notification's pause control
		service.onStartCommand(new Intent(started).putExtra("action", MediaNotification.ACTIONS.PAUSE.id), 0, 2);
		// A start command whose "action" extra is the notification's pause id pauses playback.
		assertEquals(MediaPlaybackController.MediaState.PAUSED, MediaPlaybackController.getMediaState());

		// stopping removes the notification
		service.onStartCommand(new Intent(started).putExtra("action", MediaNotification.ACTIONS.STOP.id), 0, 3);
		// The stop id both stops playback and cancels the notification.
		assertNull(shadowOf(manager).getNotification(MediaNotification.NOTIFICATION_ID));
	}

	@Test
	public void unreadableSourceLeavesAPlayerThatPlaysTheNext() throws Exception {
		server = TestApp.startServer();
		ABActivity activity = TestApp.launchToHome();
		String url = openBriefing(activity, 0);
		// Builds a second source in the same folder that the shadow player is told to refuse.
		String broken = url.replace("briefing.wav", "missing.wav");
		// Makes setting this data source throw the IOException, as an unreadable file would.
		ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new java.io.IOException("unreadable"));
		ActionHandler.playMedia(activity, broken);
		idle(300);
		// The test only requires that the failed source does not play, whatever state the
		// controller settles in.
		assertFalse(MediaPlaybackController.getMediaState() == MediaPlaybackController.MediaState.PLAYING);

		// The same static player must still accept and play a good source after the failure.
		ActionHandler.playMedia(activity, url);
		idle(500);
		assertEquals(MediaPlaybackController.MediaState.PLAYING, MediaPlaybackController.getMediaState());
	}

	@Test
	public void playbackBarShowsOnPlayAndItsButtonsPauseAndStop() throws Exception {
		server = TestApp.startServer();
		ABActivity activity = TestApp.launchToHome();
		openBriefing(activity, 0);
		// The bar is the parent of the colour container, so its visibility shows or hides all of
		// its buttons.
		View bar = (View) activity.findViewById(R.id.playback_button_container_color).getParent();
		ActionHandler.getInstance().handleAction(activity, null, ActionHandler.MODULE_AUDIO_PLAY_PAUSE);
		idle(500);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// the audioplayer button set: exit, play/pause, faster
		ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.playback_button_container);
		// Three buttons: child 0 is exit and child 1 is play/pause. Each child is a wrapper whose
		// first child takes the click.
		assertEquals(3, buttons.getChildCount());
		((ViewGroup) buttons.getChildAt(1)).getChildAt(0).performClick();
		assertEquals(MediaPlaybackController.MediaState.PAUSED, MediaPlaybackController.getMediaState());
		((ViewGroup) buttons.getChildAt(0)).getChildAt(0).performClick();
		// Stopping hides the bar through the main looper, so that looper is run for a second
		// before checking.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(MediaPlaybackController.MediaState.STOPPED, MediaPlaybackController.getMediaState());
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void playPressedWhileBufferingPlaysOnceReadyAndSpeedWaitsWhilePaused() throws Exception {
		server = TestApp.startServer();
		ABActivity activity = TestApp.launchToHome();
		String url = openBriefing(activity, 0);
		// The controller's player is a static field with no accessor, so it is read by reflection.
		MediaPlayer player = ReflectionHelpers.getStaticField(MediaPlaybackController.class, "player");
		// a device's player goes to its error state when started while it prepares
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// The player and its speed are static, so finally restores normal speed and silent
		// invalid-state handling even when an assertion fails.
		try {
			ActionHandler.playMedia(activity, url);
			// The second call arrives while the first is still preparing. With EMULATE, starting
			// it too early would put the player in its error state, so STARTED shows the play
			// waited for preparation.
			ActionHandler.playMedia(activity, url);
			idle(500);
			assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

			MediaPlaybackController.pause();
			// Toggling the speed on a paused player must not resume it. The registered shadow
			// starts a paused player whenever it is given a non-zero speed.
			MediaPlaybackController.toggleSpeed();
			assertFalse(player.isPlaying());
			MediaPlaybackController.play();
			// Play applies the fast speed that was chosen while paused, 1.5.
			assertEquals(1.5f, player.getPlaybackParams().getSpeed(), 0f);
		} finally {
			if (MediaPlaybackController.getSpeedState() == MediaPlaybackController.SpeedState.FAST) {
				MediaPlaybackController.toggleSpeed();
			}
			shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.SILENT);
		}
	}

	@Test
	public void playlistStartedWithTheLoadedUrlTitlesItsStory() throws Exception {
		server = TestApp.startServer();
		ABActivity activity = TestApp.launchToHome();
		String url = openBriefing(activity, 0);
		ActionHandler.playMedia(activity, url);
		idle(500);
		// Starts a playlist from a copy of the feed's stories, naming the URL that is already
		// loaded.
		MediaPlaybackController.playPlaylist(new ArrayList<FeedStoryModel>(Session.getInstance().getFeedInfo().getStories()), url);
		// The second title comes from the playlist story whose audio is the loaded URL, here the
		// first row's "Morning briefing".
		assertEquals("Morning briefing", MediaPlaybackController.getTitle2());
	}

	@Test
	public void controllerReplacedByTheSystemsServiceLeavesPlaybackGoing() throws Throwable {
		server = TestApp.startServer();
		ABActivity activity = TestApp.launchToHome();
		ActionHandler.playMedia(activity, openBriefing(activity, 0));
		idle(500);
		// Holds the controller instance from before the system creates its own service instance.
		MediaPlaybackController early = MediaPlaybackController.getInstance();
		Robolectric.buildService(MediaPlaybackController.class).create();
		// what the collector runs once the replaced one is unreachable
		early.finalize();
		assertEquals(MediaPlaybackController.MediaState.PLAYING, MediaPlaybackController.getMediaState());
	}

	private static boolean keepsScreenOn(ABActivity activity) {
		// Keep-on is one bit in the window's layout flags, so it is tested with a mask.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}
}
