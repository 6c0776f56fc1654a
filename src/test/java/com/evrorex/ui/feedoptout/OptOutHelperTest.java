/*
 * Checks the update opt-out prompt at start. The test copies the stub server's data, sets
 * allowUpdateOptOut in the copied config, serves the copy and launches once so the config is
 * downloaded. It then starts SplashActivity again and polls until a new dialog appears. Answering
 * with the negative button must store "true" under updateOptOut and let the splash go on to the
 * home intent.
 */
package com.evrorex.ui.feedoptout;

import static com.evrorex.TestApp.awaitNextActivity;
import static com.evrorex.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import com.evrorex.TestApp;
import com.evrorex.service.util.IOHelper;
import com.evrorex.stub.StubServer;
import com.evrorex.ui.SplashActivity;
import com.evrorex.ui.builder.module.FeedScreens;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Path;

/**
 * The update opt-out prompt at start (once the config that allows it is kept): the answer is stored and the app goes on to its home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class OptOutHelperTest {

	private HttpServer server;

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void answeringThePromptStoresItAndTheAppReachesHome() throws Exception {
		File data = FeedScreens.copyOfServerData();
		Path config = new File(data, "packages/config.json").toPath();
		ObjectNode json = (ObjectNode) new ObjectMapper().readTree(config.toFile());
		((ObjectNode) json.with("settings").with("genericDictionary")).put("allowUpdateOptOut", "true");
		new ObjectMapper().writeValue(config.toFile(), json);
		server = StubServer.start(StubServer.PORT, data);
		// the first start downloads the config; the prompt comes on the next start, which reads it
		TestApp.launchToHome();
		// The dialog current after the first start is kept so the loop can tell a newly shown
		// prompt from it by identity.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Polls in 100 ms idle steps for at most 300 rounds, about 30 seconds of looper time, and
		// stops as soon as the latest dialog changes.
		for (int i = 0; i < 300 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) {
			idle(100);
		}
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("no opt-out prompt", prompt != before);

		// The negative answer is the one that stores "true"; the short idle lets the write and the
		// splash's next step run before the checks.
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(100);
		assertEquals("true", IOHelper.getSharedPreferences("updateOptOut", ""));
		// awaitNextActivity returns the intent the splash starts next, and its action string is
		// the one the home screen is launched with.
		Intent home = awaitNextActivity(splash);
		assertEquals("com.evrorex.iCamViewer.evroRexDefault", home.getAction());
	}
}
