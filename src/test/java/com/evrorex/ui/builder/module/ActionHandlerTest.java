package com.evrorex.ui.builder.module;

import static com.evrorex.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.TestApp;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.PresetHelper;
import com.evrorex.stub.StubServer;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Action URLs as shell rows, buttons and pages hand them to the action handler, each checked for its effect.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionHandlerTest {

	private static final String SERVER = "http%3A%2F%2Flocalhost%3A" + StubServer.PORT;

	private File store;
	private HttpServer server;
	private ABActivity activity;

	@Before
	public void start() throws Exception {
		store = Files.createTempDirectory("stub-store").toFile();
		System.setProperty("stub.store", store.getPath());
		server = TestApp.startServer();
		activity = TestApp.launchToHome();
	}

	@After
	public void stopServer() {
		server.stop(0);
		System.clearProperty("stub.store");
	}

	@Test
	public void shellRowsRunTheirActions() throws Exception {
		tapRow("Actions");
		tapRow("Say hello");
		assertEquals("Hello from an action", ShadowToast.getTextOfLatestToast());

		tapRow("Ping the server");
		idle(1000);
		assertEquals("Sent", ShadowToast.getTextOfLatestToast());
		String executed = new String(Files.readAllBytes(new File(store, "actions/executed.jsonl").toPath()));
		assertEquals(1, executed.split("\n").length);
		assertTrue(executed, executed.contains("from=shell"));

		tapRow("Options");
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, options.getListView().getAdapter().getCount());
		shadowOf(options).clickOnItem(0);
		idle(300);
		assertEquals("Hi", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedRequestShowsTheErrorMessage() throws Exception {
		act("evrorex://executeUrl/http%3A%2F%2Flocalhost%3A1%2Fnowhere/Sending/Sent/Failed");
		idle(1000);
		assertEquals("Failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void messagesAndOtherAppsActions() throws Exception {
		act("evrorex://toast/Hello%20World");
		assertEquals("Hello World", ShadowToast.getTextOfLatestToast());
		act("toast/Bare%20one");
		assertEquals("Bare one", ShadowToast.getTextOfLatestToast());

		act("mailto:info@example.com?subject=Hi");
		Intent mail = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		act("tel:+15550100");
		assertEquals(Uri.parse("tel:+15550100"), started(Intent.ACTION_DIAL).getData());

		act("evrorex://launchReviewPrompt");
		assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), started(Intent.ACTION_VIEW).getData());

		act("evrorex://addCalendarEvent/Team%20meeting/Room%201/1800000000/1800003600/unix");
		Intent event = started(Intent.ACTION_EDIT);
		assertEquals(1800000000000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		assertEquals("Team meeting", event.getStringExtra(CalendarContract.Events.TITLE));

		act("evrorex://launchTutorial/intro");
		assertEquals("intro", started(ConfigService.getAppId() + ".introActivity").getStringExtra("tutorial_id"));
	}

	@Test
	public void storyActionsMoveThroughTheFeedAndShareTheStory() throws Exception {
		act("evrorex://switchToModule/news");
		assertEquals("news", Session.getInstance().getCurrentModule().getRouteId());
		act("evrorex://pullFromModule/news/id/n2");
		assertStory("n2", 1);
		Modules news = Session.getInstance().getCurrentModule();
		ActionHandler.getInstance().handleAction(activity, news, "module://nextItem");
		idle(1500);
		assertStory("n3", 2);
		ActionHandler.getInstance().handleAction(activity, news, "module://nextItem");
		idle(1500);
		assertStory("n3", 2);
		ActionHandler.getInstance().handleAction(activity, news, "module://previousItem");
		idle(1500);
		assertStory("n2", 1);

		act("evrorex://sharearticle");
		Intent share = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getExtras().toString(), share.getExtras().toString().contains("Harbour festival returns"));

		act("evrorex://executejavascript/showMore()");
		assertEquals("javascript:showMore()", shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void savedValuesAndCreatedModules() throws Exception {
		act("evrorex://saveValueToGlobalDictionary/color/blue");
		assertEquals("blue", PresetHelper.getInstance().getPreset("color"));

		act("evrorex://createNewModule/genericfeed/" + SERVER + "%2Fdata%2Ffeeds%2Fnews.json/Temp/Sub/60/JSON/1");
		idle(1500);
		Modules created = Session.getInstance().getCurrentModule();
		assertEquals("tempmodule", created.getCacheId());
		assertTrue(created.getFeedUrl(), created.getFeedUrl().endsWith("/data/feeds/news.json"));
		act("evrorex://createNewModule/genericfeed/Temp/Sub/60");
		assertEquals(created, Session.getInstance().getCurrentModule());
	}

	@Test
	public void documentsAreDownloadedAndHandedOnAsFiles() throws Exception {
		TestApp.forgetFileProviderRoots();
		act("evrorex://downloadDocAndOpenExternally/" + SERVER + "%2Factions%2Fdocuments%2Fdocument.pdf/pdf/document.pdf");
		idle(2000);
		Intent open = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("application/pdf", open.getType());
		assertEquals("content", open.getData().getScheme());

		act("evrorex://switchToModule/news");
		act("evrorex://pullFromModule/news/id/n1");
		Session.getInstance().getCurrentStory().setDetailWebUrl("http://localhost:" + StubServer.PORT + "/actions/documents/document.pdf");
		act("evrorex://emailPdf");
		idle(2000);
		Intent mail = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", mail.getType());
		assertEquals("content", ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
	}

	@Test
	public void firstLoadActionRunsOncePerModule() throws Exception {
		IOHelper.writeSharedPreferences("MODULE_70_FIRST_LOAD_ACTION_EXECUTED", "false");
		act("evrorex://switchToModule/whatsnew");
		assertEquals("Welcome to what's new", ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		act("evrorex://switchToModule/news");
		act("evrorex://switchToModule/whatsnew");
		assertEquals("whatsnew", Session.getInstance().getCurrentModule().getRouteId());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void missingTargetsAreReportedOrSkipped() throws Exception {
		act("evrorex://switchToModule/nosuch");
		assertEquals("Module nosuch is not defined.", ShadowToast.getTextOfLatestToast());

		Modules empty = new Modules();
		empty.setModuleType("genericaction");
		Modules current = Session.getInstance().getCurrentModule();
		RequestInfo info = new RequestInfo();
		info.setModule(empty);
		ActionHandler.getInstance().handle(activity, info);
		idle(500);
		assertEquals(current, Session.getInstance().getCurrentModule());
	}

	private void act(String action) throws InterruptedException {
		ActionHandler.getInstance().handleAction(activity, null, action);
		idle(1500);
	}

	private void tapRow(String title) throws InterruptedException {
		ListView list = (ListView) activity.findViewById(R.id.shell_ListView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView text = (TextView) row.findViewById(R.id.shell_title);
			if (text != null && title.equals(text.getText().toString())) {
				row.performClick();
				idle(1500);
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** The next started activity with this action, skipping others. */
	private Intent started(String action) {
		for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null; next = shadowOf(activity).getNextStartedActivity()) {
			if (action.equals(next.getAction())) {
				return next;
			}
		}
		throw new AssertionError("no " + action + " started");
	}

	private static void assertStory(String id, int position) {
		assertEquals(id, Session.getInstance().getCurrentStory().getData().get("id"));
		assertEquals(position, Session.getInstance().getStoryPosition());
	}
}
