package com.evrorex.ui.handlers;

import com.evrorex.ui.builder.module.ActionHandler;
import com.evrorex.ui.framework.BaseActivity;

/**
 * Posts a forced-refresh check to the UI thread, because the check reads and changes the current
 * module.
 */
class FeedRefreshRunnable implements Runnable
{
	final BaseActivity activity;
	final String routeId;
	final String key;
	final String val;

	FeedRefreshRunnable(ActionHandler actionHandler, BaseActivity activity, String routeId, String key, String val)
	{
		this.activity = activity;
		this.routeId = routeId;
		this.key = key;
		this.val = val;
	}

	/**
     * Starts executing the active part of the class' code. This method is
     * called when a thread is started that has been created with a class which
     * implements {@code Runnable}.
     */
    @Override
    public void run()
    {
    	// See if we should refresh the module. Must be done on a UI thread.
		activity.runOnUiThread(new FeedRefreshCheck(this));
	}
}
