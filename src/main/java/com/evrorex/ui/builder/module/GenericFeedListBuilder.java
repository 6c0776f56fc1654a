/*
 * Builds a module's feed screen as a list or a grid and fills it once feed data is handed back.
 * When ActionBarBuilder reports holo, build posts a step to the activity's handler that sets up
 * the dual-pane layout if needed and adds a popover or navigation fragment; that fragment's
 * populate callback calls executeViewBuilder. Otherwise build sets a plain list or grid layout and
 * calls executeViewBuilder at once. executeViewBuilder prepares background, empty text and chrome,
 * then starts a FeedAsyncTask. callBack takes a loaded FeedInfo and binds it to the view through a
 * GenericFeedListAdaptor. State is shared through the Session singleton and through scroll offsets
 * that ABWebViewClient keeps under "module_" plus the module id.
 */
package com.evrorex.ui.builder.module;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.FeedAsyncTask;
import com.evrorex.service.config.transfer.AuthAction;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.config.transfer.enums.SLFeedFormat;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.config.transfer.enums.SLStartingViewType;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.MultiTypedMap;
import com.evrorex.ui.StoryLookupAsyncTask;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.builder.navigation.OnActionSearch;
import com.evrorex.ui.builder.template.TemplateBuilder;
import com.evrorex.ui.fragments.FormDetailFragment;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.GenericDialogFragment;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.FeedUtil;
import com.evrorex.ui.helper.NotificationHelper;
import com.evrorex.websocket.WebSocketClient;
import com.evrorex.websocket.transfer.VivoxChannel;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Iterator;
import java.util.Map;

public class GenericFeedListBuilder {
    private static final String KEY_NAME = "keyName";
    private static final String KEY_VALUE = "keyValue";
    private static final String IS_LOCAL_FEED_SEARCH = "isLocalFeedSearch";
    /**
     * Created eagerly, so getInstance returns the same object every time; the protected
     * constructor still allows subclasses.
     */
    private static GenericFeedListBuilder instance = new GenericFeedListBuilder();

    protected GenericFeedListBuilder() {
    }

    public static GenericFeedListBuilder getInstance() {
        return instance;
    }

    /**
     * Passes a null OnCallback, which is only ever handed to
     * ActionBarBuilder.addNavigationFragment.
     */
    public void build(final BaseActivity baseActivity, final RequestInfo requestInfo) throws ABSystemException {
        build(baseActivity, requestInfo, null);
    }

    /**
     * In holo mode the work is posted to the handler, so this method returns before any fragment
     * exists. onCallback reaches addNavigationFragment only on the non-popover path when no direct
     * story lookup is made.
     */
    public void build(final BaseActivity baseActivity, final RequestInfo requestInfo, final OnCallback onCallback) throws ABSystemException {
        final Modules module = requestInfo.getModule();
        if (ActionBarBuilder.getInstance().isHolo()) {
            baseActivity.getHandler().post(new Runnable() {
                @Override
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public void run() {
                    // The dual-pane layout is set only when no navigation fragment exists yet, so
                    // a rebuild keeps the existing container.
                    if (ActionBarBuilder.getInstance().getNavigationFragment(baseActivity) == null) {
                        baseActivity.setContentView(R.layout.dualpane);
                    }
                    // Grid layout only when the starting view type is grid; any other value,
                    // including null, gives the list layout.
                    int layoutId = R.layout.genericfeed_list_navigation;
                    if (SLStartingViewType.grid.equals(module.getStartingViewType())) {
                        layoutId = R.layout.genericfeed_grid_navigation;
                    }
                    // These values travel with the fragment: populate reads forceRefresh back with
                    // getParamBoolean, and the navigation fragment reads the key name and value
                    // after loading.
                    MultiTypedMap params = new MultiTypedMap();
                    params.add("forceRefresh", requestInfo.getForceRefresh());
                    params.add(KEY_NAME, requestInfo.getKeyName());
                    params.add(KEY_VALUE, requestInfo.getKeyValue());
                    if (SLNavigationLocation.popover.equals(requestInfo.getNavLocation())) {
                        // The popover loads its feed into its own decor view and ends its progress
                        // indicator when the load reports the end of progress.
                        GenericDialogFragment fragment = FragmentFactory.getInstance().createPopoverFragment(module, requestInfo.getNavLocation(), layoutId, params, new FragmentFactory.OnPopulate<GenericDialogFragment>() {
                            @Override
                            public void populate(GenericDialogFragment me, MultiTypedMap params) throws ABSystemException {
                                executeViewBuilder((BaseActivity) me.getActivity(), me.getModule(), me.getNavLocation(), me.getParamBoolean("forceRefresh"), new OnEndProgressCallBackListener() {
                                    @Override
                                    public void onProgressEnd() {
                                        me.endProgress();
                                    }
                                }, me.getDecorView()
                                );
                            }
                        }
                        );
                        ActionBarBuilder.getInstance().addPopoverFragment(baseActivity, fragment);
                    } else {
                        // Both values come from requestInfo. When either is null or blank, the normal
                        // navigation fragment is built.
                        final String keyName = params.get(String.class, KEY_NAME);
                        final String keyValue = params.get(String.class, KEY_VALUE);
                        // The list is skipped and the story is looked up directly only if both
                        // keys are non-blank and androidHideDetailNav is "true" in any case.
                        // Example: keyName "id", keyValue "42", androidHideDetailNav "TRUE" takes
                        // this branch. A missing flag makes equalsIgnoreCase return false and
                        // leads to the normal fragment.
                        if ((keyName != null) && (keyValue != null) && (keyName.trim().length() > 0) && (keyValue.trim().length() > 0) && "true".equalsIgnoreCase((String) module.getGenericDictionary().get("androidHideDetailNav"))) {
                            RequestInfo newRequestInfo = new RequestInfo();
                            newRequestInfo.setModule(requestInfo.getModule());
                            newRequestInfo.setKeyName(keyName);
                            newRequestInfo.setKeyValue(keyValue);
                            StoryLookupAsyncTask task = new StoryLookupAsyncTask(baseActivity, newRequestInfo);
                            task.execute();
                        } else {
                            // After the list has loaded, a non-blank key pair opens the matching
                            // story through StoryLookupAsyncTask, so the story appears over an
                            // already populated list.
                            GenericNavigationFragment fragment = FragmentFactory.getInstance().createNavigationFragment(module, requestInfo.getNavLocation(), layoutId, params, new FragmentFactory.OnPopulate<GenericDetailFragment>() {
                                @Override
                                public void populate(GenericDetailFragment me, MultiTypedMap params) throws ABSystemException {
                                    executeViewBuilder((BaseActivity) me.getActivity(), me.getModule(), me.getNavLocation(), me.getParamBoolean("forceRefresh"), new OnEndProgressCallBackListener() {
                                        @Override
                                        public void onProgressEnd() {
                                            me.endProgress();
                                            String keyName = me.getParamString(KEY_NAME);
                                            String keyValue = me.getParamString(KEY_VALUE);
                                            if ((keyName != null) && (keyValue != null) && (keyName.trim().length() > 0) && (keyValue.trim().length() > 0)) {
                                                RequestInfo newRequestInfo = new RequestInfo();
                                                newRequestInfo.setModule(requestInfo.getModule());
                                                newRequestInfo.setKeyName(keyName);
                                                newRequestInfo.setKeyValue(keyValue);
                                                StoryLookupAsyncTask task = new StoryLookupAsyncTask(baseActivity, newRequestInfo);
                                                task.execute();
                                            }
                                        }
                                    }, me.getDecorView()
                                    );
                                }
                            }
                            );
                            // Form viewer modules get a detail pane at once, initialised from the
                            // session's current story and position, and it is added together with
                            // the list fragment.
                            if (SLModuleType.formviewer.toString().equalsIgnoreCase(module.getModuleType())) {
                                FormDetailFragment detailFragment = new FormDetailFragment();
                                detailFragment.init(module, SLNavigationLocation.detail, R.layout.webview, Session.getInstance().getCurrentStory(), Session.getInstance().getStoryPosition());
                                ActionBarBuilder.getInstance().addNavigationFragment(baseActivity, fragment, detailFragment, onCallback);
                            } else {
                                ActionBarBuilder.getInstance().addNavigationFragment(baseActivity, fragment, onCallback);
                            }
                        }
                    }
                }
            }
            );
        } else {
            // Non-holo path: runs on the calling thread with no fragment, so the feed is bound to
            // the activity's decor view and no progress listener is passed.
            if (SLStartingViewType.grid.equals(module.getStartingViewType())) {
                baseActivity.setContentView(R.layout.genericfeed_grid);
            } else {
                baseActivity.setContentView(R.layout.genericfeed_list);
            }
            executeViewBuilder(baseActivity, module, requestInfo.getNavLocation(), requestInfo.getForceRefresh(), null, baseActivity.getDecorView());
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void executeViewBuilder(final BaseActivity baseActivity, final Modules module, final SLNavigationLocation navLocation, final boolean forceRefresh, final OnEndProgressCallBackListener endProgressCallBackListener, final View parent) throws ABSystemException {
        // The background view is optional; layouts without it are skipped.
        View v = baseActivity.findViewById(R.id.background);
        if (v != null) {
            ModuleBuilder.drawBackground(v, baseActivity);
        }
        // Shows firstNoResultsText before any data has arrived. Its colour is the configured
        // heading text colour, converted from hex by ConvertHelper.
        if (module.getGenericDictionary().containsKey("firstNoResultsText")) {
            String message = (String) module.getGenericDictionary().get("firstNoResultsText");
            TextView textViewEmpty = (TextView) baseActivity.findViewById(R.id.text_view_empty);
            if (textViewEmpty != null) {
                textViewEmpty.setText(message);
                textViewEmpty.setTextColor(ConvertHelper.hexToDecimal(Session.getInstance().getConfig().getSettings().getHeadingTextColor()));
                textViewEmpty.setVisibility(View.VISIBLE);
            }
        }
        // Chrome is always built for the list location, whatever navLocation was passed.
        ChromeBuilder.getInstance().build(baseActivity, module, SLNavigationLocation.list, module.getTabTitle());
        SLFeedFormat feedFormat = FeedUtil.getFeedFormat(module);
        // The cache key and lifetime come from the module, and forceRefresh is passed straight
        // through to the task.
        FeedAsyncTask task = new FeedAsyncTask(baseActivity, module, navLocation, module.getFeedUrl(), feedFormat, new CacheSettings(module.getCacheId(), module.getCacheTime()), forceRefresh, endProgressCallBackListener, parent);
        // From Honeycomb on, plain AsyncTask.execute runs tasks one at a time, so the thread pool
        // executor lets several feeds load side by side.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(HtmlAsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void callBack(BaseActivity baseActivity, Modules modules, SLNavigationLocation navLocation, FeedInfo feedInfo, String url, CacheSettings cacheSettings, View parent) {
        if (modules != null) {
            try {
                // The template is looked up by the module's template id and used only to build the
                // list header.
                SLTemplateModel templateModel = Session.getInstance().getConfig().getTemplates().get(modules.getTemplateId());
                boolean isLocalFeedSearch = false;
                // True only when the key is present and its value equals "true" ignoring case; it
                // suppresses the no-results messages further down.
                if (modules.getGenericDictionary().containsKey(IS_LOCAL_FEED_SEARCH) && ("true".equalsIgnoreCase((String) modules.getGenericDictionary().get(IS_LOCAL_FEED_SEARCH)))) {
                    isLocalFeedSearch = true;
                }
                // For vivox modules the incoming feedInfo is discarded and rebuilt with one story
                // per channel from WebSocketClient, in the key-set order of its channel list.
                if (("" + SLModuleType.vivox).equals(modules.getModuleType())) {
                    FeedInfo temp = new FeedInfo();
                    if (WebSocketClient.getInstance().getChannelList() != null) {
                        if (WebSocketClient.getInstance().getChannelList().size() > 0) {
                            Iterator iter = WebSocketClient.getInstance().getChannelList().keySet().iterator();
                            while (iter.hasNext()) {
                                String key = (String) iter.next();
                                VivoxChannel vivoxChannel = WebSocketClient.getInstance().getChannelList().get(key);
                                FeedStoryModel story = new FeedStoryModel();
                                // The story keeps a reference to this map and is added before the
                                // map is filled, so the puts after the add still end up in the
                                // story.
                                Map<String, Object> storyData = new CompactMap<String, Object>();
                                story.setData(storyData);
                                temp.getStories().add(story);
                                storyData.put("title", vivoxChannel.getTitle());
                                storyData.put("username", vivoxChannel.getUserName());
                                storyData.put("password", vivoxChannel.getPassword());
                                storyData.put("server", vivoxChannel.getServer());
                                storyData.put("channel", vivoxChannel.getChannelUrl());
                            }
                        }
                    }
                    feedInfo = temp;
                    // No channels, including a null channel list, gives a localized toast but
                    // still binds the empty feed below.
                    if (feedInfo.getStories().size() == 0) {
                        NotificationHelper.longToast(ConfigHelper.localize("vivox_no_channels_message"));
                    }
                } else {
                    if (feedInfo.getStories().size() == 0) {
                        // An empty popover is closed before any message is shown.
                        if (SLNavigationLocation.popover.equals(navLocation)) {
                            ActionBarBuilder.getInstance().dismissPopoverFragment(baseActivity);
                        }
                        // The ps2 character-selection route with no characters shows a toast, then
                        // follows the login auth action's failAction route when one is set. A
                        // route id with no matching module does nothing.
                        if (Session.getInstance().isPs2App() && "selectCharacter".equalsIgnoreCase(modules.getRouteId())) {
                            NotificationHelper.longToast(ConfigHelper.localize("no_characters_found_message"));
                            Settings settings = Session.getInstance().getConfig().getSettings();
                            AuthAction actionSettings = settings.getAuthActionSettings().getAuthActions().get("login");
                            if (actionSettings.getFailAction() != null) {
                                Modules module = Session.getInstance().getModuleByRouteId(actionSettings.getFailAction());
                                if (module != null) {
                                    RequestProcessor.getInstance().request(baseActivity, new RequestInfo(module, SLNavigationLocation.unknown));
                                }
                            }
                        } else if (!isLocalFeedSearch) {
                            // Reached only for non-local searches; noResultsText is both toasted
                            // and written into the empty-text view with the heading colour.
                            if (modules.getGenericDictionary().containsKey("noResultsText")) {
                                String message = (String) modules.getGenericDictionary().get("noResultsText");
                                NotificationHelper.longToast(message);
                            }
                            if (modules.getGenericDictionary().containsKey("noResultsText")) {
                                String message = (String) modules.getGenericDictionary().get("noResultsText");
                                TextView textViewEmpty = (TextView) baseActivity.findViewById(R.id.text_view_empty);
                                if (textViewEmpty != null) {
                                    textViewEmpty.setText(message);
                                    textViewEmpty.setTextColor(ConvertHelper.hexToDecimal(Session.getInstance().getConfig().getSettings().getHeadingTextColor()));
                                    textViewEmpty.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }
                // An earthmap feed with stories is also handed to the map detail fragment, but
                // only when that fragment is an EarthmapFragment.
                if (("" + SLModuleType.earthmap).equalsIgnoreCase(modules.getModuleType()) && (feedInfo.getStories().size() != 0)) {
                    Fragment f = EarthmapBuilder.getMapDetailFragment(baseActivity);
                    if (f instanceof EarthmapBuilder.EarthmapFragment) {
                        ((EarthmapBuilder.EarthmapFragment) f).setFeedInfo(feedInfo);
                    }
                }
                // The grid is found in the activity, not in parent, and its column count is the
                // module's grid size. The adaptor's flag is true here and false for the list.
                if (SLStartingViewType.grid.equals(modules.getStartingViewType())) {
                    GridView gridView = (GridView) baseActivity.findViewById(R.id.genericfeed_GridView);
                    gridView.setNumColumns(modules.getGridSize());
                    GenericFeedListAdaptor genericFeedAdaptor = new GenericFeedListAdaptor(baseActivity, modules, feedInfo, true, parent, navLocation);
                    gridView.setAdapter(genericFeedAdaptor);
                } else {
                    // The list is searched inside parent, so in dual-pane mode the fragment's own
                    // list is bound and not some other one in the activity.
                    PullToRefreshListView listView = (PullToRefreshListView) parent.findViewById(R.id.genericfeed_ListView);
                    if (SLNavigationLocation.popover.equals(navLocation)) {
                        // Popovers turn off pull-to-refresh.
                        listView.setMode(PullToRefreshBase.Mode.NONE);
                    }
                    final PullToRefreshListView mListView = listView;
                    // Ends any pull-to-refresh indicator still showing, since a pull triggers a
                    // rebuild that finishes here.
                    mListView.onRefreshComplete();
                    // The listener gets the feed url and cache settings so a pull can clear this
                    // exact cache entry before reloading.
                    mListView.setOnRefreshListener(new GenericFeedListRefreshListener(baseActivity, modules, navLocation, url, cacheSettings));
                    LinearLayout searchLayout = (LinearLayout) parent.findViewById(R.id.genericfeed_search);
                    // The search layout is made visible and serves as the container for the
                    // template header. A header build that throws is ignored and the adapter is
                    // still set.
                    searchLayout.setVisibility(View.VISIBLE);
                    final GenericFeedListAdaptor genericFeedAdaptor = new GenericFeedListAdaptor(baseActivity, modules, feedInfo, false, parent, navLocation);
                    try {
                        TemplateBuilder.getInstance().buildHeader(genericFeedAdaptor, baseActivity, modules, templateModel, searchLayout);
                    } catch (ABSystemException e) {
                    }
                    mListView.setAdapter(genericFeedAdaptor);
                    // In holo mode a genericfeed module wires the action bar search to the
                    // adaptor: each query calls filter(1, param), then sets the adapter again to
                    // redraw. The cast assumes the navigation fragment is a
                    // GenericNavigationFragment.
                    if (ActionBarBuilder.getInstance().isHolo()) {
                        if (SLModuleType.genericfeed.toString().equalsIgnoreCase(modules.getModuleType())) {
                            GenericNavigationFragment navFragment = (GenericNavigationFragment) ActionBarBuilder.getInstance().getNavigationFragment(baseActivity);
                            navFragment.setOnActionBarSearch(new OnActionSearch() {
                                @Override
                                public void performSearch(String param) {
                                    genericFeedAdaptor.filter(1, param);
                                    mListView.setAdapter(genericFeedAdaptor);
                                }
                            }
                            );
                        }
                    }
                    // Restores the scroll position saved by GenericFeedListListener under
                    // "module_" plus the current module id, for example "module_7". The 100 ms
                    // delay lets the list lay out its rows first, and an offset of 0 or less
                    // leaves the list at the top.
                    final Modules module = Session.getInstance().getCurrentModule();
                    if (module != null) {
                        mListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (module != null) {
                                    int offset = ABWebViewClient.getOffset("module_" + module.getModuleId());
                                    if ((mListView != null) && (offset > 0)) {
                                        ((ListView) mListView.getRefreshableView()).setSelection(offset);
                                    }
                                }
                            }
                        }, 100);
                    }
                }
            } catch (Throwable t) {
                // Errors are logged only when they carry a message; others are dropped silently.
                if ((t != null) && (t.getMessage() != null)) {
                    Log.e("GenericFeedListBuilder", t.getMessage());
                }
            }
        }
    }

    /**
     * Passed by build to ActionBarBuilder.addNavigationFragment.
     */
    public interface OnCallback {

        void callback();
    }
}
