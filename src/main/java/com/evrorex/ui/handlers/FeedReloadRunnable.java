package com.evrorex.ui.handlers;

import com.evrorex.ui.builder.module.ActionHandler;
import com.evrorex.ui.framework.BaseActivity;

/**
 * Posts the non-forcing reload check to the UI thread, because the check reads and changes the
 * current module.
 */
class FeedReloadRunnable implements Runnable
{
	final BaseActivity activity;
	final String routeId;
	final String key;
	final String val;

	FeedReloadRunnable(ActionHandler actionHandler, BaseActivity activity, String routeId, String key, String val)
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
		activity.runOnUiThread(new FeedReloadCheck(this));
	}
}
