package com.evrorex.ui.builder.module;

import static com.evrorex.TestApp.idle;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Shared steps of the feed tests: open a module from the home screen, read a feed list's rows.
 */
public class FeedScreens {

	public static void open(BaseActivity activity, String routeId) throws InterruptedException {
		request(activity, new RequestInfo(Session.getInstance().getModuleByRouteId(routeId), SLNavigationLocation.unknown));
	}

	public static void request(BaseActivity activity, RequestInfo info) throws InterruptedException {
		RequestProcessor.getInstance().request(activity, info);
		idle(2500);
	}

	public static ListView list(BaseActivity activity) {
		return (ListView) ((PullToRefreshListView) activity.findViewById(R.id.genericfeed_ListView)).getRefreshableView();
	}

	/** The visible text of a list's row, its labels joined by "|". */
	public static String rowText(ListView list, int pos) {
		return text(list.getAdapter().getView(pos, null, list));
	}

	/** Taps a row as a user does. */
	public static void tapRow(ListView list, int pos) throws InterruptedException {
		list.getAdapter().getView(pos, null, list).performClick();
		idle(2500);
	}

	private static String text(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "|";
		}
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				b.append(text(((ViewGroup) v).getChildAt(i)));
			}
		}
		return b.toString();
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			idle(100);
		}
	}

	/** A copy of the sample server data, for a test that changes what the server serves. */
	public static File copyOfServerData() throws IOException {
		Path from = new File("stubs/server/data").toPath();
		Path to = Files.createTempDirectory("server-data");
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					Files.copy(path, target);
				}
			}
		}
		return to.toFile();
	}
}
