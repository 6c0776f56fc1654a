package com.evrorex.ui.handlers;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.ui.builder.module.ActionHandler;
import com.evrorex.ui.framework.BaseActivity;

/**
 * Captures the activity, route, transition options and module so that the route can be opened
 * later on the UI thread.
 */
class OpenRouteRunnable implements Runnable
{
	final BaseActivity activity;
	final String routeId;
    final String transitionOptions;
    final Modules module;

	OpenRouteRunnable(ActionHandler actionHandler, BaseActivity activity, String routeId, String transitionOptions, Modules module)
	{
		this.activity = activity;
		this.routeId = routeId;
		this.transitionOptions = transitionOptions;
		this.module = module;
	}

	/**
     * Starts executing the active part of the class' code. This method is
     * called when a thread is started that has been created with a class which
     * implements {@code Runnable}.
     */
    @Override
    public void run()
    {
    	// See if we should open the route. Must be done on a UI thread.
		activity.runOnUiThread(new OpenRouteCheck(this));
	}
}
