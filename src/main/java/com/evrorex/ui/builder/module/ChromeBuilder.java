/*
 * Builds the screen chrome for a module: header, menu, ad bar and toolbar. Each build call posts
 * one Runnable to the UI thread, which runs the header, menu and ad-bar builders in that order. It
 * then picks toolbar button locations from the action bar style and the navigation location. In
 * the Holo style the toolbar is hidden and rebuilt only for the "ps2map" module type. In the other
 * style only non-modal activities get a toolbar. Any exception is logged and not rethrown.
 */
package com.evrorex.ui.builder.module;

import android.annotation.TargetApi;
import android.util.Log;
import android.widget.LinearLayout;

import com.evrorex.R;
import com.evrorex.service.config.transfer.ButtonInfo;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.CompactMap;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;

import java.util.Arrays;
import java.util.HashSet;

public class ChromeBuilder {
    /**
     * Created eagerly. The protected constructor allows subclasses, but getInstance always returns
     * this one object.
     */
    private static ChromeBuilder instance = new ChromeBuilder();

    protected ChromeBuilder() {
    }

    public static ChromeBuilder getInstance() {
        return instance;
    }

    @TargetApi(11)
    public void build(final BaseActivity baseActivity, final Modules module, SLNavigationLocation navLocation, String text) {

        // The shorter form turns orientation handling off for the ad bar.
        build(baseActivity, module, navLocation, text, false);
    }

    @TargetApi(11)
    public void build(final BaseActivity baseActivity, final Modules module, SLNavigationLocation navLocation, String text, boolean isHandleOrientation) {
        // All view work happens inside runOnUiThread. Android runs it at once when already on the
        // UI thread and posts it otherwise.
        baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    HeaderBuilder.getInstance().build(baseActivity, module, navLocation, text);

                    MenuBuilder.getInstance().build(baseActivity);

                    AdBarBuilder.getInstance().build(baseActivity, module, navLocation, isHandleOrientation);

                    // This is null when the activity layout has no toolbar container, and every
                    // toolbar build below checks for that.
                    final LinearLayout toolbarLayout = (LinearLayout) baseActivity.findViewById(R.id.toolbar_container);

                    if (ActionBarBuilder.getInstance().isHolo()) {

                        // The module type is compared with "ps2map" ignoring case.
                        boolean mapModule = "ps2map".equalsIgnoreCase(module.getModuleType());

                        // In the Holo path the toolbar is always hidden first. Only the map module
                        // gets it rebuilt.
                        ToolbarBuilder.getInstance().hide(toolbarLayout);

                        if (toolbarLayout != null && mapModule) {
                            // A detail screen gets the detail toolbar buttons, and any other
                            // location gets the list toolbar buttons.
                            if (navLocation == SLNavigationLocation.detail) {
                                ToolbarBuilder.getInstance().build(baseActivity, toolbarLayout, new HashSet<String>(Arrays.asList(ButtonInfo.ButtonLocation.detailToolBar.toString().toLowerCase())), module.getButtonSetId(),
                                        Session.getInstance().getCurrentStory(), new CompactMap<String, String>());
                            } else {
                                String toolbarType = ButtonInfo.ButtonLocation.listToolBar.toString().toLowerCase();

                                ToolbarBuilder.getInstance().build(baseActivity, toolbarLayout, new HashSet<String>(Arrays.asList(toolbarType)), module.getButtonSetId(),
                                        Session.getInstance().getCurrentStory(), new CompactMap<String, String>());
                            }
                        }
                    } else {

                        // A modal activity gets no toolbar buttons in this path.
                        if(!baseActivity.isModal()) {
                            HashSet<String> locations = new HashSet<String>();

                            // Search buttons go only on list screens.
                            if (navLocation == SLNavigationLocation.list) {
                                locations.add(ButtonInfo.ButtonLocation.search.toString().toLowerCase());
                            }

                            if (navLocation == SLNavigationLocation.detail) {
                                // A detail screen whose module hides the nav bar gets only the
                                // detail toolbar location. For example, the set is {detailtoolbar}
                                // instead of two entries.
                                if (!module.isHideNavBar()) {
                                    locations.add(ButtonInfo.ButtonLocation.detailNavBar.toString().toLowerCase());
                                }
                                locations.add(ButtonInfo.ButtonLocation.detailToolBar.toString().toLowerCase());

                                if (toolbarLayout != null) {
                                    ToolbarBuilder.getInstance().build(baseActivity, toolbarLayout, locations, module.getButtonSetId(), Session.getInstance().getCurrentStory(), new CompactMap<String, String>());
                                }

                            } else {
                                // Any location other than detail gets both list locations. A list
                                // screen therefore ends with three: search, listnavbar and
                                // listtoolbar.
                                locations.add(ButtonInfo.ButtonLocation.listNavBar.toString().toLowerCase());
                                locations.add(ButtonInfo.ButtonLocation.listToolBar.toString().toLowerCase());

                                if (toolbarLayout != null) {
                                    ToolbarBuilder.getInstance().build(baseActivity, toolbarLayout, locations, module.getButtonSetId(), Session.getInstance().getCurrentStory(), new CompactMap<String, String>());
                                }
                            }

                        }
                    }
                }catch(Exception ex){
                    Log.e("ChromeBuilder", ex.getMessage(),ex);
                }
            }
        });
    }

}
