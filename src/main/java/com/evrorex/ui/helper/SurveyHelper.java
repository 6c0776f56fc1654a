/*
 * Shows surveys and forms as dialogs and keeps a local feed of saved form entries. Each dialog is
 * a white scroll view holding one vertical block per enabled question, and a QuestionHelper
 * builder fills each block and is handed one shared answers map. A survey posts that map, together
 * with device, app and user details, from the dialog's Submit button. A form hands the map, any
 * saved story and the question blocks to an OnSurveySubmitListener, which is fitted to Submit
 * after the dialog is shown. The feed is a FeedInfo stored as JSON in shared preferences, and
 * buildForm looks entries up in it by instance id.
 */
package com.evrorex.ui.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.FormResults;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLFormModel;
import com.evrorex.service.config.transfer.SLSurveyModel;
import com.evrorex.service.config.transfer.SLSurveyQuestionModel;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.HttpPostAsyncTask;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.ParserHelper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SurveyHelper {

	/**
	 * Shared-preferences key under which the whole form feed is stored as one JSON string.
	 */
	private static final String FORM_FEED = "FORM_FEED";
	/**
	 * Key of the instance id, used both in a story's data map and as a survey request parameter;
	 * buildForm and findStory match stored entries by it.
	 */
	private static final String INSTANCE_ID = "instanceId";
	public static final String STORY_EDITOR_URL = "https://api-global.surveyhost.example/content/savecontentitem";
	/**
	 * Appended to the global_api_base string resource to make the survey submit address.
	 */
	public static final String SUBMIT_SURVEY_PATH = "/api/submitSurvey";

	/**
	 * Re-reads and parses the stored feed, then copies each story's data map into the results list
	 * in feed order; an empty feed gives an empty list.
	 */
	public static FormResults getFormFeedDataResults() {
		FormResults results = new FormResults();
		for(FeedStoryModel story : getFormFeed().getStories()) {
			results.getResults().add(story.getData());
		}
		return results;
	}

	/**
	 * Each call parses the stored text again, with no caching, so the caller always gets a fresh
	 * object.
	 */
	public static FeedInfo getFormFeedData() {

		String bookmarkData = IOHelper.getSharedPreferences(FORM_FEED, "");
		FeedInfo formFeed = new FeedInfo();
		try
		{
			formFeed = ParserHelper.getObjectMapper().readValue(bookmarkData, new TypeReference<FeedInfo>() {});
		}
		catch (Throwable ex)
		{
			Log.e("BookmarkHelper", "Cannot deserialize form feed.");
			// readValue threw before assigning, so formFeed is still the empty FeedInfo, and
			// writing it replaces the stored text that could not be parsed; the next read then
			// finds a valid feed.
			saveFormFeedData(formFeed);
		}

		return formFeed;
	}

	/**
	 * Replaces the whole stored feed in one write; if serialising throws, the write is skipped and
	 * the previous stored feed stays, with only a log entry.
	 */
	public static void saveFormFeedData(FeedInfo feedInfo) {
		try
		{
			String bookmarkData = ParserHelper.getObjectMapper().writeValueAsString(feedInfo);
			IOHelper.writeSharedPreferences(FORM_FEED, bookmarkData);
		}
		catch (Throwable ex)
		{
			Log.e("BookmarkHelper", "Cannot serialize form feed.");
		}
	}
	
	/**
	 * Disabled questions get neither a view nor an entry in the answers map, so they are never
	 * sent.
	 */
	public static void buildSurvey(final Context context, SLSurveyModel survey, String friendlyName, String instanceId) {

		ScrollView scrollView = new ScrollView(context);
		scrollView.setPadding(5, 5, 5, 5);
		
		final LinearLayout view = new LinearLayout(context);
		
		scrollView.setBackgroundColor(Color.WHITE);
		scrollView.addView(view);

		TextView captionView = new TextView(context);
		captionView.setText(friendlyName);
		captionView.setPadding(5, 5, 5, 5);
		captionView.setTypeface(null, Typeface.BOLD);
		float currentSize = captionView.getTextSize();
		// The size is read in px and set back in px, so the scale is exact; for example, 40 px
		// becomes 48 px.
		captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize * 1.2f);
		view.addView(captionView);

		// For example, survey id "S7" with title "Feedback" gives "S7|Feedback", and an empty
		// title leaves just "S7". The name is copied into a final variable so that the button
		// listeners can use it.
		String temp = survey.getSurveyId();
		if(!ConvertHelper.isEmpty(survey.getTitle())) {
			temp += "|" + survey.getTitle();
		}
		final String analyticName = temp;
		
		view.setOrientation(LinearLayout.VERTICAL);
		final Map<String, Object> answers = new CompactMap<String, Object>();
		
		for(SLSurveyQuestionModel question : survey.getSurveyQuestions()) {
			if(!question.isDisabled()) {
                // Every answer starts as the question's default, so a question the user never
                // touches still sends its default value.
                answers.put(question.getQuestionId(), question.getDefaultAnswer());
                question.setCurrentDefaultAnswer(question.getDefaultAnswer());

                LinearLayout questionView = new LinearLayout(context);
                questionView.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
                questionView.setOrientation(LinearLayout.VERTICAL);

                TextView textView = new TextView(context);
                String textViewText = question.getText();
                // The question text is run through the template parser with the session's
                // localization values before it is displayed.
                textViewText = TemplateParser.getInstance().parse(textViewText, Session.getInstance().getLocalization().getValues());
                textView.setText(textViewText);
                textView.setPadding(5, 5, 5, 5);
                textView.setTextColor(Color.BLACK);

                questionView.addView(textView);
					
					// The type number picks the builder. Types 3 and 9 both give a slider, and a
					// number not listed here leaves the block with only its text label.
					switch (question.getQuestionType()) {
					case 6:
						QuestionHelper.buildSwitch(context, answers, question, questionView);
							break;
					case 4:
						QuestionHelper.buildShortAnswer(context, answers, question, questionView, false, false);
							break;
					case 1:
						QuestionHelper.buildLongAnswer(context, answers, question, questionView, false);
							break;
					case 7:
						QuestionHelper.buildDateTimePicker(context, answers, question, questionView);
							break;
					case 8:
						QuestionHelper.buildNumberAnswer(context, answers, question, questionView, false);
							break;
					case 2:
						QuestionHelper.buildStars(context, answers, question, questionView);
							break;
					case 3: case 9:
						QuestionHelper.buildSlider(context, answers, question, questionView);
							break;
					case 10:
						QuestionHelper.buildMultipleChoice(context, answers, question, questionView);
                            break;
                    case 5:
                        QuestionHelper.buildDropDownList(context, answers, question, questionView);
						default:
							break;
					}
					
					view.addView(questionView);	
				}
			}
			
			// Submit keeps the dialog's own button handling here, so the dialog closes after
			// onClick returns.
			Builder builder = new AlertDialog.Builder(context)
			.setPositiveButton("Submit",
				new DialogInterface.OnClickListener() {

				public void onClick(final DialogInterface dialog, int which) {
					((ABApplication) ((Activity) context).getApplication()).playContextMedia("UI_INTERFACE_LOADOUT_OPEN");
					
					final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
					final String appId = ConfigService.getAppId();
					final String userName = IOHelper.getSharedPreferences("user_name", "");
					
					final List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair(INSTANCE_ID, instanceId));
					params.add(new BasicNameValuePair("appId", appId));
					params.add(new BasicNameValuePair("friendlyName", friendlyName));
					params.add(new BasicNameValuePair("surveyId", survey.getSurveyId()));
					params.add(new BasicNameValuePair("deviceId", deviceId));
					params.add(new BasicNameValuePair("userName", userName));

					// Each answer becomes one parameter named after its question; for example,
					// question "q1" answered "5" gives answers[q1]=5.
					for(String key : answers.keySet()) {
						params.add(new BasicNameValuePair("answers["+key+"]", (String)answers.get(key)));
					}
					
					// The Handler is bound to the thread running the click, and posting defers the
					// submission until onClick has returned. Because the work runs inside the try,
					// a failure shows the error toast instead of propagating.
					Handler handler = new Handler();
					final Runnable runner = new Runnable() {								
						@Override
						public void run() {
							try {
								final String tag = "survey";
								// The survey server is the app's own server (string global_api_base).
								HttpPostAsyncTask task = new HttpPostAsyncTask((BaseActivity)context, context.getString(R.string.global_api_base) + SUBMIT_SURVEY_PATH, params, tag);
								task.execute();
								// The thank-you toast and the Completed event are issued only once
								// building and starting the task did not throw; neither waits for
								// the server's reply.
								NotificationHelper.shortToast(ConfigHelper.localize("survey_thank_you_message"));
								AnalyticsHelper.logEvent(context, "Survey", "Completed", analyticName);
							} catch (Throwable e) {
								Log.e("Survey", e.getMessage(), e);
								NotificationHelper.shortToast(ConfigHelper.localize("survey_error_message"));
							}
						}
					};
					handler.post(runner);					
				}
			}).setNegativeButton(ConfigHelper.localize("button_cancel_message"),
			new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					((ABApplication) ((Activity) context).getApplication()).playContextMedia("UI_MENU_BACK");
					dialog.dismiss();
					AnalyticsHelper.logEvent(context, "Survey", "Cancelled", analyticName);
				}
			});
			
			builder.setView(scrollView);
			AlertDialog alertDialog = builder.create();

			alertDialog.setTitle(survey.getTitle());
			alertDialog.show();
			// Initiated is logged only after the dialog is on screen.
			AnalyticsHelper.logEvent(context, "Survey", "Initiated", analyticName);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static void buildForm(final Context context, final Modules module, final SLFormModel form, String friendlyName, String instanceId, final boolean editMode) {
		// Opens the form without a passed story, so answers come from the feed or from defaults.
		buildForm(context, module, form, friendlyName, instanceId, editMode, null);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static void buildForm(final Context context, final Modules module, final SLFormModel form,
			String friendlyName, String instanceId, final boolean editMode, FeedStoryModel storyModel) {

		ScrollView scrollView = new ScrollView(context);
		scrollView.setPadding(5, 5, 5, 5);
		scrollView.setBackgroundColor(Color.WHITE);

        LinearLayout view = new LinearLayout(context);
		scrollView.addView(view);
		
		// With the scroll view taking focus before its children, no input field takes focus when
		// the form opens. ADJUST_RESIZE shrinks the window while the soft keyboard is up, so
		// focused fields can still be scrolled into view.
		scrollView.setDescendantFocusability(ScrollView.FOCUS_BEFORE_DESCENDANTS);
        scrollView.setFocusable(true);
        scrollView.setFocusableInTouchMode(true);
		((Activity)context).getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		scrollView.setOnTouchListener(new OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		        // Tapping the form pulls focus onto the scroll view and off any field being
		        // edited; returning false lets the same touch go on to scroll.
		        v.requestFocusFromTouch();
		        return false;
		    }
		});

		if(friendlyName != null && friendlyName.trim().length() > 0) {
			TextView captionView = new TextView(context);
			captionView.setText(friendlyName);
			captionView.setPadding(5, 5, 5, 5);
			captionView.setTypeface(null, Typeface.BOLD);
			float currentSize = captionView.getTextSize();
			// getTextSize returns px, so the new size is also given in px.
			captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize + 2);
			view.addView(captionView);
		}
		boolean visible = true;
		view.setOrientation(LinearLayout.VERTICAL);
        Map<String, Object> answers = new CompactMap<String, Object>();

		FeedStoryModel savedStory = null;
		if(instanceId != null && instanceId.trim().length() > 0) {
			FeedInfo formFeedData = getFormFeed();
			for(FeedStoryModel story : formFeedData.getStories()) {
				// Ids are compared ignoring case, and a story with no stored id never matches
				// because equalsIgnoreCase(null) is false.
				if(instanceId.equalsIgnoreCase((String)story.getData().get(INSTANCE_ID))) {
					savedStory = story;
					answers = story.getData();
					break;
                }
            }
        }

		// A passed story is used only when no feed entry matched the instance id.
		if(savedStory == null && storyModel != null) {
            savedStory = storyModel;
            answers = storyModel.getData();
		}

		// A new form keeps the instance id it was opened with, so that this id finds it again.
		if(savedStory == null && instanceId != null && instanceId.trim().length() > 0) {
			answers.put(INSTANCE_ID, instanceId);
		}

		// If savedStory is still null here, storyModel was null too, so the flag marks an
		// edit-mode form that had nothing to load.
		if(savedStory == null && editMode && (storyModel == null)) {
			answers.put("isNewContentItem", "true");
		}

		// A final copy of the story, for use when building the submit listener.
		final FeedStoryModel finalSavedStory = savedStory;
        View firstView = null;
        // Maps each shown question to its block and is handed to the submit listener along with
        // the answers.
        final HashMap<SLSurveyQuestionModel, LinearLayout> questionViews = new HashMap<SLSurveyQuestionModel, LinearLayout>();
        
    	for(SLSurveyQuestionModel question : form.getFormQuestions()) {
			visible = true;

			if(!question.isDisabled()) {
			    // Copying the key into the question id makes both the answers map and the builders
			    // key each answer by the question's key.
			    question.setQuestionId(question.getQuestionKey());
			    // The form's id and key are written with each enabled question, always with the
			    // same values, so they are in the map whenever at least one question is enabled.
			    answers.put("formId", form.getFormId());
			    answers.put("formKey", form.getFormKey());
				// Without an instanceId or a story, each enabled question overwrites the instanceId
				// with a new UUID, so the last one wins. The UUID is stored as an object, not a string.
				if(savedStory == null && (instanceId == null || instanceId.trim().length() == 0)) {
					answers.put(INSTANCE_ID, UUID.randomUUID());
					String defaultAnswer = question.getDefaultAnswer();
					// In edit mode with a current story, default answers are filled from that
					// story's data; otherwise they are filled from the config's generic
					// dictionary.
					if (editMode && Session.getInstance().getCurrentStory() != null){
						defaultAnswer = TemplateParser.getInstance().parse(defaultAnswer, Session.getInstance().getCurrentStory().getData());
						question.setCurrentDefaultAnswer(defaultAnswer);
					} else {
						defaultAnswer = TemplateParser.getInstance().parse(defaultAnswer, Session.getInstance().getConfig().getSettings().getGenericDictionary());
						question.setCurrentDefaultAnswer(defaultAnswer);
					}
					answers.put(question.getQuestionId(), defaultAnswer);
				}
				
				LinearLayout questionView = new LinearLayout(context);
				questionViews.put(question, questionView);
                questionView.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
				questionView.setOrientation(LinearLayout.VERTICAL);
				questionView.setFocusable(true);

                TextView textView = new TextView(context);
				textView.setText(question.getText());
                textView.setPadding(5, 5, 5, 5);
                textView.setTextColor(Color.BLACK);
					
				questionView.addView(textView);
				
				// Keeps the first enabled question's block, used below to scroll the form to its
				// first question.
				if(firstView == null) {
				    firstView = questionView;
				}

				// This is the same type-to-builder mapping as in surveys, except that the text
				// builders also receive editMode.
				switch (question.getQuestionType()) {
				case 6:
					QuestionHelper.buildSwitch(context, answers, question, questionView);
					break;
				case 4:
					QuestionHelper.buildShortAnswer(context, answers, question, questionView, false, editMode);
					break;
				case 1:
					QuestionHelper.buildLongAnswer(context, answers, question, questionView, editMode);
					break;
				case 7:
					QuestionHelper.buildDateTimePicker(context, answers, question, questionView);
					break;
				case 8:
					QuestionHelper.buildNumberAnswer(context, answers, question, questionView, editMode);
					break;
				case 2:
					QuestionHelper.buildStars(context, answers, question, questionView);
					break;
				case 3: case 9:
					QuestionHelper.buildSlider(context, answers, question, questionView);
					break;
				case 10:
					QuestionHelper.buildMultipleChoice(context, answers, question, questionView);
					break;
                case 5:
                    QuestionHelper.buildDropDownList(context, answers, question, questionView);
				default:
					break;
				}

				if(!visible) {
					questionView.setVisibility(View.GONE);
				}
				view.addView(questionView);
			}
		}

		// reset the view to its top position
		view.scrollTo(0, 0);
		// setScrollY needs API 14, which the TargetApi annotation on this method declares.
		if (ActionBarBuilder.getInstance().isHolo()) {
			view.setScrollY(0);//Ensure view is at its top position before showing dialog
		}

        // The Submit button must be declared here for the dialog to create it; its real handler is
        // attached after show.
        Builder builder = new AlertDialog.Builder(context)

		.setPositiveButton("Submit",
			new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// handled by OnSurveySubmitListener once the dialog is shown
			}
		}).setNegativeButton(ConfigHelper.localize("button_cancel_message"),
		new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				((ABApplication) ((Activity) context).getApplication()).playContextMedia("UI_MENU_BACK");
                AnalyticsHelper.logEvent(context, "Form", "Cancelled", getFormAnalyticsId(form));
				dialog.dismiss();
			}
		});

		if (firstView != null){
			//scroll to the first question
			scrollView.scrollTo(0, firstView.getTop());
		}

        builder.setView(scrollView);
		final AlertDialog alertDialog = builder.create();

		alertDialog.setTitle(form.getTitle());
		alertDialog.show();
		AnalyticsHelper.logEvent(context, "Form", "Initiated", getFormAnalyticsId(form));

		OnSurveySubmitListener submitListener = new OnSurveySubmitListener(context, alertDialog, form, module, finalSavedStory, questionViews, answers, editMode);
		// getButton returns the button only once the dialog has been shown. A listener set
		// directly on the button view replaces the dialog's own click handling, so Submit no
		// longer closes the dialog by itself.
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(submitListener);
	}

    /**
     * Returns an empty string when the form id is empty, even if there is a title. For example, id
     * "F2" with title "Signup" gives "F2|Signup", and id "F2" with no title gives "F2".
     */
    public static String getFormAnalyticsId(final SLFormModel form) {
        String temp = "";
        if(!ConvertHelper.isEmpty(form.getFormId())) {
            temp = form.getFormId();
            if(!ConvertHelper.isEmpty(form.getTitle())) {
                temp += "|" + form.getTitle();
            }
        }
        return temp;
    }

    /**
     * Finds the feed entry whose instance id equals the saved story's. It returns null when
     * savedStory is null, has no data or no instance id, or when nothing matches. Unlike
     * buildForm, the comparison uses equals on the stored objects, so it is case-sensitive.
     */
    public static FeedStoryModel findStory(FeedInfo feedInfo, FeedStoryModel savedStory) {
        if (savedStory != null) {
            FeedStoryModel foundStory = null;
            Iterator<FeedStoryModel> it = feedInfo.getStories().iterator();
            while (it.hasNext()) {
                FeedStoryModel feedStoryModel = it.next();
                if (savedStory != null && savedStory.getData() != null && savedStory.getData().get("instanceId") != null) {
                    if (savedStory.getData().get("instanceId").equals(feedStoryModel.getData().get("instanceId"))) {
                        foundStory = feedStoryModel;
                        break;
                    }
                }
            }
            return foundStory;
        } else {
            return null;
        }
    }

    /**
     * Reads and parses shared preferences on every call.
     */
    public static FeedInfo getFormFeed() {
		return SurveyHelper.getFormFeedData();
	}
}
