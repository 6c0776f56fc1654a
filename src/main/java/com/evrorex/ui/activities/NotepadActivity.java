package com.evrorex.ui.activities;

import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;

import com.evrorex.iCamViewer.R;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.BookmarkStore;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.PreferenceUtils;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.navbar.TitleBarHelper;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.AppContext;
import com.evrorex.ui.helpers.FragmentUtils;

import java.util.Map;

/**
 * Edits one text note stored in preferences under "note_" plus the request's notekey. The note is
 * saved on back and on pause.
 */
public class NotepadActivity extends BaseActivity {
    private String noteKey = "";
    private String noteText = "";

    @Override
    public void onBackPressed() {
        saveNote();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Module appModule;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notepad);

        appModule = AppContext.getInstance().getCurrentModule();
        RequestInfo requestInfo = null;

          if (getIntent().getExtras() != null) {
            requestInfo = (RequestInfo) getIntent().getExtras().get("requestInfo");
        }

        if (requestInfo != null) {
            // If notekey is absent, the key becomes "note_null". Without any request, the key
            // stays empty.
            noteKey = "note_" + (String) requestInfo.getExtras().get("notekey");
            noteText = (String) requestInfo.getExtras().get("notetext");
        }

        // A stored value takes precedence over the notetext passed in the request, which only acts
        // as the default.
        noteText = PreferenceUtils.getString(noteKey, noteText);
        FeedStoryModel currentStory;
        if (!appModule.getModuleType().equalsIgnoreCase(SLModuleType.notes.toString())) {
            currentStory = AppContext.getInstance().getCurrentStory();
        } else {
            // notes module: the note is a direct user entry, not a feed story
            currentStory = new FeedStoryModel();
            currentStory.setData(new CompactMap<String, Object>());
            Map<String, Object> storyData = currentStory.getData();
            storyData.put("feedId", "_notes");
            storyData.put("contentType", "notes");
            storyData.put("id",  noteKey);
        }

        // The story is recorded as a note bookmark each time the screen opens.
        BookmarkStore.addBookmark(currentStory, appModule, BookmarkType.note);

        //populate the text view with the note
        EditText noteEditText = (EditText) findViewById(R.id.note);
        noteEditText.setText(noteText);

        final NotepadActivity self = this;
        final Module module = appModule;
        runOnUiThread(new Runnable() {
            public void run() {
                TitleBarHelper.setupTitleBar(self, module, SLNavigationLocation.detail, module.getTabTitle());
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
        // Stored text is reloaded after pause. Writing it back keeps the key present even when
        // only the default existed.
        noteText = PreferenceUtils.getString(noteKey, noteText);
        PreferenceUtils.putString(noteKey, noteText);
        EditText editText = (EditText) findViewById(R.id.note);
        if (editText != null && noteText != null) {
            editText.setText(noteText);
        }
    }

    public String getNoteText() {
        EditText editText = (EditText) findViewById(R.id.note);
        if (editText == null) {
            return "";
        }

        return editText.getText().toString();
    }

    /**
     * Blank or whitespace-only text is never saved, so clearing a note does not overwrite the
     * stored copy.
     */
    public void saveNote() {
        EditText editText = (EditText) findViewById(R.id.note);
        if (editText != null && editText.getText() != null &&
                editText.getText().toString().trim().length() > 0) {
            noteText = editText.getText().toString();
            PreferenceUtils.putString(noteKey, noteText);
            FragmentUtils.notifyContentChanged(ABApplication.getInstance());
        }
    }


}
