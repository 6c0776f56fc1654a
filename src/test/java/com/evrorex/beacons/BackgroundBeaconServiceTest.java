/*
 * Checks the background beacon path from boot onward. The test calls the boot receiver by hand and
 * takes the service intent it started from the application's shadow. It builds the service from
 * that same intent and reads the monitored regions from the shared BeaconManager. It then feeds
 * sightings straight into the manager and counts the notifications the app posts. The app is
 * launched to home before the boot broadcast.
 */
package com.evrorex.beacons;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evrorex.TestApp;
import com.sun.net.httpserver.HttpServer;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * Background beacon monitoring of the config's regions (one: "entrance").
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundBeaconServiceTest {

	private HttpServer server;

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void enteringTheRegionShowsItsMessageOnce() throws Exception {
		server = TestApp.startServer();
		TestApp.launchToHome();
		Application app = RuntimeEnvironment.getApplication();
		// onReceive is called directly, so nothing is delivered by the system. The service it asks
		// for only shows up as the next started service.
		new BackgroundBeaconReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent start = shadowOf(app).getNextStartedService();
		// startCommand(0, 1) passes flags 0 and start id 1, as a first start would.
		Robolectric.buildService(BackgroundBeaconService.class, start).create().startCommand(0, 1);
		BeaconManager beacons = BeaconManager.getInstanceForApplication(app);
		// The single monitored region matches the one region named in the config.
		assertEquals(1, beacons.getMonitoredRegions().size());

		// A beacon whose id1 differs from the region's posts nothing.
		beacons.onBeaconsSeen(Arrays.asList(beacon("00000000-cf6d-4a0f-adf2-f4911ba9ffa6")));
		assertEquals(0, notifications(app).size());
		Beacon entrance = beacon("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6");
		beacons.onBeaconsSeen(Arrays.asList(entrance));
		// The entrance beacon is seen twice in a row, and the count of 1 below shows the second
		// sighting adds no notification.
		beacons.onBeaconsSeen(Arrays.asList(entrance));
		assertEquals(1, notifications(app).size());
		// The text is read from EXTRA_TEXT of the first posted notification.
		assertEquals("Welcome! You are at the entrance.", notifications(app).get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	private static Beacon beacon(String uuid) {
		// Every test beacon shares id2 "1", id3 "7" and equal RSSI and tx power, so only id1 tells
		// them apart.
		return new Beacon.Builder().setId1(uuid).setId2("1").setId3("7").setRssi(-59).setTxPower(-59).build();
	}

	private static List<Notification> notifications(Application app) {
		// Lists every notification the shadow manager has recorded in this test.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}
}
