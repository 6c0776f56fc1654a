/*
 * The start command's driver (Robolectric stands in for the device): starts the server stand-in,
 * launches the app's launcher activity, follows it to the home screen, and for each screen prints
 * its visible text and saves a PNG under target/screens/. Run by `bash scripts/start.sh`.
 */
package com.evrorex.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrorex.ui.ABActivity;
import com.evrorex.ui.SplashActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		HttpServer server = StubServer.start(StubServer.PORT, new File("stubs/server/data"));
		try {
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			idle(500);
			show("splash", splash);
			Intent next = null;
			for (int i = 0; i < 300 && next == null; i++) {
				idle(100);
				next = shadowOf(splash).getNextStartedActivity();
			}
			show("splash-loaded", splash);
			if (next == null) {
				System.out.println("The app did not leave the splash screen.");
				return;
			}
			ABActivity home = Robolectric.buildActivity(ABActivity.class, next).setup().get();
			idle(2000);
			show("home", home);
		} finally {
			server.stop(0);
		}
	}

	private static void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	private static void show(String name, Activity activity) throws IOException {
		View root = activity.getWindow().getDecorView();
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		System.out.println("=== " + name + " (" + activity.getClass().getSimpleName() + ", title: " + activity.getTitle() + ")");
		printText(root);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File png = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("--- saved " + png.getPath());
	}

	private static void printText(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printText(group.getChildAt(i));
			}
		}
	}
}
