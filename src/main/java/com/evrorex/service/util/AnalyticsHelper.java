/*
 * Fans analytics calls out to every registered provider from static methods. Providers are held in
 * one static map keyed by their identity, a Piwik URL plus site ID or "flurry_" plus API key, so a
 * provider with a key already present is not added again. Session start and end push the user ID,
 * location and screen size to each provider; every event method first fills a params map with the
 * locale, app version, revision and, once the config exists, the app code, then passes it to each
 * provider. A static initializer sets the Flurry session continuation to one minute before any
 * provider is registered.
 */
package com.evrorex.service.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.AnalyticSetting;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsHelper {
    /**
     * Identity key to provider; a HashMap gives no fixed iteration order, so providers receive
     * each call in no particular sequence.
     */
    private static HashMap<String, AnalyticsProvider> providers;
    /**
     * Preference key that setUserId reads first, before falling back to "user_name".
     */
    public static final String USER_ID = "analytic_user_id";

    /**
     * Display names used as keys in the params maps sent to providers; several contain spaces and
     * are sent exactly as written.
     */
    public static final class AnalyticParameterName {
        public static final String FeedTitle = "Feed Title";
        public static final String FeedId = "FeedId";
        public static final String ItemTitle = "Item Title";
        public static final String ItemId = "ItemId";
        public static final String ContentTypeId = "ContentTypeId";
        public static final String ModuleTitle = "Module Title";
        public static final String ModuleId = "ModuleId";
        public static final String WebId = "WebId";
        public static final String UniverseId = "UniverseId";
        public static final String TutorialId = "Tutorial Id";
        public static final String UserId = "UserId";
        public static final String SurveyTitle = "Survey Title";
        public static final String Version = "Version";
        public static final String Revision = "Revision";
        public static final String AppCode = "App Code";
        public static final String Locale = "Locale";
        public static final String TutorialSlideTitle = "Tutorial Slide Title";
        public static final String TutorialSlideIndex = "Tutorial Slide Index";
        public static final String Deeplink = "Deeplink";
        public static final String PreviousModule = "Previous Module";
        public static final String AdAction = "Action";
        public static final String AdProvider = "Provider";
        public static final String AdProviderId = "ProviderId";
        public static final String AdTitle = "Ad Title";
        public static final String AdZone = "Zone";
        public static final String Path = "Path";
    }

    static {
        //Timeout the session after 1 minute:
        FlurryAgent.setContinueSessionMillis(60 * 1000);
        // Created in the static initializer so the map exists before any putProvider or session
        // call.
        providers = new HashMap<String, AnalyticsProvider>();
    }

    /**
     * Registers the provider only when its identity key is new and returns true just in that case;
     * a duplicate or a provider of any other type returns false. The Piwik key joins URL and site
     * ID with no separator, so URL "a/1" with site "2" and URL "a/" with site "12" both give
     * "a/12" and the second is rejected.
     */
    public static boolean putProvider(AnalyticsProvider provider) {
        if (provider instanceof PiwikProvider) {
            PiwikProvider piwik = (PiwikProvider)provider;
            String d = piwik.getPiwikUrl() + piwik.getSiteId();
            if (!providers.containsKey(d)) {
                providers.put(d, provider);
                return true;
            }
        } else if (provider instanceof FlurryProvider) {
            FlurryProvider flurry = (FlurryProvider)provider;
            String d = "flurry_" + flurry.getApiKey();
            if (!providers.containsKey(d)) {
                providers.put(d, provider);
                return true;
            }
        }
        return false;
    }

    /**
     * Registers a provider for each analytics setting of the config ("piwik" or "flurry"). The
     * config loads while the app is on screen, so a newly added provider starts its session at once
     * and gets the "App / Opened" that the first activity's start logged before it existed.
     */
    public static void putProviders(Context context, List<AnalyticSetting> settings) {
        // A null list registers nothing.
        if (settings == null)
            return;
        for (AnalyticSetting setting : settings) {
            AnalyticsProvider provider = null;
            // The setting type is matched ignoring case; a Flurry setting also needs a non-empty
            // API key, while a Piwik setting is passed to the constructor as is.
            if ("piwik".equalsIgnoreCase(setting.getType())) {
                try {
                    provider = new PiwikProvider(setting.getSiteId(), setting.getApiKey(), setting.getUrl(), context);
                } catch (IllegalArgumentException e) {
                    // A malformed tracker URL (logged by the provider) makes no provider; the
                    // other settings go on.
                }
            } else if ("flurry".equalsIgnoreCase(setting.getType()) && !ConvertHelper.isEmpty(setting.getApiKey()))
                provider = new FlurryProvider(setting.getApiKey(), context);
            // Only a provider that putProvider actually added is started and sent the opened
            // event, so a repeated setting gets no second session; the event label is the full app
            // version.
            if (provider != null && putProvider(provider)) {
                provider.startSession(context);
                Map<String, String> params = new HashMap<String, String>();
                setSessionParameters(params);
                provider.logEvent(context, AnalyticEventCategory.App, AnalyticEventAction.Opened, ConfigService.getFullVersion(), null, params);
            }
        }
    }

    /**
     * Returns the web ID unchanged; the single-argument form gives the module-level universe ID.
     */
    public static String getUniverseId(String universeId) {
        return universeId;
    }

    /**
     * Joins the two parts with a hyphen, so web ID "w1" and item ID "42" give "w1-42".
     */
    public static String getUniverseId(String universeId, String id) {
        return universeId + '-' + id;
    }

    public static String getSlugString(String value) {
        return ConvertHelper.slugString(value);
    }

    /**
     * Takes whatever slugString returns and removes every hyphen, so a slug "my-item" becomes
     * "myitem".
     */
    public static String getItemIdString(String value) {
        return ConvertHelper.slugString(value).replace("-", "");
    }

    /**
     * Builds locale/pathExt/universeId, using en_US when the locale is null or empty; universe
     * "w1" and path "news" with no locale give "en_US/news/w1".
     */
    public static String getPath(String universeId, String pathExt, String locale) {
        if (locale == null || locale.length() < 1)
            locale = "en_US";

        return locale + '/' + pathExt + '/' + universeId;
    }

    /**
     * Category strings passed as the category argument of logEvent.
     */
    public static class AnalyticEventCategory {
        public static final String App = "App";
        public static final String Calendar = "Calendar";
        public static final String Email = "Email";
        public static final String Map = "Map";
        public static final String Survey = "Survey";
        public static final String Poll = "Poll";
        public static final String User = "User";
        public static final String Share = "Share";
        public static final String Tutorial = "Tutorial";
        public static final String Ad = "Ad";
        public static final String Browser = "Browser";
        public static final String Document = "Document";
        public static final String Image = "Image";
        public static final String Camera = "Camera";
        public static final String Action = "Action";
        public static final String Form = "Form";
    }

    /**
     * Action strings passed as the action argument of logEvent.
     */
    public static class AnalyticEventAction {
        public static final String Installed = "Installed";
        public static final String Initiated = "Initiated";
        public static final String Closed = "Closed";
        public static final String Index = "Index";
        public static final String Click = "Click";
        public static final String Login = "Login";
        public static final String Logout = "Logout";
        public static final String Forgot = "Forgot";
        public static final String Register = "Register";
        public static final String Saved = "Saved";
        public static final String Printed = "Printed";
        public static final String Opened = "Opened";
        public static final String Cancelled = "Cancelled";
        public static final String Completed = "Completed";
        public static final String DeepLinked = "DeepLinked";

        public static final String Impression = "Impression";

        public static final String Updated = "Updated";
    }

    /**
     * Event names passed to the module-view and detail-view provider calls.
     */
    public static class AnalyticEventName {
        public static final String DetailViewed = "Detail Viewed";
        public static final String ModuleViewed = "Module Viewed";
    }

    //App Start/Stop:
    public static void startSession(Context context) {
        //Start Provider(s) Session
        for (AnalyticsProvider provider : providers.values())
            provider.startSession(context);
        //Setup Session Preferences...
        setUserId();
        // The user ID, location and screen size are sent only after every provider's session has
        // started, so they attach to running sessions.
        setUserLocation(context);
        setDeviceMetrics(context);
    }

    public static void endSession(Context context) {
        //setup any last items...
        setUserId();
        // The same three values are refreshed before the sessions end, so providers hold the
        // latest ones when they close.
        setUserLocation(context);
        setDeviceMetrics(context);
        //End Session
        for (AnalyticsProvider provider : providers.values())
            provider.endSession(context);
    }

    //Session Params:
    public static void setUserId() {
        //Reset the userId, very important.
        String userId = IOHelper.getSharedPreferences(USER_ID, "");
        // A blank analytics user ID falls back to the "user_name" preference; when both are blank
        // nothing is sent and providers keep whatever ID they had.
        if (userId == null || userId.trim().length() == 0)
            userId = IOHelper.getSharedPreferences("user_name", "");
        if (null != userId && userId.trim().length() > 0)
            for (AnalyticsProvider provider : providers.values())
                provider.setUserId(userId);
    }

    /**
     * Sends the default display's width and height in pixels; when no window manager is returned,
     * no metrics are sent.
     */
    public static void setDeviceMetrics(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (null != wm) {
            wm.getDefaultDisplay().getMetrics(dm);
            for (AnalyticsProvider provider : providers.values())
                provider.setDeviceMetrics(dm.widthPixels, dm.heightPixels);
        }
    }

    public static void setUserLocation(Context context) {

        Location currentUserLocation = null;
        try {
            currentUserLocation = LocationHelper.getInstance().getLocation();
        } catch (SecurityException e) {
            // no location permission: nothing is sent
        }
        // Without a location, including when the location permission is missing, no coordinates,
        // country or city are sent.
        if (null != currentUserLocation) {

            Geocoder gcd = new Geocoder(context);
            // Coordinates are sent as Double.toString text, so a latitude of 48.5 becomes "48.5".
            String lat = Double.toString(currentUserLocation.getLatitude());
            String lng = Double.toString(currentUserLocation.getLongitude());

            String country = null;
            // Each lookup calls the geocoder again. An empty result list leaves the value unset.
            try {
                country = gcd.getFromLocation(currentUserLocation.getLatitude(),
                        currentUserLocation.getLongitude(), 1).get(0).getCountryCode();
            } catch (IOException | RuntimeException e) {

            }
            String city = null;
            try {
                // The city is the sub-admin area of the first address from a separate lookup, so a
                // failure here leaves the country already found in place.
                city = gcd.getFromLocation(currentUserLocation.getLatitude(),
                        currentUserLocation.getLongitude(), 1).get(0).getSubAdminArea();
            } catch (IOException | RuntimeException e) {
            }

            // Coordinates go to every provider; country and city are added only when their lookup
            // produced a value.
            for (AnalyticsProvider provider : providers.values()) {
                provider.setUserCoordinates(lat, lng);
                if (null != country)
                    provider.setUserCountry(country);
                if (null != city)
                    provider.setUserCity(city);
            }
        }
    }

    //Page Views:
    public static void pageViewEvent(BaseActivity baseActivity) {
        // The activity argument isn't passed on; each provider logs a page view with no arguments.
        for (Map.Entry<String, AnalyticsProvider> providerEntry : providers.entrySet()) {
            AnalyticsProvider provider = providerEntry.getValue();
            provider.logPageViewedEvent();
        }
    }

    /**
     * Puts three or four keys into the caller's map, overwriting any values already under them, so
     * callers add their own keys after this call.
     */
    public static void setSessionParameters(Map<String, String> params) {
        //we always need to send locale, app version, revision, appCode
        params.put(AnalyticParameterName.Locale, Session.getInstance().getLocale());
        params.put(AnalyticParameterName.Version, ConfigService.getAppVersion());
        params.put(AnalyticParameterName.Revision, ConfigService.getSvnVer());
        // before the config has loaded (the splash screen's start) there is no app code yet
        if (Session.getInstance().getConfig() != null)
            params.put(AnalyticParameterName.AppCode, Session.getInstance().getConfig().getSettings().getAppCode());
    }

    /**
     * Passes a null label and a null value to the full overload.
     */
    public static void logEvent(Context context, String category, String action) {
        logEvent(context, category, action, null, null);
    }

    public static void logEvent(Context context, String category, String action, String label) {
        logEvent(context, category, action, label, null);
    }

    /**
     * Builds a fresh params map for every call, so keys never carry over between events; label and
     * value may be null.
     */
    public static void logEvent(Context context, String category, String action, String label, Integer value) {
        //Log events to all providers:
        Map<String, String> params = new HashMap<String, String>();

        //we always need to send locale, app version, revision, appCode
        setSessionParameters(params);

        for (AnalyticsProvider provider : providers.values())
            provider.logEvent(context, category, action, label, value, params);
    }

    /**
     * Puts the module tab title and the story title into a new map, each only when it is not
     * empty.
     */
    private static Map<String, String> getModuleStory(Context context, Modules mi, FeedStoryModel story) {
        Map<String, String> analyticParams = new HashMap<String, String>();

        if (!ConvertHelper.isEmpty(mi.getTabTitle()))
            analyticParams.put(AnalyticParameterName.ModuleTitle, mi.getTabTitle());
        if (!ConvertHelper.isEmpty(story.getTitle()))
            analyticParams.put(AnalyticParameterName.ItemTitle, story.getTitle());

        return analyticParams;
    }

    /**
     * Copies the lowercase ad keys action, provider, providerId, zone and title into their display
     * names; a missing key is skipped, while a present key with a null value is copied as null.
     */
    private static HashMap<String, String> getAdValues(Context context, Map<String, String> adParams) {
        HashMap<String, String> analyticValues = new HashMap<String, String>();
        if (adParams.containsKey("action"))
            analyticValues.put(AnalyticParameterName.AdAction, adParams.get("action"));
        if (adParams.containsKey("provider"))
            analyticValues.put(AnalyticParameterName.AdProvider, adParams.get("provider"));
        if (adParams.containsKey("providerId"))
            analyticValues.put(AnalyticParameterName.AdProviderId, adParams.get("providerId"));
        if (adParams.containsKey("zone"))
            analyticValues.put(AnalyticParameterName.AdZone, adParams.get("zone"));
        if (adParams.containsKey("title"))
            analyticValues.put(AnalyticParameterName.AdTitle, adParams.get("title"));
        return analyticValues;
    }

    /**
     * Logs nothing for a null module or a blank tab title. The path is locale/module path/web ID,
     * so web ID "w1" under module path "news" in locale "fr_FR" gives "fr_FR/news/w1"; the feed
     * title is added only when non-empty, while module ID and web ID are put even when null.
     */
    public static void logModuledViewEvent(Context context, Modules module) {
        if (null != module) {
            String moduleTitle = module.getTabTitle();
            String feedTitle = module.getFeedTitle();
            if (!ConvertHelper.isEmpty(moduleTitle) && moduleTitle.trim().length() >= 1) {

                Map<String, String> params = new HashMap<String, String>();

                //we always need to send locale, app version, revision, appCode
                setSessionParameters(params);

                String modulePath = module.getModulePath();
                String universe_path = getUniverseId(module.getWebId());
                String path = getPath(universe_path, modulePath, Session.getInstance().getLocale());

                if (!ConvertHelper.isEmpty(feedTitle))
                    params.put(AnalyticParameterName.FeedTitle, feedTitle);

                params.put(AnalyticParameterName.ModuleTitle, moduleTitle);
                params.put(AnalyticParameterName.ModuleId, module.getModuleGuid());
                params.put(AnalyticParameterName.WebId, module.getWebId());
                params.put(AnalyticParameterName.UniverseId, universe_path);
                params.put(AnalyticParameterName.Path, path);

                for (AnalyticsProvider provider : providers.values())
                    provider.logModuleViewEvent(context, AnalyticEventName.ModuleViewed, params);
            }
        }
    }

    /**
     * Logs nothing for a null story, and the module must be non-null whenever the story is. All
     * four of feed title, story title, module title and cleaned item ID must be non-blank before
     * anything is sent.
     */
    public static void logDetailViewEvent(Context context, Modules module, FeedStoryModel story) {

        if (story == null)
            return;

        String feedTitle = module.getFeedTitle();
        String storyTitle = story.getTitle();
        String moduleTitle = module.getTabTitle();
        String itemId = getItemIdString(story.getIdentifier());

        if (!ConvertHelper.isEmpty(feedTitle) && feedTitle.trim().length() >= 1
                && !ConvertHelper.isEmpty(storyTitle) && storyTitle.trim().length() >= 1
                && !ConvertHelper.isEmpty(moduleTitle) && moduleTitle.trim().length() >= 1
                && !ConvertHelper.isEmpty(itemId) && itemId.trim().length() >= 1) {

            Map<String, String> params = new HashMap<String, String>();

            //we always need to send locale, app version, revision, appCode
            setSessionParameters(params);

            String modulePath = module.getModulePath();
            String titleStr = getSlugString(storyTitle);
            String itemUnique = getUniverseId(module.getWebId(), itemId);

            // The module path and the slugged story title form the middle of the path; with module
            // path "news", title slug "t", web ID "w1", item ID "42" and an empty locale, the path
            // is "en_US/news/t/w1-42".
            String universe_path = modulePath + '/' + titleStr;

            String moduleGuid = module.getModuleGuid();
            String feedId = story.getFeedId();
            String feedItemId = story.getIdentifier();
            String feedItemTypeId = story.getContentType();

            String path = getPath(itemUnique, universe_path, Session.getInstance().getLocale());

            params.put(AnalyticParameterName.FeedTitle, feedTitle);
            params.put(AnalyticParameterName.ItemTitle, storyTitle);
            params.put(AnalyticParameterName.ModuleTitle, moduleTitle);
            // UniverseId here is the web ID joined to the cleaned item ID, and ItemId below is the
            // story's raw identifier, not the cleaned one.
            params.put(AnalyticParameterName.UniverseId, itemUnique);
            params.put(AnalyticParameterName.WebId, module.getWebId());
            params.put(AnalyticParameterName.ModuleId, moduleGuid);
            params.put(AnalyticParameterName.FeedId, feedId);
            params.put(AnalyticParameterName.ItemId, feedItemId);
            params.put(AnalyticParameterName.ContentTypeId, feedItemTypeId);
            params.put(AnalyticParameterName.Path, path);

            for (AnalyticsProvider provider : providers.values())
                provider.logDetailViewEvent(context, AnalyticEventName.DetailViewed, params);
        }
    }

    /**
     * A null or empty file name logs nothing; otherwise each provider gets the name with only the
     * session parameters.
     */
    public static void logDownload(Context context, String fileName) {
        if (null != fileName && fileName.length() >= 1) {
            Map<String, String> params = new HashMap<String, String>();
            setSessionParameters(params);
            for (AnalyticsProvider provider : providers.values())
                provider.logDownload(context, fileName, params);
        }
    }
}
