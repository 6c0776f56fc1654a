/*
 * Pull-to-refresh handler that throws away a feed's cached copy and rebuilds its module screen. It
 * keeps the module, location, url and cache settings from the screen that created it, so each
 * refresh reloads exactly that feed.
 */
package com.evrorex.ui.builder.module;

import android.util.Log;

import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

public class GenericFeedListRefreshListener implements PullToRefreshBase.OnRefreshListener {
    private BaseActivity baseActivity;
    private String url;
    private CacheSettings cacheSettings;
    private SLNavigationLocation navLocation;
    private Modules module;

    public GenericFeedListRefreshListener(BaseActivity baseActivity, Modules module, SLNavigationLocation navLocation, String url, CacheSettings cacheSettings) {
        this.baseActivity = baseActivity;
        this.cacheSettings = cacheSettings;
        this.url = url;
        this.navLocation = navLocation;
        this.module = module;
    }

    @Override
    public void onRefresh() {
        // The cache is cleared before the rebuild, so the reload cannot be served the copy that is
        // being refreshed.
        ConfigService.getInstance().clearCache(url, cacheSettings);
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.setModule(module);
        requestInfo.setNavLocation(navLocation);
        // forceRefresh is set on the new request and is carried with it into ModuleBuilder.build.
        requestInfo.setForceRefresh(true);
        try {
            ModuleBuilder.getInstance().build(baseActivity, requestInfo);
        } catch (ABSystemException e) {
            // Build failures are only logged here; nothing is passed back to the list.
            Log.e("genericFeedListRefreshListener", e.getMessage(), e);
        }
    }
}
