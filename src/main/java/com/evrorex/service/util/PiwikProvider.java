/*
 * Sends app analytics to a Piwik server through one SDK Tracker per instance, and keeps
 * per-visitor state (visitor id, visit count, first and previous visit times, last app version) in
 * shared preferences so it survives restarts. Every tracking call first starts a session if none
 * is open. startSession restores or creates the visitor and may itself log an Installed or Updated
 * event. Page views and events copy known keys of the parameter map into numbered custom-variable
 * slots before sending. endSession stamps the previous-visit time and asks the tracker to send
 * queued hits with dispatch.
 */
package com.evrorex.service.util;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.evrorex.service.config.ConfigService;
import com.evrorex.ui.framework.Session;

import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.piwik.sdk.Piwik;
import org.piwik.sdk.Tracker;

public class PiwikProvider implements AnalyticsProvider {
    private String piwikUrl = "https://analytics.example/piwik/";
    /**
     * Shared-preference keys for persisted visitor state. The constructor adds an underscore and
     * the site id to all but the app-version key, so siteId 3 stores the visitor id under
     * piwikVisitorId_3.
     */
    private String piwikVisitorIdStorageKey = "piwikVisitorId";
    private String piwikAppVersionStorageKey = "piwikLastVersion";
    private String piwikFirstVisitStorageKey = "piwikFirstVisitTS";
    private String piwikPreviousVisitStorageKey = "piwikPreviousVisitTS";
    private String piwikVisitCount = "piwikVisitCount";
    private int siteId;
    private String apiKey;
    private Tracker piwikTracker;
    /**
     * Set to true by startSession before it logs anything, and to false by endSession. Every log
     * method checks it to open a session lazily.
     */
    private Boolean sessionStarted = false;

    /**
     * An empty or null apiUrl keeps the default piwikUrl. A URL the tracker rejects as malformed is
     * logged and throws IllegalArgumentException, so no provider without a tracker is made.
     */
    public PiwikProvider(int siteId, String apiKey, String apiUrl, Context context) {
        this.siteId = siteId;
        this.apiKey = apiKey;
        if (apiUrl != null && apiUrl.length() > 0) {
            piwikUrl = apiUrl;
        }

        // create tracker
        try {
            // A non-Application context is replaced by its application context.
            if (context instanceof Application) {
                // The tracker is built with the final piwikUrl, so the apiUrl override above must
                // come first.
                piwikTracker = Piwik.getInstance((Application) context).newTracker(piwikUrl, siteId, apiKey);
            } else {
                piwikTracker = Piwik.getInstance((Application) context.getApplicationContext()).newTracker(piwikUrl, siteId, apiKey);
            }
        } catch (MalformedURLException e) {
            Log.w(Tracker.LOGGER_TAG, "url is malformed", e);
            throw new IllegalArgumentException(piwikUrl, e);
        }

        // Make these keys unique per site
        piwikVisitorIdStorageKey += "_" + siteId;
        piwikFirstVisitStorageKey += "_" + siteId;
        piwikPreviousVisitStorageKey += "_" + siteId;
        piwikVisitCount += "_" + siteId;

        // use the package name as the base URL
        piwikTracker.setBaseUrl(Session.getInstance().getApplicationContext().getPackageName());
    }

    /**
     * Copies the app-level entries of parameters into user custom-variable slots 1 to 4 (App Code,
     * Version, Revision, Locale). Other keys are ignored, values that ConvertHelper.isEmpty
     * rejects are skipped, and the rest are trimmed. A null map throws a NullPointerException,
     * which every caller catches and logs.
     */
    private void setSessionCustomVariables(Map<String, String> parameters) {
        Iterator<Map.Entry<String, String>> it = parameters.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pair = it.next();
            if (!ConvertHelper.isEmpty(pair.getValue())) {
                String value = pair.getValue().trim();
                switch (pair.getKey()) {
                    case "App Code":
                        piwikTracker.setUserCustomVariable(1, pair.getKey(), value);
                        break;
                    case "Version":
                        piwikTracker.setUserCustomVariable(2, pair.getKey(), value);
                        break;
                    case "Revision":
                        piwikTracker.setUserCustomVariable(3, pair.getKey(), value);
                        break;
                    case "Locale":
                        piwikTracker.setUserCustomVariable(4, pair.getKey(), value);
                        break;
                }
            }
        }
    }

    /**
     * Uses the same scheme as setSessionCustomVariables, but for screen-scoped slots 1 to 9, from
     * Module Title through ContentTypeId. A key outside these nine is not sent.
     */
    private void setScreenCustomVariables(Map<String, String> parameters) {
        Iterator<Map.Entry<String, String>> it = parameters.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pair = it.next();
            if (!ConvertHelper.isEmpty(pair.getValue())) {
                String value = pair.getValue().trim();
                switch (pair.getKey()) {
                    case "Module Title":
                        piwikTracker.setScreenCustomVariable(1, pair.getKey(), value);
                        break;
                    case "Feed Title":
                        piwikTracker.setScreenCustomVariable(2, pair.getKey(), value);
                        break;
                    case "Item Title":
                        piwikTracker.setScreenCustomVariable(3, pair.getKey(), value);
                        break;
                    case "UniverseId":
                        piwikTracker.setScreenCustomVariable(4, pair.getKey(), value);
                        break;
                    case "WebId":
                        piwikTracker.setScreenCustomVariable(5, pair.getKey(), value);
                        break;
                    case "ModuleId":
                        piwikTracker.setScreenCustomVariable(6, pair.getKey(), value);
                        break;
                    case "FeedId":
                        piwikTracker.setScreenCustomVariable(7, pair.getKey(), value);
                        break;
                    case "ItemId":
                        piwikTracker.setScreenCustomVariable(8, pair.getKey(), value);
                        break;
                    case "ContentTypeId":
                        piwikTracker.setScreenCustomVariable(9, pair.getKey(), value);
                        break;
                }
            }
        }
    }

    /**
     * Tracks one screen view, but only when parameters holds a Path key; otherwise nothing is
     * sent. The Path value becomes the page URL. The title is picked in the order Item Title,
     * Module Title, then eventName, skipping empty values. For example, eventName Home with Path
     * /news and Module Title News is sent as /news titled News. Any failure is caught and logged,
     * so callers never see an exception.
     */
    public void logPageView(String eventName, Map<String, String> parameters) {
        if (!sessionStarted) {
            startSession(null);
        }

        try {
            if (parameters != null && parameters.containsKey("Path")) {
                setScreenCustomVariables(parameters);
                setSessionCustomVariables(parameters);

                String pageUrl = parameters.get("Path");
                String pageTitle = eventName;
                if (parameters.containsKey("Item Title") && !ConvertHelper.isEmpty(parameters.get("Item Title"))) {
                    pageTitle = parameters.get("Item Title");
                } else if (parameters.containsKey("Module Title") && !ConvertHelper.isEmpty(parameters.get("Module Title"))) {
                    pageTitle = parameters.get("Module Title");
                }

                // Update the previous visit time
                Date date = new Date();
                long ts = date.getTime();
                // Each page view refreshes the stored previous-visit time, which the next
                // startSession passes to setPreviousVisit.
                IOHelper.writeSharedPreferences(piwikPreviousVisitStorageKey, String.valueOf(ts));

                Calendar c = Calendar.getInstance();
                // Stamps the hit with the current local time before it is tracked.
                piwikTracker.setTime(c);
                piwikTracker.trackScreenView(pageUrl, pageTitle);
            }
        } catch (Throwable throwable) {
            Log.e("logEvent", throwable.getMessage(), throwable);
        }
    }

    @Override
    public void logEvent(Context context, String eventCategory, String eventAction, Map<String, String> parameters) {
        logEvent(context, eventCategory, eventAction, null, null, parameters);
    }

    @Override
    public void logEvent(Context context, String eventCategory, String eventAction, String eventName, Map<String, String> parameters) {
        logEvent(context, eventCategory, eventAction, eventName, null, parameters);
    }

    /**
     * Both shorter overloads delegate here with nulls. Session variables are set from parameters,
     * Path is sent as the URL path and Deeplink as the referrer. With a name, the four-argument
     * trackEvent is used; with neither a name nor a value, only category and action are sent. A
     * null parameters map throws inside the try and is only logged, so no event goes out.
     */
    @Override
    public void logEvent(Context context, String eventCategory, String eventAction, String eventName, Integer eventValue, Map<String, String> parameters) {
        if (!sessionStarted) {
            startSession(null);
        }

        try {
            Date date = new Date();
            date.getTime();
            Calendar c = Calendar.getInstance();
            piwikTracker.setTime(c);
            setSessionCustomVariables(parameters);

            if (parameters.containsKey("Path")) {
                piwikTracker.set(Tracker.QueryParams.URL_PATH, parameters.get("Path"));
            }

            if (parameters.containsKey("Deeplink")) {
                piwikTracker.set(Tracker.QueryParams.REFERRER, parameters.get("Deeplink"));
            }

            if (eventName != null) {
                piwikTracker.trackEvent(eventCategory, eventAction, eventName, eventValue);
            } else if (eventValue != null) {
                piwikTracker.trackEvent(eventCategory, eventAction, eventName, eventValue);
            } else {
                piwikTracker.trackEvent(eventCategory, eventAction);
            }
        } catch (Throwable throwable) {
            Log.e("logEvent", throwable.getMessage(), throwable);
        }
    }

    /**
     * Tracks a download hit for downloadUrl after the usual lazy session start and time stamp. A
     * null URL sends nothing, though a session is still opened.
     */
    private void logDownload(String downloadUrl, Map<String, String> parameters) {
        if (!sessionStarted) {
            startSession(null);
        }

        if (downloadUrl != null) {
            try {
                Date date = new Date();
                date.getTime();
                Calendar c = Calendar.getInstance();
                piwikTracker.setTime(c);
                setSessionCustomVariables(parameters);
                piwikTracker.trackDownload(downloadUrl);
            } catch (Throwable throwable) {
                Log.e("logEvent", throwable.getMessage(), throwable);
            }
        }
    }

    public String getPiwikUrl() {
        return piwikUrl;
    }

    public int getSiteId() {
        return siteId;
    }

    @Override
    public void startSession(Context context) {
        sessionStarted = true;
        piwikTracker.setNewSession();
        String visitorId = IOHelper.getSharedPreferences(piwikVisitorIdStorageKey, null);
        String previousAppVersion = IOHelper.getSharedPreferences(piwikAppVersionStorageKey, null);
        String currentVersion = ConfigService.getFullVersion();

        // A stored visitor id counts only if it is exactly 16 characters long. Anything else,
        // including no stored id, takes the first-visit branch and replaces it.
        if (visitorId != null && visitorId.length() == 16) {
            piwikTracker.setVisitorId(visitorId);

            // Set previous visits
            String visitCountString = IOHelper.getSharedPreferences(piwikVisitCount, null);
            String previousVisitString = IOHelper.getSharedPreferences(piwikPreviousVisitStorageKey, null);

            try {
                // A stored count of 4 is sent and saved as 5. A missing or unparsable count throws
                // NumberFormatException, which is ignored, leaving both the tracker and the stored
                // value unchanged.
                int visitCount = Integer.parseInt(visitCountString);
                visitCount += 1; // every startSession counts as a visit
                piwikTracker.setVisitCount(visitCount);
                IOHelper.writeSharedPreferences(piwikVisitCount, String.valueOf(visitCount));
            } catch (NumberFormatException nfe) {
            }

            try {
                // The stored value comes from the last page view, endSession or first visit. If it
                // is missing or not a number, the tracker's previous-visit value is left unset.
                long previousVisitTS = Long.parseLong(previousVisitString);
                piwikTracker.setPreviousVisit(previousVisitTS);
            } catch (NumberFormatException nfe) {
            }

            // The versions are compared case-insensitively. On a change, an Updated event named
            // with the new version is logged, and the version is then saved so the event fires
            // once per version.
            if (!currentVersion.equalsIgnoreCase(previousAppVersion)) {
                Map<String, String> parameters = new HashMap<>();
                AnalyticsHelper.setSessionParameters(parameters);
                logEvent(null, PiwikEventCategory.App, "Updated", currentVersion, parameters);
                IOHelper.writeSharedPreferences(piwikAppVersionStorageKey, String.valueOf(currentVersion));
            }
        } else {
            // First visit: a fresh visitor id and the current time seed every stored key. The
            // visit count starts at 1 and both first and previous visit are set to now, then an
            // Installed event is logged.
            String newVisitorId = piwikTracker.getNewVisitorId();
            Date date = new Date();
            long ts = date.getTime();

            IOHelper.writeSharedPreferences(piwikVisitorIdStorageKey, newVisitorId);
            IOHelper.writeSharedPreferences(piwikFirstVisitStorageKey, String.valueOf(ts));
            IOHelper.writeSharedPreferences(piwikPreviousVisitStorageKey, String.valueOf(ts));
            IOHelper.writeSharedPreferences(piwikVisitCount, String.valueOf("1"));
            IOHelper.writeSharedPreferences(piwikAppVersionStorageKey, String.valueOf(currentVersion));

            // Set all the initial tracking values - this only happens once
            piwikTracker.setVisitorId(newVisitorId);
            piwikTracker.setVisitCount(1);
            piwikTracker.setFirstVisit(ts);
            piwikTracker.setPreviousVisit(ts);

            Calendar c = Calendar.getInstance();
            piwikTracker.setTime(c);

            Map<String, String> parameters = new HashMap<>();
            AnalyticsHelper.setSessionParameters(parameters);
            logEvent(null, PiwikEventCategory.App, PiwikEventAction.Installed, currentVersion, parameters);
        }
    }

    @Override
    public void endSession(Context context) {
        // Closing the session makes the next log call open a new one. The current time is then
        // saved as the previous-visit time and queued hits are sent.
        sessionStarted = false;
        Date date = new Date();
        long ts = date.getTime();
        IOHelper.writeSharedPreferences(piwikPreviousVisitStorageKey, String.valueOf(ts));
        piwikTracker.dispatch();
    }

    @Override
    public void setDeviceMetrics(int width, int height) {
        piwikTracker.setResolution(width, height);
    }

    @Override
    public void setUserId(String userId) {
        piwikTracker.setUserId(userId);
    }

    @Override
    public void setIpAddress(String ipAddress) {
    }

    @Override
    public void setUserAgent(String userAgent) {
        piwikTracker.setUserAgent(userAgent);
    }

    @Override
    public void setUserCoordinates(String latitude, String longitude) {
        piwikTracker.setLatitude(latitude);
        piwikTracker.setLongitude(longitude);
    }

    @Override
    public void setUserCountry(String country) {
        piwikTracker.setCountry(country);
    }

    @Override
    public void setUserCity(String city) {
        piwikTracker.setCity(city);
    }

    @Override
    public void logDownload(Context context, String url, Map<String, String> parameters) {
        logDownload(url, parameters);
    }

    @Override
    public void logModuleViewEvent(Context context, String eventName, Map<String, String> parameters) {
        logPageView(eventName, parameters);
    }

    @Override
    public void logDetailViewEvent(Context context, String eventName, Map<String, String> parameters) {
        logPageView(eventName, parameters);
    }

    @Override
    public void logPageViewedEvent() {
    }

    /**
     * String constants passed as event categories, such as App for the Installed and Updated
     * events from startSession.
     */
    public static class PiwikEventCategory {

        public static final String Action = "Action";
        public static final String App = "App";
        public static final String Image = "Image";
        public static final String Document = "Document";
        public static final String Camera = "Camera";
        public static final String Calendar = "Calendar";
        public static final String Ad = "Ad";
        public static final String Share = "Share";
        public static final String Tutorial = "Tutorial";
        public static final String User = "User";
        public static final String Survey = "Survey";
    }

    /**
     * String constants for event actions. startSession uses Installed from here, but passes
     * Updated as a plain string.
     */
    public static class PiwikEventAction {
        public static final String Index = "Index";
        public static final String Impression = "Impression";
        public static final String Click = "Click";
        public static final String Login = "Login";
        public static final String Register = "Register";
        public static final String Forgot = "Forgot";
        public static final String Logout = "Logout";
        public static final String Opened = "Opened";
        public static final String Completed = "Completed";
        public static final String Cancelled = "Cancelled";
        public static final String Closed = "Closed";
        public static final String Initiated = "Initiated";
        public static final String Installed = "Installed";
        public static final String Saved = "Saved";
        public static final String Printed = "Printed";
    }
}
