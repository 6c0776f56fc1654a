package com.evrorex.ui.builder.module;

import static com.evrorex.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.TestApp;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.stub.StubServer;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.views.ABViewFlipper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * The camera viewer: a camera added through its dialog shows the stand-in camera's snapshot page,
 * and its preset buttons turn the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraViewBuilderTest {

	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Opens the cameras module and adds a camera of the model at the spinner position. */
	private static ABViewFlipper addCamera(ABActivity activity, int model) throws Exception {
		RequestProcessor.getInstance().request(activity, new RequestInfo(Session.getInstance().getModuleByRouteId("cameras"), SLNavigationLocation.unknown));
		idle(1000);
		activity.findViewById(R.id.button_add).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View form = dialog.getWindow().getDecorView();
		android.widget.Spinner spinner = findSpinner(form);
		spinner.setSelection(model);
		idle(200);
		type(form, "name", "Gate");
		type(form, "host", "localhost");
		type(form, "port", String.valueOf(StubServer.PORT));
		type(form, "username", "admin");
		type(form, "password", "secret");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the web view loads its page after a short delay
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		return (ABViewFlipper) activity.findViewById(R.id.camera_flipper);
	}

	@Test
	public void addedCameraShowsItsSnapshotPage() throws Exception {
		server = TestApp.startServer();
		ABActivity activity = TestApp.launchToHome();
		ABViewFlipper flipper = addCamera(activity, 0);

		assertEquals(1, flipper.getChildCount());
		assertEquals("Gate", ((TextView) flipper.getCurrentView().findViewById(R.id.camera_name)).getText().toString());
		WebView web = (WebView) flipper.getCurrentView().findViewById(R.id.webview);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("http://localhost:" + StubServer.PORT + "/media/camera/snapshot.cgi?user=admin&amp;pwd=secret"));
		assertEquals("http://localhost:" + StubServer.PORT, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
	}

	@Test
	public void editedCameraKeepsItsPageUnderTheNewName() throws Exception {
		server = TestApp.startServer();
		ABActivity activity = TestApp.launchToHome();
		ABViewFlipper flipper = addCamera(activity, 0);
		activity.findViewById(R.id.button_edit).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View form = dialog.getWindow().getDecorView();
		assertEquals("localhost", ((EditText) form.findViewWithTag("host")).getText().toString());
		type(form, "name", "Yard");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(500);
		assertEquals(1, flipper.getChildCount());
		assertEquals("Yard", ((TextView) flipper.getCurrentView().findViewById(R.id.camera_name)).getText().toString());

		activity.findViewById(R.id.button_edit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle(500);
		assertEquals(0, flipper.getChildCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.text_no_cameras).getVisibility());
	}

	@Test
	public void presetButtonTurnsTheCamera() throws Exception {
		server = TestApp.startServer();
		ABActivity activity = TestApp.launchToHome();
		ABViewFlipper flipper = addCamera(activity, 0);
		LinearLayout toolbar = (LinearLayout) flipper.getCurrentView().findViewById(R.id.camera_toolbar_container);
		assertEquals(2, toolbar.getChildCount());
		toolbar.getChildAt(1).findViewById(R.id.toolbar_button_imagebutton).performClick();
		idle(1500);
		assertTrue(status(), status().contains("\"lastCommand\":\"2\""));
	}

	@Test
	public void mjpegCameraLoadsTheStreamUrl() throws Exception {
		server = TestApp.startServer();
		ABActivity activity = TestApp.launchToHome();
		ABViewFlipper flipper = addCamera(activity, 1);
		WebView web = (WebView) flipper.getCurrentView().findViewById(R.id.webview);
		assertEquals("http://admin:secret@localhost:" + StubServer.PORT + "/media/camera/videostream.cgi?frames=50", shadowOf(web).getLastLoadedUrl());
	}

	private static String status() throws Exception {
		try (InputStream in = new URL("http://localhost:" + StubServer.PORT + "/media/camera/status").openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void type(View form, String key, String text) {
		((EditText) form.findViewWithTag(key)).setText(text);
	}

	private static android.widget.Spinner findSpinner(View v) {
		if (v instanceof android.widget.Spinner) {
			return (android.widget.Spinner) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				android.widget.Spinner s = findSpinner(((ViewGroup) v).getChildAt(i));
				if (s != null) {
					return s;
				}
			}
		}
		return null;
	}
}
