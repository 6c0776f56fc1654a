/*
 * Runs the startup content load on a background thread and records how it went in two volatile
 * flags the UI thread can poll: loaded turns true once the work ends, success or not, and
 * catastrope marks a failed package load or a config error reported by Session. Lookup feeds load
 * only after a good package load, and their failure is logged without being a catastrophe.
 */
package com.evrorex.ui;

import android.os.AsyncTask;
import android.util.Log;

import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.NotificationDelegate;

import java.util.Map;

/**
 * Loads the content packages (ConfigHelper.loadPackagedResources) off the UI thread. A load that
 * fails, or that ends without a usable config, is a catastrophe: the splash then reports the
 * network error instead of routing on.
 */
public class ConfigAsyncTask extends AsyncTask<String, Void, Boolean> {

	private final BaseActivity activity;
	private final boolean force;
	private final boolean optOut;
	private final NotificationDelegate notificationDelegate;
	private volatile boolean loaded = false;
	private volatile boolean catastrope = false;

	public ConfigAsyncTask(BaseActivity activity, boolean force, boolean optOut, NotificationDelegate notificationDelegate) {
		this.activity = activity;
		this.force = force;
		this.optOut = optOut;
		this.notificationDelegate = notificationDelegate;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// Stays false when the load throws, so the result then reports no reload.
		boolean reloaded = false;
		try {
			// a user who opted out of updates gets no forced reload
			reloaded = ConfigHelper.loadPackagedResources(activity, notificationDelegate, force && !optOut);
		} catch (Throwable t) {
			Log.e("ConfigAsyncTask", "Cannot load the packages: " + t.getMessage(), t);
			catastrope = true;
			// lets the splash stop waiting and report the failure
			Session.getInstance().setPackagesLoaded(true);
		}
		// Session may flag a bad config even when the load returned normally.
		if (Session.getInstance().isErrorLoadingConfig()) {
			catastrope = true;
		} else if (!catastrope) {
			try {
				// builders such as the camera viewer read lookup feeds without loading them
				loadFeeds(activity, false);
			} catch (Throwable t) {
				Log.e("ConfigAsyncTask", "Cannot load the lookup feeds: " + t.getMessage(), t);
			}
		}
		// Written after catastrope, so a poller that sees loaded true also sees the final
		// catastrope value.
		loaded = true;
		return reloaded;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public boolean isCatastrope() {
		return catastrope;
	}

	/**
	 * Fills the session's lookup feeds, the config's plain-url feeds by their ids, that templates and
	 * builders read values from: a feed not fetched yet is fetched, and with needPreload (some
	 * lookup came back empty) every one is fetched again.
	 */
	public static void loadFeeds(BaseActivity activity, boolean needPreload) throws ABSystemException {
		Session session = Session.getInstance();
		for (Map.Entry<String, SLFeedModel> entry : session.getConfig().getFeeds().entrySet()) {
			SLFeedModel feed = entry.getValue();
			// a feed whose url is a template needs a story to fill it, so it is no lookup
			if (feed.getUrl() == null || feed.getUrl().contains("{{")) {
				continue;
			}
			// The feed model is recorded on every call, even when its data is not fetched again.
			session.getLookupFeedModel().put(entry.getKey(), feed);
			if (needPreload || !session.getLookupFeedInfo().containsKey(entry.getKey())) {
				session.getLookupFeedInfo().put(entry.getKey(), ConfigService.getInstance().getFeed(activity, feed.getUrl(), entry.getKey(), feed.getFormat(),
						new CacheSettings(entry.getKey(), feed.getCacheTime()), false, feed.getElementPath(), feed));
			}
		}
	}
}
