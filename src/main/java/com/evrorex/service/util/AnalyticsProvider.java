/*
 * Defines what each analytics back end accepts from AnalyticsHelper: session start and end, user
 * and device values pushed as strings or pixel sizes, page, module and detail views, downloads,
 * and events in several overloads. The helper fans its calls out to every registered provider,
 * passing a params map that already carries the session parameters.
 */
package com.evrorex.service.util;

import android.content.Context;

import java.util.Map;

public interface AnalyticsProvider {
    //Session Params:
    void setIpAddress(String ipAddress);
    void setUserId(String userId);
    void setUserAgent(String userAgent);

    void setUserCoordinates(String lat, String lon);
    void setUserCountry(String country);
    void setUserCity(String city);
    void setDeviceMetrics(int x, int y);

    //Page Views:
    void logPageViewedEvent();
    void logModuleViewEvent(Context context, String eventName, Map<String, String> params);
    void logDetailViewEvent(Context context, String eventName, Map<String, String> params);

    //Events:
    void startSession(Context context);

    /**
     * Label and value may arrive as null from the helper's shorter logEvent overloads.
     */
    void logEvent(Context context, String category, String action, String label, Integer value, Map<String, String> params);

    void logEvent(Context context, String category, String action, String label,  Map<String, String> params);
    void logEvent(Context context, String category, String action, Map<String, String> params);
    void logDownload(Context context, String fileName,  Map<String, String> params);

    void endSession(Context context);
}
