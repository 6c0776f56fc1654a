/*
 * Static helpers that hold the app's authentication state and access rules. Login state lives in
 * shared preferences under AUTH_TOKEN, AUTH_ROLES and USER_NAME, with encrypted form defaults
 * under keys prefixed by AUTH_PREFERENCE, and populateTokens mirrors the token into the session's
 * generic dictionary; Joomla apps instead rely on a "joomlatoken" dictionary entry. Whether
 * something needs login comes from the global authEnabled flag plus a configured login action,
 * then from a module's or ancestor's requiresAuth flag or a feed template's requiresAuth option;
 * isAuthorized and the role checks decide access on top of that. The static authShown flag lets
 * only one auth screen launch until setAuthShown(false) is called.
 */
package com.evrorex.service.util;

import android.content.Intent;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.AuthAction;
import com.evrorex.service.config.transfer.AuthFieldSettings;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.builder.module.FeedAuthOnClickListener;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.IntentFactory;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.JoomlaHelper;
import com.evrorex.ui.helper.NotificationHelper;
import com.evrorex.ui.helper.VivoxHelper;
import com.evrorex.websocket.WebSocketClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthHelper {

    public static final String MODULE_TYPE_AUTH = "auth";
    public static final String AUTH_ROLES = "auth_roles";
    public static final String AUTH_TOKEN = "auth_token";
    public static final String USER_NAME = "user_name";
    /**
     * Prefix for stored per-form default values; the form name is appended to build the key.
     */
    public static final String AUTH_PREFERENCE = "AUTH_PREFERENCE_";
    public static final String WEBSOCKETCHARIDSKEY = "webSocketCharIdsKey";
    /**
     * Sent as postauthaction when the caller's own RequestInfo travels with the auth screen.
     */
    public static final String AUTH_PASS_REQUEST_INFO = "passRequestInfo";

    public final static String AUTH_MODE_LOGIN = "login";
    public final static String AUTH_MODE_REGISTER = "registration";
    public final static String AUTH_MODE_FORGOT_PASSWORD = "forgotPassword";

    /**
     * Set by showAuth and cleared only through setAuthShown, so after the auth screen finishes a
     * caller must reset it or every later showAuth call does nothing.
     */
    private static boolean authShown = false;

    public static void showAuth(BaseActivity baseActivity, String authMode, String postAuthAction) {
        if (!authShown) {
            try {
                // Set before the intent is built, so if launching throws the flag still stays
                // true.
                authShown = true;
                final Modules module = Session.getInstance().getCurrentModule();
                final Intent intent = IntentFactory.getAuthActivity();
                CompactMap<String, String> extraFields = new CompactMap<String, String>();
                extraFields.put("authmode", authMode);
                extraFields.put("postauthaction", postAuthAction);
                RequestInfo requestInfo = new RequestInfo(module, SLNavigationLocation.unknown, extraFields);
                intent.putExtra("requestInfo", requestInfo);

                // Request code 100 identifies the auth screen's result to the launching activity.
                baseActivity.startActivityForResult(intent, 100);

            } catch (Exception e) {
                Log.e("showAuth", e.getMessage(), e);
            }
        }
    }

    public static void showAuth(BaseActivity baseActivity, String authMode, RequestInfo requestInfo) {
        if (!authShown) {
            try {
                authShown = true;
                // Mutates the caller's RequestInfo so the auth screen receives the mode and the
                // pass-through marker alongside the original request.
                requestInfo.setExtraValue("authmode", authMode);
                requestInfo.setExtraValue("postauthaction", AUTH_PASS_REQUEST_INFO);

                final Intent intent = IntentFactory.getAuthActivity();
                intent.putExtra("requestInfo", requestInfo);
                baseActivity.startActivityForResult(intent, 100);

            } catch (Exception e) {
                Log.e("showAuth", e.getMessage(), e);
            }
        }
    }

    public static String getUserName() {
        return IOHelper.getSharedPreferences(USER_NAME, "");
    }

    public static String getAuthToken() {
        return IOHelper.getSharedPreferences(AUTH_TOKEN, "");
    }

    public static boolean isLoggedIn() {
        boolean isLoggedIn;
        // Joomla apps count as logged in when the dictionary holds a non-null "joomlatoken", as
        // AuthAsyncTask stores it; the saved token is not consulted.
        if (JoomlaHelper.isJoomla()) {
            isLoggedIn = Session.getInstance().getConfig().getSettings().getGenericDictionary().containsKey("joomlatoken") && Session.getInstance().getConfig().getSettings().getGenericDictionary().get("joomlatoken") != null;
        } else {
            String authToken = IOHelper.getSharedPreferences(AUTH_TOKEN, "");
            // A token such as "abc" passes, while "" or any text containing "empty token" does
            // not.
            isLoggedIn = (authToken.length() > 0) && (!(authToken.indexOf("empty token") != -1));

            // PS2 apps also need to be logged into the websocket.
            if (Session.getInstance().isPs2App()) {
                // The session flag is set by finalizeLogin once a character is selected and
                // cleared by logout.
                isLoggedIn = isLoggedIn ? Session.getInstance().isLoggedId() : false;
            }
        }

        return isLoggedIn;
    }

    public static void logout(BaseActivity baseActivity, Modules module) {
        // Read before the token and preferences are cleared so the analytics event at the end
        // still carries the name.
        String userName = getUserName();

        // Check to see if you're logged to vivox, if so, log out.
        if (VivoxHelper.getInstance().isInChat()) {
            VivoxHelper.getInstance().quit();
        }

        if (JoomlaHelper.isJoomla()) {
            Session.getInstance().getConfig().getSettings().getGenericDictionary().remove("joomlatoken");
        }

        // Cleared before populateTokens so that call removes "token" and "authToken" from the
        // dictionary.
        IOHelper.writeSharedPreferences(AuthHelper.AUTH_TOKEN, "");

        // Check to see if this is disabled.
        Boolean disablePurgingAuthFormOnLogout = Session.getInstance().getConfig().getSettings().getDisablePurgingAuthFormOnLogout();
        // A missing setting counts as not disabled, so stored form defaults are purged unless it
        // is explicitly true.
        if (disablePurgingAuthFormOnLogout == null || !disablePurgingAuthFormOnLogout.booleanValue()) {
            IOHelper.deleteSharedPreferences(AuthHelper.AUTH_PREFERENCE);
        }

        populateTokens();

        CookieHelper.getInstance().deleteCookies();
        invalidateSettings(module);
        UserHelper.removeUserPreference();
        UserHelper.removeCharSettings();

        Session.getInstance().setLoggedId(false);

        AnalyticsHelper.logEvent(baseActivity, "User", "Logout", userName);
    }

    public static void invalidateSettings(Modules module) {
        // Route clearing happens only inside this branch, so a module without
        // onLogOutInvalidateFeeds clears no routes either.
        if (module.getGenericDictionary().containsKey("onLogOutInvalidateFeeds")) {
            // Start by clearing the cache for these items.
            String[] settings =  String.valueOf(module.getGenericDictionary().get("onLogOutInvalidateFeeds")).split("\\,");

            // A value such as "news,events" clears the cached URLs of feeds "news" and "events";
            // ids are not trimmed, so "news, events" looks up " events". Ids absent from the
            // configured feeds are skipped.
            for (String settingId : settings) {
                CacheSettings cacheSettings = new CacheSettings(settingId, 60);
                if (Session.getInstance().getConfig().getFeeds().containsKey(settingId)) {
                    SLFeedModel feed = Session.getInstance().getConfig().getFeeds().get(settingId);
                    if (feed != null) {
                        ConfigService.getInstance().clearCache(feed.getUrl(), cacheSettings);
                    }
                }
            }

            // How about the routes?
            String routeValues = (module.getGenericDictionary().get("onLogOutClearMemoryOnRoutes") == null ? "" : String.valueOf(module.getGenericDictionary().get("onLogOutClearMemoryOnRoutes")));
            // With no route setting the string is empty, and split yields one empty id, which is
            // still passed to invalidateRoute.
            String[] routeIds = routeValues.split("\\,");

            for (String routeId : routeIds) {
                ConfigService.getInstance().invalidateRoute(routeId);
            }

        }

    }

    public static ArrayList<String> getRoles() {
        String roleValue = IOHelper.getSharedPreferences(AUTH_ROLES, "");
        // A stored value "Admin, Editor " becomes ["admin", "editor"]; an empty preference yields
        // a list holding one empty string.
        ArrayList<String> roles = new ArrayList<String>(Arrays.asList(roleValue.toLowerCase().trim().split("\\s*,\\s*")));

        return roles;
    }

    public static boolean hasRoles(String moduleRoles) {
        // Any '&' makes every listed role required; otherwise any '|' needs only one; an
        // expression with neither is treated as match-all. If both appear, match-all wins because
        // it is tested first. With stored roles "editor", "admin | editor" returns true and "admin
        // & editor" returns false.
        boolean matchAll = moduleRoles.contains("&");
        boolean matchAny = moduleRoles.contains("|");

        // Both sides are lowercased, so comparison with getRoles ignores case; whitespace around
        // the separators is dropped.
        List<String> authRoles = Arrays.asList( moduleRoles.toLowerCase().trim().split("\\s*[\\&\\|]\\s*"));
        boolean result = false;

        // Match all is the default.
        if (!matchAll && !matchAny) {
            matchAll = true;
        }

        ArrayList<String> availableRoles = getRoles();

        if (matchAll) {
            for (String role : authRoles) {
                // Empty pieces, as from "admin &", are skipped rather than required.
                if (role != null && role.trim().length() > 0) {
                    if (!availableRoles.contains(role)) {
                        // Get out. Stop. Not matched.
                        return result;
                    }
                }
            }

            // If it's still here, we matched all the roles;
            result = true;

        } else if (matchAny) {

            for (String role: authRoles) {
                // As soon as you find a match, break and count it so we'll have a match.
                if (availableRoles.contains(role)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public static boolean authActionExists(String actionName) {
        Settings configSettings = Session.getInstance().getConfig().getSettings();
        // Null settings or null auth action settings mean no action exists.
        return  (configSettings != null && configSettings.getAuthActionSettings() != null && configSettings.getAuthActionSettings().getAuthActions().containsKey(actionName));
    }

    public static void routeAuthRequestInfo(BaseActivity activity, RequestInfo requestInfo) {
        final boolean remoteAuthMode = AuthHelper.authActionExists(AuthHelper.AUTH_MODE_LOGIN);

        if (remoteAuthMode) {
            ((ABApplication) activity.getApplication()).playContextMedia("UI_INTERFACE_LOADOUT_OPEN");

            String message =  ConfigHelper.localize("please_log_in_message");
            NotificationHelper.shortToast(message);
            // Nothing happens when no login action is configured.
            AuthHelper.showAuth(activity, AuthHelper.AUTH_MODE_LOGIN, requestInfo);
        }
    }

    public static void routeAuth(final BaseActivity baseActivity, View btn, final Modules module) {

        // Default handler: a logged-in user without access gets a toast, and any other click
        // requests the module through RequestProcessor.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ABApplication) baseActivity.getApplication()).playContextMedia("UI_INTERFACE_LOADOUT_OPEN");
                if (AuthHelper.isLoggedIn() && !AuthHelper.isAuthorized(module)) {
                    NotificationHelper.longToast(ConfigHelper.localize("insufficient_access_level_message"));
                    return;
                }
                RequestInfo requestInfo = new RequestInfo(module, SLNavigationLocation.unknown);
                RequestProcessor.getInstance().request(baseActivity, requestInfo);
            }
        });

        // Each later setOnClickListener call replaces the handler above, so local passcode mode
        // takes precedence over remote mode and both override the default.
        boolean localAuthMode = false;
        if (Session.getInstance().getConfig().getSettings().getAuthPasscode() != null) {
            localAuthMode = true;
        }

        final boolean remoteAuthMode = AuthHelper.authActionExists(AuthHelper.AUTH_MODE_LOGIN);

        /*
            Local authentication module. This ensures that proper authentication has passed to ensure that you are allowed to
            continue
        */
        if (localAuthMode) {
            // The stored passcode must be non-blank and equal the configured one for the default
            // handler to stay in place.
            String authPasscode = IOHelper.getSharedPreferences("AuthPasscode", "");

            // Passed the authentication.
            if (authPasscode != null && authPasscode.trim().length() != 0 && authPasscode.equals(Session.getInstance().getConfig().getSettings().getAuthPasscode())) {

            } else {
                btn.setOnClickListener(new FeedAuthOnClickListener(baseActivity, module));
            }

        } else if (remoteAuthMode) {
            if (!AuthHelper.isLoggedIn()) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((ABApplication) baseActivity.getApplication()).playContextMedia("UI_INTERFACE_LOADOUT_OPEN");
                        String message =  ConfigHelper.localize("please_log_in_message");
                        NotificationHelper.shortToast(message);
                        // The "module:" plus module id string is passed as the post-auth action,
                        // naming the module the click was for.
                        AuthHelper.showAuth(baseActivity, AuthHelper.AUTH_MODE_LOGIN, "module:" + module.getModuleId());
                    }
                });
            }
        }
    }

    public static void finalizeLogin() {
        Map<String, Object> userCharSettings = UserHelper.getCharSettings();

        // Make sure you have a character id before selecting it.
        if (userCharSettings.containsKey("id")) {
            // Concatenation turns the stored id, whatever its type, into text.
            String charId = userCharSettings.get("id") + "";
            if (charId != null && charId.trim().length() > 0) {
                // Tell the websocket service which character was selected.
                WebSocketClient.getInstance().send("{\"service\":\"push\",\"action\":\"selectCharacter\",\"characterId\":\"" + charId + "\"}");
                // Only after the selection is sent does isLoggedIn report true for PS2 apps.
                Session.getInstance().setLoggedId(true);
            }
        }
    }

    public static boolean isAuthShown() {
        return AuthHelper.authShown;
    }

    public static void setAuthShown(boolean authShown) {
        AuthHelper.authShown = authShown;
    }

        /**
         * Reverses encryptDefaultAuthValue: Base64-decode the stored string, then decrypt it. A
         * missing or blank entry is returned as stored; a decryption failure yields "".
         */
        public static String decryptDefaultAuthValue(AuthFieldSettings authFieldSettings) {
        // Let's see if we have a default present here. We can serialize it to the disk.
        String encValue = IOHelper.getSharedPreferences(AuthHelper.AUTH_PREFERENCE + authFieldSettings.getFormName(), "");
        String defaultValue = encValue;

        if (encValue != null && encValue.trim().length() > 0) {
            // Path to decrypt this again.
            byte[] val1 = encValue.getBytes();
            String encValue2 = new String(Base64.decode(val1, Base64.DEFAULT));
            defaultValue = "";
            try {
                defaultValue = SimpleCrypto.decrypt("ENCRYPTION_KEY_PLACEHOLDER", encValue2);
            } catch (Exception ex) {
            }
        }

        return defaultValue;
    }

    /**
     * Encrypts, then Base64-encodes, and stores under AUTH_PREFERENCE plus name. If encryption
     * throws, the plain value is Base64-encoded and stored instead.
     */
    public static void encryptDefaultAuthValue(String name, String value) {
        String encValue = value;

        try {
            encValue = SimpleCrypto.encrypt("ENCRYPTION_KEY_PLACEHOLDER", value);
        } catch (Exception ex) {

        }

        String encValue2 = new String(Base64.encode(encValue.getBytes(), Base64.DEFAULT));
        IOHelper.writeSharedPreferences(AuthHelper.AUTH_PREFERENCE + name, encValue2);
    }

    // Passes the tokens into the generic dictionary map.
    public static void populateTokens() {
        String authToken = getAuthToken();

        // If we have a token, add it into its appropriate spot in the generic dictionary.
        if (authToken != null && authToken.trim().length() > 0) {
            // Both keys receive the same token; a blank token removes both, so templates never
            // keep a value left from an earlier login.
            Session.getInstance().getConfig().getSettings().getGenericDictionary().put("token", authToken);
            Session.getInstance().getConfig().getSettings().getGenericDictionary().put("authToken", authToken);
        } else {
            Session.getInstance().getConfig().getSettings().getGenericDictionary().remove("token");
            Session.getInstance().getConfig().getSettings().getGenericDictionary().remove("authToken");
        }
    }

    /**
     * The configured usernameParameter, trimmed, comes first, then fixed names; AuthAsyncTask
     * tests parameter names for containing any of these ignoring case, so "name" alone also
     * matches "username" or "firstname".
     */
    public static ArrayList<String> getUserIdKeys(AuthAction authSettings) {
        // A quick and dirty method to return identity fields
        ArrayList<String> userNameFields = new ArrayList<String>();
        if (authSettings.getUsernameParameter() != null && authSettings.getUsernameParameter().trim().length() > 0) {
            userNameFields.add(authSettings.getUsernameParameter().trim());
        }

        userNameFields.add("username");
        userNameFields.add("email");
        userNameFields.add("login");
        userNameFields.add("user");
        userNameFields.add("name");

        return userNameFields;
    }

    // Checks the global authEnabled parameter as well as the existence of the
    // login action.
    public static boolean isAuthEnabled() {
        // A null authEnabled counts as disabled.
        boolean isAuthEnabled = Session.getInstance().getConfig().getSettings().getAuthEnabled() != null
                && Session.getInstance().getConfig().getSettings().getAuthEnabled() == true
                && authActionExists(AUTH_MODE_LOGIN);
        return isAuthEnabled;
    }

    // Determines if authentication is enabled for a given module.
    public static boolean isAuthEnabledForModule(Modules module) {
        boolean isAuthEnabled = false;

        if (module != null) {
            // A null module is never auth-enabled. Only an explicit TRUE counts, and a module
            // inherits the requirement from any ancestor that sets it, so the child of a protected
            // section is protected even when its own flag is false or null.
            if (isAuthEnabled() && Boolean.TRUE.equals(module.getRequiresAuth())) {
                isAuthEnabled = true;
            } else if (isAuthEnabled()) {  // Check to see if authentication applies to the tree of the module.
                // You default to false if something isn't set here.
                Modules parent = module.getParent();
                while (parent != null) {
                    if (Boolean.TRUE.equals(parent.getRequiresAuth())) {
                        isAuthEnabled = true;
                        break;
                    }

                    parent = parent.getParent();
                }
            }
        }

        return isAuthEnabled;
    }

    public static boolean isAuthEnabledForFeedStory(FeedStoryModel feedStory, SLTemplateModel templateModel) {
        boolean result = false;

        if (feedStory != null && feedStory.getData() != null && isAuthEnabled() && templateModel != null && !ConvertHelper.isEmpty(templateModel.getOptions().getRequiresAuth())) {
            // Parse out the information from the story.
            final Map<String,String> dictionary = new HashMap<String, String>(feedStory.getData());

            // The option is a template resolved against the story's data, so each story decides
            // separately; it counts only if it resolves to "true", "1" or "yes" in any case.
            String requiresAuth = TemplateParser.getInstance().parse(templateModel.getOptions().getRequiresAuth(), dictionary);
            result = !ConvertHelper.isEmpty(requiresAuth) && (requiresAuth.equalsIgnoreCase("true") || requiresAuth.equalsIgnoreCase("1") || requiresAuth.equalsIgnoreCase("yes")) ;
        }

        return result;
    }

    public static boolean isAuthorized(Modules module) {
        boolean result = false;

        if (module != null) {
            // Modules without auth are open to everyone; with auth the user must be logged in and,
            // if requiresRoles is non-blank, satisfy hasRoles. A logged-out user is always denied.
            if (!AuthHelper.isAuthEnabledForModule(module)) {
                result = true;
            } else if (AuthHelper.isLoggedIn()) {
                // OK, now check the roles.
                if (module.getRequiresRoles() != null && module.getRequiresRoles().trim().length() > 0) {
                    result = AuthHelper.hasRoles(module.getRequiresRoles());
                } else {
                    result = true;
                }
            }
        }

        return result;
    }

    public static boolean isModuleVisibleForAuthorization(Modules module) {

        boolean auth = AuthHelper.isAuthEnabledForModule(module);
        boolean visibility = true;

        if (!auth) {
            visibility = true;
        } else {
            // Check to see if we don't display unless authorized.
            boolean hideUnlessAuthorized = module.getGenericDictionary() != null && ConvertHelper.stringToBoolean(String.valueOf(module.getGenericDictionary().get("hideIfNotAuthorized")), false);

            // Only when auth applies and the module's hideIfNotAuthorized entry reads as true does
            // visibility depend on isAuthorized; otherwise the module is shown.
            if (!hideUnlessAuthorized) {
                visibility = true;
            } else {
                // Check roles.
                visibility = AuthHelper.isAuthorized(module);
            }
        }

        return visibility;
    }

    public static boolean isAuthorizedForFeedStory(FeedStoryModel feedStory,  SLTemplateModel templateModel) {
        boolean result = true;
        boolean isAuthEnabledFeedStory = AuthHelper.isAuthEnabledForFeedStory(feedStory, templateModel);

        // If auth isn't enabled for the feedstory, you're fine. Otherwise you must be logged in and, if roles are set, have them.
        if (isAuthEnabledFeedStory) {
            if (!AuthHelper.isLoggedIn()) {
                result = false;
            } else if (!ConvertHelper.isEmpty(templateModel.getOptions().getRequiredRoles())) {
                // If no roles are required after parsing, then by default, you're fine.
                String requiredRoles = TemplateParser.getInstance().parse(templateModel.getOptions().getRequiredRoles(), new HashMap<String, String>(feedStory.getData()));

                // Required roles are a template over the story data too; if they resolve to empty,
                // being logged in is enough.
                if (!ConvertHelper.isEmpty(requiredRoles)) {
                    boolean hasRoles = AuthHelper.hasRoles(requiredRoles);
                    if (!hasRoles) {
                        result = false;
                    }
                }
            }
        }

        return result;
    }
}
