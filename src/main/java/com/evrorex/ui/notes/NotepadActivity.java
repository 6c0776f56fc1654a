/*
 * Shows one note in an editable field, with the module's chrome built around it, and records the
 * note as a note-type bookmark. onCreate takes the module from the RequestInfo or the session,
 * derives the key, and loads stored text with the notetext extra as fallback. onResume reloads the
 * text and writes it back. saveNote stores non-blank text and refreshes the bookmark fragments of
 * the main activity.
 */
package com.evrorex.ui.notes;

import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.builder.module.ChromeBuilder;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;

import java.util.Map;

/**
 * Edits one text note stored in preferences under "note_" plus the request's notekey, or else the
 * key NoteBuilder uses ("note_<cacheId>_<storyId>"). The note is saved on back and on pause.
 */
public class NotepadActivity extends BaseActivity {
    /**
     * Set once in onCreate and used by saveNote and onResume as the preference key.
     */
    private String noteKey = "";
    private String noteText = "";

    @Override
    public void onBackPressed() {
        // Saves before super, so the text is stored before the activity finishes.
        saveNote();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Modules appModule;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notepad);

        // Defaults to the session's module; a module in the RequestInfo replaces it.
        appModule = Session.getInstance().getCurrentModule();
        RequestInfo requestInfo = null;

          if (getIntent().getExtras() != null) {
            requestInfo = (RequestInfo) getIntent().getExtras().get("requestInfo");
        }

        if (requestInfo != null && requestInfo.getModule() != null) {
            appModule = requestInfo.getModule();
        }
        boolean notesModule = appModule.getModuleType().equalsIgnoreCase(SLModuleType.notes.toString());
        FeedStoryModel currentStory = Session.getInstance().getCurrentStory();
        // As in NoteBuilder: a notes module starts a new note, any other module notes its story.
        String storyId = (notesModule || currentStory == null) ? "" + System.currentTimeMillis()
                : "" + currentStory.getData().get(BookmarkHelper.STORY_ID);
        // For example, cacheId c1 and story id 42 give "note_c1_42". In a notes module the id is
        // the current milliseconds, so each opening gets a new key unless a notekey extra is
        // given.
        noteKey = "note_" + appModule.getCacheId() + "_" + storyId;
        if (requestInfo != null) {
            if (requestInfo.getExtras().get("notekey") != null) {
                // The notekey extra replaces the whole derived key, not just the story id.
                noteKey = "note_" + requestInfo.getExtras().get("notekey");
            }
            noteText = (String) requestInfo.getExtras().get("notetext");
        }

        // The stored value wins, and the notetext extra is passed as the fallback.
        noteText = IOHelper.getSharedPreferences(noteKey, noteText);
        if (notesModule) {
            // notes module: the note is a direct user entry, not a feed story
            currentStory = new FeedStoryModel();
            // A notes module has no feed story, so a synthetic one carrying the same time-based id
            // is bookmarked.
            currentStory.setData(new CompactMap<String, Object>());
            Map<String, Object> storyData = currentStory.getData();
            storyData.put("feedId", "_notes");
            storyData.put("contentType", "notes");
            storyData.put("id",  storyId);
        }

        // Runs on every open, after the story has been chosen or built above.
        BookmarkHelper.addBookmark(this, currentStory, appModule, BookmarkType.note);

        //populate the text view with the note
        EditText noteEditText = (EditText) findViewById(R.id.note);
        noteEditText.setText(noteText);

        final NotepadActivity self = this;
        final Modules module = appModule;
        // The chrome is built through runOnUiThread; self and module are final copies for the
        // anonymous Runnable.
        runOnUiThread(new Runnable() {
            public void run() {
                ChromeBuilder.getInstance().build(self, module, SLNavigationLocation.detail, module.getTabTitle());
            }
        });
    }


    @Override
    protected void onPause() {
        saveNote();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereads the stored text and writes it back under the same key, then shows it only when
        // both the field and the text are non-null.
        noteText = IOHelper.getSharedPreferences(noteKey, noteText);
        IOHelper.writeSharedPreferences(noteKey, noteText);
        EditText editText = (EditText) findViewById(R.id.note);
        if (editText != null && noteText != null) {
            editText.setText(noteText);
        }
    }

    /**
     * Returns the field's current text, or "" when the field is not in the layout.
     */
    public String getNoteText() {
        EditText editText = (EditText) findViewById(R.id.note);
        if (editText == null) {
            return "";
        }

        return editText.getText().toString();
    }

    /**
     * Blank or whitespace-only text is not written, so the previously stored text under the key
     * stays as it was.
     */
    public void saveNote() {
        EditText editText = (EditText) findViewById(R.id.note);
        if (editText != null && editText.getText() != null &&
                editText.getText().toString().trim().length() > 0) {
            noteText = editText.getText().toString();
            IOHelper.writeSharedPreferences(noteKey, noteText);
            ActionBarBuilder.getInstance().refreshBookmarkFragments(ABApplication.getMainActivity());
        }
    }


}
