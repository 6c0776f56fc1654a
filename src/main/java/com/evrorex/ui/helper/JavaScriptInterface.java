/*
 * Bridges calls from JavaScript in a hosted web page to the app's native actions. Each annotated
 * method receives one string, usually a slash-separated path, splits or cleans it, and hands the
 * pieces to ActionHandler, VideoDetailBuilder or the session's current module. The activity and
 * web view given at construction are shared by every call. The activity is the context for each
 * action, and the web view is only read for its scroll position. Apart from performAction, every
 * method hands its work on directly, on whatever thread the bridge calls it from.
 */
package com.evrorex.ui.helper;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.ui.builder.module.ABWebViewClient;
import com.evrorex.ui.builder.module.ActionHandler;
import com.evrorex.ui.builder.module.VideoDetailBuilder;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;

/**
 * JavascriptInterface - It is used to access custom java code from within the web page hosted in webview.
 * method of this class is exposed to javascript.
 * Add @JavascriptInterface annotation to the java methods to expose them to JavaScript.
 *
 * eg: evrorex.performAction(this)
 */
public class JavaScriptInterface {

    /**
     * Context for every delegated action; performAction also uses it to reach the UI thread.
     */
    private BaseActivity baseActivity;
    /**
     * May be null; the methods read its scroll offset only after checking for that.
     */
    private WebView webView;

    public JavaScriptInterface(BaseActivity baseActivity, WebView webView) {
        this.baseActivity = baseActivity;
        this.webView = webView;
    }

    /**
     * Process different actions based on url
     */
    public static void handleEvroRexUrl(String url, BaseActivity baseActivity, WebView webView) {
        // Routes the url through the shared ActionHandler, with the session's current module as
        // the source module.
        ActionHandler.getInstance().handleAction(baseActivity, Session.getInstance().getCurrentModule(), url);
    }

    @JavascriptInterface
    public void createNewModule(String url) {
        // Needs at least seven segments: the first one, a reference path rebuilt from every middle
        // segment, then the last five as separate arguments. For "a/b/c/d/e/f/g/h" (8 parts) the
        // loop runs i = 1..2 and gives "b/c", while d, e, f, g and h fill the last five slots.
        // Shorter input does nothing.
        String[] params = url.split("/");

        if (params.length > 6) {
            StringBuilder referenceUrl = new StringBuilder();

            // The upper bound length - 5 stops before the five trailing segments, and the
            // separator goes only between joined parts, never in front of the first.
            for (int i = 1; i < params.length - 5; i++) {
                if (i > 1)
                    referenceUrl.append("/");
                referenceUrl.append(params[i]);
            }

            ActionHandler.createNewModule(
                    baseActivity,
                    params[0],
                    referenceUrl.toString(),
                    params[params.length - 5],
                    params[params.length - 4],
                    params[params.length - 3],
                    params[params.length - 2],
                    params[params.length - 1]
            );
        }
    }

    @JavascriptInterface
    public void pushModule(final String url) {
        // A null url is ignored; otherwise every segment goes to pushModule unchanged.
        if (url != null) {
            String[] params = url.split("/");
            ActionHandler.pushModule(baseActivity, params);
        }
    }

    @JavascriptInterface
    public void pullFromModule(final String url) {
        if (webView != null) {
            // Records the current vertical scroll under the current story key before navigation is
            // handed off.
            ABWebViewClient.saveOffset(ABWebViewClient.getStoryKey(), webView.getScrollY());
        }

        ActionHandler.pullFromModule(baseActivity, url);
    }

    @JavascriptInterface
    public void pushDetail(final String url) {
        if (webView != null) {
            ABWebViewClient.saveOffset(ABWebViewClient.getStoryKey(), webView.getScrollY());
        }

        ActionHandler.pullFromModule(baseActivity, url);
    }

    @JavascriptInterface
    public void addCalendarEvent(String param) {
        ActionHandler.addCalendarEvent(baseActivity, param);
    }

    @JavascriptInterface
    public void launchSurvey(final String url) {
        ActionHandler.launchSurvey(baseActivity, url);
    }

    @JavascriptInterface
    public void launchForm(final String url) {
        ActionHandler.launchForm(baseActivity, Session.getInstance().getCurrentModule(), url);
    }

    @JavascriptInterface
    public void twitterRetweet(final String url) {
        ActionHandler.twitterRetweet(baseActivity, url);
    }

    @JavascriptInterface
    public void twitterReply(final String url) {
        ActionHandler.twitterReply(baseActivity, url);
    }

    @JavascriptInterface
    public void twitterFollow(final String url) {
        ActionHandler.twitterFollow(baseActivity, url);
    }

    @JavascriptInterface
    public void playMedia(final String mediaFileName) {
        ActionHandler.playMedia(baseActivity, mediaFileName);
    }

    @JavascriptInterface
    public void executeUrl(final String url) {
        String[] params = url.split("/");
        ActionHandler.executeUrl(baseActivity, params);
    }

    @JavascriptInterface
    public void playandroidvideo(final String fileName) {
        VideoDetailBuilder.getInstance().routeTo(baseActivity, Session.getInstance().getCurrentModule(), fileName);
    }

    @JavascriptInterface
    public void popoverModule(final String url) {

        String[] params = url.split("/");
        // Needs at least two segments; any segments after the second are dropped.
        if (params.length > 1) {
            ActionHandler.popoverModule(baseActivity, params[0], params[1]);
        }
    }

    @JavascriptInterface
    public void launchReviewPrompt(final String url) {
        ActionHandler.launchReviewPrompt(baseActivity);
    }

    @JavascriptInterface
    public void performAction(final String actionUrl) {
        // Validations
        if (actionUrl == null || actionUrl.trim().length() < 1)
            return;

        // Process
        String name = actionUrl;

        // Only a string with the full "javascript:evrorex.performAction('...')" wrapper is
        // unwrapped. The prefix is removed, then the lazy regex keeps the text before each "')",
        // so "javascript:evrorex.performAction('share')" becomes "share". Any other string passes
        // through as it is.
        if (name.indexOf("javascript:evrorex.performAction('") == 0 && name.endsWith("')")) {
            name = name.replace("javascript:evrorex.performAction('", "");
            name = name.replaceAll("(.*?)'\\)", "$1");
        }

        // bridge calls come on the WebView's own thread; actions build views
        final String action = name;
        baseActivity.runOnUiThread(new Runnable() {
            public void run() {
                // No module is given here, unlike handleEvroRexUrl, which passes the session's
                // current module.
                ActionHandler.getInstance().handleAction(baseActivity, null, action);
            }
        });
    }

    @JavascriptInterface
    public void confirm(final String url) {

        Log.e("confirm", url);

        if (url != null) {
            String[] params = url.split("/");
            // Splitting "/" on "/" yields an empty array, so this guard is needed before params[0]
            // is read.
            if (params.length >= 1) {
                Modules module = Session.getInstance().getModuleByRouteId(params[0]);

                // A first segment that names a known route pushes that module with all segments.
                // Otherwise only a three-segment url falls back to pullFromModule with the raw
                // string, and anything else is ignored.
                if (module != null) {
                    ActionHandler.pushModule(baseActivity, params);
                } else if (params.length == 3) {
                    ActionHandler.pullFromModule(baseActivity, url);
                }
            }

        }
    }

}
