/*
 * Stand-in for the Piwik SDK tracker (org.piwik.sdk.Tracker), which no registry serves. It builds
 * each screen view, event and download as a hit of the Piwik HTTP tracking API (idsite, rec, url,
 * action_name, e_c/e_a/e_n/e_v, download, visitor and visit fields, custom variables), queues it,
 * and on dispatch() sends the queued hits as GET requests to <tracker url>piwik.php on a
 * background thread. Queued and sent hits can be read back.
 */
package org.piwik.sdk;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class Tracker {

	public static final String LOGGER_TAG = "PIWIK:Tracker";

	/**
	 * Names of tracking API parameters that the app sets directly.
	 */
	public enum QueryParams {
		URL_PATH("url"), REFERRER("urlref");

		private final String name;

		QueryParams(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private final String apiUrl;
	private final int siteId;
	private final String authToken;
	private final Random random = new Random();

	private String baseUrl = "";
	private final Map<String, String> visitParams = new LinkedHashMap<String, String>();
	private final Map<String, String> nextHitParams = new LinkedHashMap<String, String>();
	private final TreeMap<Integer, String[]> userVariables = new TreeMap<Integer, String[]>();
	private final TreeMap<Integer, String[]> screenVariables = new TreeMap<Integer, String[]>();
	private boolean newSession = true;
	private Calendar time;

	private final List<Map<String, String>> queued = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> sent = new ArrayList<Map<String, String>>();

	Tracker(String url, int siteId, String authToken) throws MalformedURLException {
		URL parsed = new URL(url);
		if (!parsed.getProtocol().startsWith("http")) {
			throw new MalformedURLException("not an http(s) url: " + url);
		}
		String base = url.endsWith("/") ? url : url + "/";
		this.apiUrl = base.endsWith("piwik.php/") ? base.substring(0, base.length() - 1) : base + "piwik.php";
		this.siteId = siteId;
		this.authToken = authToken;
	}

	// Visit and visitor data, sent with every hit.

	public synchronized void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl == null ? "" : baseUrl;
	}

	public synchronized void setNewSession() {
		newSession = true;
	}

	public synchronized void setVisitorId(String visitorId) {
		visitParams.put("_id", visitorId);
	}

	/**
	 * A fresh visitor id: 16 hex digits.
	 */
	public String getNewVisitorId() {
		return String.format("%016x", random.nextLong());
	}

	public synchronized void setVisitCount(int count) {
		visitParams.put("_idvc", String.valueOf(count));
	}

	public synchronized void setFirstVisit(long timestamp) {
		visitParams.put("_idts", String.valueOf(timestamp / 1000L));
	}

	public synchronized void setPreviousVisit(long timestamp) {
		visitParams.put("_viewts", String.valueOf(timestamp / 1000L));
	}

	public synchronized void setResolution(int width, int height) {
		visitParams.put("res", width + "x" + height);
	}

	public synchronized void setUserId(String userId) {
		visitParams.put("uid", userId);
	}

	public synchronized void setUserAgent(String userAgent) {
		visitParams.put("ua", userAgent);
	}

	public synchronized void setLatitude(String latitude) {
		visitParams.put("lat", latitude);
	}

	public synchronized void setLongitude(String longitude) {
		visitParams.put("long", longitude);
	}

	public synchronized void setCountry(String country) {
		visitParams.put("country", country == null ? null : country.toLowerCase());
	}

	public synchronized void setCity(String city) {
		visitParams.put("city", city);
	}

	public synchronized void setUserCustomVariable(int index, String name, String value) {
		userVariables.put(index, new String[] { name, value });
	}

	public synchronized void setScreenCustomVariable(int index, String name, String value) {
		screenVariables.put(index, new String[] { name, value });
	}

	/**
	 * The time of the next hit.
	 */
	public synchronized void setTime(Calendar calendar) {
		time = calendar;
	}

	/**
	 * A parameter of the next hit only.
	 */
	public synchronized void set(QueryParams param, String value) {
		nextHitParams.put(param.toString(), value);
	}

	// Hits.

	public synchronized void trackScreenView(String path, String title) {
		Map<String, String> hit = new LinkedHashMap<String, String>();
		hit.put("url", toUrl(path));
		hit.put("action_name", title);
		queue(hit);
	}

	public void trackEvent(String category, String action) {
		trackEvent(category, action, null, null);
	}

	public void trackEvent(String category, String action, String name) {
		trackEvent(category, action, name, null);
	}

	public synchronized void trackEvent(String category, String action, String name, Integer value) {
		Map<String, String> hit = new LinkedHashMap<String, String>();
		hit.put("e_c", category);
		hit.put("e_a", action);
		hit.put("e_n", name);
		hit.put("e_v", value == null ? null : String.valueOf(value));
		queue(hit);
	}

	public synchronized void trackDownload(String downloadUrl) {
		Map<String, String> hit = new LinkedHashMap<String, String>();
		hit.put("download", downloadUrl);
		hit.put("url", downloadUrl);
		queue(hit);
	}

	private String toUrl(String path) {
		if (path != null && (path.startsWith("http://") || path.startsWith("https://"))) {
			return path;
		}
		String p = path == null ? "" : path.startsWith("/") ? path : "/" + path;
		return "http://" + baseUrl + p;
	}

	private void queue(Map<String, String> action) {
		Map<String, String> hit = new LinkedHashMap<String, String>();
		hit.put("idsite", String.valueOf(siteId));
		hit.put("rec", "1");
		hit.put("url", toUrl(""));
		hit.putAll(visitParams);
		hit.putAll(nextHitParams);
		hit.putAll(action);
		if (!userVariables.isEmpty()) {
			hit.put("_cvar", toJson(userVariables));
		}
		if (!screenVariables.isEmpty()) {
			hit.put("cvar", toJson(screenVariables));
		}
		// new_visit goes only on the first hit after construction or setNewSession(). This stub
		// has no session timeout, unlike the Piwik SDK, which starts a new visit on its own after
		// a period without hits.
		if (newSession) {
			hit.put("new_visit", "1");
			newSession = false;
		}
		Calendar at = time == null ? Calendar.getInstance() : time;
		hit.put("h", String.valueOf(at.get(Calendar.HOUR_OF_DAY)));
		hit.put("m", String.valueOf(at.get(Calendar.MINUTE)));
		hit.put("s", String.valueOf(at.get(Calendar.SECOND)));
		if (authToken != null && authToken.length() > 0) {
			hit.put("token_auth", authToken);
		}
		while (hit.values().remove(null)) {
		}
		nextHitParams.clear();
		screenVariables.clear();
		queued.add(hit);
	}

	private static String toJson(TreeMap<Integer, String[]> variables) {
		StringBuilder json = new StringBuilder("{");
		for (Map.Entry<Integer, String[]> entry : variables.entrySet()) {
			if (json.length() > 1) {
				json.append(',');
			}
			json.append('"').append(entry.getKey()).append("\":[\"").append(escape(entry.getValue()[0]))
					.append("\",\"").append(escape(entry.getValue()[1])).append("\"]");
		}
		return json.append('}').toString();
	}

	private static String escape(String value) {
		return value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Sends every queued hit, in order, on a background thread. A hit that cannot be sent stays
	 * queued for the next dispatch.
	 */
	public void dispatch() {
		// Queued hits leave only when dispatch() is called. The Piwik SDK also dispatches on its
		// own on a timer.
		final List<Map<String, String>> hits;
		synchronized (this) {
			hits = new ArrayList<Map<String, String>>(queued);
			queued.clear();
		}
		if (hits.isEmpty()) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < hits.size(); i++) {
					Map<String, String> hit = hits.get(i);
					try {
						HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl + "?" + toQuery(hit)).openConnection();
						connection.setConnectTimeout(5000);
						connection.setReadTimeout(5000);
						int code = connection.getResponseCode();
						connection.disconnect();
						if (code >= 400) {
							throw new java.io.IOException("HTTP " + code);
						}
						synchronized (Tracker.this) {
							sent.add(hit);
						}
					} catch (Exception e) {
						Log.w(LOGGER_TAG, "dispatch failed: " + e.getMessage());
						synchronized (Tracker.this) {
							queued.addAll(0, hits.subList(i, hits.size()));
						}
						return;
					}
				}
			}
		}, "piwik-dispatch").start();
	}

	private static String toQuery(Map<String, String> hit) throws UnsupportedEncodingException {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> entry : hit.entrySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return query.toString();
	}

	// What was tracked, for tests and checks.

	public synchronized List<Map<String, String>> getQueuedHits() {
		return new ArrayList<Map<String, String>>(queued);
	}

	public synchronized List<Map<String, String>> getSentHits() {
		return new ArrayList<Map<String, String>>(sent);
	}

	public String getApiUrl() {
		return apiUrl;
	}

	public int getSiteId() {
		return siteId;
	}
}
