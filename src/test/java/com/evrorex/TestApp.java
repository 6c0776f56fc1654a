/*
 * Helpers that drive the app on Robolectric's main looper for the other tests. startServer serves
 * the files under stubs/server/data on StubServer.PORT. launchToHome builds the splash activity,
 * waits for the intent it starts and builds the home activity from that intent. idle and
 * awaitNextActivity run posted work in the meantime. The tests shown call startServer before
 * launchToHome.
 */
package com.evrorex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evrorex.stub.StubServer;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.SplashActivity;
import com.sun.net.httpserver.HttpServer;

import android.support.v4.content.FileProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * Runs the app as a user starts it: the server stand-in, the launcher, the home screen.
 */
public class TestApp {

	public static HttpServer startServer() throws IOException {
		// The path is relative, so it resolves against the working directory of the test run.
		return StubServer.start(StubServer.PORT, new File("stubs/server/data"));
	}

	/**
	 * Launches the splash screen and follows it to the home screen it routes to.
	 */
	public static ABActivity launchToHome() throws InterruptedException {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent home = awaitNextActivity(splash);
		ABActivity activity = Robolectric.buildActivity(ABActivity.class, home).setup().get();
		// Idling after setup gives the home screen's own loading up to 1.5 s of looper time before
		// the caller inspects it.
		idle(1500);
		return activity;
	}

	/**
	 * Waits, running the main looper, until the activity starts another one.
	 */
	public static Intent awaitNextActivity(Activity activity) throws InterruptedException {
		// There are 300 rounds and each idle(100) lasts at least 100 ms, so the activity has at
		// least 30 s before the AssertionError.
		for (int i = 0; i < 300; i++) {
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			idle(100);
		}
		throw new AssertionError(activity.getClass().getSimpleName() + " started no activity");
	}

	/**
	 * Runs the main looper for a while, letting background tasks post their results.
	 */
	public static void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			// The do-while runs the looper at least once, even for 0 or negative millis. The 20 ms
			// sleep lets other threads post work between passes.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * Forgets the file provider's roots: each test has folders of its own, while the provider
	 * keeps those of the first test that used it.
	 */
	public static void forgetFileProviderRoots() throws ReflectiveOperationException {
		// The static field is read with get(null). If the field is absent, getDeclaredField throws
		// NoSuchFieldException to the caller.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}
}
