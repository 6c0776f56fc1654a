package com.evrorex.ui.handlers;

import com.evrorex.ui.activities.BaseActivity;

/**
 * Posts the non-forcing reload check to the UI thread, because the check reads and changes the
 * current module.
 */
class FeedReloadRunnable implements Runnable
{
	final BaseActivity activity;
	final ActionHandler.RouteTarget routeTarget;

	FeedReloadRunnable(ActionHandler actionHandler, BaseActivity activity, ActionHandler.RouteTarget routeTarget)
	{
		this.activity = activity;
		this.routeTarget = routeTarget;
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
