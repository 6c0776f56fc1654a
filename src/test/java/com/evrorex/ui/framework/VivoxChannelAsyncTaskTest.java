/*
 * Exercises the voice module. Requesting the "voice" module fetches a channel list from the URL in
 * the module's generic dictionary into the WebSocketClient singleton and shows it as rows. A
 * channel's join button toggles VivoxHelper in and out of the chat. Both are process-wide
 * singletons, so the setup empties the channel list, clears the established flag and quits any
 * chat before each test. Without a channel URL, the module shows the localized unavailable message
 * and loads no channels.
 */
package com.evrorex.ui.framework;

import static com.evrorex.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.evrorex.R;
import com.evrorex.TestApp;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.VivoxHelper;
import com.evrorex.websocket.WebSocketClient;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Voice chat: the channel list read from the module's URL, and joining and leaving a channel.
 */
@RunWith(RobolectricTestRunner.class)
public class VivoxChannelAsyncTaskTest {

	private HttpServer server;

	@Before
	public void forgetChannels() {
		WebSocketClient.getInstance().getChannelList().clear();
		WebSocketClient.getInstance().setEstablishedChannels(false);
		VivoxHelper.getInstance().quit();
	}

	@After
	public void stopServer() {
		// server is assigned only inside the tests, so it can still be null when a test fails
		// before starting it.
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void voiceModuleListsTheChannelsAndJoinsOne() throws Exception {
		server = TestApp.startServer();
		ABActivity activity = TestApp.launchToHome();
		RequestProcessor.getInstance().request(activity, new RequestInfo(Session.getInstance().getModuleByRouteId("voice"), SLNavigationLocation.unknown));
		idle(3000);

		assertEquals(3, WebSocketClient.getInstance().getChannelList().size());
		ListView rows = ((PullToRefreshListView) activity.findViewById(R.id.genericfeed_ListView)).getRefreshableView();
		// The pull-to-refresh list's adapter also counts header and footer views, so those are
		// subtracted to leave only the three channel rows.
		assertEquals(3, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
		// Row 0 is built through getView and clicked directly, opening that channel's screen.
		rows.getAdapter().getView(0, null, rows).performClick();
		idle(1500);

		// The same button joins and then leaves: the first click enters the chat on the lobby
		// channel, and the second click quits it.
		activity.findViewById(R.id.vivox_join_button).performClick();
		assertTrue(VivoxHelper.getInstance().isInChat());
		assertEquals("sip:confctl-lobby@localhost", VivoxHelper.getInstance().getChannel());
		activity.findViewById(R.id.vivox_join_button).performClick();
		assertFalse(VivoxHelper.getInstance().isInChat());
	}

	@Test
	public void moduleWithoutChannelUrlShowsVoiceUnavailable() throws Exception {
		server = TestApp.startServer();
		ABActivity activity = TestApp.launchToHome();
		Modules voice = Session.getInstance().getModuleByRouteId("voice");
		// The URL is removed from the Session's shared module and put back in finally, because
		// other tests use the same module object.
		Object channelUrl = voice.getGenericDictionary().remove("vivoxChannelUrl");
		try {
			RequestProcessor.getInstance().request(activity, new RequestInfo(voice, SLNavigationLocation.unknown));
			idle(2000);
		} finally {
			voice.getGenericDictionary().put("vivoxChannelUrl", channelUrl);
		}
		assertEquals(ConfigHelper.localize("vivox_unavailable"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, WebSocketClient.getInstance().getChannelList().size());
	}
}
