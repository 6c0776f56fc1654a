package com.evrorex.ui.handlers;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.BookmarkStore;
import com.evrorex.service.util.PreferenceUtils;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.NoteEditorFragment;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.helpers.FragmentUtils;

/**
 * Dialog button handler for a note; when a note editor is shown it saves the draft, otherwise it
 * bookmarks the story, drops its stored note and refreshes the feed.
 */
class NoteClickListener implements DialogInterface.OnClickListener
{
	final Module module;
	final BaseActivity activity;
	final FeedStoryModel story;

	NoteClickListener(ActionHandler actionHandler, Module module, BaseActivity activity, FeedStoryModel story)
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
		Fragment frag = FragmentUtils.getCurrentFragment(activity);
		// K() is the fragment's own check; both it and the type test must hold before the draft is
		// saved.
		if((frag instanceof NoteEditorFragment) && frag.K())
		{
		    // Save any current notes.
		    ((NoteEditorFragment)frag).saveDraft();
		    
		    // If we are busy still, then wait until idle and then reload.
		    if(!FragmentUtils.isBusy())
		    {
		        // Wait for idle then do this
		        FragmentUtils.whenIdle(activity, new DialogDismissCallback(this));
		    }
		    else
		    {
		        // Load the feed as normal.
		        activity.getController().reload();;
		    }
		}
		else
		{
	    	// Get the key for this note.
	    	String key = "note_" + module.getCacheId() + "_" + story.getData().get("id");
	    	
	    	// Book mark index
	    	BookmarkStore.save(story, module, BookmarkType.note);
	    	
			// Remove the stored note.
			PreferenceUtils.remove(key);
	
			// Refresh the feed.
			ActionHandler.getInstance().handleActionString(activity, module, "evrorex://query?action=refreshfeed");
		}
    }
}
