/*
 * Callback that receives the saved opt-out answer when the update prompt flow ends.
 */
package com.evrorex.ui.feedoptout;

public interface OptOutAction
{
	public void execute(boolean isOptedOut);
}
