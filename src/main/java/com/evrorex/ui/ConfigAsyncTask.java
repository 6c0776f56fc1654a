package com.evrorex.ui;

import android.os.AsyncTask;
import android.util.Log;

import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.NotificationDelegate;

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
		if (Session.getInstance().isErrorLoadingConfig()) {
			catastrope = true;
		}
		loaded = true;
		return reloaded;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public boolean isCatastrope() {
		return catastrope;
	}
}
