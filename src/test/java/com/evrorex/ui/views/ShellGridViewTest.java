/*
 * Turns the live feeds module into a four-column grid shell with wrapped titles and opens it from
 * the home shell list. It then checks that ShellGridView gives each item the height of its row's
 * tallest item. The changes are made to the Session's own module, so restore puts back the list
 * type, no wrapping, grid size 0 and the Gallery title after the test.
 */
package com.evrorex.ui.views;

import static com.evrorex.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.TestApp;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.builder.module.ShellAdapter;
import com.evrorex.ui.framework.Session;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A grid-type shell: its sub-modules in a ShellGridView, each row laid out at the height of its
 * tallest item.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellGridViewTest {

	private HttpServer server;
	/**
	 * Set only once the test has fetched the module; while it is null, restore has nothing to
	 * undo.
	 */
	private Modules feeds;

	@After
	public void restore() {
		if (feeds != null) {
			feeds.getGenericDictionary().put("shellType", "list");
			feeds.getGenericDictionary().remove("shouldWrapTitles");
			feeds.setGridSize(0);
			feeds.getSubModules().get(1).setTabTitle("Gallery");
		}
		server.stop(0);
	}

	@Test
	public void gridShellLaysOutEachRowAtItsTallestItem() throws Exception {
		server = TestApp.startServer();
		ABActivity activity = TestApp.launchToHome();
		feeds = Session.getInstance().getModuleByRouteId("feeds");
		feeds.getGenericDictionary().put("shellType", "grid");
		feeds.getGenericDictionary().put("shouldWrapTitles", "true");
		feeds.setGridSize(4);
		// A two-line title on item 1 should make the first row taller than the second.
		feeds.getSubModules().get(1).setTabTitle("Gallery\nof the fair");

		ListView list = (ListView) activity.findViewById(R.id.shell_ListView);
		// Builds each row straight from the adapter and clicks the one titled More feeds, which
		// opens the feeds shell.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView title = (TextView) row.findViewById(R.id.shell_title);
			if (title != null && "More feeds".equals(title.getText().toString())) {
				row.performClick();
			}
		}
		idle(2000);

		ShellGridView grid = (ShellGridView) activity.findViewById(R.id.shell_GridView);
		assertTrue(grid.getAdapter() instanceof ShellAdapter);
		assertEquals(4, grid.getNumColumns());
		assertTrue(grid.getChildCount() >= 8);
		for (int i = 0; i < 8; i++) {
			// i - i % 4 is the first item of i's row; for example, i = 6 gives 4. Every item must
			// match the height of that first item.
			assertEquals("item " + i, grid.getChildAt(i - i % 4).getHeight(), grid.getChildAt(i).getHeight());
		}
		// The wrapped Gallery title sits in row 0, so row 0 must be taller than row 1.
		assertTrue(grid.getChildAt(0).getHeight() > grid.getChildAt(4).getHeight());
	}
}
