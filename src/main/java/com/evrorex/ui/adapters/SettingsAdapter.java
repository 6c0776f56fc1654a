/*
 * Drives a settings screen as a sectioned list, putting two local sections (technical and legal)
 * ahead of whatever sections and rows the parent ShellAdapter supplies. The constructor fixes
 * which setting rows exist and stores them per section; heading, count and row lookups serve local
 * indices first and shift larger indices down before passing them to the parent. Each row is built
 * on demand from a short-lived Modules object that describes its title, icons and type. Switch
 * rows read and write shared preferences for push and location. Tappable rows play a sound, then
 * either run log in or log out, restart through the splash screen, or hand the module to
 * ActionHandler.
 */
package com.evrorex.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrorex.ABFirebaseMessagingService;
import com.evrorex.R;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.SplashActivity;
import com.evrorex.ui.builder.module.ActionHandler;
import com.evrorex.ui.builder.module.ShellAdapter;
import com.evrorex.ui.builder.template.LabelBuilder;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.ColorFilterStateDrawable;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.views.ABSwitchCompat;
import com.evrorex.ui.views.ShellGridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Categories 0 and 1 are the local headings here; any higher category index is reduced by the
 * local section count and answered by ShellAdapter.
 */
public class SettingsAdapter extends ShellAdapter {

    // Module types of the rows built here; the config's module types have no such names.
    private static final String MODULE_TYPE_RESET_APP = "resetapp";
    /**
     * Only the reset type is tested on click, so system info and localization rows reach
     * ActionHandler with these type strings.
     */
    private static final String MODULE_TYPE_SYSTEM_INFO = "systeminfo";
    private static final String MODULE_TYPE_LOCALIZATION = "localization";

    /**
     * Used as the context for inflating rows, loading resources and icons, and starting the auth,
     * splash and module screens.
     */
    private final BaseActivity activity;
    /**
     * Set as the parent of every row module built here; its generic dictionary can recolor
     * headings, and its id goes to the login screen.
     */
    private final Modules parentModule;

    /**
     * Each map holds a "title" string and an "items" SettingsItem array; it is filled once in the
     * constructor and only read afterwards.
     */
    private ArrayList<CompactMap<String, Object>> sections = new ArrayList<CompactMap<String, Object>>();

    /**
     * One value per row kind; the switch in getListItemView turns each value into exactly one row
     * view.
     */
    private enum SettingsItem {
        ENABLE_DISABLE_PUSH,
        ENABLE_DISABLE_LOCATION,
        SYSTEM_INFO,
        LOGIN_LOGOUT,
        OPEN_SOURCE_ATTRIBUTION,
        TERMS_AND_CONDITIONS,
        PRIVACY_STATEMENT,
        RESET_APP,
        LOCALIZATION
    }

    /**
     * Needs the Session config already loaded, since settings and locales are read from it at
     * once.
     */
    public SettingsAdapter(BaseActivity activity, Modules module, ShellGridView shellGrid, GenericNavigationFragment navigationFragment) {
        super(activity, module, navigationFragment.getView(), shellGrid);
        this.activity = activity;
        this.parentModule = module;
        final Settings config = Session.getInstance().getConfig().getSettings();
        final ArrayList<String> locales = Session.getInstance().getConfig().getLocales();

        // List order here is display order, because getListItemView walks the flattened list.
        // Removals below keep the relative order of the remaining items.
        final ArrayList<SettingsItem> generalSettings = new ArrayList<SettingsItem>(Arrays.asList(
                SettingsItem.ENABLE_DISABLE_PUSH,
                SettingsItem.ENABLE_DISABLE_LOCATION,
                SettingsItem.LOCALIZATION,
                SettingsItem.SYSTEM_INFO,
                SettingsItem.LOGIN_LOGOUT,
                SettingsItem.RESET_APP
        ));

        // With auth disabled the log in / log out row is dropped, so the technical section shrinks
        // from six rows to five.
        if(!config.getAuthEnabled()) {
            generalSettings.remove(SettingsItem.LOGIN_LOGOUT);
        }

        // Only exactly one locale hides the language row; zero or several locales keep it.
        if(locales.size() == 1) {
            generalSettings.remove(SettingsItem.LOCALIZATION);
        }

        final CompactMap<String, Object> section1 = new CompactMap<String, Object>();
        section1.add("title", ConfigHelper.localize("settings_technical"));
        // Items are stored as a SettingsItem array. getAllItems, countItems and
        // itemsInSection cast "items" back to that type.
        section1.add("items", generalSettings.toArray(new SettingsItem[0]));

        // The legal section has no conditions and always holds these three rows.
        final SettingsItem[] legalSettings = new SettingsItem[] {
          SettingsItem.OPEN_SOURCE_ATTRIBUTION,
          SettingsItem.TERMS_AND_CONDITIONS,
          SettingsItem.PRIVACY_STATEMENT
        };

        final CompactMap<String, Object> section2 = new CompactMap<String, Object>();
        section2.add("title", ConfigHelper.localize("settings_legal"));
        section2.add("items", legalSettings);

        // Adding order is heading order: the technical section is category 0 and the legal one
        // category 1.
        sections.add(section1);
        sections.add(section2);
    }

    /**
     * Lint is silenced because the row is inflated with a null parent.
     */
    @SuppressLint("InflateParams")
    private View buildSwitchRow(final Modules module, boolean isChecked, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        Settings config = Session.getInstance().getConfig().getSettings();
        // A new row is inflated on every call; convertView is not reused.
        final View convertView = LayoutInflater.from(activity).inflate(R.layout.setting_switch_row, null);

        String defaultTextColor = config.getShellTextColor();
        String selectedTextColor = config.getShellSelectedTextColor();

        TextView textView;
        textView = LabelBuilder.getInstance().getTextView(activity, convertView, R.id.settings_title, "", "", "", defaultTextColor, selectedTextColor, 1f);
        // The caller has already localized the title, and it passes through localize once more
        // here.
        textView.setText(ConfigHelper.localize(module.getTabTitle()));

        ABSwitchCompat abSwitch = (ABSwitchCompat) convertView.findViewById(R.id.setting_switch);
        // The checked state is set before the listener is attached, so showing the row does not
        // fire it and does not register or unregister the push token.
        abSwitch.setChecked(isChecked);
        abSwitch.setOnCheckedChangeListener(onCheckedChangeListener);

        final ImageView shellImage = (ImageView) convertView.findViewById(R.id.shell_image);
        String inactiveResFile = module.getTabIcon();
        String activeResFile = module.getTabIconActive();
        // With no active icon configured, the pressed state reuses the normal icon, so
        // ColorFilterStateDrawable always gets two bitmaps to work with.
        if(ConvertHelper.isEmpty(activeResFile)) {
            activeResFile = inactiveResFile;
        }

        // The hex text colors become the tint ints for the normal and pressed icon states.
        int primaryColorInt =  ConvertHelper.hexToDecimal(defaultTextColor);
        int primaryColorIntDown = ConvertHelper.hexToDecimal(selectedTextColor);
        Bitmap defaultBitmap = ImageStatic.getInstance().getOptimizedImage(inactiveResFile, activity);
        Bitmap downBitmap = ImageStatic.getInstance().getOptimizedImage(activeResFile, activity);

        Drawable graphicFG = new ColorFilterStateDrawable(defaultBitmap, downBitmap, primaryColorInt, primaryColorIntDown);

        shellImage.setImageDrawable(graphicFG);
        // The icon is forced to a 45 dp square whatever the bitmap's size.
        shellImage.getLayoutParams().height = ConvertHelper.pixelsFromDip(45,activity);
        shellImage.getLayoutParams().width = ConvertHelper.pixelsFromDip(45,activity);

        return convertView;
    }

    /**
     * Builds a sub-heading view: the whole heading takes the configured heading color, and the
     * text view gets the heading text color, the localized title and the shared typeface.
     */
    private View buildHeading(String title) {
        final Settings config = Session.getInstance().getConfig().getSettings();
        ViewGroup heading = (ViewGroup) View.inflate(activity, R.layout.sub_heading, null);

        heading.setBackgroundColor(ConvertHelper.hexToDecimal(config.getHeadingColor()));

        TextView headingTextView = (TextView) heading.findViewById(R.id.subheading);
        // The text styling is skipped if the inflated layout has no subheading text view.
        if (headingTextView != null) {
            headingTextView.setTextColor(ConvertHelper.hexToDecimal(config.getHeadingTextColor()));
            headingTextView.setText(ConfigHelper.localize(title));
            // A "headerColor" entry in the parent module's dictionary colors only the text view's
            // background, on top of the heading color.
            final CompactMap<String,Object> genericDictionary = parentModule.getGenericDictionary();
            if(genericDictionary.containsKey("headerColor")) {
                headingTextView.setBackgroundColor(ConvertHelper.hexToDecimal((String) genericDictionary.get("headerColor")));
            }
            // With no shared typeface, the font from the layout stays.
            final Typeface headerFont = ABActivity.getTypeFace();
            if (headerFont != null) {
                headingTextView.setTypeface(headerFont);
            }
        }

        return heading;
    }

    /**
     * Builds a pressable row with tinted icons whose click behavior depends on the module type:
     * the auth type first, then reset, then everything else.
     */
    private View buildShellRow(final Modules module) {
        final Settings config = Session.getInstance().getConfig().getSettings();
        final View shell_row = View.inflate(activity, R.layout.shell_row, null);
        shell_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection sound is the cue of a shell item.
                ((ABApplication) activity.getApplication()).playContextMedia("UI_MENU_SIDE_SELECT");
                if(AuthHelper.MODULE_TYPE_AUTH.equalsIgnoreCase(module.getModuleType())) {
                    // Logged out, the row shows the log in screen; logged in, it logs out and the
                    // rows are rebuilt so the title swaps back.
                    if(!AuthHelper.isLoggedIn()) {
                        // The row's own id is -1, so the login request carries the parent module's
                        // id.
                        AuthHelper.showAuth(activity, "login", "module:" + parentModule.getModuleId());
                    } else {
                        AuthHelper.logout(activity, module);
                        // Rebuilding the rows makes the auth row show its log in title again,
                        // because the logged-in check that picks the title then fails.
                        notifyDataSetChanged();
                    }
                } else if(MODULE_TYPE_RESET_APP.equalsIgnoreCase(module.getModuleType())) {
                    // Starts SplashActivity with CLEAR_TOP from the UI thread; if a splash
                    // instance is already in the task, the activities above it are closed.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Intent i = new Intent(activity, SplashActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(i);
                        }
                    });
                } else {
                    // Webpage, system info and localization rows all take this path and are opened
                    // through ActionHandler.
                    Runnable openModuleRunnable = new Runnable() {
                        public void run() {
                            RequestInfo requestInfo = new RequestInfo();
                            requestInfo.setModule(module);
                            ActionHandler.getInstance().handle(activity, requestInfo);
                        }
                    };
                    // Three outcomes: auth required and logged out shows login; auth not required
                    // or the user authorized opens the module; logged in but not authorized does
                    // nothing.
                    if(AuthHelper.isAuthEnabledForModule(module) && !AuthHelper.isLoggedIn()) {
                        AuthHelper.showAuth(activity, "login", "module:" + module.getModuleId());
                    } else if(!AuthHelper.isAuthEnabledForModule(module) || AuthHelper.isAuthorized(module)) {
                        openModuleRunnable.run();
                    }
                }
            }
        });
        // Pressed rows take the selected background; every other state takes the default one.
        StateListDrawable message = new StateListDrawable();
        ColorDrawable defaultColor = new ColorDrawable(ConvertHelper.hexToDecimal(config.getShellBackgroundColor()));
        ColorDrawable selectedColor = new ColorDrawable(ConvertHelper.hexToDecimal(config.getShellSelectedBackgroundColor()));
        message.addState(new int[] { android.R.attr.state_pressed }, selectedColor);
        message.addState(new int[] { -android.R.attr.state_pressed }, defaultColor);
        shell_row.setBackground(message);

        TextView textView;
        String defaultTextColor = config.getShellTextColor();
        String selectedTextColor = config.getShellSelectedTextColor();

        textView = LabelBuilder.getInstance().getTextView(activity, shell_row, R.id.shell_title, "", "", "", defaultTextColor, selectedTextColor, 1f);

        // The title is used as given; the callers in getListItemView localize it first.
        textView.setText(module.getTabTitle());

        if(module.getGenericDictionary() != null) {
            final String shouldWrapText = (String) module.getGenericDictionary().get("shouldWrapTitles");
            if("true".equalsIgnoreCase(shouldWrapText)) {
                // Only the string "true", in any case, allows up to four title lines; any other
                // value keeps the layout's setting.
                textView.setMaxLines(4);
            }
        }

        // While logged in, the auth row shows its "authedTitle" text in place of the log in title.
        if(AuthHelper.MODULE_TYPE_AUTH.equalsIgnoreCase(module.getModuleType())) {
            if(AuthHelper.isLoggedIn()) {
                // The LOGIN_LOGOUT row stores the localized log out text under "authedTitle", so
                // logged-in users see that text.
                textView.setText(ConfigHelper.localize((String) module.getGenericDictionary().get("authedTitle")));
            }
        }

        final Typeface headerFont = ABActivity.getTypeFace();
        if(headerFont != null) {
            textView.setTypeface(headerFont);
        }

        final ImageView shellImage = (ImageView)shell_row.findViewById(R.id.shell_image);
        String inactiveResFile = module.getTabIcon();
        String activeResFile = module.getTabIconActive();
        if(ConvertHelper.isEmpty(activeResFile)) {
            activeResFile = inactiveResFile;
        }

        int primaryColorInt =  ConvertHelper.hexToDecimal(defaultTextColor);
        int primaryColorIntDown = ConvertHelper.hexToDecimal(selectedTextColor);

        // Only the presence of the "shellType" key matters; its value is ignored, and the arrow
        // takes the same tint colors as the icon.
        if(module.getGenericDictionary().containsKey("shellType")) {
            final ImageView chevron = (ImageView) shell_row.findViewById(R.id.chevron);
            Bitmap defaultChevron = BitmapFactory.decodeResource(activity.getResources(), R.drawable.right_arrow);
            Drawable activeChevronDrawable = new ColorFilterStateDrawable(defaultChevron, primaryColorInt, primaryColorIntDown);
            chevron.setImageDrawable(activeChevronDrawable);
            chevron.setVisibility(View.VISIBLE);

        }

        // Icons are loaded by file name; when no active icon is set, both bitmaps come from the
        // same file.
        Bitmap defaultBitmap = ImageStatic.getInstance().getOptimizedImage(inactiveResFile, activity);
        Bitmap downBitmap = ImageStatic.getInstance().getOptimizedImage(activeResFile, activity);

        Drawable graphicFG = new ColorFilterStateDrawable(defaultBitmap, downBitmap, primaryColorInt, primaryColorIntDown);

        shellImage.setImageDrawable(graphicFG);
        shellImage.getLayoutParams().height = ConvertHelper.pixelsFromDip(45,activity);
        shellImage.getLayoutParams().width = ConvertHelper.pixelsFromDip(45,activity);

        return shell_row;
    }

    /**
     * Joins every section's items in section order into a new list on each call. With all six
     * technical rows, index 6 is OPEN_SOURCE_ATTRIBUTION.
     */
    private ArrayList<SettingsItem> getAllItems() {
        ArrayList<SettingsItem> settingsItems = new ArrayList<SettingsItem>();
        for (CompactMap<String,Object> section : sections) {
          Collections.addAll(settingsItems, (SettingsItem[])section.get("items"));
        }
        return settingsItems;
    }

    /**
     * Sums the item array lengths without building a list. With auth enabled and several locales
     * it gives 6 + 3 = 9.
     */
    private int countItems() {
        int count = 0;
        for (CompactMap<String,Object> section : sections) {
            count += ((SettingsItem[])section.get("items")).length;
        }
        return count;
    }

    @Override
    public View getCategoryView(View convertView, int i) {
        // With two local sections, index 1 is the legal heading and index 3 becomes the parent's
        // category 1.
        if(i < sections.size()) {
            return buildHeading((sections.get(i).containsKey("title"))?(String)sections.get(i).get("title"):"");
        } else {
            return super.getCategoryView(convertView, i - sections.size());
        }
    }

    @Override
    public View getListItemView(View convertView, int section, int row) {
        // The section argument is used as an index into all local items together, and row does not
        // pick the item. With auth disabled and one locale there are 4 + 3 = 7 items, and index 4
        // is OPEN_SOURCE_ATTRIBUTION.
        if(section < countItems()) {
            final ArrayList<SettingsItem> allSettings = getAllItems();
            // Every case returns its row, and the nine cases cover all enum values, so nothing
            // falls through.
            switch(allSettings.get(section)) {

                case ENABLE_DISABLE_PUSH:
                    final Modules enablePushModule = new Modules();
                    enablePushModule.setTabTitle(ConfigHelper.localize("settings_enable_push"));
                    enablePushModule.setTabIcon("bell-7.png");
                    // Both the stored default and the parse fallback are true, so push starts
                    // switched on until the user turns it off.
                    return buildSwitchRow(enablePushModule, ConvertHelper.stringToBoolean(IOHelper.getSharedPreferences("com.evrorex.settings.enable_disable_push", "true"), true), new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if(isChecked) {
                                // The token is registered or unregistered first, and then the new
                                // state is saved as "true" or "false".
                                ABFirebaseMessagingService.registerPushToken();
                            } else {
                                ABFirebaseMessagingService.unregisterPushToken();
                            }
                            IOHelper.writeSharedPreferences("com.evrorex.settings.enable_disable_push", Boolean.toString(isChecked));
                        }
                    });

                case ENABLE_DISABLE_LOCATION:
                    final Modules enableLocationModule = new Modules();
                    enableLocationModule.setTabTitle(ConfigHelper.localize("settings_enable_location"));
                    enableLocationModule.setTabIcon("compass-point-7.png");
                    return buildSwitchRow(enableLocationModule, ConvertHelper.stringToBoolean(IOHelper.getSharedPreferences("com.evrorex.settings.enable_disable_location", "true"), true), new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // The location switch only saves its state; nothing in this class
                            // reads it back apart from drawing the switch.
                            IOHelper.writeSharedPreferences("com.evrorex.settings.enable_disable_location", Boolean.toString(isChecked));
                        }
                    });

                case OPEN_SOURCE_ATTRIBUTION:
                    Modules openSourceModule = new Modules();
                    openSourceModule.setParent(parentModule);
                    openSourceModule.setTabTitle(ConfigHelper.localize("settings_open_source_attribution"));
                    // Legal pages are webpage modules whose URLs start from the global_api_base
                    // string resource.
                    openSourceModule.setFeedUrl(activity.getString(R.string.global_api_base) + "/file/attribution/index.html");
                    openSourceModule.setTabIcon("list-simple-7.png");
                    openSourceModule.setModuleType(SLModuleType.webpage.toString());
                    return buildShellRow(openSourceModule);

                case TERMS_AND_CONDITIONS:
                    Modules termsConditionsModule = new Modules();
                    termsConditionsModule.setParent(parentModule);
                    termsConditionsModule.setTabTitle( ConfigHelper.localize("settings_terms_and_conditons"));
                    // The terms and privacy URLs include the external app id from the session
                    // settings.
                    termsConditionsModule.setFeedUrl(activity.getString(R.string.global_api_base) + "/legal/app/" + Session.getInstance().getConfig().getSettings().getExternalAppId() + "/terms.html");
                    termsConditionsModule.setTabIcon("document-checklist.png");
                    termsConditionsModule.setModuleType(SLModuleType.webpage.toString());
                    return buildShellRow(termsConditionsModule);

                case PRIVACY_STATEMENT:
                    Modules privacyModule = new Modules();
                    privacyModule.setParent(parentModule);
                    privacyModule.setTabTitle(ConfigHelper.localize("settings_privacy_statement"));
                    privacyModule.setFeedUrl(activity.getString(R.string.global_api_base) + "/legal/app/privacy/" + Session.getInstance().getConfig().getSettings().getExternalAppId());
                    privacyModule.setTabIcon("document-seal.png");
                    privacyModule.setModuleType(SLModuleType.webpage.toString());
                    return buildShellRow(privacyModule);

                case LOGIN_LOGOUT:
                    Modules authModule = new Modules();
                    authModule.setParent(parentModule);
                    // Synthetic rows get id -1 and grid size 0, since they do not come from the
                    // config.
                    authModule.setModuleId(-1);
                    authModule.setGridSize(0);
                    // The log out text is placed in the generic dictionary, where buildShellRow
                    // reads it once the user is logged in.
                    authModule.getGenericDictionary().add("authedTitle", ConfigHelper.localize("settings_log_out"));
                    authModule.setTabTitle(ConfigHelper.localize("settings_log_in"));
                    authModule.setTabIcon("lock-7.png");
                    authModule.setTabIconActive("lock-7-active.png");
                    authModule.setModuleType(AuthHelper.MODULE_TYPE_AUTH);
                    return buildShellRow(authModule);

                case SYSTEM_INFO:
                    final Modules systemInfoModule = new Modules();
                    systemInfoModule.setParent(parentModule);
                    systemInfoModule.setModuleId(-1);
                    systemInfoModule.setGridSize(0);
                    systemInfoModule.setTabTitle(ConfigHelper.localize("settings_system_info"));
                    systemInfoModule.setTabIcon("circle-info-7.png");
                    systemInfoModule.setModuleType(MODULE_TYPE_SYSTEM_INFO);
                    return buildShellRow(systemInfoModule);

                case RESET_APP:
                    final Modules resetAppModule = new Modules();
                    resetAppModule.setParent(parentModule);
                    resetAppModule.setModuleId(-1);
                    resetAppModule.setGridSize(0);
                    resetAppModule.setTabTitle(ConfigHelper.localize("settings_reset_app"));
                    resetAppModule.setTabIcon("power-button-7.png");
                    resetAppModule.setModuleType(MODULE_TYPE_RESET_APP);
                    return buildShellRow(resetAppModule);

                case LOCALIZATION:
                    final Modules localizationModule = new Modules();
                    localizationModule.setParent(parentModule);
                    localizationModule.setModuleId(-1);
                    localizationModule.setGridSize(0);
                    localizationModule.setTabTitle(ConfigHelper.localize("settings_language"));
                    localizationModule.setTabIcon("earth-wireframe-7.png");
                    localizationModule.setModuleType(MODULE_TYPE_LOCALIZATION);
                    return buildShellRow(localizationModule);
            }
        }
        // Indices past the local items are shifted before reaching the parent: section loses the
        // local item count and row loses the local section count. With 9 local items, section 9
        // becomes parent section 0.
        return super.getListItemView(convertView, section - countItems(), row - sections.size());
    }

    @Override
    public boolean isCategoriesEnabled() {
        // Categories are switched on so that getCategoryView headings appear above each section.
        return true;
    }

    @Override
    public int itemsInSection(int i) {
        // This uses the same offset as getCategoryView, so item counts stay matched to headings.
        // With two local sections, index 2 asks the parent adapter for its section 0.
        if(i < sections.size()) {
            // The cast relies on the constructor storing "items" as a SettingsItem array.
            return ((SettingsItem[]) sections.get(i).get("items")).length;
        } else {
            return super.itemsInSection(i - sections.size());
        }
    }

    @Override
    public int getCount() {
        // Adds one heading per local section and one row per local item to the parent's count.
        // With all rows present that is 2 + 9 = 11 extra entries.
        return super.getCount() + sections.size() + countItems();
    }

}
