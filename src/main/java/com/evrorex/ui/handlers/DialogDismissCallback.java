package com.evrorex.ui.handlers;

import com.evrorex.ui.builder.navigation.ActionBarBuilder;

/**
 * Deferred action run once fragments go idle; it reloads the controller of the listener's
 * activity.
 */
class DialogDismissCallback implements Runnable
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
    public void run()
    {
    	// Load the feed as normal.
		ActionBarBuilder.getInstance().reloadDetailFragment(owner.activity);
    }
}
