/*
 * Reports whether the session config's "login" auth action declares the Joomla auth type, compared
 * without regard to case. Missing settings, missing auth action settings, a missing login entry or
 * a null type all give false.
 */
package com.evrorex.ui.helper;

import com.evrorex.service.config.transfer.AuthAction;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.ui.framework.Session;

public class JoomlaHelper {

    /**
     * Check if the app uses joomla auth method
     */
    public static boolean isJoomla() {
        Settings settings = Session.getInstance().getConfig().getSettings();

        boolean is_joomla = false;

        if (settings != null && settings.getAuthActionSettings() != null) {
            AuthAction authAction = settings.getAuthActionSettings().getAuthActions().get("login");

            if (authAction != null
                    && authAction.getAuthType() != null
                    && authAction.getAuthType().equalsIgnoreCase("Joomla")) {
                is_joomla = true;
            }
        }

        return is_joomla;
    }


}
