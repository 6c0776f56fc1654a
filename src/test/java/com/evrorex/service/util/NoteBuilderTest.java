/*
 * Drives the notes module against a local server. Each test launches to the home screen on the
 * notes route and fires the module's action links through ActionHandler. It then checks the stored
 * notes, the listed rows, dialogs and outgoing share intents. Notes are read back through
 * BookmarkHelper as note-type bookmarks, and a note's text from shared preferences under
 * "note_notes_" plus its story identifier. writeNote is the shared setup and relies on the pause
 * to store the note.
 */
package com.evrorex.service.util;

import static com.evrorex.TestApp.idle;
import static com.evrorex.service.util.BookmarkHelperTest.list;
import static com.evrorex.service.util.BookmarkHelperTest.open;
import static com.evrorex.service.util.BookmarkHelperTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.TestApp;
import com.evrorex.service.config.transfer.Bookmark;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.builder.module.ActionHandler;
import com.evrorex.ui.framework.IntentFactory;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.notes.NotepadActivity;
import com.sun.net.httpserver.HttpServer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The notes module, its note editor and actions, and the notepad screen.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteBuilderTest {

	/**
	 * Started before each test and stopped after it, so no server outlives a test.
	 */
	private HttpServer server;
	/**
	 * Home screen opened on the notes module in start(); actions and assertions all run against
	 * it.
	 */
	private ABActivity home;

	@Before
	public void start() throws Exception {
		server = TestApp.startServer();
		home = TestApp.launchToHome();
		open(home, "notes");
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * The notes module is looked up by route id on every call and passed as context. A fixed idle
	 * follows before the screen is read.
	 */
	private void action(String action) throws InterruptedException {
		ActionHandler.getInstance().handleAction(home, Session.getInstance().getModuleByRouteId("notes"), action);
		idle(1000);
	}

	/** New note, typed, then the screen pauses; answers the note's id. */
	private String writeNote(String text) throws InterruptedException {
		action("evrorex://newNote");
		((EditText) home.findViewById(R.id.note)).setText(text);
		// The tests expect the note to be stored when the activity pauses, so the pause must come
		// before the bookmarks are read.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
		idle(2000);
		List<Bookmark> notes = BookmarkHelper.filterBookmarks(BookmarkHelper.getBookmarks(home), BookmarkType.note);
		// The newest note is taken as the last note bookmark. previousAndNextNoteStayWithinTheList
		// relies on the same order for rows 0 and 1.
		return notes.get(notes.size() - 1).getStoryIdentifier();
	}

	/**
	 * The row view is built fresh from the adapter with no view to reuse, so the list need not be
	 * laid out.
	 */
	private static String rowText(ListView rows, int pos) {
		return text(rows.getAdapter().getView(pos, null, rows));
	}

	/**
	 * Walks the view tree depth first and joins the text of every TextView, EditText included. A
	 * plain View adds "", and the loop's instanceof check stops it from recursing into leaves.
	 */
	private static String text(View v) {
		String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			text += text(((ViewGroup) v).getChildAt(i));
		}
		return text;
	}

	@Test
	public void newNoteIsSavedOnPauseAndListed() throws Exception {
		String id = writeNote("Call the venue");
		assertEquals("Call the venue", IOHelper.getSharedPreferences("note_notes_" + id, ""));
		ListView rows = list(home);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("Call the venue", rowText(rows, 0));
	}

	@Test
	public void deleteNoteAsksThenRemovesIt() throws Exception {
		writeNote("Old idea");
		tapRow(list(home), 0);
		action("evrorex://deleteNote");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The delete must ask first. The note only goes once the positive button is pressed, and
		// the longer idle after that covers the removal.
		assertEquals(home.getString(R.string.ANDROID_prompt_remove_note_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(2500);
		assertEquals(0, BookmarkHelper.filterBookmarks(BookmarkHelper.getBookmarks(home), BookmarkType.note).size());
		// Once the last note is removed, the empty-list view shows the no-notes text.
		assertTrue(((TextView) home.findViewById(R.id.text_view_empty)).getText().toString().startsWith("There are no notes"));
	}

	@Test
	public void deletedNoteStaysGoneAfterBack() throws Exception {
		writeNote("Old idea");
		home.onBackPressed();
		idle(1000);
		tapRow(list(home), 0);
		// Up leaves this editor under an empty pane, and the two Backs after the delete show it again
		home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		idle(1000);
		tapRow(list(home), 0);
		action("evrorex://deleteNote");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(2500);
		home.onBackPressed();
		idle(2500);
		home.onBackPressed();
		idle(2500);
		// Zero notes here means the pane shown again by the Backs did not store the deleted note
		// anew.
		assertEquals(0, BookmarkHelper.filterBookmarks(BookmarkHelper.getBookmarks(home), BookmarkType.note).size());
	}

	@Test
	public void noteIsSentAsTextAndAsAttachment() throws Exception {
		String id = writeNote("Bring the tickets");
		tapRow(list(home), 0);
		action("evrorex://sendNoteAsInlineText");
		// The share goes through a chooser, whose EXTRA_INTENT holds the actual ACTION_SEND
		// intent.
		Intent chooser = shadowOf(home).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Bring the tickets", send.getStringExtra(Intent.EXTRA_TEXT));

		action("evrorex://sendNoteAsAttachment");
		// The file name is "note_" followed by the note's preference key and ".txt". Its bytes are
		// read back as UTF-8.
		File file = new File(IOHelper.getExternalStorageDirectory(), "note_note_notes_" + id + ".txt");
		assertEquals("Bring the tickets", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("file://" + file.getAbsolutePath(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
	}

	@Test
	public void previousAndNextNoteStayWithinTheList() throws Exception {
		writeNote("First");
		writeNote("Second");
		// Row 1 is "Second", the last note. nextNote keeps it there, and previousNote then moves
		// to "First", so neither step leaves the list.
		tapRow(list(home), 1);
		action("evrorex://nextNote");
		assertEquals("Second", ((EditText) home.findViewById(R.id.note)).getText().toString());
		action("evrorex://previousNote");
		assertEquals("First", ((EditText) home.findViewById(R.id.note)).getText().toString());
	}

	@Test
	public void notepadScreenOpensByItsActionAndSavesOnPause() throws Exception {
		// The package manager must resolve this intent to NotepadActivity through the manifest
		// before the activity is built directly.
		Intent intent = IntentFactory.getNotepadActivity();
		intent.putExtra("requestInfo", new RequestInfo(Session.getInstance().getModuleByRouteId("notepad"), SLNavigationLocation.unknown));
		assertEquals(NotepadActivity.class.getName(), home.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

		// setup() runs the lifecycle through resume, so the pause() after it triggers the same
		// save on pause as in the notes editor.
		ActivityController<NotepadActivity> notepad = Robolectric.buildActivity(NotepadActivity.class, intent).setup();
		((EditText) notepad.get().findViewById(R.id.note)).setText("Pack the charger");
		notepad.pause();
		List<Bookmark> notes = BookmarkHelper.filterBookmarks(BookmarkHelper.getBookmarks(home), BookmarkType.note);
		// Exactly one note is expected, since this test writes no other.
		assertEquals(1, notes.size());
		assertEquals("Pack the charger", IOHelper.getSharedPreferences("note_notes_" + notes.get(0).getStoryIdentifier(), ""));
	}
}
