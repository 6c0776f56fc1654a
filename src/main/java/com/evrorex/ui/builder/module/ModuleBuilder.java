/*
 * Builds the screen for a module inside a BaseActivity. The no-argument entry point checks
 * app-wide login first. It then resolves a RequestInfo from the intent extras, or falls back to
 * the session's current module or the first configured one. It builds that request, then may route
 * a deep link and show a one-time launch interstitial. The RequestInfo overload applies auth
 * checks, records the module as current in the Session, and dispatches on module type and
 * navigation location to a type-specific builder. It then rebuilds the app bar. drawBackground
 * sets the window background from a cached, cropped global image, or else from the current
 * module's template or the shell settings.
 */
package com.evrorex.ui.builder.module;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;

import com.evrorex.mapv2.hex.MapManager;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.config.transfer.enums.SLStartingViewType;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.service.util.NoteBuilder;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.StoryLookupAsyncTask;
import com.evrorex.ui.auth.AuthActivity;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.builder.template.SlickDrawable;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.ImageNames;
import com.evrorex.ui.framework.IntentExtraCodes;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.AdHelper;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.NotificationHelper;
import com.evrorex.ui.helper.WebIntentHelper;
import com.splunk.mint.Mint;

import java.util.Map;

public class ModuleBuilder implements IntentExtraCodes, ImageNames {
    /**
     * Intent extra key for a deep-link URI string. build reads it after the module is built and
     * removes it from the intent before routing.
     */
    public static final String INTENT_URI = "INTENT_URI";
    public static final String SHOW_INTERSTITIAL = "SHOW_INTERSTITIAL";

    /**
     * Eager singleton shared by all activities. The constructor is protected, so only this package
     * or subclasses can create other instances.
     */
    private static ModuleBuilder instance = new ModuleBuilder();
    /**
     * Static cache of scaled global backgrounds, keyed by display size as "widthxheight". Each
     * orientation gets its own entry, for example "1080x1920" and "1920x1080".
     */
    private static CompactMap<String, BitmapDrawable> backgrounds = new CompactMap<String, BitmapDrawable>();
    /**
     * Holds the display's width/height ratio from the last time a global background was decoded.
     * It is set only when there was no cache hit.
     */
    static float currentScale = 0f;
    protected ModuleBuilder() {
    }

    public static ModuleBuilder getInstance() {
        return instance;
    }

    public void build(BaseActivity context, boolean reset) throws ABSystemException {
        // A null requires-auth setting counts as false. The login redirect happens only when a
        // "login" auth action is configured and the user is not logged in.
        if (Session.getInstance().getConfig().getSettings().getRequiresAuth() != null && Session.getInstance().getConfig().getSettings().getRequiresAuth() && AuthHelper.authActionExists("login") && !AuthHelper.isLoggedIn()) {
            //we need to route to auth
            NotificationHelper.shortToast(ConfigHelper.localize("please_log_in_message"));
            AuthHelper.showAuth(context, "login", "route:");
            // Finishing the activity after opening login means no module is built for this launch.
            context.finish();
        } else {
            RequestInfo info = null;
            SLNavigationLocation navigationLocation = SLNavigationLocation.unknown;
            // Any extras bundle takes this path, including one that carries only a deep-link URI.
            // That is why a missing "requestInfo" is replaced with an empty request.
            if (isExtras(context)) {
                info = (RequestInfo) context.getIntent().getExtras().getSerializable("requestInfo");
                // Extras without a request (a deep link alone) fall back to the current module.
                if (info == null) {
                    info = new RequestInfo();
                }
                if (info.getModule() != null) {
                    navigationLocation = info.getNavLocation();
                    // A story position of -1 or less means no story. Otherwise the story is stored
                    // in the Session, where the later build step reads it back through
                    // getCurrentStory.
                    if (info.getStoryPosition() > -1 && info.getStory() != null) {
                        Session.getInstance().setCurrentStory(info.getStoryPosition(), info.getStory());
                    }
                    // A "mapdetails" route is rewritten in place to "map", and the request is
                    // marked to be handled as a genericfeed module.
                    if ("mapdetails".equalsIgnoreCase(info.getModule().getRouteId())) {
                        info.getModule().setRouteId("map");
                        info.setOverrideModuleType(SLModuleType.genericfeed);
                    }
                } else {
                    // Without a module in the request, the first configured module is used, and
                    // the session's current module replaces it if there is one. navigationLocation
                    // stays unknown here.
                    Modules module = Session.getInstance().getConfig().getModules().get(0);
                    info.setModule(module);
                    info.setNavLocation(SLNavigationLocation.unknown);
                    if (Session.getInstance().getCurrentModule() != null) {
                        module = Session.getInstance().getCurrentModule();
                        info.setModule(module);
                        info.setNavLocation(SLNavigationLocation.unknown);
                    }
                }
            } else {
                // No Extras, so load the current module or else the first one
                info = new RequestInfo();
                // Without extras, a missing config or an empty module list shows an error toast
                // and shuts the process down, before any module is read.
                if (Session.getInstance().getConfig() == null || Session.getInstance().getConfig().getModules() == null || Session.getInstance().getConfig().getModules().size() == 0) {
                    NotificationHelper.longToast(ConfigHelper.localize("error_loading_configuration_message"));
                    System.exit(0);
                    return;
                }
                Modules module = Session.getInstance().getConfig().getModules().get(0);
                info.setModule(module);
                info.setNavLocation(SLNavigationLocation.unknown);
                if (Session.getInstance().getCurrentModule() != null) {
                    module = Session.getInstance().getCurrentModule();
                    info.setModule(module);
                    info.setNavLocation(SLNavigationLocation.unknown);
                }
            }

            // Only non-holo action bars mark the activity as a detail screen, and only when the
            // incoming request carried a module with a detail navigation location.
            if (!(ActionBarBuilder.getInstance().isHolo()) && SLNavigationLocation.detail.equals(navigationLocation)) {
                context.setDetail(true);
            }

            build(context, info);

            // The deep link runs after the module build, so a routed link takes over from the
            // screen just built. The extra is removed before routing, so the same intent is not
            // routed again later.
            try {
                // route a starting deep link, if any
                if (context.getIntent() != null && context.getIntent().hasExtra(INTENT_URI)) {
                    String uriString = context.getIntent().getExtras().getString(INTENT_URI);
                    if (uriString != null && (uriString.trim().length() != 0)) {
                        AnalyticsHelper.logEvent(context, "Action", "DeepLinked", uriString);
                        ActionBarBuilder.getInstance().buildAppBar(context, true);
                        context.getIntent().removeExtra(INTENT_URI);
                        boolean routed = WebIntentHelper.getInstance().routeWebIntent((BaseActivity) context, Uri.parse(uriString));
                        // A routed link returns early and skips the launch interstitial. An
                        // unrouted link still reaches it.
                        if (routed) return;
                    }
                }
            } catch (Exception e) {
                // Any failure while handling the deep link is only logged, and the interstitial
                // step still runs.
                Log.e("mobulebuild", e.getMessage(), e);
            }

            // The flag is cleared before the ad is built, so each time the flag is set, at most
            // one launch interstitial follows.
            if (ABApplication.isShowInterstitial()) {
                ABApplication.setShowInterstitial(false);
                AdHelper.getInstance().buildInterstitial(context, "launchInterstitial");
            }
        }
    }

    @TargetApi(11)
    public void build(BaseActivity context, RequestInfo info) throws ABSystemException {
        Map<String, Object> passthroughGenericData = null;
        // A null request or a request without a module builds nothing and leaves the Session
        // unchanged.
        if (info == null || info.getModule() == null) {
            return;
        }
        Modules module = info.getModule();
        // For a module with auth enabled, a logged-out user is routed through AuthHelper with the
        // whole request. Nothing is built and the current module is not changed.
        if (!AuthHelper.isLoggedIn() && AuthHelper.isAuthEnabledForModule(module)) {
            AuthHelper.routeAuthRequestInfo(context, info);
        } else {
            // A failed configuration load hides the activity, shows an error toast and exits the
            // process instead of building.
            if (Session.getInstance().isErrorLoadingConfig()) {
                context.setVisible(false);
                NotificationHelper.longToast(ConfigHelper.localize("error_loading_configuration_message"));
                System.exit(0);
            } else {
                try {
                    // Adds crash-report data for the PS2 app. Any exception here, such as a null
                    // module type, is ignored so the build continues.
                    if (Session.getInstance().isPs2App()) {
                        Mint.addExtraData("moduleType", info.getModuleType().toString());
                        Mint.addExtraData("moduleId", module.getModuleId() + "");
                    }
                } catch (Exception e) {

                }

                // With a holo action bar, only top-level modules (no parent) become the action
                // bar's module. The window background is redrawn with no view.
                if (ActionBarBuilder.getInstance().isHolo()) {
                    if (module.getParent() == null) {
                        ActionBarBuilder.getInstance().setModule(module);
                    }

                    drawBackground(null, context);
                }

                String currentRouteAction = module.getRouteId();
                boolean isPS2CharacterAction = false;

                // Only the "planetstatus" and "myplanetstatus" routes set this flag. The
                // genericfeed detail branch uses it to redirect to the map selector.
                if ("planetstatus".equals(currentRouteAction) || "myplanetstatus".equals(currentRouteAction)) {
                    isPS2CharacterAction = true;
                }

                //handle current story changes
                FeedStoryModel story = Session.getInstance().getCurrentStory();
                // The current story's data is captured before the module changes. It is passed
                // through only to the PS2 map builders.
                if (story != null) {
                    passthroughGenericData = story.getData();
                }
                // The module is made current before dispatch so the builders see it. It is set
                // again after dispatch, so it is current whatever a builder did to the Session.
                Session.getInstance().setCurrentModule(module);

                // If the requested module requires auth, redirect back to Login screen
                if (Session.getInstance().isPs2App() &&
                        Boolean.TRUE.equals(module.getRequiresAuth()) &&
                        AuthHelper.authActionExists("login") &&
                        !("selectCharacter".equalsIgnoreCase(module.getRouteId())) &&
                        !("auth".equalsIgnoreCase(module.getModuleType()))) {
                    // This PS2-only gate exempts the "selectCharacter" route and "auth"-type
                    // modules. A logged-out user is sent to login with "module:myprofile". A
                    // logged-in user is blocked only when the module lists a non-blank roles
                    // string that hasRoles rejects. A blank roles string lets any logged-in user
                    // through.
                    if (!AuthHelper.isLoggedIn()) {
                        //we need to route to auth
                        NotificationHelper.shortToast(ConfigHelper.localize("please_log_in_message"));
                        AuthHelper.showAuth(context, "login", "module:myprofile");
                        return;
                    } else {
                        if (module.getRequiresRoles() != null && module.getRequiresRoles().trim().length() > 0) {
                            if (!AuthHelper.hasRoles(module.getRequiresRoles())) {
                                NotificationHelper.longToast(ConfigHelper.localize("insufficient_access_level_message"));
                                return;
                            }
                        }
                    }
                }

                // Most types choose a detail builder when the navigation location is detail and a
                // list builder otherwise. A type with no case builds no screen, but the app bar is
                // still rebuilt below.
                switch (info.getModuleType()) {
                    case genericaction:
                        if (info.getVideoUri() != null) {
                            VideoDetailBuilder.getInstance().build(context, info);
                        } else {
                            ActionHandler.getInstance().handle(context, info);
                        }
                        break;
                    case unknown:
                    case shell:
                        ShellBuilder.getInstance().build(context, info);
                        break;
                    case feedslider:
                        if (info.getNavLocation() == SLNavigationLocation.detail) {
                            // Slider details always force a refresh before the generic detail
                            // builder runs.
                            info.setForceRefresh(true);
                            GenericFeedDetailBuilder.getInstance().build(context, info);
                        } else {
                            FeedSliderBuilder.getInstance().build(context, info);
                        }
                        break;
                    case webpage:
                    case pdfviewer:
                        WebPageBuilder.getInstance().build(context, info);
                        break;
                    case custommap:
                        if (info.getNavLocation() == SLNavigationLocation.detail) {
                            GenericFeedDetailBuilder.getInstance().build(context, info);
                        } else {
                            GenericFeedListBuilder.getInstance().build(context, info);
                        }
                        break;
                    case bookmarks:
                        if (info.getNavLocation() == SLNavigationLocation.detail) {
                            BookmarkFeedDetailBuilder.getInstance().build(context, info);
                        } else {
                            BookmarkFeedListBuilder.getInstance().build(context, info, BookmarkType.bookmark);
                        }
                        break;
                    case notes:
                        if (info.getNavLocation() == SLNavigationLocation.detail) {
                            NoteBuilder.buildNote(context, info, story);
                        } else {
                            BookmarkFeedListBuilder.getInstance().build(context, info, BookmarkType.note);
                        }
                        break;
                    case genericfeed:
                    case youtube:
                    case twitter:
                    case blog:
                    case news:
                        if (info.getNavLocation() == SLNavigationLocation.detail) {
                            // The map selector replaces the story detail only when three things
                            // hold: a current story exists, its list action is the
                            // pushModule/mapstatus link, and the module route is a planet-status
                            // route. The selector is built for the module whose route id is
                            // "mapstatus".
                            if (Session.getInstance().getCurrentStory() != null && "evrorex://pushModule/mapstatus".equalsIgnoreCase(Session.getInstance().getCurrentStory().getListAction()) && isPS2CharacterAction) {
                                Modules map = Session.getInstance().getModuleByRouteId("mapstatus");
                                PS2MapBuilder.getInstance().buildMapSelector(context, map, passthroughGenericData);
                            } else {
                                if (info.getVideoUri() != null) {
                                    VideoDetailBuilder.getInstance().build(context, info);
                                } else {
                                    GenericFeedDetailBuilder.getInstance().build(context, info);
                                }
                            }
                        } else {
                            // A module that starts in detail view turns its list request into a
                            // story lookup with key "goto" and value "singleview".
                            // StoryLookupAsyncTask runs that lookup asynchronously instead of
                            // building a list.
                            if (module.getStartingViewType() == SLStartingViewType.detail) {
                                info.setKeyName("goto");
                                info.setKeyValue("singleview");
                                new StoryLookupAsyncTask(context, info).execute(new Void[0]);
                            } else {
                                GenericFeedListBuilder.getInstance().build(context, info);
                            }
                        }
                        break;
                    case singleview:
                        // Outside detail, a missing or empty key name or key value gets the
                        // default "goto"/"singleview" lookup. A complete key pair goes straight to
                        // the detail builder.
                        if (info.getNavLocation() != SLNavigationLocation.detail) {
                            //nav unknown, is there a key name and lookup value, try and lookup story and redirect
                            if (info.getKeyName() == null || info.getKeyValue() == null || info.getKeyName().length() <= 0 || info.getKeyValue().length() <= 0) {
                                info.setKeyName("goto");
                                info.setKeyValue("singleview");
                                new StoryLookupAsyncTask(context, info).execute(new Void[0]);
                            } else {
                                GenericFeedDetailBuilder.getInstance().build(context, info);
                            }
                        } else {
                            GenericFeedDetailBuilder.getInstance().build(context, info);
                        }
                        break;
                    case vivox:
                        if (info.getNavLocation() == SLNavigationLocation.detail) {
                            VivoxBuilder.getInstance().build(context, info);
                        } else {
                            GenericFeedListBuilder.getInstance().build(context, info);
                        }
                        break;
                    case feedsearch:
                        if (info.getNavLocation() == SLNavigationLocation.detail) {
                            if (info.getVideoUri() != null) {
                                VideoDetailBuilder.getInstance().build(context, info);
                            } else {
                                info.setForceRefresh(true);
                                GenericFeedDetailBuilder.getInstance().build(context, info);
                            }
                        } else {
                            GenericFeedListBuilder.getInstance().build(context, info);
                        }
                        break;
                    case ps2map:
                        // With no current story, a ps2map request builds nothing. A map index of
                        // -1 means no map is chosen yet, so the selector is shown first. Builder
                        // exceptions are logged and swallowed.
                        if (Session.getInstance().getCurrentStory() != null) {
                            try {
                                //first show a map selector, then once a map is selected proceed.
                                if (MapManager.getInstance().getMapIndex() == -1) {
                                    PS2MapBuilder.getInstance().buildMapSelector(context, module, passthroughGenericData);
                                } else {
                                    PS2MapBuilder.getInstance().build(context, module, passthroughGenericData);
                                }
                            } catch (Exception e) {
                                Log.e("PS2MapBuilder", e.getMessage(), e);
                            }
                        }
                        break;
                    case formviewer:
                        if (info.getNavLocation() == SLNavigationLocation.detail) {
                            FormBuilder.getInstance().build(context, info);
                        } else {
                            GenericFeedListBuilder.getInstance().build(context, info);
                        }
                        break;
                    case cameraviewer:
                        CameraViewBuilder.getInstance().build(context, info);
                        break;
                    case viewtron:
                        ViewtronBuilder.getInstance().build(context, info);
                        break;
                    case earthmap:
                        if (info.getNavLocation() == SLNavigationLocation.popover) {
                            // A popover is built as a forced-refresh detail with the popover
                            // location. Afterwards the request's location is left as detail. Any
                            // other location is rewritten to list before the earthmap builder
                            // runs.
                            info.setForceRefresh(true);
                            info.setNavLocation(SLNavigationLocation.popover);
                            GenericFeedDetailBuilder.getInstance().build(context, info);
                            info.setNavLocation(SLNavigationLocation.detail);
                        } else {
                            info.setNavLocation(SLNavigationLocation.list);
                            EarthmapBuilder.getInstance().build(context, info);
                        }
                        break;
                }

                Session.getInstance().setCurrentModule(module);

                // The app bar is rebuilt for the dispatched module after every branch, including
                // auth-blocked paths that return before this point is reached.
                ActionBarBuilder.getInstance().buildAppBar(context, module, true);
                context.refreshActionBar();
            }
        }
    }

    private boolean isExtras(BaseActivity context) {
        // True for any extras bundle, whatever it contains. The activity's intent is assumed to be
        // non-null.
        return context.getIntent().getExtras() != null;
    }

    @TargetApi(11)
    public static void drawBackground(View viewOne, Context context) {
        // Delegates with no module.
        drawBackground(viewOne, context, null);
    }

    @TargetApi(11)
    public static void drawBackground(View viewOne, Context context, Modules modules) {
        // Auth screens are skipped entirely, including action bar colorizing. Any other context is
        // cast to BaseActivity, so it must be one.
        if (!(context instanceof AuthActivity)) {
            int parentHeight = ((BaseActivity) context).getWindow().getAttributes().height;
            int parentWidth = ((BaseActivity) context).getWindow().getAttributes().width;
            boolean backgroundWasSet = false;
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            int dWidth = outMetrics.widthPixels;
            int dHeight = outMetrics.heightPixels;
            // Negative window attribute sizes, such as the MATCH_PARENT (-1) and WRAP_CONTENT (-2)
            // layout constants, are replaced with the display size.
            if (parentHeight < 0) {
                parentHeight = dHeight;
            }
            if (parentWidth < 0) {
                parentWidth = dWidth;
            }
            // A zero display dimension is raised to 1, so the aspect ratios below stay finite.
            if (dHeight == 0) {
                dHeight = 1;
            }
            if (dWidth == 0) {
                dWidth = 1;
            }
            if (viewOne != null && viewOne.getHeight() > viewOne.getWidth()) {
                // portrait
            } else {
                // landscape
            }
            // A null global-background setting counts as disabled, and the template fallback below
            // is used instead.
            if (Session.getInstance().getConfig().getSettings().isEnableGlobalBackground() != null && Session.getInstance().getConfig().getSettings().isEnableGlobalBackground()) {
                //attempting to draw the global settings background
                try {
                    if (viewOne != null) {
                        // Clears the view's own background, so the window background drawn here
                        // shows through.
                        viewOne.setBackgroundColor(0);
                    }

                    BitmapDrawable drawable = null;
                    String key = dWidth + "x" + dHeight;
                    if (backgrounds.containsKey(key)) {
                        drawable = backgrounds.get(key);
                    } else {
                        try {
                            System.gc();
                            Bitmap image = ImageStatic.getInstance().getOptimizedImage("bg@2x.jpg", (BaseActivity) context);
                            // The cache is keyed by display size, so the image is decoded and
                            // scaled only once per display size for the life of the process.
                            currentScale = dWidth * 1.0f / dHeight;

                            float finalRatio = dWidth * 1.0f / dHeight;
                            float imageRatio = image.getWidth() * 1.0f / image.getHeight();

                            // Example for a 1080x1920 display (finalRatio 0.5625). A 2000x1000
                            // image has ratio 2.0, which is wider, so the crop is 563x1000 (1000 ×
                            // 0.5625 = 562.5, rounded up). A 1000x3000 image has ratio 0.333,
                            // which is taller, so the crop is 1000x1778 (1000 / 0.5625 = 1777.8).
                            // The crop always starts at the image's top-left corner.
                            int height;
                            int width;

                            // crop the image to the display's aspect ratio
                            if (imageRatio > finalRatio) {
                                height = image.getHeight();
                                width = Math.round(height * finalRatio);
                            } else {
                                height = Math.round(image.getWidth() / finalRatio);
                                width = image.getWidth();
                            }

                            Matrix m = new Matrix();
                            RectF inRect = new RectF(0, 0, width, height);
                            RectF outRect = new RectF(0, 0, dWidth, dHeight);
                            // CENTER scaling uses the smaller of the two axis scales, so the crop
                            // fits inside the display without distortion. A 563x1000 crop scales
                            // by about 1.918 to roughly 1080x1918.
                            m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);

                            Bitmap scaled = Bitmap.createBitmap(image, 0, 0, width, height, m, false);
                            drawable = new BitmapDrawable(null, scaled);
                            // The source bitmap is freed right after the scaled copy is made, unless
                            // the copy is the source itself; only the copy is cached.
                            if (scaled != image) {
                                image.recycle();
                            }
                            backgrounds.put(key, drawable);
                        } catch (Throwable t) {
                            Log.e("drawBackground", t.getMessage(), t);
                        }
                    }

                    // A cached drawable is reused as the same instance across activities.
                    if (drawable != null) {
                        ((BaseActivity) context).getWindow().setBackgroundDrawable(drawable);
                    }

                    backgroundWasSet = true;
                } catch (VirtualMachineError e) {
                    Log.e("drawBackground", e.getMessage(), e);
                } catch (Throwable t) {
                    Log.e("drawBackground", t.getMessage(), t);
                }
            }

            // Reached when the global background is disabled or threw before being marked as set.
            if (!backgroundWasSet) {
                if (Session.getInstance().getConfig().getSettings().isEnableGlobalBackground() != null && Session.getInstance().getConfig().getSettings().isEnableGlobalBackground()) {
                    viewOne.setBackgroundColor(0);
                }

                try {
                    // The current module's template is looked up by its template id. Any
                    // exception, such as having no current module, is swallowed and leaves the
                    // window background unchanged.
                    SLTemplateModel template = Session.getInstance().getConfig().getTemplates().get(Session.getInstance().getCurrentModule().getTemplateId());
                    if (template != null) {
                        // A non-blank color is converted from hex. Holo action bars get a plain
                        // color drawable; other action bars get a SlickDrawable in section-header
                        // style.
                        if (template.getOptions().getBackgroundColor() != null && template.getOptions().getBackgroundColor().trim().length() > 0) {
                            if (ActionBarBuilder.getInstance().isHolo()) {
                                ColorDrawable drawable = new ColorDrawable(ConvertHelper.hexToDecimal(template.getOptions().getBackgroundColor()));
                                ((BaseActivity) context).getWindow().setBackgroundDrawable(drawable);
                            } else {
                                SlickDrawable shellTemplate = new SlickDrawable(ConvertHelper.hexToDecimal(template.getOptions().getBackgroundColor()), SlickDrawable.SectionType.sectionheader);
                                ((BaseActivity) context).getWindow().setBackgroundDrawable(shellTemplate);
                            }
                        }
                        // The image is applied after the color, so when a template sets both, the
                        // image replaces the color. Its bounds are the window size resolved above.
                        if (template.getOptions().getBackgroundImage() != null && template.getOptions().getBackgroundImage().trim().length() > 0) {
                            BitmapDrawable drawable = new BitmapDrawable(null, ImageStatic.getInstance().getImage(template.getOptions().getBackgroundImage(), (ABActivity) context));
                            drawable.setBounds(0, 0, parentWidth, parentHeight);
                            ((BaseActivity) context).getWindow().setBackgroundDrawable(drawable);
                        }
                    } else {
                        // Without a template, the shell background color from settings is used, or
                        // light gray when none is configured.
                        Settings settings = Session.getInstance().getConfig().getSettings();
                        int color = Color.LTGRAY;
                        if (settings != null && settings.getShellBackgroundColor() != null) {
                            color = ConvertHelper.hexToDecimal(settings.getShellBackgroundColor());
                        }
                        ColorDrawable background = new ColorDrawable(color);
                        ((BaseActivity) context).getWindow().setBackgroundDrawable(background);
                    }
                } catch (Exception e) {

                }
            }
            // Runs for every non-auth context, whichever background path was taken.
            ActionBarBuilder.getInstance().colorizeActionBar((BaseActivity) context);
        }
    }
}
