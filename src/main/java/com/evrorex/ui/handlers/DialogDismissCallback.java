package com.evrorex.ui.handlers;

import com.evrorex.ui.listeners.ActionCallback;

/**
 * Deferred action run once fragments go idle; it reloads the controller of the listener's
 * activity.
 */
class DialogDismissCallback implements ActionCallback
{
	final NoteClickListener owner;

	DialogDismissCallback(NoteClickListener owner)
	{
		this.owner = owner;
	}

	/**
     * Reloads the activity's controller.
     */
    @Override
    public void call()
    {
    	// Load the feed as normal.
		owner.activity.getController().reload();
    }
}
