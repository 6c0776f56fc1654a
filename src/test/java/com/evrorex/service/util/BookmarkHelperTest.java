/*
 * Tests bookmarking a story, the bookmarks module, and the merge of local bookmarks with the
 * server's list after signing in. Each test gives the stub server a fresh store directory through
 * the "stub.store" property, starts the server and launches home; @After stops the server and
 * clears the property. The package-visible helpers open, list and tapRow request a module, get its
 * feed list and click a row, idling each time so loads finish. bookmarkFirstStory chains them and
 * toggles a bookmark on the story that was opened.
 */
package com.evrorex.service.util;

import static com.evrorex.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.TestApp;
import com.evrorex.service.config.transfer.Bookmark;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.auth.AuthActivity;
import com.evrorex.ui.builder.module.ActionHandler;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Bookmarking stories, the bookmarks module and the sync of bookmarks with the server.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkHelperTest {

	private HttpServer server;
	private File store;
	private ABActivity home;

	@Before
	public void start() throws Exception {
		// A fresh directory per test keeps one test's server-side bookmarks out of the next.
		store = Files.createTempDirectory("stub-store").toFile();
		// Set before the server starts, so the server keeps its bookmark files under the new
		// store.
		System.setProperty("stub.store", store.getPath());
		server = TestApp.startServer();
		home = TestApp.launchToHome();
	}

	@After
	public void stop() {
		server.stop(0);
		System.clearProperty("stub.store");
	}

	static void open(BaseActivity activity, String routeId) throws InterruptedException {
		RequestProcessor.getInstance().request(activity, new RequestInfo(Session.getInstance().getModuleByRouteId(routeId), SLNavigationLocation.unknown));
		// Waits for the module's feed to load before any list is read.
		idle(2500);
	}

	static ListView list(BaseActivity activity) {
		return ((PullToRefreshListView) activity.findViewById(R.id.genericfeed_ListView)).getRefreshableView();
	}

	static void tapRow(ListView list, int pos) throws InterruptedException {
		// Builds the row's view through the adapter and clicks it, then waits for the story to
		// open.
		list.getAdapter().getView(pos, null, list).performClick();
		idle(2500);
	}

	private Modules bookmarkFirstStory(String routeId) throws InterruptedException {
		open(home, routeId);
		tapRow(list(home), 0);
		Modules module = Session.getInstance().getModuleByRouteId(routeId);
		// The toggle acts on the session's current story, which the row tap just set.
		ActionHandler.getInstance().handleAction(home, module, "evrorex://toggleBookmark");
		idle(100);
		return module;
	}

	@Test
	public void toggleBookmarkAddsThenRemovesTheStory() throws Exception {
		Modules news = bookmarkFirstStory("news");
		FeedStoryModel story = Session.getInstance().getCurrentStory();
		assertEquals("New season schedule announced", story.getData().get("title"));
		assertTrue(BookmarkHelper.isBookmarked(home, story, news, BookmarkType.bookmark));
		assertEquals(home.getString(R.string.ANDROID_adding_a_bookmark_message), ShadowToast.getTextOfLatestToast());
		// The action bar's second icon follows the bookmark state: a filled star while bookmarked
		// and an empty one after removal.
		assertEquals(android.R.drawable.btn_star_big_on, ActionBarBuilder.getInstance().action2Icon(home, "evrorex://toggleBookmark"));

		ActionHandler.getInstance().handleAction(home, news, "evrorex://toggleBookmark");
		idle(100);
		assertFalse(BookmarkHelper.isBookmarked(home, story, news, BookmarkType.bookmark));
		assertEquals(home.getString(R.string.ANDROID_removing_a_bookmark_message), ShadowToast.getTextOfLatestToast());
		assertEquals(android.R.drawable.btn_star_big_off, ActionBarBuilder.getInstance().action2Icon(home, "evrorex://toggleBookmark"));
	}

	@Test
	public void storyIdentifiedByItsModulesTemplateIsFoundInAListAlreadyRead() throws Exception {
		// headline stories have no template of their own; the module's names guid as their id
		Modules headlines = bookmarkFirstStory("headlines");
		// as the custom map checks its booths
		assertTrue(BookmarkHelper.isBookmarked(BookmarkHelper.getBookmarks(home), Session.getInstance().getCurrentStory(), headlines, BookmarkType.bookmark));
	}

	@Test
	public void bookmarksModuleListsTheStoryAfterARestartAndOpensItsDetail() throws Exception {
		bookmarkFirstStory("news");
		// A new home activity must read the bookmark back from storage, not from the first
		// activity's memory.
		home = TestApp.launchToHome();
		open(home, "bookmarks");
		ListView rows = list(home);
		assertEquals(1, rows.getAdapter().getCount());
		// Deletes the detail page file, so the read after the tap proves the tap wrote it again.
		File shown = new File(IOHelper.getExternalDirectory() + "temp.htm");
		shown.delete();
		tapRow(rows, 0);
		String html = new String(Files.readAllBytes(shown.toPath()), "UTF-8");
		assertTrue(html, html.contains("<h1>New season schedule announced"));
	}

	@Test
	public void emptyBookmarksModuleShowsItsNoResultsText() throws Exception {
		open(home, "bookmarks");
		TextView empty = (TextView) home.findViewById(R.id.text_view_empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("No bookmarks yet.", empty.getText().toString());
	}

	@Test
	public void remoteSyncSignsInFirstThenMergesTheServersList() throws Exception {
		bookmarkFirstStory("news");
		// A note bookmark in the "_notes" feed with id 42, stored alongside the news bookmark.
		FeedStoryModel note = new FeedStoryModel();
		note.setData(new CompactMap<String, Object>());
		note.getData().put("feedId", "_notes");
		note.getData().put("id", "42");
		BookmarkHelper.addBookmark(home, note, Session.getInstance().getModuleByRouteId("notes"), BookmarkType.note);
		open(home, "bookmarks");
		// Clears the auth flag and the token, so the sync has to sign in before it can reach the
		// server.
		AuthHelper.setAuthShown(false);
		IOHelper.writeSharedPreferences(AuthHelper.AUTH_TOKEN, "");

		ActionHandler.getInstance().handleAction(home, Session.getInstance().getCurrentModule(), "evrorex://remoteBookmarkSync");
		// The sync starts the sign-in activity for a result, and that result resumes the sync.
		ShadowActivity.IntentForResult signIn = shadowOf(home).getNextStartedActivityForResult();
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, signIn.intent).setup().get();
		LinearLayout fields = (LinearLayout) auth.findViewById(R.id.auth_fields);
		((EditText) fields.getChildAt(0)).setText("demo");
		((EditText) fields.getChildAt(1)).setText("demo-pass");
		auth.findViewById(R.id.auth_submit).performClick();
		idle(2000);
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());

		// the server already keeps a headline bookmark for this user
		String token = IOHelper.getSharedPreferences(AuthHelper.AUTH_TOKEN, "");
		// The server's list is written under the new token before the result is delivered, so the
		// merge finds it.
		Files.writeString(new File(store, "bookmarks/" + token + ".json").toPath(),
				"[{\"contentType\":\"headlines\",\"storyIdentifier\":\"h2\",\"templateId\":30}]");
		// Delivering the sign-in result to home continues the sync and merges the lists.
		home.onActivityResult(signIn.requestCode, Activity.RESULT_OK, new Intent());
		idle(3000);

		List<Bookmark> bookmarks = BookmarkHelper.getBookmarks(home);
		assertEquals(3, bookmarks.size());
		// The merged list begins with the server's headline, followed by the local news bookmark
		// and the local note.
		assertEquals("headlines|h2|bookmark, news|n1|bookmark, _notes|42|note", keys(bookmarks));
		// The bookmarks module lists two rows even though three bookmarks are stored.
		assertEquals(2, list(home).getAdapter().getCount());
	}

	private static String keys(List<Bookmark> bookmarks) {
		StringBuilder text = new StringBuilder();
		for (Bookmark bookmark : bookmarks) {
			// Each bookmark is written as feedId|storyIdentifier|type, with entries separated by
			// commas.
			text.append(text.length() > 0 ? ", " : "").append(bookmark.getFeedId() + "|" + bookmark.getStoryIdentifier() + "|" + bookmark.getType());
		}
		return text.toString();
	}

	@Test
	public void storyIdTakesTheIdentifierKeyElseTheId() {
		// Template 30 is the one with a story identifier key; the test shows that key is "guid".
		SLTemplateModel template = Session.getInstance().getConfig().getTemplates().get(30);
		CompactMap<String, Object> data = new CompactMap<String, Object>();
		data.put("id", "7");
		// With no guid in the data, the id "7" is used; once "guid" is present, "h1" wins.
		assertEquals("7", BookmarkHelper.getStoryId(template, data));
		data.put("guid", "h1");
		assertEquals("h1", BookmarkHelper.getStoryId(template, data));
	}
}
