package com.evrorex.ui.handlers;

import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.ui.builder.module.ActionHandler;
import com.evrorex.ui.framework.Session;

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
		Modules module = Session.getInstance().getCurrentModule();
		FeedStoryModel currentFeed = Session.getInstance().getCurrentStory();
		// The route id, the presence of the key and the value must all match before the launch is
		// skipped.
		if(module.getRouteId().equals(owner.routeId) && currentFeed.getData().containsKey(owner.key)
            && currentFeed.getData().get(owner.key).equals(owner.val))
		{
			return;								
		}
		
        // Perform the appropriate action without forcing an update.
		ActionHandler.pullFromModule(owner.activity, owner.routeId + "/" + owner.key + "/" + owner.val);
    }
}
