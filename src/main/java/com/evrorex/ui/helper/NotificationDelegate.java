/*
 * One callback carrying a text message and returning nothing.
 */
package com.evrorex.ui.helper;

/**
 * Hears the status messages of a long-running load.
 */
public interface NotificationDelegate {

	void notify(String message);
}
