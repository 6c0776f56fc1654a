/*
 * Builds the search controls for feed modules: an inline search bar inside a layout the caller
 * supplies, and two dialog prompts. build wires the layout's search box to a single SearchListener
 * for typing and focus, adds an optional location button, and adds up to five titled buttons that
 * each pass their slot position back to that listener. buildPrompt collects a term and hands it to
 * SearchHelper for a remote search. buildFilterPrompt adds a spinner of configured search fields
 * and stores a tag filter and field id on the module. It then re-parses the session's unfiltered
 * feed on a background task and installs a fresh adaptor on the activity's list view. The class
 * keeps no per-call state; all state lives in the views, the module and the session.
 */
package com.evrorex.ui.builder.template;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.SLTemplateOptionsModel;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.service.util.SearchHelper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.service.util.parser.StoryParser;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.builder.module.GenericFeedListAdaptor;
import com.evrorex.ui.builder.module.GenericFeedListRefreshListener;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.ImageNames;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.AlertBuilder;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.NotificationHelper;
import com.evrorex.ui.search.SearchButtonListener;
import com.evrorex.ui.search.SearchListener;
import com.evrorex.ui.search.SearchLocationButtonListener;
import com.evrorex.ui.search.SearchRemoteOnKeyListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class will build search bar above feeds
 *
 */

public class SearchBuilder implements ImageNames {

    /**
     * Key looked up in the module's generic dictionary; if present, its value replaces the
     * localized message of the filter prompt.
     */
    private static final String FIRST_NO_RESULTS_TEXT = "firstNoResultsText";
    /**
     * Key looked up in the module's generic dictionary; if present, its value replaces the
     * localized title of the filter prompt.
     */
    private static final String PLACEHOLDER_TEXT = "placeholderText";
    /**
     * Eagerly created shared instance returned by getInstance; the constructor is protected, so
     * only this package and subclasses can make others.
     */
    private static SearchBuilder instance = new SearchBuilder();
    /**
     * Both prompts reject input shorter than this. The length is taken before trimming, so "a" is
     * rejected but " a" passes.
     */
    private static final int MIN_SEARCH_LENGTH = 2;

    protected SearchBuilder() {}

    public static SearchBuilder getInstance() {
        return instance;
    }

    /**
     * Creates a button to be placed on the search layout.
     * 
     * @param baseActivity
     *            the activity to build the button on.
     * @param text
     *            the text to be shown on the button.
     * @return the button created with the given text passed to the function.
     */
    private Button createButton(BaseActivity baseActivity, String text) {
        // Returns a plain button with no listener; build attaches the click handler and adds it to
        // the holder.
        final Button button = new Button(baseActivity);
        button.setText(text);
        return button;
    }

    /**
     * Makes a 40dp square image button showing the location icon on a transparent background,
     * tinted with the configured "locationIconColor" or white by default.
     */
    private ImageButton createLocationButton(BaseActivity baseActivity) {
        // get appropriate icon bg color
        String btnColor = "FFFFFF";
        // The extra settings map may be absent, so it is null-checked before containsKey to avoid
        // a NullPointerException.
        if (Session.getInstance().getConfig().getSettings().getExtraSettings() != null) {
            if (Session.getInstance().getConfig().getSettings().getExtraSettings()
                    .containsKey("locationIconColor")) {
                // The stored value is read through toString, so any stored type is passed to
                // hexToDecimal as its string form, in the same format as the default "FFFFFF".
                btnColor = Session.getInstance().getConfig().getSettings().getExtraSettings()
                        .get("locationIconColor").toString();
            }
        }

        // The cast requires the findlocationicon resource to be a bitmap; any other drawable type
        // throws ClassCastException here.
        BitmapDrawable d = (BitmapDrawable) baseActivity.getResources().getDrawable(
                R.drawable.findlocationicon);
        // SRC_ATOP paints the colour only over the icon's opaque pixels, so its shape and
        // transparency are kept.
        d.setColorFilter(ConvertHelper.hexToDecimal(btnColor), PorterDuff.Mode.SRC_ATOP);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        final ImageButton btn = new ImageButton(baseActivity);
        btn.setLayoutParams(lp);
        btn.setImageDrawable(d);
        btn.setSoundEffectsEnabled(false);
        btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        btn.setVisibility(View.VISIBLE);
        btn.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        // getLayoutParams returns the lp set above, so these two lines replace its WRAP_CONTENT
        // sizes with 40dp converted to pixels for this screen.
        btn.getLayoutParams().height = ConvertHelper.pixelsFromDip(40, baseActivity);
        btn.getLayoutParams().width = ConvertHelper.pixelsFromDip(40, baseActivity);

        return btn;

    }

    /**
     * This will build search bar above the feedView.
     * 
     * @param genericFeedAdaptor
     *            a generic list adaptor
     * @param baseActivity
     *            The base activity by which this object was created.
     * @param module
     *            The current module to which the given object belongs.
     * @param options
     *            the options object which may have specific edit text and button titles among other
     *            things.
     * @param searchLayout
     *            The layout to add the views to.
     * @throws ABSystemException
     *             Thrown when there is an inconsistency with the module or feed.
     */
    public void build(GenericFeedListAdaptor genericFeedAdaptor, final BaseActivity baseActivity,
            final Modules module, SLTemplateOptionsModel options, LinearLayout searchLayout)
            throws ABSystemException {

        // For a module of type feedsearch, compared by enum name ignoring case, the method does
        // nothing at all. Every other type gets the full search bar.
        if (!module.getModuleType().equalsIgnoreCase(SLModuleType.feedsearch.toString())) {
            // The layout must contain this box inside a RelativeLayout, because the params cast on
            // the next line fails otherwise. The holder ids looked up below must also exist, or
            // those lookups return null.
            EditText searchEditText = (EditText) searchLayout.findViewById(R.id.genericfeed_searchBox);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) searchEditText.getLayoutParams();
            lp.setMargins(2, 2, 2, 2);
            searchEditText.setLayoutParams(lp);

            // The hint is built from the raw tab title and is not localized, e.g. a tab titled
            // "News" shows "Search News".
            searchEditText.setHint("Search " + module.getTabTitle());
            String backgroundColor = "FFFFFF";

            // Eight values give the x and y radius for each of the four corners, so every corner
            // is rounded by 15 pixels; no inner cut-out is drawn.
            RoundRectShape rect = new RoundRectShape(new float[] { 15, 15, 15, 15, 15, 15, 15, 15 },
                    null, null);

            ShapeDrawable sd = new ShapeDrawable(rect);
            // The shape's padding becomes the edit text's padding once the shape is set as its
            // background.
            sd.setPadding(10, 10, 10, 10);
            sd.getPaint().setColor(ConvertHelper.hexToDecimal(backgroundColor));
            searchEditText.setBackground(sd);

            // One listener instance serves text changes, focus changes and all search buttons, so
            // the buttons act on the same box and adaptor the typing does.
            final SearchListener searchListener = new SearchListener(genericFeedAdaptor, searchEditText,
                    baseActivity);
            searchEditText.addTextChangedListener(searchListener);
            searchEditText.setOnFocusChangeListener(searchListener);
            
            // Key presses are handled separately by SearchRemoteOnKeyListener, which is tied to
            // the module rather than to the adaptor.
            searchEditText.setOnKeyListener(new SearchRemoteOnKeyListener(baseActivity, module));

            LinearLayout locationButtonHolder = (LinearLayout) searchLayout
                    .findViewById(R.id.genericfeed_locationButtonHolder);
            // Clearing the holder first lets build run again on the same layout without stacking
            // duplicate location buttons.
            locationButtonHolder.removeAllViews();

            // The flag is matched loosely by lowercasing its string form and looking for "true". A
            // Boolean true, "True" and "TRUE" all enable the button, and a missing key or
            // dictionary disables it.
            if (module.getGenericDictionary() != null
                    && module.getGenericDictionary().containsKey("shouldSupportLocation")
                    && module.getGenericDictionary().get("shouldSupportLocation").toString()
                            .toLowerCase().contains("true")) {
                final ImageButton locationButton = createLocationButton(baseActivity);
                locationButtonHolder.addView(locationButton);

                locationButton.setSoundEffectsEnabled(false);

                locationButton.setOnClickListener(new SearchLocationButtonListener(baseActivity,
                        module));

            }

            LinearLayout buttonHolder = (LinearLayout) searchLayout
                    .findViewById(R.id.genericfeed_searchButtonHolder);
            // Cleared for the same reason as the location holder, so a rebuild does not duplicate
            // buttons.
            buttonHolder.removeAllViews();

            // Positions are 1-based and follow the title slot, not the count of visible buttons.
            // Titles {null, "Name", null, "City", null} give buttons at positions 2 and 4.
            int searchPosition = 1;

            // build buttons
            String[] buttonsArray = new String[0];
            // With no options the array stays empty and no buttons are built.
            if (options != null) {
                buttonsArray = new String[] { options.getSearchTitle1(), options.getSearchTitle2(),
                        options.getSearchTitle3(), options.getSearchTitle4(),
                        options.getSearchTitle5() };
            }
            final List<String> buttonsList = Arrays.asList(buttonsArray);

            for (String button : buttonsList) {

                // Empty titles create no button, but searchPosition still advances below, so later
                // buttons keep their slot number.
                if (!ConvertHelper.isEmpty(button)) {
                    final Button buttonWidget = createButton(baseActivity, button);

                    buttonWidget.setSoundEffectsEnabled(false);

                    buttonWidget.setOnClickListener(new SearchButtonListener(searchListener, searchPosition));
                    buttonHolder.addView(buttonWidget);

                }
                // increment the buttons after creation
                searchPosition++;
            }
        }

    }

    /**
     * Will build search prompt for activities with bar in bottom
     */
    @SuppressLint("DefaultLocale")
    public void buildPrompt(final BaseActivity baseActivity, final Modules subModule) {
        // The module's feed URL is cleared before the dialog opens. The module stays changed even
        // if the user cancels.
        subModule.setFeedUrl("");
        final EditText input = new EditText(baseActivity);

        // Title, message and button labels all come from localized strings; the EditText is the
        // dialog's only content.
        AlertDialog dialog = new AlertDialog.Builder(baseActivity)
                .setTitle(ConfigHelper.localize("search_message"))
                .setMessage(ConfigHelper.localize("enter_terms_to_begin_search_message"))
                .setView(input)
                .setPositiveButton(ConfigHelper.localize("button_ok_message"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ((ABApplication) baseActivity.getApplication())
                                        .playContextMedia("UI_INTERFACE_LOADOUT_OPEN");
                                // check if it's long enough
                                if (input.getText().toString().length() < MIN_SEARCH_LENGTH) {
                                    String message = ConfigHelper
                                            .localize("search_term_too_short_message");
                                    AlertBuilder.messageBox(baseActivity, message);
                                } else {
                                    NotificationHelper.longToast(ConfigHelper
                                            .localize("searching_message"));
                                    String inputText = input.getText().toString();
                                    // The untrimmed text is passed to SearchHelper, which runs the
                                    // remote search for this module.
                                    SearchHelper.getInstance().executeRemoteSearch(baseActivity,
                                            subModule, inputText, false);
                                }
                                // Dismissing before refreshActionBar lets the action bar update
                                // without the dialog still on screen.
                                dialog.dismiss();
                                baseActivity.refreshActionBar();
                            }
                        })
                .setNegativeButton(ConfigHelper.localize("button_cancel_message"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ((ABApplication) baseActivity.getApplication())
                                        .playContextMedia("UI_MENU_BACK");
                                dialog.dismiss();
                                baseActivity.refreshActionBar();
                            }
                        }).create();
        // The soft input mode is set before show so the keyboard appears with the dialog. Any
        // failure, such as showing on a finishing activity, is swallowed and no prompt appears.
        try {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            input.requestFocus();
            dialog.show();
            baseActivity.refreshActionBar();
        } catch (Throwable t) {
            // just being safe
        }

    }

    /**
     * Will build search prompt for activities with bar in bottom
     */
    public void buildFilterPrompt(final BaseActivity baseActivity, final Modules subModule) {
        // Vertical container stacking the search text field above the field spinner; it becomes
        // the dialog's content view.
        final LinearLayout linearLayout = new LinearLayout(baseActivity);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        final EditText input = new EditText(baseActivity);
        linearLayout.addView(input);
        // The template is found by the module's template id. If it or its options are null, both
        // arrays below stay empty and the spinner has no entries.
        final SLTemplateModel templateModel = Session.getInstance().getConfig().getTemplates()
                .get(subModule.getTemplateId());

        final ArrayList<SearchFieldEntry> searchFieldEntries = new ArrayList<SearchFieldEntry>();

        // dynamic variables
        String[] buttonsArray = new String[0];
        if (templateModel != null && templateModel.getOptions() != null) {
            buttonsArray = new String[] { templateModel.getOptions().getSearchTitle1(),
                    templateModel.getOptions().getSearchTitle2(),
                    templateModel.getOptions().getSearchTitle3(),
                    templateModel.getOptions().getSearchTitle4(),
                    templateModel.getOptions().getSearchTitle5() };
        }
        
        String[] templateArray = new String[0];
        if (templateModel != null && templateModel.getOptions() != null) {
            templateArray = new String[] { templateModel.getOptions().getSearchField1(), templateModel.getOptions().getSearchField2(),
                    templateModel.getOptions().getSearchField3(), templateModel.getOptions().getSearchField4(),
                    templateModel.getOptions().getSearchField5() };
        }
        
        // Each non-blank title i is paired with field i, by the same zero-based index i used as
        // the entry id. Titles {null, "Name", ...} and fields {"a", "b", ...} give one entry for
        // slot 1 with "Name" and "b". A null field gives "".
        for (int i = 0; i < buttonsArray.length; i++) {
            if (buttonsArray[i] != null && buttonsArray[i].trim().length() > 0) {
                searchFieldEntries.add(new SearchFieldEntry(i, buttonsArray[i].trim(), (i < templateArray.length && templateArray[i] != null) ? templateArray[i].trim() : ""));
            }
        }

        final Spinner spinner = new Spinner(baseActivity);
        // The spinner prompt is a fixed English string, not a localized one.
        spinner.setPrompt("Search by...");
        spinner.setAdapter(new SearchFieldSpinnerAdapter(searchFieldEntries, baseActivity));
        linearLayout.addView(spinner);

        // A null dictionary falls back to the localized texts. Configured placeholder text or
        // first-no-results text replaces the localized title or message.
        AlertDialog dialog = new AlertDialog.Builder(baseActivity)
                .setTitle(
                        subModule.getGenericDictionary() != null
                                && subModule.getGenericDictionary().containsKey(PLACEHOLDER_TEXT) ? (String) subModule
                                .getGenericDictionary().get(PLACEHOLDER_TEXT) : ConfigHelper
                                .localize("search_message"))
                .setMessage(
                        subModule.getGenericDictionary() != null
                                && subModule.getGenericDictionary().containsKey(FIRST_NO_RESULTS_TEXT) ? (String) subModule
                                .getGenericDictionary().get(FIRST_NO_RESULTS_TEXT) : ConfigHelper
                                .localize("enter_terms_to_begin_search_message"))
                .setView(linearLayout)
                .setPositiveButton(ConfigHelper.localize("button_ok_message"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // check if it's long enough
                                if (input.getText().toString().length() < MIN_SEARCH_LENGTH) {
                                    // For the isPs2App case, a different localized message is
                                    // shown for short input.
                                    String message = Session.getInstance().isPs2App() ? ConfigHelper.localize("char_name_required_message") : ConfigHelper
                                            .localize("search_term_too_short_message");
                                    AlertBuilder.messageBox(baseActivity, message);
                                } else {
                                    // The tagged field id is reset to -1 first, so it stays -1
                                    // when the spinner has no selection, as with no configured
                                    // fields.
                                    subModule.setTaggedFieldId(-1);
                                    if (spinner.getSelectedItem() != null) {
                                        // The selected entry's text is expanded by TemplateParser
                                        // with the localization values and appended directly after
                                        // the "searching" text in the toast.
                                        String field = TemplateParser.getInstance().parse(((SearchFieldEntry)spinner.getSelectedItem()).getText(), Session.getInstance().getLocalization().getValues());
                                        NotificationHelper.shortToast(ConfigHelper
                                                .localize("searching_message") + field + "...");
                                        subModule.setTaggedFieldId(((SearchFieldEntry)spinner.getSelectedItem()).getId());
                                    }
                                    
                                    // The filter wraps the trimmed, lowercased input in single
                                    // quotes, e.g. "  Bob " becomes STORY TAGGED 'bob'.
                                    subModule.setFeedFilter("STORY TAGGED '" + input.getText().toString().trim().toLowerCase() + "'");

                                    // Parsing runs on a background task, while the progress dialog
                                    // and the list update run in the pre and post steps around it.
                                    new InlineAsyncTask() {
                                        private ProgressDialog progressDialog;

                                        protected void onPreExecute() {
                                            super.onPreExecute();
                                            try {
                                                // The progress dialog is created only once per task,
                                                // using the default theme when the action bar is
                                                // holo and ProgressDialogStyle otherwise. It cannot
                                                // be cancelled by the user.
                                                if (progressDialog == null) {
                                                    if (ActionBarBuilder.getInstance().isHolo()) {
                                                        progressDialog = new ProgressDialog(
                                                                baseActivity);
                                                    } else {
                                                        progressDialog = new ProgressDialog(
                                                                baseActivity,
                                                                R.style.ProgressDialogStyle);
                                                    }
                                                    progressDialog.setMessage(ConfigHelper
                                                            .localize("searching_message"));
                                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                                    progressDialog.setCancelable(false);
                                                    progressDialog.getWindow()
                                                            .setGravity(Gravity.CENTER);
                                                }
                                                progressDialog.show();

                                            } catch (Throwable t) {
                                                // being safe - if we're not on main thread, this
                                                // could be a problem
                                            }
                                        }

                                        protected Object doInBackground(Void... arg0) {

                                            // The search always starts from the session's
                                            // unfiltered feed, so each filter applies to the full
                                            // story set rather than to the last result.
                                            FeedInfo feedInfo = Session.getInstance()
                                                    .getUnfilteredFeedInfo();
                                            try {
                                                for (FeedStoryModel story : feedInfo
                                                        .getStories()) {
                                                   // Each story is filled from the template before
                                                   // StoryParser runs. StoryParser receives the module
                                                   // carrying the filter and tagged field id set above.
                                                   TemplateBuilder.getInstance().fillStory(story, templateModel);
                                                }
                                                // If StoryParser throws ABSystemException, the trace
                                                // is printed and the unfiltered feed info is
                                                // returned unchanged.
                                                feedInfo = StoryParser.getStories(subModule,
                                                        feedInfo, templateModel, baseActivity);
                                            } catch (ABSystemException e) {
                                                e.printStackTrace();
                                            }

                                            return feedInfo;

                                        }

                                        // Runs after parsing: it dismisses the progress dialog and
                                        // swaps the list's adaptor for one built on the result.
                                        protected void onPostExecute(Object result) {
                                            if (progressDialog != null) {
                                                try {
                                                    progressDialog.dismiss();
                                                } catch (Throwable t) {
                                                    // just being safe
                                                }
                                            }
                                            // If the activity has no list view with this id, the
                                            // result is dropped and nothing on screen changes.
                                            PullToRefreshListView mListView = (PullToRefreshListView) baseActivity
                                                    .findViewById(R.id.genericfeed_ListView);

                                            if (mListView != null) {
                                                // Ends any pull-to-refresh in progress, then sets a
                                                // new refresh listener for this module with an
                                                // unknown navigation location.
                                                mListView.onRefreshComplete();
                                                mListView.setOnRefreshListener(new GenericFeedListRefreshListener(
                                                        baseActivity, subModule,
                                                        SLNavigationLocation.unknown, null, null));

                                                // A new adaptor replaces the old one, built from the
                                                // parsed result with the list navigation location
                                                // and the activity's decor view.
                                                GenericFeedListAdaptor genericFeedAdaptor = new GenericFeedListAdaptor(
                                                        baseActivity,
                                                        subModule,
                                                        (FeedInfo) result,
                                                        false,
                                                        baseActivity.getDecorView(),
                                                        SLNavigationLocation.list);

                                                mListView.setAdapter(genericFeedAdaptor);
                                            }
                                        }
                                    }.execute();

                                }
                            }
                        })
                .setNegativeButton(ConfigHelper.localize("button_cancel_message"),
                        new DialogInterface.OnClickListener() {
                            // Cancel plays the back sound, closes the dialog and refreshes the
                            // action bar; the module's filter is left as it was.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ((ABApplication) baseActivity.getApplication())
                                        .playContextMedia("UI_MENU_BACK");
                                dialog.dismiss();
                                baseActivity.refreshActionBar();
                            }
                        }).create();
        // As in buildPrompt, the keyboard mode is set before show, and any failure to show is
        // silently ignored.
        try {
        	dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        	input.requestFocus();
            dialog.show();
            baseActivity.refreshActionBar();
        } catch (Throwable t) {}

    }
    
}
