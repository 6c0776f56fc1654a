/*
 * Sends a request to open a module to the screen that will show it. request() checks whether the
 * module names any required content packages in the package config. If it does, it loads those
 * packages behind a progress dialog that the user cannot dismiss, then calls execute(). Otherwise
 * it calls execute() directly. execute() may first rewrite the request, either by following a
 * feed's list action to another module or by applying a selected character. It then builds the
 * module in the current activity, opens a map activity, shows an alert for an unplayable video, or
 * starts a new activity with the request attached as an extra.
 */
package com.evrorex.ui.framework;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;

import com.evrorex.R;
import com.evrorex.service.config.transfer.ContentPackage;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.PackageConfig;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLDetailViewType;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.service.util.UserHelper;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.builder.module.ActionHandler;
import com.evrorex.ui.builder.module.ModuleBuilder;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.websocket.WebSocketClient;

public class RequestProcessor {
    /**
     * The single shared instance is created eagerly. getInstance always returns this object.
     */
    private static RequestProcessor instance = new RequestProcessor();

    protected RequestProcessor() {

    }

    public static RequestProcessor getInstance() {
        return instance;
    }

    /**
     * Decides whether packages must be loaded before navigating. Either way, navigation ends in
     * execute(), called directly or after the background load.
     */
    public void request(final Context context, final RequestInfo requestInfo) {
        final PackageConfig packageConfig = ConfigHelper.getPackageConfig(context, false);
        // Any missing config, request or module, or an empty required-package list, skips the
        // load. A null request reaches execute(), which then does nothing.
        if (packageConfig == null || requestInfo == null || requestInfo.getModule() == null || requestInfo.getModule().getRequiredPackages() == null || requestInfo.getModule().getRequiredPackages().size() == 0) {
            this.execute(context, requestInfo);
        } else {
            // The dialog is shown in onPreExecute and dismissed in onPostExecute before execute()
            // runs. doInBackground loads the packages.
            InlineAsyncTask task = new InlineAsyncTask() {
                private ProgressDialog progressDialog;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    try {
                        // The dialog is built once per task and stored in this field, so a
                        // repeated onPreExecute would reuse it.
                        if (progressDialog == null) {

                            // The holo action bar uses the default dialog theme. Other bar styles
                            // apply the app's own ProgressDialogStyle.
                            if (ActionBarBuilder.getInstance().isHolo()) {
                                progressDialog = new ProgressDialog(context);
                            } else {
                                progressDialog = new ProgressDialog(context, R.style.ProgressDialogStyle);
                            }
                            progressDialog.setTitle(ConfigHelper.localize("working_prompt_message"));
                            progressDialog.setMessage(ConfigHelper.localize("loading_message"));
                            // Not cancelable, so the user cannot dismiss the dialog while required
                            // packages are still loading.
                            progressDialog.setCancelable(false);
                            progressDialog.setIndeterminate(true);
                            progressDialog.getWindow().setGravity(Gravity.CENTER);
                        }
                        // Any failure in building or showing the dialog is swallowed, so the
                        // package load still goes ahead.
                        progressDialog.show();
                    } catch (Throwable ex) {
                    }
                }

                @Override
                protected void onPostExecute(Object result) {
                    // The field stays null if dialog creation failed, so it is checked before
                    // dismissing.
                    if (this.progressDialog != null) {
                        try {
                            this.progressDialog.dismiss();
                        } catch (Throwable ex) {

                        }
                    }

                    // Failures in execute() are logged rather than thrown out of the task's
                    // completion callback.
                    try {
                        RequestProcessor.this.execute(context, requestInfo);

                    } catch (Exception ex) {
                        Log.e("build", ex.getMessage(), ex);
                    }

                }

                @Override
                protected Object doInBackground(Void... params) {
                    // Indexes the configured packages by name, so each required name can be looked
                    // up and the full map passed to the loader.
                    CompactMap<String, ContentPackage> packages = new CompactMap<String, ContentPackage>();
                    for (ContentPackage pack : packageConfig.getPackages()) {
                        packages.put(pack.getName(), pack);
                    }
                    for (String packageName : requestInfo.getModule().getRequiredPackages()) {
                        try {
                            // Required names with no matching configured package are skipped
                            // without a log. A package that fails to load is logged and the loop
                            // moves on to the next one.
                            if (packages.containsKey(packageName)) {
                                ConfigHelper.loadConfigPackage(context, packages, packageName, false, null);
                            }
                        } catch (ABSystemException ex) {
                            Log.e("build.doInBackground", ex.getMessage(), ex);
                        }
                    }

                    // The result is ignored by onPostExecute.
                    return null;
                }
            };
            task.execute();
        }
    }

    @TargetApi(11)
    public void execute(final Context context, RequestInfo requestInfo) {
        if (requestInfo != null) {
            // Hides the soft keyboard from the holo search widget before navigating away.
            if (ActionBarBuilder.getInstance().isHolo() && ActionBarBuilder.getInstance().getSearchWidget() != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(ActionBarBuilder.getInstance().getSearchWidget().getWindowToken(), 0);
            }

            String videoUri = null;
            // videoUri is set only when the "videoUri" extra is a non-blank string. For example, "
            // " leaves it null. The cast assumes the extra is a String.
            if (requestInfo.getExtras().containsKey("videoUri") && requestInfo.getExtras().get("videoUri") != null && ((String) requestInfo.getExtras().get("videoUri")).trim().length() > 0) {
                videoUri = requestInfo.getExtras().get("videoUri") + "";
            }

            Intent intent = IntentFactory.getDefaultIntent();
            // A flags value of 0 keeps whatever flags the default intent already carries.
            if (requestInfo.getFlags() != 0) {
                intent.setFlags(requestInfo.getFlags());
            }

            if (requestInfo != null && requestInfo.getModule() != null) {
                String routeId = requestInfo.getModule().getRouteId();
                FeedStoryModel story = Session.getInstance().getCurrentStory();
                SLTemplateModel templateModel = Session.getInstance().getConfig().getTemplates().get(requestInfo.getModule().getTemplateId());
                // This flag suppresses action-jumping below and selects the character-selection
                // branches.
                boolean characterSelectMode = "selectCharacter".equalsIgnoreCase(requestInfo.getModule().getRouteId());

                //This if block is intended to handle the situation where you have a feed of characters and
                //you have a feed options detail view type of "action". This would jump to another module
                //and set the stories from that module as the characters. However, in the case where this
                //module should be for character creation instead of what it is normally meant for it should
                //still behave as expected; a detail view of the character and not interpreting the
                //character clicked as an action but as a single item.
                if (templateModel != null && SLNavigationLocation.detail.equals(requestInfo.getNavLocation())
                        && story != null && templateModel.getOptions() != null && SLDetailViewType.action.equals(templateModel.getOptions().getDetailType()) && !characterSelectMode) {
                    String listAction = templateModel.getOptions().getListAction();
                    listAction = TemplateParser.getInstance().parse(listAction, story.getData());
                    if (listAction != null && listAction.trim().length() > 0 && listAction.contains("evrorex://pushModule")) {
                        listAction = listAction.replace("evrorex://pushModule/", "");
                        Modules pushModule = Session.getInstance().getModuleByRouteId(listAction);
                        if (pushModule != null) {
                            requestInfo = new RequestInfo(pushModule, SLNavigationLocation.unknown);
                        }
                    } else if (listAction != null) {
                        ActionHandler.getInstance().handleAction((BaseActivity) context, Session.getInstance().getCurrentModule(), listAction);
                        return;
                    }
                }


                //This block of code checks for when the character is selected from the feed of characters. We need to insert the character that was selected
                //into the package and then clear the nav location to ensure that this module itself refreshes and doesn't reload the module that we were on
                //before going to the select character even though technically we pushed that module into the stack.
                if (requestInfo.getNavLocation().equals(SLNavigationLocation.detail) && characterSelectMode) {
                    String listAction = Session.getInstance().getCurrentStory().getListAction();

                    if (listAction != null && listAction.indexOf("evrorex://selectCharacter/") == 0) {
                        UserHelper.saveCharSettings(Session.getInstance().getCurrentStory());
                        AuthHelper.invalidateSettings(requestInfo.getModule());
                        // The target route id comes from the module's generic dictionary under
                        // "injectCharIntoModule". The request is retargeted to that module before
                        // login is finalized.
                        String injectedRouteId = (String) (requestInfo.getModule().getGenericDictionary().get("injectCharIntoModule"));
                        Modules module = Session.getInstance().getModuleByRouteId(injectedRouteId);
                        requestInfo.setModule(module);
                        requestInfo.setNavLocation(SLNavigationLocation.unknown);
                        AuthHelper.finalizeLogin();
                    }
                } else if (requestInfo.getNavLocation().equals(SLNavigationLocation.unknown) && characterSelectMode) {
                    // Opening character selection fresh replaces any request flags with
                    // NO_HISTORY, so the selection screen is not kept on the back stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                } else if (ROUTE_MAP.equalsIgnoreCase(requestInfo.getModule().getRouteId())) {
                    // Map routes use the map activity, except in the ps2 app, where the default
                    // intent is kept.
                    if (!Session.getInstance().isPs2App()) {
                        intent = IntentFactory.getMapActivity();
                    }
                } else if (ROUTE_NOTEPAD.equalsIgnoreCase(requestInfo.getModule().getRouteId())) {
                    intent = IntentFactory.getNotepadActivity();
                }
            }

            // A vivox module opened while the web socket channels are not established is handed to
            // VivoxChannelAsyncTask. None of the routing below runs in that case.
            if (requestInfo.getModule() != null && "vivox".equalsIgnoreCase(requestInfo.getModule().getModuleType()) && !WebSocketClient.getInstance().isEstablishedChannels()) {
                VivoxChannelAsyncTask asyncTask = new VivoxChannelAsyncTask(context, requestInfo);
                asyncTask.execute();
            } else {
                SLModuleType slModuleType = ConvertHelper.getModuleType(requestInfo.getModule());

                boolean detailView = false;
                // A request counted as a detail view is built in place, but only when no video is
                // attached.
                if (ActionBarBuilder.getInstance().isDetailView(requestInfo, slModuleType) && videoUri == null) {
                    detailView = true;
                }
                if (detailView) {
                    requestInfo.setForceRefresh(true);
                    try {
                        ModuleBuilder.getInstance().build((BaseActivity) context, requestInfo);
                    } catch (ABSystemException ex) {
                        Log.e("request.execute", ex.getMessage(), ex);
                    }
                } else if (SLModuleType.tiledimage.equals(slModuleType)) {
                    // Tiled-image modules always open the map activity with a fresh detail
                    // request. The request's flags and extras are not carried over.
                    Intent mapIntent = IntentFactory.getMapActivity();
                    mapIntent.putExtra("requestInfo", new RequestInfo(requestInfo.getModule(), SLNavigationLocation.detail));
                    context.startActivity(mapIntent);
                } else if (ActionBarBuilder.getInstance().isHolo() && videoUri == null && !"ps2map".equalsIgnoreCase(slModuleType.toString())) {
                    requestInfo.setForceRefresh(true);
                    try {
                        ModuleBuilder.getInstance().build((BaseActivity) context, requestInfo);
                    } catch (ABSystemException ex) {
                        Log.e("request.execute", ex.getMessage(), ex);
                    }
                } else if ("null".equalsIgnoreCase(videoUri)) {
                    AlertDialog ad = new AlertDialog.Builder(context).create();
                    ad.setCancelable(true);
                    ad.setMessage("This video cannot be played.");
                    ad.setButton(AlertDialog.BUTTON_POSITIVE, ConfigHelper.localize("button_ok_message"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    ad.show();
                } else if (!ConvertHelper.isEmpty(videoUri)) {
                    // Video requests are forced to the genericaction module type. From any
                    // activity other than the main one, a new activity is started after
                    // addPurgedContext. From the main activity, the module is built there on the
                    // UI thread.
                    requestInfo.setOverrideModuleType(SLModuleType.genericaction);
                    intent.putExtra("requestInfo", requestInfo);

                    if (context != ABApplication.getMainActivity()) {
                        ((BaseActivity) context).addPurgedContext();
                        context.startActivity(intent);
                    } else {
                        // requestInfo may have been reassigned above, so a final copy is needed
                        // for the anonymous Runnable.
                        final RequestInfo finalRequestInfo = requestInfo;
                        ABApplication.getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ModuleBuilder.getInstance().build((BaseActivity) context, finalRequestInfo);
                                } catch (ABSystemException ex) {
                                    Log.e("request.execute", ex.getMessage(), ex);
                                }
                            }
                        });

                    }
                } else {
                    // The fallback for every other case starts the chosen intent carrying the
                    // request. The context must be a BaseActivity because of the cast.
                    intent.putExtra("requestInfo", requestInfo);
                    ((BaseActivity) context).addPurgedContext();
                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * Rebuilds the module in the current activity with a forced refresh. It skips package loading
     * and all routing, and requestInfo must not be null.
     */
    public void refresh(Context context, RequestInfo requestInfo) {
        requestInfo.setForceRefresh(true);
        try {
            ModuleBuilder.getInstance().build((BaseActivity) context, requestInfo);
        } catch (ABSystemException ex) {
            Log.e("request.refresh", ex.getMessage(), ex);
        }
    }

    /**
     * ROUTE_MAP and ROUTE_NOTEPAD are compared case-insensitively against the module route id in
     * execute().
     */
    public static final String ROUTE_MAP = "map";
    public static final String ROUTE_NOTES = "notes";
    public static final String ROUTE_NOTEPAD = "notepad";
    public static final String ROUTE_MAP_DETAILS = "mapdetails";
}
