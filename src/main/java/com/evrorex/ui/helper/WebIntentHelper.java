/*
 * Turns an incoming link URI into a request for one of the app's modules, chosen by the URI's
 * authority. A switchToDetail link names a route id plus a key name and value, a switchToModule
 * link names only a route id, and any other link carries a module's web id in its last path
 * segment, optionally followed by an item id. Before opening a module that requires sign-in, a
 * user who is not logged in is shown a toast and sent to the "login" auth action, with a resume
 * string that encodes the link. The method reports true whenever a module was found.
 */
package com.evrorex.ui.helper;

import android.net.Uri;
import android.util.Log;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;

import java.util.Arrays;
import java.util.List;

public class WebIntentHelper {

    /**
     * Created eagerly when the class loads; the private constructor allows no other instance.
     */
    private static WebIntentHelper instance = new WebIntentHelper();

    public static WebIntentHelper getInstance() {
        return instance;
    }

    private WebIntentHelper() {
    }

    /**
     * The same prefixes are written literally in the resume strings that performRoute hands to the
     * login screen.
     */
    public static final String UNIVERSE = "universe:";
    public static final String ROUTE = "route:";
    private static final String SWITCH_TO_DETAIL = "switchToDetail";
    private static final String SWITCH_TO_MODULE = "switchToModule";

    /**
     * Any exception during routing is logged and reported as false, so callers never see it.
     */
    public boolean routeWebIntent(BaseActivity activity, Uri uri) {
        boolean routed = false;
        try {
            routed = performRoute(activity, uri);
        } catch (Exception ex) {
            Log.e("routeWebIntent", ex.getMessage(), ex);
        }
        return routed;
    }

    /**
     * Returns false for a null uri or activity, a wrong segment count, or an unknown id. Otherwise
     * it returns true, whether the module was opened or the user was sent to log in.
     */
    private boolean performRoute(BaseActivity activity, Uri uri) {

        boolean routed = false;
        if (uri!= null && activity != null) {
            List<String> path = uri.getPathSegments();

            if (SWITCH_TO_DETAIL.equals(uri.getAuthority())) {
                // For example, switchToDetail/news/articleId/42 gives route id "news", key name
                // "articleId" and key value "42"; any other segment count is ignored.
                if (path.size() == 3) {

                    String routeId = path.get(0);
                    String keyName = path.get(1);
                    String keyValue = path.get(2);

                    Modules module = Session.getInstance().getModuleByRouteId(routeId);
                    if (module != null) {
                        // The current module is set before the sign-in check, so it stays set even
                        // when the user is sent to log in.
                        Session.getInstance().setCurrentModule(module);
                        // Sign-in is demanded only when the module requires auth, the app defines
                        // a "login" auth action and the user is not logged in; a null requiresAuth
                        // counts as false.
                        if (Boolean.TRUE.equals(module.getRequiresAuth()) && AuthHelper.authActionExists("login") && !AuthHelper.isLoggedIn()) {
                            NotificationHelper.shortToast(ConfigHelper.localize("please_log_in_message"));
                            // For example, this gives the resume string "route:news:articleId:42".
                            AuthHelper.showAuth(activity, "login", "route:" + routeId + ":" + keyName + ":" + keyValue);
                        } else {
                            RequestInfo requestInfo = new RequestInfo(module, SLNavigationLocation.unknown);
                            requestInfo.setKeyName(keyName);
                            requestInfo.setKeyValue(keyValue);
                            RequestProcessor.getInstance().request(activity, requestInfo);
                        }
                        routed = true;
                    }
                }
            } else if (SWITCH_TO_MODULE.equals(uri.getAuthority())) {

                if (path.size() == 1) {

                    String routeId = path.get(0);

                    Modules module = Session.getInstance().getModuleByRouteId(routeId);
                    if (module != null) {
                        if (Boolean.TRUE.equals(module.getRequiresAuth()) && AuthHelper.authActionExists("login") && !AuthHelper.isLoggedIn()) {
                            NotificationHelper.shortToast(ConfigHelper.localize("please_log_in_message"));
                            AuthHelper.showAuth(activity, "login", "route:" + routeId);
                        } else {
                            // The current story is cleared before the module is requested.
                            Session.getInstance().setCurrentStory(0, null);
                            RequestInfo requestInfo = new RequestInfo(module, SLNavigationLocation.unknown);
                            RequestProcessor.getInstance().request(activity, requestInfo);
                        }
                        routed = true;
                    }
                }
            } else {

                if (path.size() > 0) {

                    // The last segment of the path is taken; any earlier segments are ignored.
                    String moduleId = path.get(path.size() - 1);
                    String feedId = "";

                    // the last segment is "<webId>-<itemId>", where the item id may itself contain dashes
                    if(moduleId.contains("-")) {
                        // For example, "news-ab-12" splits into "news", "ab" and "12", giving
                        // module id "news" and item id "ab-12". "news-" splits into "news" alone,
                        // because split drops trailing empty strings, so the item id stays empty.
                        String[] values = moduleId.split("-");
                        moduleId = values[0];
                        values = Arrays.copyOfRange(values, 1, values.length);

                        StringBuilder sb = new StringBuilder();
                        for(int i = 0; i < values.length; i++) {
                            if(i == values.length - 1) {
                                sb.append(values[i]);
                            }
                            else {
                                sb.append(values[i] + "-");
                            }
                        }

                        feedId = sb.toString();
                    }

                    // A module found with an empty item id falls through to the module-level
                    // branch below.
                    Modules module = Session.getInstance().getModuleByWebId(moduleId);
                    if (module != null && !ConvertHelper.isEmpty(feedId)) {
                        if (Boolean.TRUE.equals(module.getRequiresAuth()) && AuthHelper.authActionExists("login") && !AuthHelper.isLoggedIn()) {
                            NotificationHelper.shortToast(ConfigHelper.localize("please_log_in_message"));
                            // For example, this gives the resume string
                            // "universe:news:universeItemId:ab-12".
                            AuthHelper.showAuth(activity, "login", "universe:" + moduleId + ":" + "universeItemId" + ":" + feedId);
                        } else {
                            RequestInfo requestInfo = new RequestInfo(module, SLNavigationLocation.unknown);
                            requestInfo.setKeyName("universeItemId");
                            requestInfo.setKeyValue(feedId);
                            RequestProcessor.getInstance().request(activity, requestInfo);
                        }
                        routed = true;
                    }
                    // A link without an item opens the module at its top level.
                    else if (module != null) {
                        if (Boolean.TRUE.equals(module.getRequiresAuth()) && AuthHelper.authActionExists("login") && !AuthHelper.isLoggedIn()) {
                            NotificationHelper.shortToast(ConfigHelper.localize("please_log_in_message"));
                            AuthHelper.showAuth(activity, "login", "universe:" + moduleId);
                        } else {
                            Session.getInstance().setCurrentStory(0, null);
                            RequestInfo requestInfo = new RequestInfo(module, SLNavigationLocation.unknown);
                            RequestProcessor.getInstance().request(activity, requestInfo);
                        }
                        routed = true;
                    }
                }
            }
        }
        return routed;
    }
}
