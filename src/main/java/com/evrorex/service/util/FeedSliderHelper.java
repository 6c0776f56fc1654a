/*
 * Builds on/off settings for the feed slider from the current module's generic dictionary, shows
 * them in a dialog, and keeps the route IDs that are switched on as JSON in shared preferences.
 * getFeedSliderConfig turns numberOfSections and the per-section keys into groups of
 * FeedSliderModule entries, taking each state from the saved list when it has items and from
 * defaultValue otherwise. showDialog draws one toggle per route ID that resolves in the session,
 * tagged with that ID; OK walks the views with collectPreferences, saves the checked IDs and asks
 * FeedSliderBuilder to repopulate. setDefaultPreferences saves every enabled, resolvable ID
 * without a dialog.
 */
package com.evrorex.service.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.util.feedslider.FeedSliderModule;
import com.evrorex.service.util.feedslider.FeedSliderModuleGroup;
import com.evrorex.ui.builder.module.FeedSliderBuilder;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ConfigHelper;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;

public class FeedSliderHelper {

	private static String FEED_SLIDER_PREFS = "feed_slider_prefs";
	/**
	 * Static, so it is shared by every caller; only showDialog and its dialog listeners change it.
	 */
	private static boolean visible = false;

	public static ArrayList<FeedSliderModuleGroup> getFeedSliderConfig(Context context, Modules currentModule) {
		// Read once here, before any section is parsed, so every entry is compared against the
		// same saved list.
		FeedSliderPreferences feedSliderPreferences = FeedSliderHelper.getPreferences();

		ArrayList<FeedSliderModuleGroup> sliderModuleGroups = new ArrayList<FeedSliderModuleGroup>();

		// The dictionary is used without a null check, so the module must carry one.
		if (currentModule.getGenericDictionary().containsKey("numberOfSections")) {
			// A missing or non-numeric count becomes 0, which yields no groups; "2" reads the keys
			// section0... and section1....
			int sectionCount = ConvertHelper.stringToInt((String) currentModule.getGenericDictionary().get("numberOfSections"), 0);
			if (sectionCount > 0) {
				for (int i = 0; i < sectionCount; i++) {
					String heading = (String) currentModule.getGenericDictionary().get("section" + i + "heading");
					String jumpIndex = (String) currentModule.getGenericDictionary().get("section" + i + "jumpIndex");
					String modules = (String) currentModule.getGenericDictionary().get("section" + i + "modules");
					int maxItems = ConvertHelper.stringToInt((String) currentModule.getGenericDictionary().get("section" + i + "maxItems"), 0);

					// The modules key must be present for every counted section. For example
					// "news|disabled=true,sports|defaultValue=yes" gives two entries.
					String[] moduleArray = modules.split("\\,");
					FeedSliderModuleGroup sliderModuleGroup = new FeedSliderModuleGroup();
					sliderModuleGroup.setHeading(heading);
					sliderModuleGroup.setJumpIndex(jumpIndex);
					sliderModuleGroup.setMaxItems(maxItems);

					for (String moduleAttributes : moduleArray) {
						// The first piece is the route ID and the rest are key=value flags, with
						// keys matched in any case; "sports|defaultValue=yes" gives ID "sports"
						// and value true. Pairs that do not split into exactly two pieces and
						// unknown keys are skipped.
						String[] slmAttrVals = moduleAttributes.split("\\|");
						String routeId = "";
						boolean disabled = false;
						boolean value = false;

						// An entry made only of pipes splits to an empty array, leaving the route
						// ID empty.
						if (slmAttrVals.length > 0) {
							routeId = slmAttrVals[0];
							for (int j = 1; j < slmAttrVals.length; j++) {
								String[] paramKV = slmAttrVals[j].split("\\=");
								if (paramKV.length == 2) {
									if ("disabled".equalsIgnoreCase(paramKV[0])) {
										disabled = ConvertHelper.stringToBoolean(paramKV[1], false);
									}
									else if ("defaultValue".equalsIgnoreCase(paramKV[0])) {
										value = ConvertHelper.stringToBoolean(paramKV[1], false);
									}
								}
							}
						}

						// Once any ID is saved, the saved list alone decides the state: an ID
						// missing from it is off even if defaultValue says on.
						if (feedSliderPreferences.getList().size() > 0) {
							value = feedSliderPreferences.getList().contains(routeId);
						}

						FeedSliderModule feedSliderModule = new FeedSliderModule();
						feedSliderModule.setRouteId(routeId);
						feedSliderModule.setDisabled(disabled);
						feedSliderModule.setValue(value);

						sliderModuleGroup.getModules().add(feedSliderModule);
					}

					// A modules value of only commas splits to nothing, and such an empty group is
					// left out.
					if (sliderModuleGroup.getModules().size() > 0) {
						sliderModuleGroups.add(sliderModuleGroup);
					}
				}
			}
		}

		return sliderModuleGroups;
	}

	public static FeedSliderPreferences getPreferences() {
		String data = IOHelper.getSharedPreferences(FEED_SLIDER_PREFS, "");
		FeedSliderPreferences faveOb = new FeedSliderPreferences();

		try {
			// Data that cannot be read back is replaced by a new empty object, which is also
			// written back so the bad value is overwritten.
			faveOb = ParserHelper.getObjectMapper().readValue(data, new TypeReference<FeedSliderPreferences>() {
			});
		} catch (Throwable t) {
			Log.e("FeedSliderHelper", "Cannot deserialize slider preferences.");
			FeedSliderHelper.savePreferences(faveOb);
		}

		return faveOb;
	}

	public static void savePreferences(FeedSliderPreferences favePrefs) {
		try {
			// If serialization fails only a log entry is made and the earlier stored value stays.
			String bookmarkData = ParserHelper.getObjectMapper().writeValueAsString(favePrefs);
			IOHelper.writeSharedPreferences(FEED_SLIDER_PREFS, bookmarkData);
		} catch (Throwable t) {
			Log.e("FeedSliderHelper", "Cannot serialize slider preferences.");
		}
	}

	/**
	 * The static visible flag stops a second dialog from opening until OK, Cancel or Back clears it. If
	 * there are no groups, the flag is never reset, so the dialog will not open again.
	 */
	public static void showDialog(final BaseActivity context) {
		if (!visible) {
			visible = true;
			Settings settings = Session.getInstance().getConfig().getSettings();
			// hexToDecimal turns "#FF0000" into opaque red, gives transparent white for null, and
			// gives opaque black for text that is not 6 or 8 digits long.
			final int backgroundColor = ConvertHelper.hexToDecimal(settings.getHeadingColor());
			final int foregroundColor = ConvertHelper.hexToDecimal(settings.getHeadingTextColor());

			final ScrollView scrollView = new ScrollView(context);
			scrollView.setPadding(5, 5, 5, 5);
			// This layout is the root that the OK listener later walks to find the toggles.
			final LinearLayout view = new LinearLayout(context);
			view.setOrientation(LinearLayout.VERTICAL);
			scrollView.addView(view);
			scrollView.setBackgroundColor(backgroundColor);

			final Modules module = Session.getInstance().getCurrentModule();
			// Rebuilt on each call so the toggles reflect the latest saved list.
			ArrayList<FeedSliderModuleGroup> groups = getFeedSliderConfig(context, module);

			if (groups.size() != 0) {
				for (FeedSliderModuleGroup group : groups) {
					LinearLayout groupLayout = new LinearLayout(context);
					groupLayout.setPadding(5, 5, 5, 5);
					groupLayout.setHorizontalGravity(Gravity.CENTER);
					groupLayout.setOrientation(LinearLayout.VERTICAL);
					groupLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

					TextView headingTV = new TextView(context);
					headingTV.setText(group.getHeading());
					headingTV.setPadding(5, 5, 5, 5);
					headingTV.setTypeface(null, Typeface.BOLD);
					headingTV.setGravity(Gravity.CENTER);
					headingTV.setTextColor(foregroundColor);
					groupLayout.addView(headingTV);

					final LinearLayout modulesLayout = new LinearLayout(context);
					modulesLayout.setOrientation(LinearLayout.VERTICAL);
					groupLayout.addView(modulesLayout);

					for (FeedSliderModule mod : group.getModules()) {
						Modules mm = Session.getInstance().getModuleByRouteId(mod.getRouteId());
						// A route ID that the session cannot resolve gets no row, so it has no
						// toggle and drops out of the list saved on OK.
						if (mm != null) {
							RelativeLayout relativeLayout = new RelativeLayout(context);
							relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

							RelativeLayout.LayoutParams layoutParamsL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							layoutParamsL.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							TextView moduleLabel = new TextView(context);
							moduleLabel.setText(mm.getTabTitle());
							moduleLabel.setTextColor(foregroundColor);
							moduleLabel.setGravity(Gravity.LEFT);
							moduleLabel.setLayoutParams(layoutParamsL);

							RelativeLayout.LayoutParams layoutParamsR = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							layoutParamsR.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							ToggleButton moduleOnOff = new ToggleButton(context);
							moduleOnOff.setChecked(mod.isValue());
							// A disabled entry is shown in its current state but cannot be
							// switched; if it is checked it is still collected.
							moduleOnOff.setEnabled(!mod.isDisabled());
							moduleOnOff.setLayoutParams(layoutParamsR);
							// The route ID in the tag is how collectPreferences tells which module
							// a toggle belongs to.
							moduleOnOff.setTag(mod.getRouteId());
							moduleOnOff.setGravity(Gravity.RIGHT);

							relativeLayout.addView(moduleLabel);
							relativeLayout.addView(moduleOnOff);

							modulesLayout.addView(relativeLayout);
						}
					}

					view.addView(groupLayout);
				}


				AlertDialog.Builder builder = new AlertDialog.Builder(context)
						.setPositiveButton(ConfigHelper.localize("button_ok_message"),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int whichButton) {
										// A new object is filled only from checked toggles, so the
										// saved list is replaced, not merged.
										FeedSliderPreferences favePrefs = new FeedSliderPreferences();

										collectPreferences(favePrefs, view);

										savePreferences(favePrefs);

										dialog.dismiss();

										// Called after savePreferences, so the new list is already
										// stored when the stories are rebuilt.
										FeedSliderBuilder.getInstance().repopulateStories(context, module, false, context.getDecorView());

										visible = false;
									}
								}
						)
						.setNegativeButton(ConfigHelper.localize("button_cancel_message"),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int whichButton) {
										dialog.dismiss();
										visible = false;
									}
								}
						);

				// Covers closing by Back, which calls neither button listener.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						visible = false;
					}
				});
				builder.setView(scrollView);

				final AlertDialog alertDialog = builder.create();
				alertDialog.setTitle(ConfigHelper.localize("configure_feeds_message"));
				alertDialog.show();

			}
		}
	}

	/**
	 * Saves every enabled ID that resolves in the session and is not empty, ignoring defaultValue
	 * and any earlier list. Since that list is then non-empty, getFeedSliderConfig uses it from
	 * then on. With no groups nothing is written.
	 */
	public static void setDefaultPreferences(BaseActivity context) {
		FeedSliderPreferences favePrefs = new FeedSliderPreferences();
		final Modules module = Session.getInstance().getCurrentModule();
		ArrayList<FeedSliderModuleGroup> groups = getFeedSliderConfig(context, module);

		if (groups.size() != 0) {
			for (FeedSliderModuleGroup group : groups) {
				for (FeedSliderModule mod : group.getModules()) {
					Modules mm = Session.getInstance().getModuleByRouteId(mod.getRouteId());
					if (mm != null && !mod.isDisabled() && mod.getRouteId() != null && mod.getRouteId().length() >= 1) {
						favePrefs.getList().add("" + mod.getRouteId());
					}
				}
			}

			savePreferences(favePrefs);
		}
	}


	/**
	 * Recurses depth first through the views, adding the tag of each checked toggle whose tag is a
	 * String that is not blank. The toggle test comes first, and views that are neither toggles
	 * nor groups are ignored.
	 */
	private static void collectPreferences(FeedSliderPreferences favePrefs, View view) {
		if (view instanceof ToggleButton) {
			ToggleButton moduleOnOff = (ToggleButton) view;
			Object moduleRouteId = moduleOnOff.getTag();

			if (moduleRouteId != null && moduleRouteId instanceof String && ((String) moduleRouteId).trim().length() > 0 && moduleOnOff.isChecked()) {
				favePrefs.getList().add("" + moduleRouteId);
			}
		}
		else if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				collectPreferences(favePrefs, viewGroup.getChildAt(i));
			}
		}


	}
}
