/*
 * Tests the update flow from three sides: the home screen's offer and the download it starts, a
 * mandatory release that halts the splash screen, and a release that needs a newer OS. The first
 * test uses the server's unchanged release data. The others pass ServedVariant.serve one change to
 * push/update.json. The download runs by calling onHandleIntent directly. The test then checks the
 * install intent and the size of the saved file.
 */
package com.evrorex.service.update;

import static com.evrorex.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrorex.ServedVariant;
import com.evrorex.TestApp;
import com.evrorex.stub.StubServer;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.SplashActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

/**
 * The update check against the server's release (1.1; the app is 1.0), and the update download.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

	/**
	 * Built on the test server's port. Both tests that download compare the service's URL extra
	 * with it.
	 */
	private static final String APK_URL = "http://localhost:" + StubServer.PORT + "/data/push/update.apk";

	private HttpServer server;

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void homeOffersTheNewVersionAndItsActionInstallsTheDownload() throws Exception {
		// Called before the launch, so the content URI below is built from this test's own files
		// directory.
		TestApp.forgetFileProviderRoots();
		server = TestApp.startServer();
		ABActivity home = TestApp.launchToHome();
		// the offer shows 3 s after the check answers
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		View root = home.getWindow().getDecorView();
		assertNotNull(find(root, "A new version of the app is available."));
		// find matches the button by its exact text.
		find(root, "Update").performClick();

		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(APK_URL, download.getStringExtra(UpdateService.URL_EXTRA));
		// onHandleIntent is called on the test thread, so the download and the install request
		// finish before the next line.
		Robolectric.buildIntentService(UpdateService.class, download).create().get().onHandleIntent(download);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(UpdateService.APK_MIME_TYPE, install.getType());
		// The content URI's path updates/update.apk points at the file in the app's files
		// directory checked next.
		assertEquals("content://com.evrorex.updates/updates/update.apk", install.getData().toString());
		File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "updates/update.apk");
		// Equal lengths show the whole file was downloaded.
		assertEquals(new File("stubs/server/data/push/update.apk").length(), apk.length());
	}

	@Test
	public void mandatoryUpdateStopsTheStartAndDownloads() throws Exception {
		server = ServedVariant.serve("push/update.json", release -> release.put("isMandatory", true));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Polls at most 100 times, each at least 100 ms. It stops as soon as a dialog exists.
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			idle(100);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A new version of the app is required.", shadowOf(dialog).getMessage().toString());
		idle(1000);
		// A further second with the dialog up starts no activity, so the splash never moves on
		// while it shows.
		assertNull(shadowOf(splash).getNextStartedActivity());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals(APK_URL, shadowOf(splash).getNextStartedService().getStringExtra(UpdateService.URL_EXTRA));
		// Accepting starts the download with APK_URL and finishes the splash activity.
		assertEquals(true, splash.isFinishing());
	}

	@Test
	public void releaseForANewerSystemAsksForASystemUpdate() throws Exception {
		server = ServedVariant.serve("push/update.json", release -> release.put("minOsVersion", "99"));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			idle(100);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This version of the app needs a newer version of Android.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		// Accepting the system-update dialog starts no download and still finishes the splash.
		assertNull(shadowOf(splash).getNextStartedService());
		assertEquals(true, splash.isFinishing());
	}

	/**
	 * Depth-first search that returns the first TextView whose text equals the given text, or null
	 * when none does.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
