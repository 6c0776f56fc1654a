/*
 * Drives the search features of feed screens in Robolectric against a local HTTP server that each
 * test starts and stops. On the "newssearch" feed list, text typed into the search box narrows the
 * rows already shown, and the field buttons choose which field is matched. Enter instead rewrites
 * the module's feed URL to a server search query and reloads. The search key opens a prompt: a
 * single text input on the "search" route, and a text-plus-spinner form on the feed list. Rows are
 * read through the FeedScreens helpers list and rowText.
 */
package com.evrorex.ui.builder.template;

import static com.evrorex.ui.builder.module.FeedScreens.list;
import static com.evrorex.ui.builder.module.FeedScreens.open;
import static com.evrorex.ui.builder.module.FeedScreens.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.evrorex.R;
import com.evrorex.TestApp;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.framework.Session;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Search: a feed list's search bar (typing filters the rows, Enter asks the server's search) and
 * the search key's prompts.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchBuilderTest {

	private HttpServer server;
	private ABActivity activity;

	/**
	 * Every test gets a fresh server and a fresh home activity, so no list or search box state
	 * carries over from a previous test.
	 */
	@Before
	public void start() throws Exception {
		server = TestApp.startServer();
		activity = TestApp.launchToHome();
	}

	@After
	public void stopServer() {
		// stop(0) shuts the server down without waiting for open exchanges to finish.
		server.stop(0);
	}

	@Test
	public void titleButtonsChooseTheSearchedField() throws Exception {
		open(activity, "newssearch");
		ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.genericfeed_searchButtonHolder);
		// The holder has one button per searchable field, two here, and child 1 is the "Tags"
		// field.
		assertEquals(2, buttons.getChildCount());
		EditText box = (EditText) activity.findViewById(R.id.genericfeed_searchBox);
		box.setText("announced");
		// "announced" matches one row in the default field but none once Tags is the searched
		// field, so clicking the button re-filters the text already in the box without retyping
		// it.
		assertEquals(1, list(activity).getAdapter().getCount());
		Button tags = (Button) buttons.getChildAt(1);
		assertEquals("Tags", tags.getText().toString());
		tags.performClick();
		assertEquals(0, list(activity).getAdapter().getCount());
	}

	@Test
	public void typingFiltersAndEnterSearchesTheServer() throws Exception {
		open(activity, "newssearch");
		EditText box = (EditText) activity.findViewById(R.id.genericfeed_searchBox);
		box.setText("harb");
		ListView list = list(activity);
		assertEquals(1, list.getAdapter().getCount());
		// The expected prefix ends at the "|" so the whole first part of the row must match, not
		// just a longer title that starts the same way; the row text is also the failure message.
		assertTrue(rowText(list, 0), rowText(list, 0).startsWith("Harbour festival returns|"));

		// Both the down and the up event are sent, as a real key press would; the idle afterwards
		// lets the background search request complete.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		TestApp.idle(2500);
		// Enter rewrote the shared module's feed URL to the server's search endpoint with the
		// typed term as q, so the list fetched again below comes from the server and not from the
		// local filter.
		assertTrue(Session.getInstance().getModuleByRouteId("newssearch").getFeedUrl().endsWith("/feeds/search?q=harb"));
		list = list(activity);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(rowText(list, 0), rowText(list, 0).startsWith("Harbour festival returns|"));
	}

	@Test
	public void searchKeyOnAFeedsearchModuleAsksForTermsAndSearches() throws Exception {
		open(activity, "search");
		// The search key goes through the activity's onKeyDown; on this feed-search module the
		// prompt's whole view is one EditText.
		activity.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();

		EditText input = (EditText) shadowOf(prompt).getView();
		input.setText("library");
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle(2500);
		ListView list = list(activity);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(rowText(list, 0), rowText(list, 0).startsWith("Library opens late on Fridays|"));
	}

	@Test
	public void searchKeyOnAFeedListFiltersByTheChosenTagField() throws Exception {
		open(activity, "newssearch");
		activity.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// Here the prompt's view is a form: child 0 takes the term and child 1 is a spinner, where
		// index 1 picks its second entry as the field to match.
		ViewGroup form = (ViewGroup) shadowOf(prompt).getView();
		((EditText) form.getChildAt(0)).setText("Harbour");
		((Spinner) form.getChildAt(1)).setSelection(1);
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle(2500);
		ListView list = list(activity);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(rowText(list, 0), rowText(list, 0).startsWith("Harbour festival returns|"));
	}
}
