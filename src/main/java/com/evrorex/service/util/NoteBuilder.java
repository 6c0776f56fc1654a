/*
 * Shows a note editor for a story or a new note, and stores its text in shared preferences under
 * "note_" + module cache id + "_" + story id. The text can also be shared as plain text or as a
 * file. buildNote either fills the activity with the notepad layout or, when the action bar is
 * holo, adds a NoteFragment whose populate runs the same executeNotepad. executeNotepad loads the
 * starting text, records a bookmark, and registers a callback that restores the text on resume and
 * saves it on pause. The share methods read the stored text back by the same key, so they rely on
 * that save or on NotepadActivity.saveNote having run.
 */
package com.evrorex.service.util;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.builder.module.ChromeBuilder;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.OnActivityStateChange;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.notes.NotepadActivity;

import java.io.File;
import java.util.Map;

/**
* Class to build Note from user and save in shared Preference.
*
*/

public class NoteBuilder {

	/**
	 * Build each note from user list and save in shared preference.
	 * @param baseActivity
	 * @param requestInfo
	 * @param story
	 */
	public static void buildNote(BaseActivity baseActivity, RequestInfo requestInfo, FeedStoryModel story) {
		// Without holo, the editor lives in the activity's own layout, so executeNotepad gets no
		// fragment and finds the field through the activity.
		if (!ActionBarBuilder.getInstance().isHolo()) {
			
			baseActivity.setContentView(R.layout.notepad);
			ChromeBuilder.getInstance().build(baseActivity, requestInfo.getModule(), requestInfo.getNavLocation(), requestInfo.getModule().getTabTitle());
			executeNotepad(baseActivity, null, requestInfo.getModule(), story, null);
		}
		else
		{
			final NoteFragment fragment = new NoteFragment();
			fragment.story = story;
			// In this branch the text is loaded only when the fragment's populate runs, not here.
			fragment.init(requestInfo.getModule(), requestInfo.getNavLocation(), R.layout.noteedit);
			ActionBarBuilder.getInstance().addDetailFragment(baseActivity, fragment, requestInfo);
		}	

	}

	/**
	 * The note editor pane; the fragment manager adds only public static fragment classes.
	 */
	public static class NoteFragment extends GenericDetailFragment {
		/**
		 * Set before populate. For a new note, executeNotepad replaces it with the built bookmark
		 * story, so a repeated populate reuses the same story id.
		 */
		private FeedStoryModel story;
		/**
		 * Becomes true once a bookmark has been stored for this fragment, so repeated populate
		 * calls add it only once.
		 */
		private boolean stored;

		@Override
		@TargetApi(11)
		public void populate(Bundle savedInstanceState) throws ABSystemException {
			executeNotepad((BaseActivity)getActivity(), this, getModule(), story, new OnEndProgressCallBackListener() {
				@Override
				public void onProgressEnd() {
					// Runs after the editor is set up and ends the fragment's progress state.
					endProgress();
				}
			});
		}
	}

	private static void executeNotepad(final BaseActivity baseActivity, final GenericDetailFragment fragment, Modules module, FeedStoryModel story, OnEndProgressCallBackListener onEndProgressCallBackListener) {
		// The text first shown in the editor and the fallback for the stored note; it stays empty
		// for a new note with nothing stored.
		String data = "";

		String storyId = null;
		String key = null;
		if (story != null) {

			final Map<String, Object> hm = story.getData();
			// Example: cache id "m1" and story id 42 give key "m1_42" and preference name
			// "note_m1_42". A missing story id becomes the text "null".
			storyId = "" + hm.get(BookmarkHelper.STORY_ID);
			key = module.getCacheId() + "_" + storyId;

			String contentType = "" + hm.get(BookmarkHelper.CONTENT_TYPE);
			// Stored notes are read from preferences; any other content type starts from the
			// story's detail HTML template rendered with its data.
			if ("notes".equalsIgnoreCase(contentType)) {
				data = IOHelper.getSharedPreferences("note_" + key, "");
			} else {
				SLTemplateModel templateModel = BookmarkHelper.getStoryTemplate(story);
				String template = templateModel.getOptions().getDetailHtml();
				data = HtmlHelper.cleanup(TemplateParser.getInstance().parse(template, story.getData()));
			}

		} else {

			// A new note gets the current time in milliseconds as its id, so each new editor makes
			// a distinct key.
			storyId = "" + System.currentTimeMillis();
			key = module.getCacheId() + "_" + storyId;
			if ("notes".equalsIgnoreCase(module.getModuleType())) {
				data = IOHelper.getSharedPreferences("note_" + key, "");
			}
		}

		FeedStoryModel bookmarkStory = null;
		// Outside a notes module, the bookmark is the story the Session currently holds. In a
		// notes module, a story of content type notes is built with the same story id as the
		// preference key.
		if (!module.getModuleType().equalsIgnoreCase(SLModuleType.notes.toString())) {
			bookmarkStory = Session.getInstance().getCurrentStory();
		} else {
			bookmarkStory = new FeedStoryModel();
			bookmarkStory.setData(new CompactMap<String, Object>());
			Map<String, Object> hm = bookmarkStory.getData();
			hm.put(BookmarkHelper.FEED_ID, "_notes");
			hm.put(BookmarkHelper.CONTENT_TYPE, "notes");
			hm.put(BookmarkHelper.STORY_ID, storyId);
			if (story == null && fragment instanceof NoteFragment) {
				// a new note's editor shown again keeps its note instead of making another
				((NoteFragment) fragment).story = bookmarkStory;
			}
		}
		if (!(fragment instanceof NoteFragment) || !((NoteFragment) fragment).stored) {
			// an editor shown again from the back stack does not store a note deleted meanwhile
			BookmarkHelper.addBookmark(baseActivity, bookmarkStory, module, BookmarkType.note);
		}
		if (fragment instanceof NoteFragment) {
			((NoteFragment) fragment).stored = true;
		}

		
		// A missing field is skipped here; resume sets the text again from preferences.
		EditText mText = (EditText) baseActivity.findViewById(R.id.note);
		if (mText != null){
			mText.setText(data);
		}
		final String noteKey = "note_" + key;
		final String noteValue = data;
		
		//callback to save and load the texts
		OnActivityStateChange activityStateChange = new OnActivityStateChange() {

			@Override
			@TargetApi(11)
			public void resume() {
				
				// Reading with the initial text as fallback and writing the result back stores
				// that text the first time, so the preference exists before the user types
				// anything.
				String noteText = IOHelper.getSharedPreferences(noteKey, noteValue);
				IOHelper.writeSharedPreferences(noteKey, noteText);
				
				EditText mText = null;
				// The fragment's view is searched when it has one; otherwise the activity's view
				// is used.
				if (fragment != null && fragment.getView()!=null) {
					mText = (EditText) fragment.getView().findViewById(R.id.note);
				} else {
					mText = (EditText) baseActivity.findViewById(R.id.note);
				}
				if (mText != null && noteText != null) {
					mText.setText(noteText);
				}

			}

			@Override
			public void pause() {
				// Saves through whichever holder owns the field, then asks ActionBarBuilder to
				// refresh the main activity's bookmark fragments.
				if (fragment == null) {
					saveNote(baseActivity, noteKey);
				} else {

					saveNote(fragment, noteKey);
				}
				ActionBarBuilder.getInstance().refreshBookmarkFragments(ABApplication.getMainActivity());
			}
		};
		// The callback is registered on the activity even in fragment mode, and on the fragment as
		// well; the progress listener is called only after both registrations.
		baseActivity.setOnActivityStateChange(activityStateChange);
		if (fragment != null) {
			fragment.setOnActivityStateChange(activityStateChange);
			if (onEndProgressCallBackListener != null) {
				onEndProgressCallBackListener.onProgressEnd();
			}
		}
	}

	/**
	 * Save the non-blank text of the note field in shared preference.
	 * @param baseActivity base activity to get the edit text.
	 * @param key1 key under which the text is stored in shared preference.
	 * 
	 */
	public static void saveNote(BaseActivity baseActivity, String key1) {
		EditText mText = (EditText) baseActivity.findViewById(R.id.note);
		// Blank or whitespace-only text is never written, so clearing the field leaves the
		// previously stored text in place.
		if (mText != null && mText.getText() != null && mText.getText().toString().trim().length() > 0) {
			String data = mText.getText().toString();
			IOHelper.writeSharedPreferences(key1, data);
		}
	}

	@TargetApi(11)
	public static void saveNote(Fragment fragment, String key1) {
		// Does nothing while the fragment has no view.
		if (fragment != null && fragment.getView()!=null) {
			EditText mText = (EditText) fragment.getView().findViewById(R.id.note);
			if (mText != null && mText.getText() != null && mText.getText().toString().trim().length() > 0) {
				String data = mText.getText().toString();
				IOHelper.writeSharedPreferences(key1, data);
			}
		}
	}
	
	/**
	 * Get the note text from baseActivity.
	 * @param baseActivity base activity to get the edit text.
	 * @return the text string or "".
	 */
	public String getNote(BaseActivity baseActivity) {
		EditText mText = (EditText) baseActivity.findViewById(R.id.note);
		// Returns "" when the layout has no note field.
		return mText == null ? "" : mText.getText().toString();
	}
	@TargetApi(11)
	public String getNote(Fragment fragment) {
			
		if (fragment == null) {
			return "";
		} else {

			EditText mText = (EditText) fragment.getView().findViewById(R.id.note);

			return mText == null ? "" : mText.getText().toString();
		}
	}
	
	/**
	 * Share the note. User can have options to share through all apps.
	 * @param baseActivity base activity to share the note
	 * @param module Module from feed consists of story.
	 * @param story Single element data
	 */
	public static void shareNote(BaseActivity baseActivity, Modules module, FeedStoryModel story) {
		if (baseActivity != null ) {

			// Saving first lets the shared text include edits that no pause has stored yet.
			if (baseActivity instanceof NotepadActivity) {
				((NotepadActivity) baseActivity).saveNote();

			}

			Map<String, Object> hm = story.getData();
			// Builds the same key as executeNotepad: "note_" + cache id + "_" + story id.
			String key = "note_" + module.getCacheId() + "_" + hm.get(BookmarkHelper.STORY_ID);
			String data = IOHelper.getSharedPreferences(key, "");
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, story.getSearchField1());
			intent.putExtra(android.content.Intent.EXTRA_TEXT, data);
			intent.setType("text/plain");
			baseActivity.startActivity(Intent.createChooser(intent, "Send using"));
		}
	}

	/**
	 * Get the note share through the attachments. User can have options to share through all apps.
	 * @param baseActivity base activity to share the note
	 * @param module Module from feed consists of story.
	 * @param story Single element data
	 */
	public static void shareNoteAttachment(BaseActivity baseActivity, Modules module, FeedStoryModel story) {
		if (baseActivity != null  && story != null) {

			if (baseActivity instanceof NotepadActivity) {
				((NotepadActivity) baseActivity).saveNote();

			}

			Map<String, Object> hm = story.getData();
			String key = "note_" + module.getCacheId() + "_" + hm.get(BookmarkHelper.STORY_ID);
			// keyFile adds another "note_" prefix, so key "note_m1_42" gives the file name
			// "note_note_m1_42.txt".
			String keyFile = "note_" + key + ".txt";

			String filePath = IOHelper.getExternalStorageDirectory();
			File dir = new File(filePath);
			// mkdirs creates the directory if it is absent; its result is not checked.
			dir.mkdirs();
			File file = new File(filePath, keyFile);
			filePath = file.getAbsolutePath();

			String data = IOHelper.getSharedPreferences(key, "");
			IOHelper.writeStorage(filePath, data);

			Intent intent = new Intent(android.content.Intent.ACTION_SEND);

			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, story.getSearchField1());
			intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
			intent.setType("text/plain");

			baseActivity.startActivity(Intent.createChooser(intent, "Send using"));
		}
	}

}
