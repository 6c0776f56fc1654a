package com.evrorex.ui.handlers;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.NoteBuilder;
import com.evrorex.ui.builder.module.ActionHandler;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;

/**
 * Dialog button handler for a note; when a note editor is shown it saves the draft, otherwise it
 * bookmarks the story, drops its stored note and refreshes the feed.
 */
class NoteClickListener implements DialogInterface.OnClickListener
{
	final Modules module;
	final BaseActivity activity;
	final FeedStoryModel story;

	NoteClickListener(ActionHandler actionHandler, Modules module, BaseActivity activity, FeedStoryModel story)
	{
		this.module = module;
		this.activity = activity;
		this.story = story;
	}
	
	/**
    *  This is the click listener for the dialog.
    *  
    */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    	// The dialog is dismissed first, whichever branch runs below.
    	dialog.dismiss();
    	
    	// Build a request for the module.
    	RequestInfo requestInfo = new RequestInfo();
		requestInfo.setModule(module);
		requestInfo.setNavLocation(SLNavigationLocation.unknown);
    	
		// See if we need to wait for any fragments to be ready.
		Fragment frag = ActionBarBuilder.getInstance().getDetailFragment(activity);
		// The fragment must hold the note editor and be visible before the draft is saved.
		if((frag != null && frag.getView() != null && frag.getView().findViewById(R.id.note) != null) && frag.isVisible())
		{
		    // Save any current notes.
		    NoteBuilder.saveNote(frag, "note_" + module.getCacheId() + "_" + story.getData().get("id"));
		    
		    // If we are busy still, then wait until idle and then reload.
		    if(!Looper.myQueue().isIdle())
		    {
		        // Wait for idle then do this
		        activity.getHandler().post(new DialogDismissCallback(this));
		    }
		    else
		    {
		        // Load the feed as normal.
		        ActionBarBuilder.getInstance().reloadDetailFragment(activity);
		    }
		}
		else
		{
	    	// Get the key for this note.
	    	String key = "note_" + module.getCacheId() + "_" + story.getData().get("id");
	    	
	    	// Book mark index
	    	BookmarkHelper.addBookmark(activity, story, module, BookmarkType.note);
	    	
			// Remove the stored note.
			IOHelper.writeSharedPreferences(key, null);
	
			// Refresh the feed.
			RequestProcessor.getInstance().refresh(activity, requestInfo);
		}
    }
}
