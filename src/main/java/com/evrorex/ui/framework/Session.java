/*
 * Holds app-wide state in one eagerly created instance: the loaded config and localization,
 * indexes of the module tree by route id and web id, the current module and story, load flags, a
 * login timestamp and feed lookup maps. setConfig indexes the module tree, applies date formatter
 * overrides from the settings' generic dictionary, registers analytics providers, and only then
 * sets configLoaded. shouldCheckServerForConfigUpdate reads that flag to decide whether to
 * refetch. Login state is the millis timestamp: setLoggedId sets or clears it, keepAlive refreshes
 * it, and isLoggedId compares the elapsed time with the login action's timeout. The image and
 * asset "already loaded" flags persist in shared preferences as "T"/"F", while the "attempt" flags
 * live only in memory.
 */
package com.evrorex.ui.framework;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.evrorex.R;
import com.evrorex.service.config.transfer.AuthAction;
import com.evrorex.service.config.transfer.Config;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Localization;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.IOHelper;
import com.samskivert.mustache.date.DateTwitterOperator;
import com.samskivert.mustache.date.DateYoutubeOperator;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class Session {
    /**
     * Created when the class loads; getInstance always returns this same object.
     */
    private static Session instance = new Session();
    private Config config = new Config();
    private Localization localization = new Localization();
    /**
     * Filled by setConfig and processModules for every module with a non-empty route id; lookups
     * use the exact case of the id.
     */
    private CompactMap<String, Modules> modulesByRouteId = new CompactMap<String, Modules>();
    /**
     * Same as modulesByRouteId but keyed by the lower-cased web id, so getModuleByWebId can ignore
     * case.
     */
    private CompactMap<String, Modules> modulesByWebId = new CompactMap<String, Modules>();

    private Modules currentModule;
    private FeedStoryModel currentStory;
    private boolean imagesAttemptLoaded = false;
    private boolean assetsAttemptLoaded = false;
    private boolean isMenuLaunched = false;
    private int storyPosition = 0;

    /**
     * Starts at construction time, so the first interval check after the config loads is measured
     * from when this object was created.
     */
    private long lastPageAccessed = System.currentTimeMillis();
    private boolean configLoaded = false;
    private boolean errorLoadingConfig = false;

    private boolean ps2App = false;
    private String appId = "";
    /**
     * Login timestamp in epoch milliseconds; 0 means logged out, and any positive value is aged
     * against the login timeout.
     */
    private long millis = 0;
    private String locale = "";

    private boolean packagesLoaded = false;
    private String pushRegId = "";
    private FeedInfo feedInfo = new FeedInfo();

    private FeedInfo unfilteredFeedInfo = new FeedInfo();
    private CompactMap<String, FeedInfo> lookupFeedInfo = new CompactMap<String, FeedInfo>();
    private CompactMap<String, SLFeedModel> lookupFeedModel = new CompactMap<String, SLFeedModel>();
    private CompactMap<String, String> lookupKeyPath = new CompactMap<String, String>();

    private Context applicationContext;

    protected Session() {

    }

    private static final String IMAGES_ALREADY_LOADED_KEY = "imagesAlreadyLoadedKey";
    private static final String ASSETS_ALREADY_LOADED_KEY = "assetsAlreadyLoadedKey";

    /**
     * Counts the calls to shouldCheckServerForConfigUpdate made while a config is loaded; only the
     * value 2 has an effect.
     */
    private int checkCount = 0;

    /**
     * Returns true whenever no config is loaded yet. Once one is loaded, it returns true if more
     * than the configured interval has passed since lastPageAccessed, if the device language
     * differs from the saved "locale_language" preference, or on the second such call. For
     * example, with 300 seconds the interval is 300000 ms: 200000 ms since the last reset gives
     * false, and 400000 ms gives true and resets the timestamp.
     */
    public boolean shouldCheckServerForConfigUpdate(Context context, Resources resources) {
        boolean retVal = true;

        if (Session.getInstance().isConfigAlreadyLoaded()) {
            Log.i("config", "config - checking if enough time has elapsed to check server");
            // only check the server once the configured interval has elapsed since the last check
            long currentMillis = System.currentTimeMillis();
            // The resource value is read as seconds, and 300 is passed as the default value.
            int checkFreqSeconds = ConvertHelper.stringToInt(resources.getString(R.string.server_config_check_seconds), 300);
            int checkFreqMillis = checkFreqSeconds * 1000;

            if (Session.getInstance().isConfigAlreadyLoaded()) {
                long delta = currentMillis - lastPageAccessed;
                // An elapsed time exactly equal to the interval still counts as too soon.
                if (delta <= checkFreqMillis) {
                    retVal = false;
                }
            }

            if (retVal) {
                Log.i("config", "config - looks like we should update," + checkFreqMillis);
                // The timestamp is reset only when the interval test chose to update, so the next
                // interval is measured from this positive answer. A later locale or second-call
                // override does not reset it.
                lastPageAccessed = currentMillis;
            }

            String currentLocaleCode = Locale.getDefault().getLanguage();
            // Compares the device's current language with the stored one, which defaults to "en".
            // A mismatch forces an update even inside the interval.
            String localeLanguage = IOHelper.getSharedPreferences("locale_language", "en");

            if (!currentLocaleCode.equalsIgnoreCase(localeLanguage)) {
                Log.i("config", "config - looks like we should update, locale has changed.");

                retVal = true;
            }

            // force a reload on the second check
            checkCount++;

            // Only the second call is forced; every later call depends on the interval and locale
            // tests alone.
            if (checkCount == 2) {
                retVal = true;
            }
        }

        return retVal;
    }

    public void setLastPageAccessed(long lastPageAccessed) {
        this.lastPageAccessed = lastPageAccessed;
    }

    public boolean isMenuLaunched() {
        return isMenuLaunched;
    }

    public void setMenuLaunched(boolean isMenuLaunched) {
        this.isMenuLaunched = isMenuLaunched;
    }

    public static Session getInstance() {
        return instance;
    }

    public Config getConfig() {
        return config;
    }

    public Localization getLocalization() {
        return localization;
    }

    /**
     * Walks the tree depth first. It sets each submodule's parent to the module that contains it
     * and indexes the submodule by route id and lower-cased web id before descending into its
     * children. Modules with empty ids are linked but not indexed.
     */
    private void processModules(Modules item) {
        if (item != null) {
            for (Modules sub : item.getSubModules()) {
                sub.setParent(item);

                if (!ConvertHelper.isEmpty(sub.getRouteId())) {
                    modulesByRouteId.put(sub.getRouteId(), sub);
                }

                if (!ConvertHelper.isEmpty(sub.getWebId())) {
                    modulesByWebId.put(sub.getWebId().toLowerCase(), sub);
                }

                processModules(sub);
            }
        }
    }

    /**
     * configLoaded is false while the tree is indexed, so isConfigAlreadyLoaded reads false until
     * the method ends. Top-level modules get a null parent. Because getInstance returns this
     * object, the Session.getInstance().getConfig() calls below read the config that was just
     * assigned. A failure in the formatter or analytics step is logged, and configLoaded still
     * becomes true.
     */
    public void setConfig(Config config) {
        configLoaded = false;
        this.config = config;

        for (Modules menuItem : config.getModules()) {
            menuItem.setParent(null);

            if (!ConvertHelper.isEmpty(menuItem.getRouteId())) {
                modulesByRouteId.put(menuItem.getRouteId(), menuItem);
            }

            if (!ConvertHelper.isEmpty(menuItem.getWebId())) {
                modulesByWebId.put(menuItem.getWebId().toLowerCase(), menuItem);
            }

            processModules(menuItem);
        }

        // An empty module list marks the load as an error, whatever the rest of the config holds.
        errorLoadingConfig = config.getModules().size() == 0;

        try {
            if (Session.getInstance().getConfig().getSettings().getGenericDictionary() != null) {

                String youtubeFormatter = (String) Session.getInstance().getConfig().getSettings().getGenericDictionary().get("youtubeDateTimeFormatter");

                if (youtubeFormatter != null && youtubeFormatter.trim().length() > 0) {
                    // The formatter is a static field, so the override affects every
                    // DateYoutubeOperator. Unquoting 'Z' turns the quoted literal into the bare Z
                    // pattern letter.
                    DateYoutubeOperator.formatter = youtubeFormatter.replace("'Z'", "Z");
                }

                String twitterFormatter = (String) Session.getInstance().getConfig().getSettings().getGenericDictionary().get("twitterDateTimeFormatter");

                if (twitterFormatter != null && twitterFormatter.trim().length() > 0) {
                    // Same override for DateTwitterOperator; a blank or missing dictionary value
                    // keeps the current formatter.
                    DateTwitterOperator.formatter = twitterFormatter.replace("'Z'", "Z");
                }
            }

            // The config's analytics backends get their providers.
            AnalyticsHelper.putProviders(applicationContext, config.getAnalytics());
        } catch (Exception e) {
            Log.e("setConfig", e.getMessage(), e);
        }

        configLoaded = true;
    }

    public void setLocalization(Localization localization) {
        this.localization = localization;
    }

    /**
     * An exact-case lookup in the index built by setConfig; it returns null for an unknown id.
     */
    public Modules getModuleByRouteId(String routeId) {
        Modules retVal = null;

        if ( modulesByRouteId.containsKey(routeId) ) {
            retVal = modulesByRouteId.get(routeId);
        }

        return retVal;
    }

    public Modules getModuleByWebId(String webId) {
        Modules retVal = null;

        // Keys are stored lower-cased, so the lookup ignores case.
        if (!ConvertHelper.isEmpty(webId) && modulesByWebId.containsKey(webId.toLowerCase())) {
            retVal = modulesByWebId.get(webId.toLowerCase());
        }

        return retVal;
    }

    /**
     * Searches the live config tree instead of an index, and returns the first match in config
     * order, or null.
     */
    public Modules getModuleById(int moduleId) {
        Modules retVal = null;

        for (Modules menuItem : Session.getInstance().getConfig().getModules()) {
            retVal = getModuleById(menuItem, moduleId);
            if (retVal != null) {
                break;
            }
        }

        return retVal;
    }

    /**
     * Returns the module itself when its id matches, without searching its children; otherwise it
     * returns the first match found depth first among the submodules.
     */
    public Modules getModuleById(Modules modules, int moduleId) {
        Modules retVal = null;

        if ( modules != null ) {
            if ( modules.getModuleId() == moduleId ) {
                retVal = modules;
            } else {
                for (Modules subModules : modules.getSubModules()) {
                    retVal = getModuleById(subModules, moduleId);
                    if ( retVal != null ) {
                        break;
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * Collects compiled feed filters from only three levels: top-level modules, their submodules
     * and their sub-submodules. Modules with a blank filter are skipped, and the Set merges
     * identical compiled filters. cacheId must be non-null, because equals is called on it.
     */
    public Set<String> getFeedFilters(String cacheId) {
        Set<String> retVal = new HashSet<String>();

        for (Modules menuItem : Session.getInstance().getConfig().getModules()) {
            if (cacheId.equals(menuItem.getCacheId())) {
                if (menuItem.getFeedFilter() != null && menuItem.getFeedFilter().trim().length() > 0)
                    retVal.add(menuItem.getCompiledFeedFilter());
            }

            for (Modules subMenu : menuItem.getSubModules()) {
                if (cacheId.equals(subMenu.getCacheId())) {
                    if (subMenu.getFeedFilter() != null && subMenu.getFeedFilter().trim().length() > 0)
                        retVal.add(subMenu.getCompiledFeedFilter());
                }

                for (Modules subSubMenu : subMenu.getSubModules()) {
                    if (cacheId.equals(subSubMenu.getCacheId())) {
                        if (subSubMenu.getFeedFilter() != null && subSubMenu.getFeedFilter().trim().length() > 0)
                            retVal.add(subSubMenu.getCompiledFeedFilter());
                    }
                }
            }
        }

        return retVal;
    }

    public boolean isConfigAlreadyLoaded() {
        return configLoaded;
    }

    /**
     * Reads the persisted "T"/"F" flag; a missing key defaults to "F", giving false. Unlike
     * imagesAttemptLoaded, this flag outlives the process.
     */
    public boolean isImagesAlreadyLoaded(Context context) {
        String sharedPref = IOHelper.getSharedPreferences(IMAGES_ALREADY_LOADED_KEY, "F");
        boolean retVal = ConvertHelper.stringToBoolean(sharedPref, false);
        return retVal;
    }

    public void setImagesAlreadyLoaded(Context context, boolean imagesAlreadyLoaded) {
        String boolAsString = (imagesAlreadyLoaded) ? "T" : "F";
        IOHelper.writeSharedPreferences(IMAGES_ALREADY_LOADED_KEY, boolAsString);
    }

    public FeedStoryModel getCurrentStory() {
        return currentStory;
    }

    /**
     * Position and story are always stored together, so getStoryPosition matches getCurrentStory.
     */
    public void setCurrentStory(int storyPosition, FeedStoryModel currentStory) {
        this.storyPosition = storyPosition;
        this.currentStory = currentStory;
    }

    public int getStoryPosition() {
        return storyPosition;
    }

    public Modules getCurrentModule() {
        return currentModule;
    }

    public void setCurrentModule(Modules currentModule) {
        this.currentModule = currentModule;
    }

    /**
     * Asset counterpart of isImagesAlreadyLoaded, stored under ASSETS_ALREADY_LOADED_KEY.
     */
    public boolean isAssetsAlreadyLoaded() {
        String sharedPref = IOHelper.getSharedPreferences(ASSETS_ALREADY_LOADED_KEY, "F");
        boolean retVal = ConvertHelper.stringToBoolean(sharedPref, false);
        return retVal;
    }

    public void setAssetsAlreadyLoaded(boolean assetsAlreadyLoaded) {
        String boolAsString = (assetsAlreadyLoaded) ? "T" : "F";
        IOHelper.writeSharedPreferences(ASSETS_ALREADY_LOADED_KEY, boolAsString);
    }

    public boolean isImagesAttemptLoaded() {
        return imagesAttemptLoaded;
    }

    public void setImagesAttemptLoaded(boolean imagesAttemptLoaded) {
        this.imagesAttemptLoaded = imagesAttemptLoaded;
    }

    public boolean isAssetsAttemptLoaded() {
        return assetsAttemptLoaded;
    }

    public void setAssetsAttemptLoaded(boolean assetsAttemptLoaded) {
        this.assetsAttemptLoaded = assetsAttemptLoaded;
    }

    public boolean isErrorLoadingConfig() {
        return errorLoadingConfig;
    }

    public void setErrorLoadingConfig(boolean errorLoadingConfig) {
        this.errorLoadingConfig = errorLoadingConfig;
    }

    public FeedInfo getFeedInfo() {
        return feedInfo;
    }

    public void setFeedInfo(FeedInfo feedInfo) {
        this.feedInfo = feedInfo;
    }

    public boolean isPs2App() {
        return ps2App;
    }

    public void setPs2App(boolean ps2App) {
        this.ps2App = ps2App;
    }

    /**
     * Extends the session only for a ps2App that is still within its timeout; an expired session
     * stays expired until setLoggedId(true).
     */
    public void keepAlive() {
        if (isPs2App()) {
            if (isLoggedId()) {
                millis = System.currentTimeMillis();
            }
        }
    }

    /**
     * Finds the "login" auth action in the loaded settings and treats a timeout of 0 or less as 30
     * minutes. Example: 30 minutes gives 60 * 30 * 1000 = 1800000 ms, so a login made 10 minutes
     * ago gives true. It returns false when millis is 0, the settings are null or there is no
     * login action.
     */
    public boolean isLoggedId() {
        boolean isLoggedIn = false;

        if (millis > 0) {
            Settings setting = Session.getInstance().getConfig().getSettings();

            if ( setting != null ) {
                AuthAction loginAction = (AuthAction) setting.getAuthActionSettings().getAuthActions().get("login");

                if ( loginAction != null ) {
                    long minutes = loginAction.getTimeout();

                    if ( minutes <= 0 ) {
                        minutes = 30;
                    }

                    long currentMilis = System.currentTimeMillis();
                    long logoutTimeValueInMillis = 60 * minutes * 1000;
                    isLoggedIn = currentMilis - millis < logoutTimeValueInMillis;
                }
            }
        }

        return isLoggedIn;
    }

    /**
     * Same timeout test as isLoggedId, but it also requires ps2App. Once ps2App is set and millis
     * is positive, the settings and the "login" action must both exist.
     */
    public boolean wassLoggedId() {
        boolean isLoggedIn = false;

        if (Session.getInstance().isPs2App() && millis > 0) {
            Settings setting = Session.getInstance().getConfig().getSettings();
            AuthAction loginAction = (AuthAction) setting.getAuthActionSettings().getAuthActions().get("login");

            long timeoutInMinutes = loginAction.getTimeout() <= 0  ? 30 : loginAction.getTimeout();

            // Logged in only while the inactivity stays within the timeout.
            long timeDeltaInMillis = System.currentTimeMillis() - millis;
            long timeoutInMillis = 60 * timeoutInMinutes * 1000;
            isLoggedIn = timeDeltaInMillis < timeoutInMillis;
        }

        return isLoggedIn;
    }

    /**
     * true stamps the current time; false resets it to 0, which every login check reads as logged
     * out.
     */
    public void setLoggedId(boolean isLoggedId) {
        if (isLoggedId)
            millis = System.currentTimeMillis();
        else
            millis = 0;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * The live map is returned, so callers that add entries change the state shared through the
     * single instance.
     */
    public CompactMap<String, FeedInfo> getLookupFeedInfo() {
        return lookupFeedInfo;
    }

    public CompactMap<String, String> getLookupKeyPath() {
        return lookupKeyPath;
    }

    public FeedInfo getUnfilteredFeedInfo() {
        return unfilteredFeedInfo;
    }

    public void setUnfilteredFeedInfo(FeedInfo unfilteredFeedInfo) {
        this.unfilteredFeedInfo = unfilteredFeedInfo;
    }

    public CompactMap<String, Modules> getModulesByRouteId() {
        return modulesByRouteId;
    }

    public CompactMap<String, Modules> getModulesByWebId() {
        return modulesByWebId;
    }

    public CompactMap<String, SLFeedModel> getLookupFeedModel() {
        return lookupFeedModel;
    }

    public boolean isPackagesLoaded() {
        return packagesLoaded;
    }

    public void setPackagesLoaded(boolean packagesLoaded) {
        this.packagesLoaded = packagesLoaded;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPushRegId() {
        return pushRegId;
    }

    public void setPushRegId(String pushRegId) {
        this.pushRegId = pushRegId;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Read by setConfig when it registers analytics providers, so it needs to be set before the
     * config is loaded.
     */
    public void setApplicationContext(Context context) {
        this.applicationContext = context;
    }
}
