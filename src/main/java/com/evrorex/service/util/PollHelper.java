/*
 * Turns a poll from the session config into a one-question dialog, posts the chosen answer and
 * lists the counts the server sends back. buildPoll finds the poll with findPoll and wraps it as a
 * survey question. QuestionHelper builds the widget, and the vote button hands the answer to vote.
 * vote posts it in an HTTP task, and when the task completes it calls showResults. The same poll
 * object travels this whole path, and showResults writes the new response counts into its answers
 * before listing them.
 */
package com.evrorex.service.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.provider.Settings;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.SLPollAnswerModel;
import com.evrorex.service.config.transfer.SLPollModel;
import com.evrorex.service.config.transfer.SLSurveyQuestionModel;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.NotificationHelper;
import com.evrorex.ui.helper.QuestionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Shows a poll of the config (Config.polls) as a dialog with the widget of its answer type, posts
 * the vote to the app's server and shows the answer counts that the server returns.
 */
public class PollHelper {

	public static final String POLL_VOTE_PATH = "/api/submitPollVote";

	/**
	 * Eager singleton; the helper keeps no state between polls.
	 */
	private static PollHelper instance = new PollHelper();

	private PollHelper() {
	}

	public static PollHelper getInstance() {
		return instance;
	}

	public void buildPoll(final BaseActivity baseActivity, String pollId) {
		final SLPollModel poll = findPoll(pollId);
		if (poll == null || !poll.isEnabled()) {
			return;
		}

		// The poll is asked like a survey question: same answer type codes, answers as options.
		final SLSurveyQuestionModel question = new SLSurveyQuestionModel();
		question.setQuestionId(poll.getPollId());
		question.setText(poll.getQuestionText());
		question.setQuestionType(poll.getAnswerType());
		question.setValidAnswers(poll.getPollAnswerStrings());
		// The vote button reads the answer from this map under the question id, so the widget
		// built below must store its value under that key.
		final Map<String, Object> answers = new CompactMap<String, Object>();

		ScrollView scrollView = new ScrollView(baseActivity);
		scrollView.setBackgroundColor(Color.WHITE);
		LinearLayout questionView = new LinearLayout(baseActivity);
		questionView.setOrientation(LinearLayout.VERTICAL);
		questionView.setPadding(5, 5, 5, 5);
		scrollView.addView(questionView);
		TextView textView = new TextView(baseActivity);
		textView.setText(question.getText());
		textView.setTextColor(Color.BLACK);
		questionView.addView(textView);

		// Each known type code picks its own widget builder. Any other code, such as 3 or 9, falls
		// through to the slider.
		switch (question.getQuestionType()) {
		case 1:
			QuestionHelper.buildLongAnswer(baseActivity, answers, question, questionView, false);
			break;
		case 2:
			QuestionHelper.buildStars(baseActivity, answers, question, questionView);
			break;
		case 4:
			QuestionHelper.buildShortAnswer(baseActivity, answers, question, questionView, false, false);
			break;
		case 5:
			QuestionHelper.buildDropDownList(baseActivity, answers, question, questionView);
			break;
		case 6:
			QuestionHelper.buildSwitch(baseActivity, answers, question, questionView);
			break;
		case 7:
			QuestionHelper.buildDateTimePicker(baseActivity, answers, question, questionView);
			break;
		case 8:
			QuestionHelper.buildNumberAnswer(baseActivity, answers, question, questionView, false);
			break;
		case 10:
			QuestionHelper.buildMultipleChoice(baseActivity, answers, question, questionView);
			break;
		default:
			QuestionHelper.buildSlider(baseActivity, answers, question, questionView);
			break;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity)
				.setPositiveButton(ConfigHelper.localize("poll_vote_message"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Object answer = answers.get(question.getQuestionId());
						// If the answer is missing or blank, nothing is sent and the dialog just
						// closes.
						if (answer != null && answer.toString().trim().length() > 0) {
							vote(baseActivity, poll, answer.toString().trim());
						}
					}
				})
				.setNegativeButton(ConfigHelper.localize("button_cancel_message"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setView(scrollView);
		AlertDialog alertDialog = builder.create();
		alertDialog.setTitle(poll.getQuestionText());
		alertDialog.show();
	}

	/**
	 * The poll of the config under this id, the key compared ignoring case when it has no exact
	 * match.
	 */
	private SLPollModel findPoll(String pollId) {
		Map<String, SLPollModel> polls = Session.getInstance().getConfig().getPolls();
		if (pollId == null || polls == null) {
			return null;
		}
		// An exact key match is tried first. The case-insensitive scan runs only on a miss, and if
		// several keys differ only by case, the first one in the map's iteration order wins.
		SLPollModel poll = polls.get(pollId);
		if (poll == null) {
			for (Map.Entry<String, SLPollModel> entry : polls.entrySet()) {
				if (pollId.equalsIgnoreCase(entry.getKey())) {
					return entry.getValue();
				}
			}
		}
		return poll;
	}

	/**
	 * Posts the answer text and the ids of the chosen answers (comma separated; choices of a
	 * multiple answer poll are joined by ";"); the server answers with the poll and its counts.
	 */
	private void vote(final BaseActivity baseActivity, final SLPollModel poll, String answer) {
		StringBuilder answerIds = new StringBuilder();
		// Each ";"-separated choice is matched to an answer text exactly; a choice with no match
		// adds no id. For example, "Red;Blue" with Red as id 3 and Blue as id 7 gives "3,7".
		for (String choice : answer.split(";")) {
			for (SLPollAnswerModel pollAnswer : poll.getPollAnswers()) {
				if (choice.equals(pollAnswer.getText())) {
					if (answerIds.length() > 0) {
						answerIds.append(",");
					}
					answerIds.append(pollAnswer.getAnswerId());
					break;
				}
			}
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pollId", poll.getPollId()));
		params.add(new BasicNameValuePair("contentItemId", poll.getContentItemId()));
		params.add(new BasicNameValuePair("pollCode", poll.getPollCode()));
		params.add(new BasicNameValuePair("appId", ConfigService.getAppId()));
		// The device is identified by the ANDROID_ID secure setting.
		params.add(new BasicNameValuePair("deviceId", Settings.Secure.getString(baseActivity.getContentResolver(), Settings.Secure.ANDROID_ID)));
		params.add(new BasicNameValuePair("answerIds", answerIds.toString()));
		params.add(new BasicNameValuePair("answer", answer));

		String url = baseActivity.getString(R.string.global_api_base) + POLL_VOTE_PATH;
		// The override calls super first and then shows the counts, using the same poll object
		// that was voted on.
		new HttpPostAsyncTask(baseActivity, url, params, "poll") {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				showResults(baseActivity, poll, result);
			}
		}.execute();
	}

	/**
	 * Takes the counts of the server's answer ({"pollId":..,"pollAnswers":[{"answerId":..,
	 * "responseCount":..}]}) into the poll's answers and lists them, one answer a line.
	 */
	private void showResults(BaseActivity baseActivity, SLPollModel poll, String result) {
		try {
			// Only answerId and responseCount are used from the parsed reply.
			SLPollModel counted = ParserHelper.getObjectMapper().readValue(result, SLPollModel.class);
			for (SLPollAnswerModel countedAnswer : counted.getPollAnswers()) {
				for (SLPollAnswerModel pollAnswer : poll.getPollAnswers()) {
					// Answers with a null id never match. Counts for ids that the poll does not
					// hold are dropped, and poll answers missing from the reply keep their earlier
					// count.
					if (pollAnswer.getAnswerId() != null && pollAnswer.getAnswerId().equals(countedAnswer.getAnswerId())) {
						pollAnswer.setResponseCount(countedAnswer.getResponseCount());
					}
				}
			}
		} catch (Throwable ex) {
			Log.e("PollHelper", "Cannot read the poll results.", ex);
			NotificationHelper.shortToast(ConfigHelper.localize("poll_error_message"));
			return;
		}
		int total = 0;
		for (SLPollAnswerModel pollAnswer : poll.getPollAnswers()) {
			total += pollAnswer.getResponseCount();
		}
		StringBuilder text = new StringBuilder();
		for (SLPollAnswerModel pollAnswer : poll.getPollAnswers()) {
			// Each count is a share of the total, rounded. For counts 1 and 2 (total 3), 33.3
			// becomes 33 and 66.7 becomes 67. With a total of 0, every answer shows 0% rather than
			// dividing by zero.
			int percent = total == 0 ? 0 : Math.round(pollAnswer.getResponseCount() * 100f / total);
			text.append(pollAnswer.getText()).append(": ").append(pollAnswer.getResponseCount())
					.append(" (").append(percent).append("%)\n");
		}
		new AlertDialog.Builder(baseActivity)
				.setTitle(poll.getQuestionText())
				.setMessage(text.toString().trim())
				.setPositiveButton(ConfigHelper.localize("button_ok_message"), null)
				.show();
	}
}
