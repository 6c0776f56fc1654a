/*
 * Builds and drives a swipeable camera viewer in which each saved camera bookmark becomes one page
 * of a view flipper, and only the page on screen is actually streaming. build sets up the layout
 * or a detail fragment, and executeCameraViewBuilder wires the add and edit buttons to the camera
 * editor dialog, whose callbacks save or delete bookmarks and then call repopulate to rebuild
 * every page. loadCameraView looks up the vendor/model entry for a bookmark and shows it either as
 * generated HTML in a WebView or as an RTSP stream in a VideoView. A single static ResourceLoader
 * is shared by all pages, receives a snapshot callback from the page script roughly once a second
 * and owns the recording state. Toolbar visibility is re-evaluated ten seconds after each display
 * or touch.
 */
package com.evrorex.ui.builder.module;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.Bookmark;
import com.evrorex.service.config.transfer.ButtonInfo;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.builder.module.camera.CameraEditorBuilder;
import com.evrorex.ui.builder.module.camera.CameraWebViewClient;
import com.evrorex.ui.builder.module.camera.ResourceLoader;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.fragments.EmptyNavigationFragment;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.NotificationHelper;
import com.evrorex.ui.views.ABViewFlipper;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.VideoView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CameraViewBuilder {

    /**
     * Query parameter names appended to snapshot.cgi URLs; buildWebView also checks for them
     * case-insensitively so that credentials already in the URL are left untouched.
     */
    private static final String PARAM_PWD = "pwd";
    private static final String PARAM_USER = "user";

    /**
     * Eagerly created singleton; the private constructor below keeps it the only instance,
     * although most entry points are static and never use it.
     */
    private static CameraViewBuilder instance = new CameraViewBuilder();
    /**
     * Shared by every camera page: it is the OnResourceLoaded callback for whichever page is
     * loaded and holds the recording state, so loading a new page must stop and detach it first
     * (see the public loadCameraView).
     */
    private static ResourceLoader resourceLoader = new ResourceLoader();

    /**
     * Values compared case-insensitively with the bookmark camera data "type" field; JPEG adds a
     * polling reload script, while MJPEG and WEBPAGE load the URL directly instead of the
     * generated HTML.
     */
    private static String SL_CAMTYPE_JPEG = "1";
    private static String SL_CAMTYPE_MJPEG = "2";
    private static String SL_CAMTYPE_WEBPAGE = "3";

    private CameraViewBuilder(){

    }

    /**
     * Gets the singleton instance of CameraViewBuilder.
     *
     * @return The singleton instance of CameraViewBuilder.
     */
    public static CameraViewBuilder getInstance(){
        return instance;
    }

    /**
     * Builds a camera client view
     *
     * @param baseActivity The base activity
     * @param requestInfo The request information.
     * @throws com.evrorex.service.exceptions.ABSystemException If an error occurs
     */
    public void build(final BaseActivity baseActivity, final RequestInfo requestInfo) throws ABSystemException {
        // In the non-Holo path the layout is inflated straight into the activity and wired
        // synchronously; otherwise the same camera_viewer layout is hosted in a detail fragment
        // added through the action bar builder.
        if (ActionBarBuilder.getInstance().isHolo() == false){
            baseActivity.setContentView(R.layout.camera_viewer);

            executeCameraViewBuilder(baseActivity);
        } else {
            // Posted to the activity handler so the fragment transaction runs on the main thread
            // after the current call returns, not in the middle of build.
            baseActivity.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    final GenericDetailFragment detailFragment = new CameraViewDetailFragment();

                    detailFragment.init(requestInfo.getModule(), requestInfo.getNavLocation(), R.layout.camera_viewer);
                    ActionBarBuilder.getInstance().addNavigationFragment(baseActivity, new EmptyNavigationFragment(), detailFragment);
                }
            });
        }
    }

    /**
     * Must run after the camera_viewer layout is in place, since every view here is looked up by
     * id on the activity and buttonEdit, buttonAdd and the flipper are dereferenced without null
     * checks.
     */
    public static void executeCameraViewBuilder(final BaseActivity baseActivity){
        View background = baseActivity.findViewById(R.id.background);
        if (background != null) {
            ModuleBuilder.drawBackground(background, baseActivity);
        }

        final ABViewFlipper cameraFlipper = (ABViewFlipper) baseActivity.findViewById(R.id.camera_flipper);
        ModuleBuilder.drawBackground(cameraFlipper, baseActivity);

        final ImageButton buttonEdit = (ImageButton) baseActivity.findViewById(R.id.button_edit);
        final ImageButton buttonAdd = (ImageButton) baseActivity.findViewById(R.id.button_add);
        buttonEdit.setImageBitmap(ImageStatic.getInstance().getOptimizedImage("bicon-cogwheel-white.png", baseActivity));
        buttonAdd.setImageBitmap(ImageStatic.getInstance().getOptimizedImage("bicon-plus-sign-white.png", baseActivity));

        // Shared by both the add and the edit dialog: an empty uniqueId creates a new bookmark, a
        // non-empty one updates that bookmark.
        final CameraEditorBuilder.OnComplete onComplete = new CameraEditorBuilder.OnComplete() {
            @Override
            public void complete(BaseActivity baseActivity, Map<String, Object> answers, String uniqueId) {
                // saveAnswers returns the id actually stored, which is a newly generated one when
                // the dialog was opened from the add button.
                String savedUniqueId = saveAnswers(baseActivity, answers, uniqueId);

                // repopulate discards every page and loads only the first bookmark, so the loop
                // below is needed to jump back to the camera that was just edited or created.
                repopulate(baseActivity);

                // Finds the rebuilt page whose unique_id tag matches, makes it current, and then
                // loads it; loadCameraView always reads the flipper's current view, so
                // setDisplayedChild has to come first.
                for (int i = 0; i < cameraFlipper.getChildCount(); i++) {
                    View v = cameraFlipper.getChildAt(i);

                    String childUniqueId = v.getTag(R.string.unique_id).toString();
                    if (savedUniqueId.equalsIgnoreCase(childUniqueId)){
                        //Make camera current
                        cameraFlipper.setDisplayedChild(i);

                        //Load camera
                        loadCameraView(baseActivity, cameraFlipper, savedUniqueId);

                        break;
                    }
                }
            }
        };

        // Deleting rebuilds the pages, which leaves the first remaining camera displayed and
        // loaded.
        final CameraEditorBuilder.OnDelete onDelete = new CameraEditorBuilder.OnDelete() {
            @Override
            public void delete(BaseActivity baseActivity, String uniqueId) {
                deleteAnswers(baseActivity, uniqueId);

                repopulate(baseActivity);
            }
        };

        // Opens the editor with empty answers and an empty id, so completion creates a new
        // bookmark; passing null for onDelete gives the add dialog no delete action.
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraEditorBuilder.showEditDialog(baseActivity, new CompactMap<String, Object>(), "", onComplete, null);
            }
        });

        // Edits the camera on screen by reading its unique_id tag and reloading its bookmark from
        // storage; nothing happens when there are no pages or the bookmark is no longer stored.
        buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraFlipper.getChildCount() > 0){
                    String uniqueId = cameraFlipper.getCurrentView().getTag(R.string.unique_id).toString();
                    if (uniqueId != null && uniqueId.trim().length() > 0){
                        Bookmark bookmark = getBookmark(baseActivity, uniqueId);
                        if (bookmark != null){
                            CameraEditorBuilder.showEditDialog(baseActivity, bookmark.getStory().getData(), uniqueId, onComplete, onDelete);
                        }
                    }
                }
            }
        });

        // Builds the initial pages; this also enables or disables the edit button and shows the
        // "no cameras" text.
        repopulate(baseActivity);
    }

    /**
     * Ten seconds after each call, sets the current page's toolbar and the edit toolbar from
     * orientation: hidden in landscape, visible otherwise. Every call posts its own runnable
     * without cancelling earlier ones, so repeated touches queue several of these checks.
     */
    private static void scheduleToolbarRemoval(final BaseActivity baseActivity){
        baseActivity.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flipper and current view are looked up again at run time because the pages
                // may have been rebuilt or the activity content replaced during the delay.
                final ABViewFlipper cameraFlipper = (ABViewFlipper) baseActivity.findViewById(R.id.camera_flipper);
                if (cameraFlipper != null){
                    if (cameraFlipper.getCurrentView() != null){
                        final LinearLayout toolbarView = (LinearLayout) cameraFlipper.getCurrentView().findViewById(R.id.camera_toolbar_container);
                        final RelativeLayout toolbarEdit = (RelativeLayout) baseActivity.findViewById(R.id.toolbar_edit);

                        //Do not show toolbars when in landscape
                        if (Session.getInstance().getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            toolbarView.setVisibility(View.INVISIBLE);
                            toolbarEdit.setVisibility(View.INVISIBLE);
                        } else {
                            toolbarView.setVisibility(View.VISIBLE);
                            toolbarEdit.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }, 10000);
    }


    /**
     * Rebuilds the flipper from scratch, one inflated camera_layout per stored camera bookmark, in
     * the order BookmarkHelper returns them. Every page first shows the loading HTML, and only the
     * first one is actually loaded, which keeps a single stream active at a time.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void repopulate(final BaseActivity baseActivity){
        final ABViewFlipper cameraFlipper = (ABViewFlipper) baseActivity.findViewById(R.id.camera_flipper);
        if (cameraFlipper != null) {
            // Dropping all children also drops their WebViews, so nothing from a previous build
            // keeps loading into views that are no longer shown.
            cameraFlipper.removeAllViews();

            // Runs when a fling transition ends: it loads the page now showing and puts the
            // loading HTML back on every other page, stopping their streams.
            OnEndProgressCallBackListener callback = new OnEndProgressCallBackListener() {
                @Override
                public void onProgressEnd() {
                    // Tags are set with bookmark unique ids below, so this cast matches what
                    // repopulate stores.
                    String uniqueId = (String) cameraFlipper.getCurrentView().getTag(R.string.unique_id);
                    loadCameraView(baseActivity, cameraFlipper, uniqueId);

                    for (int i = 0; i < cameraFlipper.getChildCount(); i++) {
                        View v = cameraFlipper.getChildAt(i);

                        String childUniqueId = v.getTag(R.string.unique_id).toString();
                        if (uniqueId.equalsIgnoreCase(childUniqueId) == false){
                            WebView webView = (WebView)v.findViewById(R.id.webview);
                            showLoadingView(webView);
                        }
                    }
                }
            };

            //Bind Fling Gesture Handler to camera view flipper
            final GestureDetector gestureDetector = new GestureDetector(baseActivity, new FlingGestureHandler(baseActivity, cameraFlipper, callback));

            // Every touch first re-shows the toolbars and restarts the ten second timer, then
            // hands the event to the fling detector.
            View.OnTouchListener gestureListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    reactivateToolbar(baseActivity);

                    return gestureDetector.onTouchEvent(event);
                }
            };
            cameraFlipper.setOnTouchListener(gestureListener);

            //Add a camera for each saved bookmark
            LayoutInflater layoutInflater = (LayoutInflater) baseActivity.getSystemService(baseActivity.LAYOUT_INFLATER_SERVICE);

            // Reads all stored bookmarks and keeps only camera ones; the same list drives the edit
            // button state, the page count and the "no cameras" text.
            final List<Bookmark> bookmarks = BookmarkHelper.filterBookmarks(BookmarkHelper.getBookmarks(baseActivity), BookmarkType.camera);

            ImageButton buttonEdit = (ImageButton) baseActivity.findViewById(R.id.button_edit);
            // With zero cameras there is nothing to edit, so the button is disabled here and
            // hidden further down.
            buttonEdit.setEnabled(bookmarks.size() > 0);

            // Counts pages so that only the first bookmark (count 0) triggers loadCameraView.
            int count = 0;
            for (Bookmark bookmark : bookmarks) {
                View cameraView = layoutInflater.inflate(R.layout.camera_layout, null);

                WebView webView = (WebView)cameraView.findViewById(R.id.webview);
                webView.setClickable(false);
                webView.setLongClickable(false);

                // Swiping only makes sense with two or more pages; with one page the WebView gets
                // the toolbar-only listener set further down instead.
                if (bookmarks.size() <= 1){
                    webView.setOnTouchListener(null);
                } else {
                    webView.setOnTouchListener(gestureListener);
                }

                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

                //Bypass the web cache
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

                // Lets the generated HTML, which is loaded without a real origin on older
                // platforms, reach other URLs; on API 16 and later the setters are called inside a
                // try so any exception leaves the page building intact.
                if (Build.VERSION.SDK_INT >= 16) {
                    //Not available before API 16
                    try {
                        webSettings.setAllowFileAccessFromFileURLs(true);
                        webSettings.setAllowUniversalAccessFromFileURLs(true);
                    } catch (Exception ex) {

                    }
                }

                TextView name = (TextView) cameraView.findViewById(R.id.camera_name);
                // Expects every camera bookmark to carry a "name" entry; the editor answers saved
                // by saveAnswers are the bookmark data read here.
                name.setText(bookmark.getStory().getData().get("name").toString());

                // The unique_id tag is the only link from a page back to its bookmark; the edit
                // button, the completion callback and the fling callback all read it.
                cameraView.setTag(R.string.unique_id, bookmark.getUniqueId());

                // Added before loading because loadCameraView resolves its WebView through the
                // flipper's current view, which is the first child after the first add.
                cameraFlipper.addView(cameraView);

                //Load inner html that indicates loading
                showLoadingView(webView);

                //Only load the first bookmark...
                if (count == 0)
                    loadCameraView(baseActivity, cameraFlipper, bookmark.getUniqueId());

                count++;

                //There is only one bookmark. Add a touch listener to the web view.
                if (bookmarks.size() == 1){
                    // Consumes every touch (returns true) so the single WebView never scrolls or
                    // zooms, while each touch still re-shows the toolbars.
                    View.OnTouchListener gestureListener2 = new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            reactivateToolbar(baseActivity);

                            return true;
                        }
                    };
                    webView.setOnTouchListener(gestureListener2);
                }
            }

            //At most one bookmark. Remove listener.
            if (bookmarks.size() <= 1){
                // With at most one page the flipper itself no longer reacts to flings.
                cameraFlipper.setOnTouchListener(null);
            }

            // Visibility of the edit button and the "no cameras" text swap on whether any camera
            // bookmark exists.
            buttonEdit.setVisibility(bookmarks.size() == 0 ? View.INVISIBLE : View.VISIBLE);
            baseActivity.findViewById(R.id.text_no_cameras).setVisibility(bookmarks.size() == 0 ? View.VISIBLE : View.INVISIBLE);

            attemptToDisplayToolbar(baseActivity);
        }
    }

    /**
     * Loads one camera into the given page views: an rtsp URL plays through the VideoView, and any
     * other scheme goes to the WebView and builds the button toolbar. The soft keyboard is forced
     * hidden first.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected static void loadCameraView(final BaseActivity baseActivity, WebView webView, VideoView videoView, LinearLayout toolbarView, FeedStoryModel cameraData, Map<String, Object> inputs, CameraWebViewClient.OnResourceLoaded onResourceLoaded){
        //Keep the soft keyboard hidden
        baseActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The stored "imageUrl" may contain template placeholders that are filled from the
        // bookmark answers; with no URL nothing is loaded and the page keeps its loading HTML.
        String cameraUrl = (String) cameraData.getData().get("imageUrl");
        if (cameraUrl != null && cameraData.getData() != null){

            //Replace parameters in URL
            cameraUrl = TemplateParser.getInstance().parse(cameraUrl, inputs);

            Uri uri = Uri.parse(cameraUrl);

            // RTSP needs the Vitamio player; if its native libraries are not initialized the user
            // only gets a toast and the page stays as it was.
            if ("rtsp".equalsIgnoreCase(uri.getScheme())){
                if (!Vitamio.isInitialized(baseActivity)){
                    NotificationHelper.longToast("Playback not initialized...");
                } else {
                    webView.setVisibility(View.INVISIBLE);

                    //Set content view to video view and start rtsp stream.
                    displayRtspCamera(baseActivity, uri, videoView, onResourceLoaded);
                }
            } else {
                // For non-RTSP URLs the video view is hidden and the toolbar is built; the RTSP
                // path builds no toolbar.
                webView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.INVISIBLE);

                buildWebView(baseActivity, webView, cameraData, inputs, onResourceLoaded, cameraUrl, uri);

                buildToolbar(baseActivity, toolbarView, cameraData, inputs);
            }
        }
    }

    /**
     * Prepares and loads one WebView for a camera URL. For snapshot.cgi URLs it may append
     * credentials; it then builds an HTML page that shows the image, retries on error and
     * periodically calls back into Java. The page or the raw URL is loaded 300 ms later depending
     * on the camera type.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void buildWebView(final BaseActivity baseActivity, final WebView webView, FeedStoryModel cameraData, Map<String, Object> inputs, final CameraWebViewClient.OnResourceLoaded onResourceLoaded, String cameraUrl, Uri uri) {
        //Add username and password to camera URL
        if (uri.getPath().toLowerCase().contains("snapshot.cgi")){
            // Works on a copy of the parsed URI; cameraUrl is replaced only when credentials
            // actually had to be added.
            Uri.Builder builder = uri.buildUpon();

            //Check if url already has user and password in the query. If so, leave them in place. Otherwise, set from text inputs.
            boolean isAlreadyInUrl = false;
            // For example "/snapshot.cgi?user=a" already contains user, so neither user nor pwd is
            // appended even if only one of them was present.
            Set<String> paramNames = uri.getQueryParameterNames();

            for (String name : paramNames) {
                if (name != null && (PARAM_USER.equalsIgnoreCase(name) || PARAM_PWD.equalsIgnoreCase(name))){
                    isAlreadyInUrl = true;
                    break;
                }
            }

            // Blank or missing answers are skipped, so a camera without credentials keeps its URL
            // unchanged apart from the rebuild.
            if (isAlreadyInUrl == false) {
                String user = (String) inputs.get("username");
                if (user != null && user.toString().trim().length() > 0){
                    builder.appendQueryParameter(PARAM_USER, user);
                }

                String pwd = (String) inputs.get("password");
                if (pwd != null && pwd.toString().trim().length() > 0){
                    builder.appendQueryParameter(PARAM_PWD, pwd);
                }

                cameraUrl = builder.build().toString();
            }
        }

        // The camera type comes from the vendor/model lookup entry, not from the user's answers,
        // and it is dereferenced without a null check both here and in the delayed loader.
        final String cameraType = (String) cameraData.getData().get("type");

        StringBuilder sb = new StringBuilder();
        // The HTML below is only loaded for types other than WEBPAGE and MJPEG; those two load
        // webviewUrl directly.
        sb.append("<html><head><title>iCamViewer</title>");
        sb.append("<meta name='viewport' content='maximum-scale=1.0, minimum-scale=1.0, initial-scale=1.0, user-scalable=no, width=device-width' />");
        sb.append("<style>body{background-color:black;margin:0 0 0 0; -webkit-touch-callout: none; -webkit-user-select: none;}</style>");
        // The URL is HTML-encoded for the src attribute and, separately, JavaScript-escaped for
        // baseUrl below, because each context needs its own escaping.
        sb.append("</head><body><center><img name='cam' id='cam' src='" + TextUtils.htmlEncode(String.valueOf(cameraUrl)) + "' style='width:100%; max-width:100%; max-height:100%'/></center>");
        sb.append("<div id='msg' name='msg' style='display:none; width: 80%; text-align:center; margin-left:10%;margin-top:50px; color:white; font-family:Helvetica; font-size:16px;'>"+ ConfigHelper.localize("icam_camview_unable_to_connect_html") +"</div>");
        // Hidden inputs mirror the didLoad and didFail script variables so their state is readable
        // from the DOM as well.
        sb.append("<input type='hidden' id='didLoad' value='false'/><input type='hidden' id='didFail' value='false'/>");

        sb.append("<script type='text/javascript'>\n");
        sb.append("var didFail = false; \n");
        sb.append("var didLoad = false;\n");
        sb.append("var baseUrl = '").append(escapeJavaScriptString(String.valueOf(cameraUrl))).append("'; ");

        sb.append("var img = document.images['cam']; var symbol = baseUrl.indexOf('?') > 0 ? '&' : '?'; var msg=document.getElementById('msg');");
        // A successful load hides the error message and shows the image again.
        sb.append("img.onload = function(){setLoad(true); msg.style.display='none';img.style.display='block'; };\n");
        // On error the image is hidden and the localized "unable to connect" message is shown,
        // then 1500 ms later the fail flag is cleared and a fresh URL is requested, so a failing
        // camera is retried about every 1.5 s.
        sb.append("img.onerror= function(){setFail(true); img.style.display='none'; msg.style.display='block';\n");
        sb.append("setTimeout('setFail(false); reloadImage();',1500);};\n");

        sb.append("function setFail(val){didFail = val; document.getElementById('didFail').value = val; }");
        sb.append("function setLoad(val){didLoad = val; document.getElementById('didLoad').value = val; }");

        // Appends the current time in milliseconds and a random number, so every reload is a new
        // URL and no cached frame is reused.
        sb.append("function reloadImage(){ var tmp = new Date(); var url = baseUrl+symbol+'tmp='+tmp.getTime()+'&rnd='+Math.random(); img.src = url;}\n");
        // Calls the Java snapshot() method registered below about once per second for as long as
        // the page is alive, whatever the camera type.
        sb.append("function capture(){javascript:evrorex.snapshot(); setTimeout('capture()', 1000);}\n");
        sb.append("capture();");
        sb.append("</script>");

        // Only JPEG cameras poll: while the last load failed or the image is still loading it
        // waits 1000 ms, otherwise it reloads and checks again after 500 ms, so frames follow each
        // other as fast as the camera answers but never overlap.
        if (cameraType.equalsIgnoreCase(SL_CAMTYPE_JPEG)) {
            sb.append("<script type='text/javascript'>");
            sb.append("function refreshImg() { if (didFail == true) { setTimeout('refreshImg()',1000); return;}");
            sb.append("if (document.images['cam'].complete == false) { setTimeout('refreshImg()',1000); return;}\n");

            sb.append("reloadImage(); setTimeout('refreshImg()',500);} setTimeout('refreshImg()',1000);</script>");
        }

        sb.append("</body></html>");

        // Exposes snapshot() to the page script; each call starts a background task that passes
        // this WebView to onResourceLoaded, and any exception there is only logged.
        webView.addJavascriptInterface(new Object(){
            @SuppressWarnings("unused")
            @JavascriptInterface
            public void snapshot(){
                new InlineAsyncTask(){
                    @Override
                    protected void onPostExecute(Object data) {

                    }

                    @Override
                    protected Object doInBackground(Void... args){
                        // Runs in doInBackground, so the callback is off the UI thread and must
                        // not touch views directly.
                        try {
                            if (onResourceLoaded != null) {
                                onResourceLoaded.loaded(baseActivity, webView, "");
                            }

                        } catch (Exception ex) {
                            Log.e("onResourceLoaded", ex.getMessage(), ex);
                        }

                        return null;
                    }
                }.execute();
            }
        }, "evrorex");

        //Bypass cache
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Progress is ignored; console output from the page script is only written to the verbose
        // log.
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }

            //Deprecated console callback
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Log.v("ChromeClient", "invoked: onConsoleMessage() - " + sourceID + ":" + lineNumber + " - " + message);

                super.onConsoleMessage(message, lineNumber, sourceID);
            }

            // Returning true marks the console message as handled after logging it.
            @SuppressWarnings("rawtypes")
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.v("ChromeClient", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());

                return true;
            }
        });

        // A transparent background lets the black page style and the flipper background show
        // through while loading.
        webView.setWebViewClient(new CameraWebViewClient(uri, onResourceLoaded));
        webView.setBackgroundColor(0);

        // Copied into a final local so the delayed runnable sees the URL with any appended
        // credentials.
        final String webviewUrl = cameraUrl;
        //Load the content after a short delay
        webView.postDelayed(new Runnable() {
            // The 300 ms delay lets the interface, clients and settings above take effect before
            // any content starts loading.
            @Override
            public void run() {
                //Load HTML based on camera type
                if (cameraType.equalsIgnoreCase(SL_CAMTYPE_WEBPAGE) || cameraType.equalsIgnoreCase(SL_CAMTYPE_MJPEG)) {
                    // WEBPAGE and MJPEG cameras are loaded as plain URLs, so the generated HTML,
                    // its retry logic and its snapshot timer are not used for them.
                    webView.loadUrl(webviewUrl);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.loadDataWithBaseURL(uri.getScheme() + "://" + uri.getAuthority(), sb.toString(), "text/html", "UTF-8", "");
                    } else {
                        webView.loadData(sb.toString(), "text/html", "UTF-8");
                    }
                }
            }
        }, 300);
    }

    private static String escapeJavaScriptString(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Also covers < > & so the value cannot close the script element or start markup,
            // control characters below 0x20, and U+2028/U+2029, which end a line in older
            // JavaScript parsers.
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == '\u2028' || c == '\u2029') {
                out.append(String.format(Locale.US, "\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Displays an Real-Time-Streaming-Protocol(rtsp) connection.
     *
     * @param context Context
     * @param videoView VideoView
     */
    private static void displayRtspCamera(final Context context, Uri uri, final VideoView videoView, CameraWebViewClient.OnResourceLoaded onResourceLoaded){
        // Shows a modal, non-cancelable progress dialog and starts the stream; the error,
        // buffering and prepared callbacks below each dismiss it, so it stays up until one of them
        // fires.
        new Vitamio();
        // Indeterminate and not cancelable, so the user cannot back out until playback starts or
        // fails.
        final ProgressDialog pd = ProgressDialog.show(context, "", "Loading...", true, false);

        videoView.setVideoURI(uri);
        videoView.requestFocus();
        videoView.postInvalidateDelayed(100);

        // Returning true reports the error as handled; the user only sees a toast and the video
        // view stays hidden.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
                pd.dismiss();
                pd.cancel();

                NotificationHelper.longToast("Unable to start playback...");

                return true;
            }
        });

        // Shows the buffering percentage as a short toast on every update while buffering, and
        // closes the dialog as soon as the player reports it is playing.
        videoView.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                if (mediaPlayer.isBuffering()){
                    NotificationHelper.shortToast("Buffering: " + percent + "%");
                }

                //Once playing, dismiss dialog and cancel
                if (mediaPlayer.isPlaying()){
                    pd.dismiss();
                    pd.cancel();
                }
            }
        });

        // The video view is hidden while the stream is prepared and becomes visible only here,
        // once playback starts.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                NotificationHelper.longToast("Buffering...");

                videoView.start();

                //Dismiss and cancel dialog once playback begins.
                pd.dismiss();
                pd.cancel();

                videoView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     *
     * @param baseActivity
     * @param toolbarView
     * @param cameraData
     * @param inputs User data
     */
    private static void buildToolbar(BaseActivity baseActivity, LinearLayout toolbarView, FeedStoryModel cameraData, Map<String, Object> inputs) {
        // Only cameras whose lookup data names a "buttonSet" get a toolbar; it starts invisible
        // and the toolbar visibility methods show it later.
        if (cameraData.getData().containsKey("buttonSet") && toolbarView != null){
            toolbarView.setVisibility(View.INVISIBLE);
            String buttonSetId = (String) cameraData.getData().get("buttonSet");

            //Build toolbar
            try {
                // Requests only buttons for the lowercase listToolBar location; a build failure is
                // logged and leaves the toolbar empty instead of aborting the camera load.
                ToolbarBuilder.getInstance().build(baseActivity, toolbarView,
                        new HashSet<>(Arrays.asList(ButtonInfo.ButtonLocation.listToolBar.toString().toLowerCase())),
                        buttonSetId, cameraData, inputs);

            } catch (ABSystemException e) {
                Log.e("buildToolbar", e.getMessage(), e);
            }
        }
    }

    /**
     * Saves the answers as a camera bookmark.
     *
     * @param answers   The map of string to object that will be saved.
     * @return uniqueId The unique id of the saved bookmark.
     */
    public static String saveAnswers(BaseActivity baseActivity, Map<String, Object> answers, String uniqueId){
        // The answers are copied into a new map, so later changes to the caller's map do not alter
        // the stored bookmark data.
        CompactMap<String, Object> dataToSave = new CompactMap<String, Object>();
        dataToSave.putAll(answers);

        // Loads the whole list, changes it in memory and writes it all back, so each save rewrites
        // every bookmark.
        List<Bookmark> bookmarks = BookmarkHelper.getBookmarks(baseActivity);
        // A null or blank id creates a new camera bookmark whose story identifier equals its own
        // generated unique id.
        if (uniqueId == null || uniqueId.trim().length() == 0) {
            Bookmark bm = new Bookmark();
            bm.setContentType("camera");
            bm.setDeleted(false);
            bm.setFeedId("internal_cameras");
            bm.setTemplateId(0);
            bm.setType(BookmarkType.camera);
            bm.getStory().setData(dataToSave);
            bm.setStoryIdentifier(bm.getUniqueId());
            bm.setDate(Calendar.getInstance().getTime());

            bookmarks.add(bm);

            uniqueId = bm.getUniqueId();
        } else {
            //Update bookmarks
            for (Bookmark bm : bookmarks) {
                // Ids are matched case-insensitively; an unknown id matches nothing, yet the list
                // is still saved and the given id is returned unchanged.
                if (uniqueId.equalsIgnoreCase(bm.getUniqueId())){
                    bm.setDate(Calendar.getInstance().getTime());
                    bm.getStory().setData(dataToSave);

                    break;
                }
            }
        }

        // Persisted even when nothing changed, so an unknown id still leads to a write.
        BookmarkHelper.saveBookmarks(baseActivity, bookmarks);

        return uniqueId;
    }

    /**
     * Removes the first bookmark whose id matches case-insensitively and writes the list back; a
     * blank or unknown id just saves the list unchanged.
     */
    protected static void deleteAnswers(BaseActivity baseActivity, String uniqueId){
        List<Bookmark> bookmarks = BookmarkHelper.getBookmarks(baseActivity);

        if (uniqueId != null && uniqueId.trim().length() > 0) {
            for (Bookmark bm : bookmarks) {
                if (uniqueId.equalsIgnoreCase(bm.getUniqueId())){
                    // The break leaves the for-each loop right after the removal, before the
                    // iterator advances over the changed list.
                    bookmarks.remove(bm);

                    break;
                }
            }
        }

        BookmarkHelper.saveBookmarks(baseActivity, bookmarks);
    }

    /**
     * Always reads fresh from storage, so the result reflects the last saveAnswers or
     * deleteAnswers call; returns null for a blank or unknown id.
     */
    private static Bookmark getBookmark(BaseActivity baseActivity, String uniqueId){
        if (uniqueId != null && uniqueId.trim().length() > 0){
            List<Bookmark> bookmarks = BookmarkHelper.getBookmarks(baseActivity);
            for (Bookmark bm : bookmarks) {
                if (uniqueId.equalsIgnoreCase(bm.getUniqueId())){
                    return bm;
                }
            }
        }

        return null;
    }

    //Get related camera information
    private static FeedStoryModel getCameraData(String vendor, String model){
        // Finds the first entry in the session's "cameraModels" lookup feed whose vendor and model
        // both match case-insensitively; returns null if either value is blank or the feed is not
        // loaded.
        FeedStoryModel cameraData = null;

        //Get camera data that matches vendor and model numbers
        if (vendor != null && model != null && vendor.trim().length() != 0 && model.trim().length() != 0){
            FeedInfo cameraModelFeed = (FeedInfo) Session.getInstance().getLookupFeedInfo().get("cameraModels");

            if (cameraModelFeed != null){
                for (FeedStoryModel data : cameraModelFeed.getStories()) {
                    String data_vendor = (String) data.getData().get("vendor");
                    String data_model = (String) data.getData().get("model");

                    if (vendor.equalsIgnoreCase(data_vendor) && model.equalsIgnoreCase(data_model)){
                        cameraData = data;
                        break;
                    }
                }
            }
        }

        return cameraData;
    }

    /**
     * Load the current camera view for the given unique id.
     *
     * @param baseActivity
     * @param cameraFlipper
     * @param uniqueId
     */
    public static void loadCameraView(final BaseActivity baseActivity, ABViewFlipper cameraFlipper, String uniqueId){
        //Stop any recording
        resourceLoader.stopRecording();

        //Clear the recording state listener
        resourceLoader.setOnRecordingStateChange(null);

        // Before this check any recording is stopped and the shared loader's state listener
        // cleared, so switching cameras never leaves a recording or a stale button label attached
        // to the old page.
        if (uniqueId != null && uniqueId.trim().length() > 0){
            Bookmark bookmark = getBookmark(baseActivity, uniqueId);
            if (bookmark != null){
                String vendor = (String)bookmark.getStory().getData().get("vendor");
                String model = (String)bookmark.getStory().getData().get("model");

                //Find the related camera data
                FeedStoryModel cameraData = getCameraData(vendor, model);

                if (cameraData != null) {
                    // All three views come from the flipper's current page, not from the page
                    // tagged with uniqueId, so callers must display the matching page before
                    // calling.
                    WebView webView = (WebView)cameraFlipper.getCurrentView().findViewById(R.id.webview);
                    VideoView videoView = (VideoView)cameraFlipper.getCurrentView().findViewById(R.id.videoview);
                    LinearLayout toolbarView = (LinearLayout) cameraFlipper.getCurrentView().findViewById(R.id.camera_toolbar_container);

                    if (webView != null) {
                        loadCameraView(baseActivity, webView, videoView, toolbarView, cameraData, bookmark.getStory().getData(), resourceLoader);

                        // The record button starts hidden on every load; only the state listener
                        // below changes its label, and making it visible is left to other code.
                        final Button recordButton = (Button) cameraFlipper.getCurrentView().findViewById(R.id.button_record);
                        recordButton.setVisibility(View.INVISIBLE);

                        //Update the record button label when the recording state changes
                        resourceLoader.setOnRecordingStateChange(new ResourceLoader.OnRecordingStateChange() {
                            @Override
                            public void recordingStateChange(final boolean isRecording) {
                                // State changes may arrive off the UI thread, so the label update
                                // is posted to the activity's UI thread.
                                baseActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        recordButton.setText(isRecording ? "STOP" : "REC");
                                    }
                                });
                            }
                        });

                        // While recording a click stops it; otherwise it asks for a frame count in
                        // a numeric field prefilled with 25.
                        recordButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (resourceLoader.isRecording()){
                                    resourceLoader.stopRecording();
                                } else {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(baseActivity);

                                    alert.setTitle("Start recording...");
                                    alert.setMessage("Please specify the number of frames to capture:");

                                    // Set an EditText view to get user input
                                    final EditText editText = new EditText(baseActivity);
                                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                    editText.setText("25");
                                    alert.setView(editText);

                                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // ConvertHelper is given 25 as the fallback, and the
                                            // resulting count is passed on to startRecording.
                                            int numberOfFrames = ConvertHelper.stringToInt(editText.getText().toString(), 25);

                                            resourceLoader.startRecording(numberOfFrames);
                                        }
                                    });

                                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {}
                                    });

                                    alert.show();

                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Load HTML that displays a loading message
     *
     * @param webView
     */
    public static void showLoadingView(WebView webView){
        // Static black page with a "Loading..." message; repopulate puts it on every page that is
        // not currently streaming, which also replaces whatever that page was loading before.
        webView.loadData("<html><style>body{background-color:black;margin:0 0 0 0; -webkit-touch-callout: none; -webkit-user-select: none;}</style>" +
                        "<body><div id='msg' name='msg' style='width: 80%; text-align:center; margin-left:10%;margin-top:50px; color:white; font-family:Helvetica; font-size:16px;'>" +
                        "Loading" + "...</div></body></html>",
                "text/html", "UTF-8");
    }

    /**
     * Shows the toolbars unless the device is in landscape and starts the ten second re-check;
     * nothing happens if the current page has no toolbar container.
     */
    public static void attemptToDisplayToolbar(BaseActivity baseActivity){
        final ABViewFlipper cameraFlipper = (ABViewFlipper) baseActivity.findViewById(R.id.camera_flipper);
        if (cameraFlipper != null && cameraFlipper.getCurrentView() != null){
            LinearLayout toolbarView = (LinearLayout) cameraFlipper.getCurrentView().findViewById(R.id.camera_toolbar_container);
            final RelativeLayout toolbarEdit = (RelativeLayout) baseActivity.findViewById(R.id.toolbar_edit);

            if (toolbarView != null) {
                //Do not show toolbars when in landscape
                if (Session.getInstance().getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    toolbarView.setVisibility(View.INVISIBLE);
                    toolbarEdit.setVisibility(View.INVISIBLE);
                } else {
                    toolbarView.setVisibility(View.VISIBLE);
                    toolbarEdit.setVisibility(View.VISIBLE);
                }

                // Started only when the page has a toolbar container, so pages without one never
                // schedule a check.
                scheduleToolbarRemoval(baseActivity);
            }
        }
    }

    /**
     * Called on every touch of a page: unlike attemptToDisplayToolbar it shows both toolbars even
     * in landscape and null-checks each of them.
     */
    public static void reactivateToolbar(BaseActivity baseActivity){
        final ABViewFlipper cameraFlipper = (ABViewFlipper) baseActivity.findViewById(R.id.camera_flipper);
        if (cameraFlipper != null && cameraFlipper.getCurrentView() != null){
            final LinearLayout toolbarView = (LinearLayout) cameraFlipper.getCurrentView().findViewById(R.id.camera_toolbar_container);
            final RelativeLayout toolbarEdit = (RelativeLayout) baseActivity.findViewById(R.id.toolbar_edit);

            if (toolbarView != null) {
                toolbarView.setVisibility(View.VISIBLE);
            }

            if (toolbarEdit != null){
                toolbarEdit.setVisibility(View.VISIBLE);
            }

            // The delayed check then applies the orientation rule again, hiding both toolbars in
            // landscape about ten seconds after the touch.
            scheduleToolbarRemoval(baseActivity);
        }
    }
}
