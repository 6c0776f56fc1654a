package com.evrorex.ui.handlers;

import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.ui.framework.AppContext;

/**
 * UI-thread half of a reload; it is the same as the refresh check except that the launch does not
 * force an update.
 */
class FeedReloadCheck implements Runnable
{
	final FeedReloadRunnable owner;

	FeedReloadCheck(FeedReloadRunnable owner)
	{
		this.owner = owner;
	}

	/**
     * Starts executing the active part of the class' code. This method is
     * called when a thread is started that has been created with a class which
     * implements {@code Runnable}.
     */
    @Override
    public void run()
    {
		// Check for a need to refresh. If we are in the correct feed, then do nothing.
		Module module = AppContext.get().getCurrentModule();
		FeedStoryModel currentFeed = AppContext.get().getCurrentFeed();
		// The route id, the presence of the key and the value must all match before the launch is
		// skipped.
		if(module.getRouteId().equals(owner.routeTarget.getRouteId()) && currentFeed.getData().containsKey(owner.routeTarget.getKey())
            && currentFeed.getData().get(owner.routeTarget.getKey()).equals(owner.routeTarget.getVal()))
		{
			return;								
		}
		
        // Perform the appropriate action without forcing an update.
		ActionHandler.launchRouteTarget(owner.activity, owner.routeTarget, false);
    }
}
