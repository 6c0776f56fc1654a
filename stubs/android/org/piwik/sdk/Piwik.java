/*
 * Stand-in for the Piwik Android SDK entry point (org.piwik.sdk.Piwik), which no registry serves.
 * It makes the trackers (see Tracker) and remembers them so that what they were sent can be read.
 */
package org.piwik.sdk;

import android.app.Application;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class Piwik {

	private static Piwik instance;

	private final Application application;
	private final List<Tracker> trackers = new ArrayList<Tracker>();

	private Piwik(Application application) {
		this.application = application;
	}

	/**
	 * One instance per process; a null application is accepted.
	 */
	public static synchronized Piwik getInstance(Application application) {
		if (instance == null) {
			instance = new Piwik(application);
		}
		return instance;
	}

	/**
	 * @param url the tracker's base URL; hits go to its piwik.php
	 * @throws MalformedURLException when url is not an http(s) URL
	 */
	public synchronized Tracker newTracker(String url, int siteId, String authToken) throws MalformedURLException {
		Tracker tracker = new Tracker(url, siteId, authToken);
		trackers.add(tracker);
		return tracker;
	}

	public synchronized List<Tracker> getTrackers() {
		return new ArrayList<Tracker>(trackers);
	}

	public Application getApplication() {
		return application;
	}
}
