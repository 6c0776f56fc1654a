/*
 * Handles the submit button of a form dialog. It first checks that every enabled, required
 * question has a non-blank answer. It then either posts the answers to the server's story editor
 * (edit mode) or stores them in the locally saved form feed and refreshes the module's list. The
 * caller supplies the answer map and the question-to-view map, and both are read at click time, so
 * they reflect whatever was entered before the click.
 */
package com.evrorex.ui.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLFormModel;
import com.evrorex.service.config.transfer.SLSurveyQuestionModel;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.HttpPostAsyncTask;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Event handler class to handle form submit button click
 */
public class OnSurveySubmitListener implements View.OnClickListener {

    /**
     * Path of the story editor on the app's own server (string global_api_base).
     */
    public static final String STORY_EDITOR_URL = "/content/savecontentitem";

    private SLFormModel form;
    private FeedStoryModel storyModel;
    /**
     * Keyed by question id; values may be null and are turned into text with toString.
     */
    private Map<String, Object> answers;
    /**
     * Used only to focus the first missing field; a question with no view here gets no focus.
     */
    private HashMap<SLSurveyQuestionModel, LinearLayout> questionViews;
    private AlertDialog alertDialog;

    private Context context;
    private Modules module;
    /**
     * Chooses between posting to the server and updating the local feed.
     */
    private boolean editMode;

    public OnSurveySubmitListener(Context context, AlertDialog alertDialog, SLFormModel form, Modules module, FeedStoryModel storyModel, HashMap<SLSurveyQuestionModel, LinearLayout> questionViews, Map<String, Object> answers, boolean editMode) {
        this.context = context;
        this.alertDialog = alertDialog;
        this.form = form;
        this.module = module;
        this.storyModel = storyModel;
        this.questionViews = questionViews;
        this.answers = answers;
        this.editMode = editMode;
    }

    @Override
    public void onClick(View item) {

        boolean is_valid = true;

        // Validate required
        for (SLSurveyQuestionModel q : form.getFormQuestions()) {

            // Disabled
            if (q.isDisabled())
                continue;

            // Not Required
            if (!q.isRequired())
                continue;

            // Check for given value
            boolean has_value = (answers.containsKey(q.getQuestionId())
                    && answers.get(q.getQuestionId()) != null
                    && answers.get(q.getQuestionId()).toString().trim().length() != 0);

            // An answer counts as missing when its key is absent, its value is null, or its text
            // is blank, so "  " fails. Only the first missing question is reported, because the
            // toast, the focus request and the break end the loop there.
            if (!has_value) {
                is_valid = false;

                NotificationHelper.shortToast("Field " + q.getText() + " is required");

                if (questionViews.get(q) != null)
                    questionViews.get(q).requestFocus();

                break;
            }

        }

        // An invalid form leaves the dialog open for correction; it is dismissed only on this
        // path.
        if (is_valid) {
            if (editMode) {

                List<NameValuePair> params = new ArrayList<NameValuePair>();

                for (String key : answers.keySet()) {
                    // Every answer is sent, including answers to disabled questions; null values
                    // go as empty strings.
                    params.add(new BasicNameValuePair(key, answers.get(key) == null ? "" : answers.get(key).toString()));
                }

                // The context must be a BaseActivity in edit mode, or this cast throws.
                HttpPostAsyncTask asyncTask = new HttpPostAsyncTask((BaseActivity) context, context.getString(R.string.global_api_base) + STORY_EDITOR_URL, params, "edit");
                asyncTask.execute();

            } else {
                FeedInfo feedInfo = SurveyHelper.getFormFeed();

                FeedStoryModel formStoryOld = SurveyHelper.findStory(feedInfo, storyModel);

                FeedStoryModel formStory = formStoryOld;
                // When no stored story matches storyModel, this is a first submission, so a new
                // story is appended to the feed before its data is set.
                if (formStory == null) {
                    formStory = new FeedStoryModel();
                    feedInfo.getStories().add(formStory);
                }

                // The answer map itself becomes the story's data and replaces any earlier answers.
                formStory.setData(answers);

                SurveyHelper.saveFormFeedData(feedInfo);

                RequestInfo requestInfo = new RequestInfo(module, SLNavigationLocation.list);

                // Refresh view
                RequestProcessor.getInstance().refresh(context, requestInfo);

                // Analytics
                AnalyticsHelper.logEvent(context, "Form", "Completed", SurveyHelper.getFormAnalyticsId(form));
            }

            // Close dialog
            alertDialog.dismiss();
        }
    }
}
