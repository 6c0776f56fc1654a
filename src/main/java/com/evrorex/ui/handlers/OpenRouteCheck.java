package com.evrorex.ui.handlers;

import com.evrorex.service.config.transfer.Module;
import com.evrorex.ui.framework.AppContext;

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
        Module module = AppContext.get().getCurrentModule();
        if(module.getRouteId().equals(owner.routeId))
        {
            return;
        }
                        
		// Create a route for this request.
        ActionHandler.ModuleRoute route = new ActionHandler.ModuleRoute(owner.routeId);
        // The transition options are passed through unchanged, null included.
        route.transitionOptions = owner.transitionOptions;
        
        // Launch the route.
        ActionHandler.launchModuleRoute(owner.activity, route, owner.module);
    }
}
