package com.evrorex.ui.handlers;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.ui.builder.module.ActionHandler;
import com.evrorex.ui.framework.Session;

/**
 * UI-thread half of opening a route; it does nothing when the current module already carries the
 * route id.
 */
class OpenRouteCheck implements Runnable
{
	final OpenRouteRunnable owner;

	OpenRouteCheck(OpenRouteRunnable owner)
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
        // Do nothing if the current module already has this route id.
        Modules module = Session.getInstance().getCurrentModule();
        if(module.getRouteId().equals(owner.routeId))
        {
            return;
        }
                        
		// Create a route for this request: {routeId, unused, transitionOptions}, the form pushModule reads.
        // Without transition options the route carries the id alone.
        String[] route = owner.transitionOptions == null ? new String[] { owner.routeId } : new String[] { owner.routeId, "", owner.transitionOptions };
        
        // Launch the route.
        ActionHandler.pushModule(owner.activity, route);
    }
}
