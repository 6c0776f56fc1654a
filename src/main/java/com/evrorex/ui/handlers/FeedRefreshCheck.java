package com.evrorex.ui.handlers;

import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.ui.framework.AppContext;

/**
 * UI-thread half of a forced refresh; it skips the launch when the current module and feed already
 * match the route target.
 */
class FeedRefreshCheck implements Runnable
{
	final FeedRefreshRunnable owner;

	FeedRefreshCheck(FeedRefreshRunnable owner)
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
		// The route id, the presence of the key and the value must all match; a feed lacking the
		// key always falls through to a launch.
		if(module.getRouteId().equals(owner.routeTarget.getRouteId()) && currentFeed.getData().containsKey(owner.routeTarget.getKey())
            && currentFeed.getData().get(owner.routeTarget.getKey()).equals(owner.routeTarget.getVal()))
		{
			return;								
		}
		
        // Force an update and peform the appropriate action.
		ActionHandler.launchRouteTarget(owner.activity, owner.routeTarget, true);
    }
}
