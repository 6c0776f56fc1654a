/*
 * Checks the app's start: SplashActivity loads the packages from the stub server and starts
 * ABActivity, whose shell list shows the config's modules. Tests that reach home use
 * awaitNextActivity to get the intent the splash started, then build ABActivity from that intent.
 * The error tests start no server, or give it an empty package list, and then poll for the network
 * error dialog. server stays null when no server is started, and @After skips stopping it in that
 * case.
 */
package com.evrorex.ui;

import static com.evrorex.TestApp.awaitNextActivity;
import static com.evrorex.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.TestApp;
import com.evrorex.stub.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: launcher, package load from the server, home screen with the config's first module.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void launcherLoadsThePackagesAndShowsTheHomeShell() throws Exception {
		server = TestApp.startServer();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

		Intent home = awaitNextActivity(splash);
		// The splash starts home with this action rather than a plain component intent.
		assertEquals("com.evrorex.iCamViewer.evroRexDefault", home.getAction());

		ABActivity activity = Robolectric.buildActivity(ABActivity.class, home).setup().get();
		idle(2000);
		ListView list = (ListView) activity.findViewById(R.id.shell_ListView);
		assertNotNull(list);
		// The titles in config order; rows with no title view, such as section headings, are left
		// out by rowTitles.
		assertEquals(List.of("News", "Website", "Notes", "More feeds", "Maps", "Media", "Log in", "Editors", "Bookmarks", "Notepad", "Forms", "Actions"), rowTitles(list));
	}

	@Test
	public void aStartLinkThatRoutesNowhereStillShowsTheHomeShell() throws Exception {
		server = TestApp.startServer();
		// A start link whose route matches no module.
		Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("evrorex://switchToModule/nosuchroute"));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

		Intent home = awaitNextActivity(splash);
		// The splash passes the link on as the INTENT_URI extra, and home still shows its shell.
		assertEquals("evrorex://switchToModule/nosuchroute", home.getStringExtra("INTENT_URI"));
		ABActivity activity = Robolectric.buildActivity(ABActivity.class, home).setup().get();
		idle(1500);
		assertNotNull(activity.findViewById(R.id.shell_ListView));
	}

	@Test
	public void emptyPackageListShowsTheNetworkError() throws Exception {
		File data = Files.createTempDirectory("empty-server").toFile();
		// A package list that is valid JSON but holds no packages.
		Files.writeString(new File(data, "packages.json").toPath(), "{\"packages\": []}");
		server = StubServer.start(StubServer.PORT, data);
		assertNetworkErrorShown();
	}

	@Test
	public void unreachableServerShowsTheNetworkError() throws Exception {
		// No server is started, so the package request cannot connect.
		assertNetworkErrorShown();
	}

	private void assertNetworkErrorShown() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Polls up to 300 times, 100 ms apart, so about 30 seconds, for the dialog.
		for (int i = 0; i < 300 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			idle(100);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no error dialog", dialog);
		assertEquals(splash.getString(R.string.ANDROID_application_network_error), shadowOf(dialog).getMessage().toString());
		// After the error, the splash starts no activity.
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void selectedHomeRowShowsItsActiveIcon() throws Exception {
		server = TestApp.startServer();
		ListView list = (ListView) TestApp.launchToHome().findViewById(R.id.shell_ListView);
		ImageView icon = null;
		// Walks the rows from the top until one holds the shell image view.
		for (int i = 0; icon == null; i++) {
			// the first row with an icon, past any section heading
			icon = (ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.shell_image);
		}
		// hovered comes after selected in the view's state
		icon.setSelected(true);
		icon.setHovered(true);
		// Layer 1 of the icon's drawable is fully opaque, at alpha 255, while the icon is both
		// selected and hovered.
		assertEquals(255, ((LayerDrawable) icon.getDrawable()).getDrawable(1).getAlpha());
		// disabled and then unselected, it holds no state at all
		icon.setEnabled(false);
		icon.setSelected(false);
		// Once the icon is disabled and unselected, layer 1 is fully transparent, at alpha 0.
		assertEquals(0, ((LayerDrawable) icon.getDrawable()).getDrawable(1).getAlpha());
	}

	private static List<String> rowTitles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView title = (TextView) row.findViewById(R.id.shell_title);
			if (title != null) {
				titles.add(title.getText().toString());
			}
		}
		return titles;
	}
}
