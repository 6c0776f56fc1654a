package com.evrorex.ui.handlers;

import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.ui.builder.module.ActionHandler;
import com.evrorex.ui.framework.Session;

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
		Modules module = Session.getInstance().getCurrentModule();
		FeedStoryModel currentFeed = Session.getInstance().getCurrentStory();
		// The route id, the presence of the key and the value must all match; a feed lacking the
		// key always falls through to a launch.
		if(module.getRouteId().equals(owner.routeId) && currentFeed.getData().containsKey(owner.key)
            && currentFeed.getData().get(owner.key).equals(owner.val))
		{
			return;								
		}
		
        // Force an update (the route's kept feed is forgotten first) and peform the appropriate action.
		ConfigService.getInstance().invalidateRoute(owner.routeId);
		ActionHandler.pullFromModule(owner.activity, owner.routeId + "/" + owner.key + "/" + owner.val);
    }
}
