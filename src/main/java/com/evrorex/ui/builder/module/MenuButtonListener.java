/*
 * Handles taps on a bottom-menu entry bound to one module. It plays the menu-select sound, skips
 * the tap when the user is already on that module, and enforces the module's login and access
 * checks. It then passes a RequestInfo for the module to the shared RequestProcessor. Non-search
 * navigation first resets the shared map state and the web view offsets, so the next screen starts
 * from a clean state.
 */
package com.evrorex.ui.builder.module;

import android.view.View;

import com.evrorex.mapv2.hex.MapManager;
import com.evrorex.service.config.FeedAsyncTask;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.NotificationHelper;

public class MenuButtonListener implements View.OnClickListener {
    private BaseActivity baseActivity;
    private Modules modules;

    public MenuButtonListener(BaseActivity baseActivity, Modules modules) {
        this.baseActivity = baseActivity;
        this.modules = modules;
    }

    @Override
    public void onClick(View view) {
        ((ABApplication) baseActivity.getApplication()).playContextMedia("UI_MENU_BOTTOM_SELECT");
        // Passes the module captured at construction. handleClick is public, so other callers can
        // pass any module directly.
        handleClick(modules);
    }

    public void handleClick(Modules modules) {
        if (modules != null) {
            boolean isSearchFeed = false;

            // A module is treated as a search feed when its type string exactly matches the
            // feedsearch enum name (case-sensitive), or when its generic dictionary holds the feed
            // search URL key.
            if ((modules.getModuleType() != null && (SLModuleType.feedsearch + "").equals(modules.getModuleType())) || modules.getGenericDictionary().containsKey(FeedAsyncTask.FEED_SEARCH_URL)) {
                isSearchFeed = true;
            }

            //if the site is already on this module do nothing, except on ps2 because we want to refresh the map
            if (isSearchFeed || Session.getInstance().getCurrentModule() == null || Session.getInstance().getCurrentModule().getModuleId() != modules.getModuleId() || "ps2map".equalsIgnoreCase(modules.getModuleType())) {
                // When the user is not logged in, a toast is attempted (any failure to localize or
                // show it is ignored). The login screen then opens with "module:" plus the module
                // id, and navigation stops. When the user is logged in but not authorized, only a
                // long toast appears and navigation stops.
                if (AuthHelper.isAuthEnabledForModule(modules)) {
                    if (!AuthHelper.isLoggedIn()) {
                        try {
                            NotificationHelper.shortToast(ConfigHelper.localize("please_log_in_message"));
                        } catch (Throwable t) {
                        }
                        AuthHelper.showAuth(baseActivity, "login", "module:" + modules.getModuleId());
                        return;
                    } else {
                        if (!(AuthHelper.isAuthorized(modules))) {
                            try {
                                NotificationHelper.longToast(ConfigHelper.localize("insufficient_access_level_message"));
                            } catch (Throwable t) {
                            }
                            return;
                        }
                    }
                }

                // Search feeds send the same request but keep the current map and web view offset
                // state.
                if (isSearchFeed) {
                    RequestProcessor.getInstance().request(baseActivity, new RequestInfo(modules, SLNavigationLocation.unknown));
                } else {
                    MapManager.getInstance().resetMap();
                    ABWebViewClient.clearOffsets();
                    RequestProcessor.getInstance().request(baseActivity, new RequestInfo(modules, SLNavigationLocation.unknown));
                }
            }
        }
    }
}
