/*
 * Robolectric tests, each starting the stub HTTP server and launching the app to its home screen
 * first. A message enters through the entry point of each push service, and results are checked in
 * two places: the shadow NotificationManager for posted notifications, and the stub server's
 * /push/devices JSON, keyed by registration id, for device records. Work that finishes
 * asynchronously is polled with await.
 */
package com.evrorex;

import static com.evrorex.TestApp.awaitNextActivity;
import static com.evrorex.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evrorex.service.util.IOHelper;
import com.evrorex.stub.StubServer;
import com.evrorex.ui.SplashActivity;
import com.evrorex.ui.framework.Session;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.URL;
import java.util.List;

/**
 * Push messages through each handler the app has, and the device registration with the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

	private HttpServer server;
	private Application app;

	@Before
	public void start() throws Exception {
		server = TestApp.startServer();
		TestApp.launchToHome();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void gcmMessageNotifiesAndItsTapOpensTheAppOnTheLink() throws Exception {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "Hello GCM").putExtra("link", "evrorex://route/news");
		// the GCM service's broadcast, which holds the receiver's permission
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
		// Sent ordered, like the real GCM broadcast; the receiver is expected to pass the intent
		// on by starting GCMIntentService.
		app.sendOrderedBroadcast(message, null);
		idle(100);
		// Robolectric records started services instead of running them, so the test builds the
		// service itself and calls onHandleIntent with the delivered intent.
		Intent delivered = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), delivered.getComponent().getClassName());
		Robolectric.buildIntentService(GCMIntentService.class, delivered).create().get().onHandleIntent(delivered);

		Notification notification = single(notifications());
		assertEquals("Hello GCM", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification's content intent is read back through its shadow and started as
		// HandleNotificationService, as a tap would.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		Robolectric.buildService(HandleNotificationService.class, tap).create().startCommand(0, 1);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());

		// the splash loads the app and hands the link on to the home screen
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, opened).setup().get();
		assertEquals("evrorex://route/news", awaitNextActivity(splash).getStringExtra("INTENT_URI"));
	}

	@Test
	public void fcmMessageNotifiesUnlessTurnedOffAndANewTokenRegistersTheDevice() throws Exception {
		// One ServiceController is kept so the later commands reach the same service instance,
		// each with a new start id.
		ServiceController<ABFirebaseMessagingService> fcm = Robolectric.buildService(ABFirebaseMessagingService.class,
				new Intent().putExtra("alert", "Hello FCM").putExtra("link", "evrorex://route/news")).create().startCommand(0, 1);
		assertEquals("Hello FCM", single(notifications()).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// With push turned off in settings, the next alert must leave the count at 1.
		IOHelper.writeSharedPreferences("com.evrorex.settings.enable_disable_push", "false");
		fcm.withIntent(new Intent().putExtra("alert", "Muted")).startCommand(0, 2);
		assertEquals(1, notifications().size());

		// nanoTime keeps the token unique, so a device entry left on the stub server by an earlier
		// run cannot satisfy the wait.
		String token = "fcm-" + System.nanoTime();
		fcm.withIntent(new Intent().putExtra("token", token)).startCommand(0, 3);
		JsonNode device = awaitDevice(token);
		assertEquals("android", device.path("platform").asText());
		// The session's id is set asynchronously, so it is polled before being compared with the
		// server's publicDeviceId.
		await(() -> Session.getInstance().getPushRegId() != null);
		assertEquals(device.path("publicDeviceId").asText(), Session.getInstance().getPushRegId());
	}

	@Test
	public void admRegistersTheDeviceShowsMessagesAndUnregisters() throws Exception {
		String regId = "adm-" + System.nanoTime();
		Robolectric.buildIntentService(ADMMessageHandler.class, new Intent().putExtra("registration_id", regId)).create().startCommand(0, 1);
		JsonNode device = awaitDevice(regId);
		assertEquals("amazon", device.path("platform").asText());
		await(() -> ADMMessageHandler.readRegistrationId() != null);
		assertEquals(regId, ADMMessageHandler.readRegistrationId());

		Robolectric.buildIntentService(ADMMessageHandler.class, new Intent().putExtra("alert", "Hello ADM")).create().startCommand(0, 2);
		// The notification is polled for before single demands exactly one.
		await(() -> !notifications().isEmpty());
		assertEquals("Hello ADM", single(notifications()).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		Robolectric.buildIntentService(ADMMessageHandler.class, new Intent().putExtra("unregistered", regId)).create().startCommand(0, 3);
		// asBoolean(true) reads a missing flag as true, so the wait ends only when the record is
		// still there with enabled false, not when it is removed.
		await(() -> !devices().path(regId).path("enabled").asBoolean(true));
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static Notification single(List<Notification> notifications) {
		assertEquals(1, notifications.size());
		return notifications.get(0);
	}

	private static JsonNode awaitDevice(String regId) throws Exception {
		// path gives a missing node rather than null, so this waits until the server lists the id
		// at all.
		await(() -> !devices().path(regId).isMissingNode());
		JsonNode device = devices().path(regId);
		assertTrue("device " + regId + " not registered", device.path("enabled").asBoolean());
		return device;
	}

	/**
	 * Unlike a Supplier, holds may throw checked exceptions, such as the IOException from reading
	 * devices.
	 */
	private interface Condition {
		boolean holds() throws Exception;
	}

	private static void await(Condition condition) throws Exception {
		// Checks up to 100 times with idle(100) between checks; if the condition still fails, the
		// final assertTrue fails without a message.
		for (int i = 0; i < 100 && !condition.holds(); i++) {
			idle(100);
		}
		assertTrue(condition.holds());
	}

	private static JsonNode devices() throws Exception {
		// A fresh GET on every call, parsed straight from the URL by Jackson.
		return new ObjectMapper().readTree(new URL("http://localhost:" + StubServer.PORT + "/push/devices"));
	}
}
