/*
 * Builds a module's "shell" screen: a grid or list of its submodules backed by ShellAdapter, with
 * an optional ad footer, divider colour, heading and background colour or image. build picks one
 * of two paths. When the action bar is holo it posts the creation of a
 * GenericShellNavigationFragment and may open a home module by route id; that fragment's populate
 * later calls executeShellBuilder. Otherwise it sets a grid or list layout and calls
 * executeShellBuilder directly. executeShellBuilder always builds the chrome first, then fills the
 * grid or list, then applies the background, logging rather than throwing any exception.
 */
package com.evrorex.ui.builder.module;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.builder.ads.AdEventListener;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.builder.navigation.DrawableHelper;
import com.evrorex.ui.builder.template.LabelBuilder;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.ImageNames;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.views.ShellGridView;
import com.evrorex.ui.helper.AdHelper;

import java.util.HashMap;

/**
 * A shared singleton: the constructor is protected and the one instance is created eagerly below.
 */
public class ShellBuilder implements ImageNames {

    protected ShellBuilder() {
    }

    private static ShellBuilder instance = new ShellBuilder();

    public static ShellBuilder getInstance() {
        return instance;
    }

    public void build(final BaseActivity baseActivity, final RequestInfo requestInfo) throws ABSystemException {
        final Modules module = requestInfo.getModule();

        // A null module always gives the list layout.
        final boolean gridView;
        if (module != null && module.isShellGridView()) {
            gridView = true;
        } else {
            gridView = false;
        }

        if (ActionBarBuilder.getInstance().isHolo()) {
            // The dual-pane layout is set only when no navigation fragment exists yet, so a repeat
            // build keeps the current content view.
            if (ActionBarBuilder.getInstance().getNavigationFragment(baseActivity) == null) {
                baseActivity.setContentView(R.layout.dualpane);
            }

            final boolean gridViewCopy = gridView;
            // The fragment work is posted to the activity's handler, so it runs after build
            // returns rather than inside it.
            baseActivity.getHandler().post(new Runnable() {
                public void run() {

                    final GenericNavigationFragment fragment = new GenericShellNavigationFragment();
                    final int navXml;
                    if (gridViewCopy) {
                        navXml = R.layout.shell_grid_navigation;
                    } else {
                        navXml = R.layout.shell_list_navigation;
                    }
                    fragment.init(module, requestInfo.getNavLocation(), navXml);

                    Modules loadModuleOnStart = null;
                    // A null module or a module without a dictionary has no route id.
                    String screenId = null;
                    if (module != null && module.getGenericDictionary() != null) {
                        screenId = (String) module.getGenericDictionary().get("homeViewRouteId");
                    }

                    // A null, empty or whitespace-only route id opens nothing; so does an id with
                    // no matching module.
                    if (screenId != null && screenId.trim().length() > 0) {
                        loadModuleOnStart = Session.getInstance().getModuleByRouteId(screenId);
                    }

                    // The navigation fragment is added before any detail is loaded, so the home
                    // module opens next to it.
                    ActionBarBuilder.getInstance().addNavigationFragment(baseActivity, fragment);

                    if (loadModuleOnStart != null) {
                        // A video uri routes the home module to the video detail instead, and a
                        // failure there is only logged.
                        if (requestInfo.getVideoUri() != null) {
                            try {
                                VideoDetailBuilder.getInstance().routeTo(baseActivity, loadModuleOnStart, requestInfo.getVideoUri());
                            } catch (Exception ex) {
                                Log.e("build", "Video load failed: " + ex.getMessage(), ex);
                            }
                        } else {
                            DetailFragmentBuilder.getInstance().build(baseActivity, loadModuleOnStart);
                        }
                    }
                }
            });
        } else {
            baseActivity.setContentView(gridView ? R.layout.shell_grid : R.layout.shell_list);
            // The decor view serves as the shell's root view on this single-pane path.
            ShellBuilder.executeShellBuilder(baseActivity, module, baseActivity.getDecorView());
        }
    }



    public static void executeShellBuilder(final BaseActivity baseActivity, Modules module, final View mView) throws ABSystemException {
        // A null module leaves the screen empty, with no chrome or background.
        if (module != null) {
            try {
                ChromeBuilder.getInstance().build(baseActivity, module, SLNavigationLocation.unknown, module.getTabTitle());

                boolean isGridView = module.isShellGridView();
                if (isGridView) {
                    populateShellGrid(baseActivity, module, mView);
                } else {
                    populateShellList(baseActivity, module, mView);
                }

                // The background is applied last, after the grid or list is filled.
                ShellBuilder.applyBackground(baseActivity, module);
            } catch (Exception ex) {
                if (ex != null) {
                    // Substitutes "no message" when the exception has no message, so the log line
                    // is never null.
                    Log.e("ShellBuilder", ex.getMessage() == null ? "no message" : ex.getMessage(), ex);
                } else {
                    Log.e("ShellBuilder", "" + ex, ex);
                }
            }
        }
    }

    public static final String CUSTOM_GRID = "customgrid";

    private static void populateShellGrid(BaseActivity baseActivity, final Modules module, View mView) throws ABSystemException {
        final ShellGridView mGridView = (ShellGridView) baseActivity.findViewById(R.id.shell_GridView);
        // A grid size of zero or less falls back to three columns: 0 gives 3, 4 gives 4.
        mGridView.setNumColumns(module.getGridSize() > 0 ? module.getGridSize() : 3);
        // The grid path hands the adapter its grid view; the list path below passes null.
        ShellAdapter shellAdapter = new ShellAdapter(baseActivity, module, mView, mGridView);
        mGridView.setAdapter(shellAdapter);
    }

    private static void populateShellList(final BaseActivity baseActivity, final Modules module, final View mView) throws ABSystemException {

        Settings settings = Session.getInstance().getConfig().getSettings();

        final ListView mListView = (ListView) baseActivity.findViewById(R.id.shell_ListView);

        final ShellAdapter shellAdapter = new ShellAdapter(baseActivity, module, mView, null);

        // An ad footer is added only when "shellAdZone" is set, not blank and names a known zone.
        // A key mapped to null throws on toString, which executeShellBuilder catches and logs.
        if (module.getGenericDictionary() != null && module.getGenericDictionary().containsKey("shellAdZone")) {
            String shellAdZoneKey = module.getGenericDictionary().get("shellAdZone").toString();
            if (shellAdZoneKey != null && shellAdZoneKey.length() > 0) {
                final AdZone adZone = AdHelper.getInstance().findAdZoneByKey(shellAdZoneKey);
                if (adZone != null) {
                    final LinearLayout adContainer = new LinearLayout(baseActivity);
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                    adContainer.setLayoutParams(params);
                    adContainer.setGravity(Gravity.CENTER);
                    // The footer starts hidden and shows only after an ad loads, so a failed or
                    // disabled ad takes no space.
                    adContainer.setVisibility(View.GONE);
                    adContainer.setBackgroundColor(Color.TRANSPARENT);

                    if (adZone != null) {
                        if (adContainer.getTag() == null) {

                            // A disabled zone still gets its hidden container added as a footer,
                            // but no ad is requested.
                            if (adZone.isEnabled()) {
                                AdHelper.getInstance().build(baseActivity, adZone, adContainer, new AdEventListener() {
                                    @Override
                                    public void onLoad(BaseActivity baseActivity, CompactMap<String, String> adMap, boolean wasImmediateLoad) {
                                        adContainer.setVisibility(View.VISIBLE);
                                        AdHelper.getInstance().logAdImpression(baseActivity, adMap);
                                    }

                                    @Override
                                    public void onFailure(BaseActivity baseActivity, CompactMap<String, String> adMap) {
                                        adContainer.setVisibility(View.GONE);
                                        AdHelper.getInstance().logAdFailed(baseActivity, adMap);
                                    }

                                    @Override
                                    public void onClose(BaseActivity baseActivity, CompactMap<String, String> adMap) {

                                    }

                                    @Override
                                    public void onAction(BaseActivity baseActivity, CompactMap<String, String> adMap) {
                                        AdHelper.getInstance().logAdClicked(baseActivity, adMap);
                                    }
                                });
                            }
                        }
                    }

                    // The footer is added before setAdapter below; once a footer exists the list
                    // wraps the adapter, which is why handleOrientation unwraps
                    // HeaderViewListAdapter.
                    mListView.addFooterView(adContainer);
                }
            }
        }

        // Dividers use the heading colour for ps2 apps and the logo bar colour otherwise,
        // converted from hex, one pixel high.
        mListView.setDivider(new ColorDrawable(ConvertHelper.hexToDecimal(Session.getInstance().isPs2App() ? settings.getHeadingColor() : settings.getLogoBarColor())));
        mListView.setDividerHeight(1);

        mListView.setAdapter(shellAdapter);

        // The subheading is hidden only when categories are enabled and the first category is
        // non-blank text, so category headers stand in for it.
        if (shellAdapter.getCategories() != null) {
            if (shellAdapter.getCategories().size() > 0) {
                if (shellAdapter.getCategories().get(0) != null) {
                    String firstCategory = (String) shellAdapter.getCategories().get(0);
                    if (firstCategory != null && firstCategory.trim().length() > 0) {
                        if (shellAdapter.isCategoriesEnabled()) {
                            TextView heading = LabelBuilder.getInstance().getTextViewHeading(baseActivity, R.id.subheading, settings);
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Colour precedence: light grey by default, replaced by the settings' shell background, then
     * by the module's trimmed "backgroundColor". ps2 apps always get transparent. A missing shell
     * layout skips the colour entirely.
     */
    public static void applyBackground(final BaseActivity baseActivity, final Modules module) {
        final View mView = baseActivity.findViewById(R.id.shell_layout);

        Settings settings = Session.getInstance().getConfig().getSettings();
        int backColor = Color.LTGRAY;

        if (settings != null) {
            if (settings.getShellBackgroundColor() != null) {
                backColor = ConvertHelper.hexToDecimal(settings.getShellBackgroundColor());
            }
        }

        if (mView != null) {
            if (Session.getInstance().isPs2App()) {
                mView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                if (module.getGenericDictionary() != null &&
                        module.getGenericDictionary().get("backgroundColor") != null
                        && module.getGenericDictionary().get("backgroundColor").toString().trim().length() > 0) {
                    backColor = ConvertHelper.hexToDecimal((String) module.getGenericDictionary().get("backgroundColor").toString().trim());
                    mView.setBackgroundColor(backColor);
                } else {
                    mView.setBackgroundColor(backColor);
                }
            }
        }

        if (module.getGenericDictionary().get("moduleBackgroundImage") != null
                && module.getGenericDictionary().get("moduleBackgroundImage").toString().trim().length() > 0) {
            // The template is always filled with "android" and "portrait", whatever the device's
            // actual orientation.
            HashMap<String, String> replacementDict = new HashMap<String, String>();
            replacementDict.put("DEVICE_SCREEN_KEY", "android");
            replacementDict.put("orientation", "portrait");
            final String fileName = TemplateParser.getInstance().parse(module.getGenericDictionary().get("moduleBackgroundImage").toString().trim(), replacementDict);

            // Posted to the handler, and only when the shell layout was found.
            if (mView != null) {
                baseActivity.getHandler().post(new Runnable() {
                    public void run() {
                        // Runs later on the handler, so the image replaces any background colour
                        // set above.
                        mView.setBackgroundDrawable(DrawableHelper.getInstance().getBitmapDrawable(0, fileName));
                    }
                });
            }
        }
    }

    @TargetApi(11)
    public static class GenericShellNavigationFragment extends GenericNavigationFragment {
        @TargetApi(11)
        @Override
        public void populate(Bundle savedInstanceState) throws ABSystemException {
            // Uses the fragment's own module and decor view, so the single-pane and holo paths
            // share one build routine.
            ShellBuilder.executeShellBuilder((BaseActivity) this.getActivity(), this.getModule(), this.getDecorView());
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void handleOrientation() {
            // After the base handling, the heading is reset to the module's tab title and then
            // hidden again under the same category rule as populateShellList.
            super.handleOrientation();

            if (this.getView() != null) {
                ListView mListView = ((ListView) this.getView().findViewById(R.id.shell_ListView));
                TextView heading = ((TextView) this.getActivity().findViewById(R.id.subheading));

                if (mListView != null && heading != null) {
                    heading.setText(this.getModule().getTabTitle());

                    // with the ad footer the list wraps the shell adapter
                    ListAdapter listAdapter = mListView.getAdapter();
                    if (listAdapter instanceof HeaderViewListAdapter) {
                        listAdapter = ((HeaderViewListAdapter) listAdapter).getWrappedAdapter();
                    }
                    // After unwrapping, the adapter is assumed to be the ShellAdapter that
                    // populateShellList set.
                    ShellAdapter shellAdapter = (ShellAdapter) listAdapter;
                    if (shellAdapter != null && shellAdapter.getCategories() != null) {
                        if (shellAdapter.getCategories().size() > 0) {
                            if (shellAdapter.getCategories().get(0) != null) {
                                String firstCategory = (String) shellAdapter.getCategories().get(0);
                                if (firstCategory != null && firstCategory.trim().length() > 0) {
                                    if (shellAdapter.isCategoriesEnabled()) {
                                        heading.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
