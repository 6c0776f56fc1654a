/*
 * Tests the JavaScript bridge registered on the app's WebView under the name "evrorex". When a
 * module's local HTML is loaded, links with the evrorex scheme are rewritten into javascript calls
 * of evrorex.performAction, and javascript: confirm calls are redirected to the bridge; ordinary
 * web links stay as they are. The second test calls the bridge directly. performAction runs
 * actions even when they are wrapped in a javascript: string. pushModule navigates to a route,
 * pullFromModule opens a story by id, and createNewModule builds a temporary module from a
 * slash-separated description.
 */
package com.evrorex.ui.helper;

import static com.evrorex.TestApp.idle;
import static com.evrorex.ui.builder.module.FeedScreens.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.evrorex.R;
import com.evrorex.TestApp;
import com.evrorex.stub.StubServer;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.framework.Session;
import com.sun.net.httpserver.HttpServer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLDecoder;

/**
 * The "evrorex" bridge of web pages: action links rewritten to bridge calls, and the bridge's calls.
 */
@RunWith(RobolectricTestRunner.class)
public class JavaScriptInterfaceTest {

	/**
	 * Prefix every rewritten action link must start with; the action text sits between it and the
	 * closing quote and parenthesis.
	 */
	private static final String PERFORM = "javascript:evrorex.performAction(\"";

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

	@Test
	public void actionLinksOfAPageRunThroughTheBridge() throws Exception {
		Session.getInstance().getModuleByRouteId("welcome").setLocalHtml("<html><body>"
				+ "<a id='act' href='evrorex://toast/Hello%20from%20the%20page'>Hello</a>"
				+ "<a id='web' href='http://example.org/a'>Web</a>"
				+ "<a id='ask' href=\"javascript:confirm('actions')\">Ask</a></body></html>");
		open(activity, "welcome");
		ShadowWebView webview = shadowOf((android.webkit.WebView) activity.findViewById(R.id.webview));
		Document page = Jsoup.parse(webview.getLastLoadDataWithBaseURL().data);
		assertEquals("http://example.org/a", page.getElementById("web").attr("href"));
		assertEquals("javascript:evrorex.confirm('actions')", page.getElementById("ask").attr("href"));

		// the WebView percent-decodes a javascript: link before it runs it
		String script = URLDecoder.decode(page.getElementById("act").attr("href"), "UTF-8");
		assertEquals(PERFORM, script.substring(0, PERFORM.length()));
		// Cutting off the prefix and the last two characters, the quote and the closing
		// parenthesis, leaves the original evrorex toast link, which is then passed straight to
		// the bridge.
		String action = script.substring(PERFORM.length(), script.length() - 2);
		((JavaScriptInterface) webview.getJavascriptInterface("evrorex")).performAction(action);
		idle(500);
		assertEquals("Hello from the page", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bridgeCallsOpenModulesAndStories() throws Exception {
		// The bridge is built directly with a null second argument, so its calls run against this
		// activity alone.
		JavaScriptInterface bridge = new JavaScriptInterface(activity, null);
		bridge.performAction("javascript:evrorex.performAction('evrorex://toast/Wrapped')");
		idle(300);
		assertEquals("Wrapped", ShadowToast.getTextOfLatestToast());

		bridge.pushModule("actions");
		idle(1500);
		assertEquals("actions", Session.getInstance().getCurrentModule().getRouteId());

		bridge.pullFromModule("news/id/n3");
		idle(2000);
		assertEquals("n3", Session.getInstance().getCurrentStory().getData().get("id"));
		// Story n3 is recorded in the session at position 2.
		assertEquals(2, Session.getInstance().getStoryPosition());

		// The description names the template, then the feed URL, then further slash-separated
		// segments; the resulting module is cached under "tempmodule".
		bridge.createNewModule("genericfeed/http://localhost:" + StubServer.PORT + "/data/feeds/news.json/Temp/Sub/60/JSON/1");
		idle(1500);
		assertEquals("tempmodule", Session.getInstance().getCurrentModule().getCacheId());
	}
}
