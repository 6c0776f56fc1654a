package com.evrorex.ui.builder.module;

import static com.evrorex.ui.builder.module.FeedScreens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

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
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

/**
 * Web page modules: the module's own HTML filled from its template variables, or its remote page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageBuilderTest {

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
	public void localHtmlIsFilledFromTheTemplateVariables() throws Exception {
		open(activity, "welcome");
		// The module's own HTML goes through loadDataWithBaseURL, so the last such call holds the
		// filled template.
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((ABWebView) activity.findViewById(R.id.webview)).getLastLoadDataWithBaseURL();
		assertTrue(page.data, page.data.contains("<h1>Welcome</h1>"));
	}

	@Test
	public void remotePageIsLoadedAndShownWhenFinished() throws Exception {
		open(activity, "website");
		ABWebView webview = (ABWebView) activity.findViewById(R.id.webview);
		String url = shadowOf(webview).getLastLoadedUrl();
		assertTrue(url, url.endsWith("/data/pages/about.html"));
		// The shadow never finishes a load, so the test calls onPageFinished on the registered
		// client; the web view is visible only after that call.
		shadowOf(webview).getWebViewClient().onPageFinished(webview, url);
		assertEquals(View.VISIBLE, webview.getVisibility());
	}

	@Test
	public void keptDocumentIsShownFromStorage() throws Exception {
		// The file has to exist before the route opens, because the builder reads it while it
		// builds.
		Files.writeString(new File(IOHelper.getExternalDirectory(), "kept.html").toPath(), "<p>Kept page</p>");
		// The support scheme names a file in the external directory; the "?v=2" query is not part
		// of the file name, since the file written is kept.html.
		Session.getInstance().getModuleByRouteId("website").setFeedUrl("support://kept.html?v=2");
		open(activity, "website");
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((ABWebView) activity.findViewById(R.id.webview)).getLastLoadDataWithBaseURL();
		assertTrue(page.data, page.data.contains("<p>Kept page</p>"));
	}
}
