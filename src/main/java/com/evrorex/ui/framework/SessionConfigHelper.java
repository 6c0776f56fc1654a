/*
 * Loads localization and then configuration through ConfigService and installs both in the shared
 * Session. updateConfig always refreshes localization first, so the modules can be localized
 * before setConfig indexes them. In both methods an ABIOException propagates, while any other
 * Throwable is logged and swallowed, leaving the Session's previous values in place.
 */
package com.evrorex.ui.framework;

import android.content.Context;
import android.util.Log;

import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.Config;
import com.evrorex.service.config.transfer.Localization;
import com.evrorex.service.exceptions.ABIOException;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.ProgressListener;

public class SessionConfigHelper {

    public SessionConfigHelper() {
    }

    /**
     * Localization is always fetched with configChanged false and a null url, whatever this call
     * was given, and before the config fetch. The config reaches Session only if the localization
     * call returns, the fetch succeeds and localizing the modules succeeds.
     */
    public static void updateConfig(Context context, boolean configChanged, String url, ProgressListener listener)
            throws ABSystemException {

        Config config = new Config();

        try {
            SessionConfigHelper.updateLocalization(context, false, null, listener);

            config = ConfigService.getInstance().getConfiguration(context, configChanged, url, listener);
            ConfigHelper.localizeViaConfig(config.getModules());
            Session.getInstance().setConfig(config);
        } catch (ABIOException ex) {
            throw ex;
        } catch (Throwable e) {
            if ( e != null && e.getMessage() != null ) {
                Log.e("SessionConfigHelper", "Cannot load config: " + e.getMessage(), e);
            } else {
                Log.e("SessionConfigHelper", "Cannot load config. No additional info is available.");
            }

            // Other errors are logged and ignored.
        }
    }

    /**
     * The Session is updated only after getLocalization returns, so a swallowed failure leaves the
     * earlier localization in use.
     */
    public static void updateLocalization(Context context, boolean configChanged, String url, ProgressListener listener) throws ABSystemException {
        Localization localizations = new Localization();

        try {
            localizations = ConfigService.getInstance().getLocalization(context, configChanged, url, listener);
            Session.getInstance().setLocalization(localizations);
        } catch (ABIOException ex) {
            throw ex;
        } catch (Throwable e) {
            if ( e != null && e.getMessage() != null ) {
                Log.e("SessionConfigHelper", "Cannot load localizations: " + e.getMessage());
            } else {
                Log.e("SessionConfigHelper", "Cannot load localizations. No additional info is available.");
            }

            // Other errors are logged and ignored.
        }
    }
}
