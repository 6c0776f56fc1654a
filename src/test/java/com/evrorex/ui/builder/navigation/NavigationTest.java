/*
 * Exercises navigation from the home screen: action bar tabs, title and colour, the up button,
 * toolbar buttons built from the button settings, the search item, and one- and two-pane layouts.
 * Each test launches home against a fresh server, moves around by tapping rows through openRow,
 * and reads where it landed from the session's current module. Options menus are built on demand
 * into a new RoboMenu, so each call sees the buttons for the screen shown at that moment. openRow
 * and listView are public and static so other tests can tap rows the same way.
 */
package com.evrorex.ui.builder.navigation;

import static com.evrorex.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.TestApp;
import com.evrorex.service.config.transfer.ActionItemInfo;
import com.evrorex.service.config.transfer.ButtonInfo;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.fragments.EmptyDetailFragment;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Navigation from the home screen: module tabs, the action bar, toolbar buttons, search and panes.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	private HttpServer server;
	private ABActivity activity;

	@Before
	public void start() throws Exception {
		server = TestApp.startServer();
		activity = TestApp.launchToHome();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void tabsSwitchTopLevelModulesAndReselectReturnsHome() throws Exception {
		ActionBar bar = activity.getActionBar();
		// Home starts with two tabs and the first one selected.
		assertEquals(2, bar.getTabCount());
		assertEquals(0, bar.getSelectedNavigationIndex());

		// Tab 1 routes to about and tab 0 routes back home; each switch idles 1500 ms for the
		// screen to build.
		bar.selectTab(bar.getTabAt(1));
		idle(1500);
		assertEquals("about", routeId());

		bar.selectTab(bar.getTabAt(0));
		idle(1500);
		assertEquals("home", routeId());
	}

	@Test
	public void actionBarShowsTitleColourAndUpGoesToTheParent() throws Exception {
		ActionBar bar = activity.getActionBar();
		assertEquals("Home", bar.getTitle().toString());
		// The bar background is read from the platform container and must be the opaque colour
		// 0xFF1F4E79, and the home screen shows no up arrow.
		assertEquals(0xFF1F4E79, barColour());
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == 0);

		openRow(R.id.shell_ListView, "News");
		assertEquals("news", routeId());
		// Once a child module opens, the up flag is set, and selecting android.R.id.home returns
		// to the parent.
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		idle(1500);
		assertEquals("home", routeId());
	}

	@Test
	public void headerOfEachScreenShowsItsModuleTitleInTheBarTextColour() throws Exception {
		openRow(R.id.shell_ListView, "More feeds");
		Spanned title = (Spanned) activity.getActionBar().getTitle();
		assertEquals("More feeds", title.toString());
		// The title is a Spanned whose first ForegroundColorSpan carries white, 0xFFFFFFFF.
		assertEquals(0xFFFFFFFF, title.getSpans(0, title.length(), ForegroundColorSpan.class)[0].getForegroundColor());
	}

	@Test
	public void toolbarButtonsOfTheButtonSetRunTheirAction() throws Exception {
		openRow(R.id.shell_ListView, "News");
		// The list screen's menu has Status but not Share; Share and Bookmark only appear once a
		// story detail is open.
		RoboMenu menu = optionsMenu();
		MenuItem status = menu.findMenuItem("Status");
		assertNotNull(status);
		assertNull(menu.findMenuItem("Share"));

		((RoboMenuItem) status).click();
		// Clicking Status runs its toast action.
		idle(500);
		assertEquals("News is up to date", ShadowToast.getTextOfLatestToast());

		// A null title taps the first enabled row, which opens a story.
		openRow(R.id.genericfeed_ListView, null);
		menu = optionsMenu();
		assertNotNull(menu.findMenuItem("Share"));
		assertNotNull(menu.findMenuItem("Bookmark"));
	}

	@Test
	public void searchItemFiltersTheFeedList() throws Exception {
		// The home screen has no Search item; it only appears once the news list is open.
		assertNull(optionsMenu().findMenuItem("Search"));
		openRow(R.id.shell_ListView, "News");
		ListView list = listView(activity, R.id.genericfeed_ListView);
		int all = list.getAdapter().getCount();

		MenuItem search = optionsMenu().findMenuItem("Search");
		((SearchView) search.getActionView()).setQuery("Harbour", true);
		// The query is submitted, so the filtered count must lie between 1 and one less than the
		// full count, which shows the filter both keeps and drops rows.
		idle(500);
		int found = listView(activity, R.id.genericfeed_ListView).getAdapter().getCount();
		assertTrue(found + " of " + all, found > 0 && found < all);
	}

	@Test
	public void narrowScreenShowsOnePaneAndBackReturnsToTheList() throws Exception {
		openRow(R.id.shell_ListView, "News");
		openRow(R.id.genericfeed_ListView, null);
		// At the default narrow size, opening a story hides the navigation pane and shows the
		// detail; back brings the pane back.
		assertEquals(View.GONE, activity.findViewById(R.id.navigation_pane_container).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.detail_fragment_container).getVisibility());

		activity.onBackPressed();
		idle(1000);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.navigation_pane_container).getVisibility());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void wideScreenShowsBothPanes() throws Exception {
		openRow(R.id.shell_ListView, "News");
		openRow(R.id.genericfeed_ListView, null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.navigation_pane_container).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.detail_fragment_container).getVisibility());
	}

	@Test
	public void tabReopensTheLastShellOpenedUnderItAndReselectGoesToItsRoot() throws Exception {
		// More feeds is opened under tab 0; after tab 1 and back, tab 0 reopens feeds, not home,
		// and selecting tab 0 again while on it goes to home.
		openRow(R.id.shell_ListView, "More feeds");
		ActionBar bar = activity.getActionBar();
		bar.selectTab(bar.getTabAt(1));
		idle(1500);
		bar.selectTab(bar.getTabAt(0));
		idle(1500);
		assertEquals("feeds", routeId());

		bar.selectTab(bar.getTabAt(0));
		idle(1500);
		assertEquals("home", routeId());
	}

	@Test
	public void buttonNeedsASupportedActionAnImageAndItsLocation() throws Exception {
		List<ButtonInfo> buttons = Session.getInstance().getConfig().getSettings().getButtonSettings().get("feedButtons").getButtonConfiguration();
		// Each added button lacks one requirement: a supported action, an image, or a list toolbar
		// location. Only the configured Status button may appear.
		buttons.add(button("Unsupported", "evrorex://noSuchAction", "news.png", "listToolBar"));
		buttons.add(button("No image", "evrorex://toast/x", null, "listToolBar"));
		buttons.add(button("Detail only", "evrorex://toast/x", "news.png", "detailToolBar"));
		openRow(R.id.shell_ListView, "News");
		RoboMenu menu = optionsMenu();
		assertNotNull(menu.findMenuItem("Status"));
		assertNull(menu.findMenuItem("Unsupported"));
		assertNull(menu.findMenuItem("No image"));
		assertNull(menu.findMenuItem("Detail only"));
	}

	@Test
	public void buttonWithPromptOffersItsItems() throws Exception {
		// A button with a null action but a prompt title and items opens a list dialog with one
		// entry per item, and picking an entry runs that item's action, here the toast "Hi".
		ButtonInfo prompt = button("Choose", null, "news.png", "listToolBar");
		prompt.setPromptTitle("Pick one");
		// List.of gives an unmodifiable list, so it is copied into an ArrayList before being
		// handed to the button.
		prompt.setItems(new ArrayList<ActionItemInfo>(List.of(new ActionItemInfo("Say hi", null, "evrorex://toast/Hi"))));
		Session.getInstance().getConfig().getSettings().getButtonSettings().get("feedButtons").getButtonConfiguration().add(prompt);
		openRow(R.id.shell_ListView, "News");
		((RoboMenuItem) optionsMenu().findMenuItem("Choose")).click();
		idle(300);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, dialog.getListView().getAdapter().getCount());
		shadowOf(dialog).clickOnItem(0);
		idle(300);
		assertEquals("Hi", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void upOnAStoryClosesTheDetail() throws Exception {
		openRow(R.id.shell_ListView, "News");
		openRow(R.id.genericfeed_ListView, null);
		// Up on a story closes the detail: EmptyDetailFragment takes its place, the navigation
		// pane returns and the current module stays news.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		idle(1000);
		assertTrue(ActionBarBuilder.getInstance().getDetailFragment(activity) instanceof EmptyDetailFragment);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.navigation_pane_container).getVisibility());
		assertEquals("news", routeId());
	}

	private static ButtonInfo button(String title, String action, String image, String location) {
		// Only title, action, image name and location are set; every other field keeps its
		// default.
		ButtonInfo button = new ButtonInfo();
		button.setTitle(title);
		button.setAction(action);
		button.setNormalImageName(image);
		button.setLocation(location);
		return button;
	}

	private String routeId() {
		return Session.getInstance().getCurrentModule().getRouteId();
	}

	private int barColour() {
		// The framework's action_bar_container id is not in android.R, so it is looked up by name;
		// its private mBackground is then read through ReflectionHelpers and must be a
		// ColorDrawable, or the cast throws ClassCastException.
		int id = Resources.getSystem().getIdentifier("action_bar_container", "id", "android");
		View container = activity.getWindow().getDecorView().findViewById(id);
		return ((ColorDrawable) ReflectionHelpers.getField(container, "mBackground")).getColor();
	}

	private RoboMenu optionsMenu() {
		// A new menu on every call, so buttons from an earlier screen never carry over.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/**
	 * Taps the list row with the given title (the first row when null) and lets the screen build.
	 */
	public static void openRow(BaseActivity activity, int listId, String title) throws InterruptedException {
		ListView list = listView(activity, listId);
		List<String> seen = new ArrayList<String>();
		// Every row is built through getView with a null convertView, and its text is collected so
		// a failure can list what was seen.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			String text = rowText(row);
			seen.add(text);
			// A null title matches the first enabled row; otherwise the row text must equal the
			// title, and a row without shell_title has null text and never matches.
			if (title == null ? list.getAdapter().isEnabled(i) : title.equals(text)) {
				// performClick returns false when the row has no click listener of its own, and
				// then the list's item click is run with the row's position and id.
				if (!row.performClick()) {
					list.performItemClick(row, i, list.getAdapter().getItemId(i));
				}
				// Idles 2000 ms for the next screen and stops at the first match.
				idle(2000);
				return;
			}
		}
		// Reaching the end means no row matched, and the error lists every title that was seen.
		throw new AssertionError("no row " + title + " in " + seen);
	}

	public static ListView listView(BaseActivity activity, int listId) {
		View list = activity.findViewById(listId);
		assertNotNull("no list " + listId, list);
		// A PullToRefreshBase wraps the real ListView, so the list is taken from
		// getRefreshableView; any other view is cast directly.
		return (ListView) (list instanceof PullToRefreshBase ? ((PullToRefreshBase<?>) list).getRefreshableView() : list);
	}

	private void openRow(int listId, String title) throws InterruptedException {
		openRow(activity, listId, title);
	}

	private static String rowText(View row) {
		TextView title = (TextView) row.findViewById(R.id.shell_title);
		// Gives null for a row without a shell_title view.
		return title == null ? null : title.getText().toString();
	}
}
