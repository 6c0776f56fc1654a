/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent). The served SDK has
 * another API than the one the app calls (no init/onStartSession with a key, onPageView or
 * setLogEvents) and reports to Flurry's own servers, which no run may reach. This one keeps, in
 * memory, what the app sends: sessions, events with their parameters, page views and the user id.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

	/**
	 * One logged event: its name and a copy of its parameters.
	 */
	public static final class Event {
		public final String name;
		public final Map<String, String> parameters;

		Event(String name, Map<String, String> parameters) {
			this.name = name;
			this.parameters = parameters == null ? new HashMap<String, String>() : new HashMap<String, String>(parameters);
		}
	}

	private static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
	private static String apiKey;
	private static String userId;
	private static boolean sessionActive;
	private static int sessionCount;
	private static int pageViews;
	private static long continueSessionMillis = 10000L;
	private static boolean logEnabled;
	private static boolean logEvents;
	private static int logLevel;

	private FlurryAgent() {
	}

	public static synchronized void init(Context context, String key) {
		apiKey = key;
	}

	public static synchronized void onStartSession(Context context, String key) {
		apiKey = key;
		if (!sessionActive) {
			sessionActive = true;
			sessionCount++;
		}
	}

	public static synchronized void onEndSession(Context context) {
		sessionActive = false;
	}

	public static void logEvent(String eventName, Map<String, String> parameters) {
		events.add(new Event(eventName, parameters));
	}

	public static synchronized void onPageView() {
		pageViews++;
	}

	public static synchronized void setUserId(String id) {
		userId = id;
	}

	public static synchronized void setContinueSessionMillis(long millis) {
		// Stored but never used: onEndSession ends the session at once, whereas the SDK keeps a
		// session alive this long after a pause.
		continueSessionMillis = millis;
	}

	public static synchronized void setLogEnabled(boolean enabled) {
		// Only stored here, so no log output follows, unlike the SDK, where this turns its logging
		// on or off.
		logEnabled = enabled;
	}

	public static synchronized void setLogEvents(boolean enabled) {
		logEvents = enabled;
	}

	public static synchronized void setLogLevel(int level) {
		logLevel = level;
	}

	// What was sent, for tests and checks.

	public static List<Event> getLoggedEvents() {
		synchronized (events) {
			return new ArrayList<Event>(events);
		}
	}

	public static synchronized String getApiKey() {
		return apiKey;
	}

	public static synchronized String getUserId() {
		return userId;
	}

	public static synchronized boolean isSessionActive() {
		return sessionActive;
	}

	public static synchronized int getSessionCount() {
		return sessionCount;
	}

	public static synchronized int getPageViewCount() {
		return pageViews;
	}

	public static synchronized long getContinueSessionMillis() {
		return continueSessionMillis;
	}
}
