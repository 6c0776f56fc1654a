/*
 * Checks what happens when a story in a feed list is tapped, for each kind of detail a module's
 * template asks for. HTML template details are written to temp.htm in the external directory and
 * loaded from a file URL, so shownHtml waits for that load and reads the file back from disk. Web
 * page details load the story's own link, and action details push another module. One test sets
 * homeViewRouteId on a shell module to see that its first story appears in a dialog pane only on
 * the first visit.
 */
package com.evrorex.ui.builder.module;

import static com.evrorex.ui.builder.module.FeedScreens.list;
import static com.evrorex.ui.builder.module.FeedScreens.open;
import static com.evrorex.ui.builder.module.FeedScreens.tapRow;
import static com.evrorex.ui.builder.module.FeedScreens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.evrorex.R;
import com.evrorex.TestApp;
import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.framework.Session;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * Opening a story from a feed list: the detail is chosen by the template's detailType.
 */
@RunWith(RobolectricTestRunner.class)
public class GenericFeedDetailBuilderTest {

	private HttpServer server;
	private ABActivity activity;

	@Before
	public void start() throws Exception {
		server = TestApp.startServer();
		activity = TestApp.launchToHome();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Reads the activity's main web view; the static overload also serves the dialog pane, which
	 * holds its own web view.
	 */
	private String shownHtml() throws Exception {
		return shownHtml((ABWebView) activity.findViewById(R.id.webview));
	}

	private static String shownHtml(ABWebView webview) throws Exception {
		// The detail is built after the tap returns, so this waits until the web view has loaded
		// something before reading the URL.
		until(() -> shadowOf(webview).getLastLoadedUrl() != null);
		String url = shadowOf(webview).getLastLoadedUrl();
		// The HTML detail always goes through a file URL ending in temp.htm; any other URL means
		// another detail type was chosen, and the assertion fails with that URL as its message.
		assertTrue(url, url.startsWith("file://") && url.endsWith("temp.htm"));
		// The page text comes from the same file the URL points to, decoded as UTF-8.
		return new String(Files.readAllBytes(new File(IOHelper.getExternalDirectory() + "temp.htm").toPath()), "UTF-8");
	}

	@Test
	public void tappingANewsRowShowsItsHtmlTemplateDetail() throws Exception {
		open(activity, "news");
		tapRow(list(activity), 0);
		String html = shownHtml();
		assertTrue(html, html.contains("<h1>New season schedule announced"));
		// The plain URL in the story text must come out as a link in the rendered page.
		assertTrue("linkify", html.contains("<a href=\"http://www.example.org/schedule"));
		// The story's raw date string must not appear as it is in the page.
		assertFalse("dateYoutube", html.contains("2026-12-01T09:30"));
	}

	@Test
	public void detailFeedFillsTheStoryBeforeTheTemplate() throws Exception {
		open(activity, "catalog");
		tapRow(list(activity), 0);
		String html = shownHtml();
		// The catalog module fetches a second feed for the tapped story, so text from that detail
		// feed must already be in the page the template produced.
		assertTrue(html, html.contains("town hall"));
		assertTrue(html, html.contains("Walking tour"));
	}

	@Test
	public void webpageDetailLoadsTheStoryLink() throws Exception {
		open(activity, "headlines");
		tapRow(list(activity), 0);
		ABWebView webview = (ABWebView) activity.findViewById(R.id.webview);
		String url = shadowOf(webview).getLastLoadedUrl();
		assertTrue(url, url.endsWith("/data/pages/bridge.html"));
	}

	@Test
	public void shellsHomeViewRouteShowsItsFirstStoryOnce() throws Exception {
		// Set on the live session module before the route opens, so the shell sees it while it
		// builds.
		Session.getInstance().getModuleByRouteId("feeds").getGenericDictionary().put("homeViewRouteId", "news");
		open(activity, "feeds");
		// The first story appears in a dialog carrying its own web view, not in the activity's
		// one, so the wait covers both the dialog and that view.
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.webview) != null);
		Dialog pane = ShadowDialog.getLatestDialog();
		assertTrue(shownHtml((ABWebView) pane.findViewById(R.id.webview)).contains("<h1>New season schedule announced"));

		// Counts the dialogs shown so far so that only the ones from the second visit are checked
		// below.
		int shown = ShadowDialog.getShownDialogs().size();
		open(activity, "feeds");
		TestApp.idle(2000);
		// Every dialog from the second visit must be a progress dialog, so showing the story pane
		// again would fail this check.
		assertTrue("shown once", ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size()).stream().allMatch(d -> d instanceof ProgressDialog));
	}

	@Test
	public void actionDetailPushesTheLinkedModule() throws Exception {
		open(activity, "links");
		tapRow(list(activity), 0);
		// An action detail changes the session's current module instead of showing a page.
		assertEquals("about", Session.getInstance().getCurrentModule().getRouteId());
	}
}
