/*
 * Drives the survey, form, form viewer and poll dialogs through ActionHandler actions on the forms
 * module, against a stub server given a fresh temporary directory in the stub.store system
 * property. Each test launches an action, finds fields in the dialog by view tag and submits with
 * the positive button. Surveys post their answers to the server, and the test reads them back over
 * HTTP. Forms check required fields, hide a field by another field's value, and keep answers in
 * the FORM_FEED shared preference keyed by form and instance. Polls post a vote and show the
 * counts.
 */
package com.evrorex.ui.helper;

import static com.evrorex.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.evrorex.R;
import com.evrorex.TestApp;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.builder.module.ActionHandler;
import com.evrorex.ui.builder.module.editor.StoryEditorBuilder;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/**
 * Surveys, forms, the form viewer and polls, launched by their actions from the forms module.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyHelperTest {

	private HttpServer server;
	private ABActivity home;

	@Before
	public void start() throws Exception {
		// A new temporary directory is named in stub.store before the server starts, and teardown
		// clears the property again.
		System.setProperty("stub.store", Files.createTempDirectory("stub-store").toString());
		server = TestApp.startServer();
		home = TestApp.launchToHome();
		// The forms module is opened once in setup, so every action runs from its screen.
		RequestProcessor.getInstance().request(home, new RequestInfo(Session.getInstance().getModuleByRouteId("forms"), SLNavigationLocation.unknown));
		idle(2500);
	}

	@After
	public void stop() {
		if (server != null) {
			server.stop(0);
		}
		System.clearProperty("stub.store");
	}

	/**
	 * Runs an action URI for the forms module and returns the latest dialog after half a second of
	 * idle time.
	 */
	private AlertDialog launch(String action) throws InterruptedException {
		ActionHandler.getInstance().handleAction(home, Session.getInstance().getModuleByRouteId("forms"), action);
		idle(500);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static View field(AlertDialog dialog, String tag) {
		// Fields are looked up by tag across the dialog's whole decor view, which contains the
		// custom content.
		return dialog.getWindow().getDecorView().findViewWithTag(tag);
	}

	private void submit(AlertDialog dialog) throws InterruptedException {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The two-second idle covers the post to the server and the toast or dialog that follows
		// it.
		idle(2000);
	}

	@Test
	public void surveyShowsEveryQuestionTypeAndPostsTheAnswers() throws Exception {
		// The action's path holds the survey id, a "-" segment, the instance id and a friendly
		// name; the posted record must carry the last two.
		AlertDialog survey = launch("evrorex://launchSurvey/feedback/-/visit1/Visitor");
		assertTrue(field(survey, "q1") instanceof EditText);
		assertTrue(field(survey, "q2") instanceof RatingBar);
		assertTrue(field(survey, "q3") instanceof RadioGroup);
		// q4 starts filled with "Guest", q6 starts switched on, q8 accepts numbers only, and q9 is
		// a group of checkboxes.
		assertEquals("Guest", ((EditText) field(survey, "q4")).getText().toString());
		assertTrue(field(survey, "q5") instanceof Spinner);
		assertTrue(((ToggleButton) field(survey, "q6")).isChecked());
		assertTrue(((ViewGroup) field(survey, "q7")).getChildAt(0) instanceof DatePicker);
		assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) field(survey, "q8")).getInputType());
		assertTrue(((ViewGroup) field(survey, "q9")).getChildAt(2) instanceof CheckBox);

		((EditText) field(survey, "q1")).setText("The talks");
		((CheckBox) ((ViewGroup) field(survey, "q9")).getChildAt(1)).setChecked(true);
		submit(survey);
		assertEquals(home.getString(R.string.ANDROID_survey_thank_you_message), ShadowToast.getTextOfLatestToast());
		String stored = get("/api/submitSurvey?surveyId=feedback");
		// Splitting on the quoted surveyId key and subtracting one counts its occurrences. One
		// occurrence gives two parts, hence 1, so exactly one record is stored for this survey.
		assertEquals(stored, 1, stored.split("\"surveyId\"").length - 1);
		assertTrue(stored, stored.contains("\"instanceId\":\"visit1\""));
		assertTrue(stored, stored.contains("\"friendlyName\":\"Visitor\""));
		// q4 is posted with its preset value left untouched, and q9 with the label of its checked
		// second box, "Music".
		assertTrue(stored, stored.contains("\"q1\":\"The talks\"") && stored.contains("\"q4\":\"Guest\"") && stored.contains("\"q9\":\"Music\""));
	}

	private String get(String path) throws Exception {
		// Reads from the API base in the app's string resources; the response is decoded as UTF-8.
		try (InputStream in = new URL(home.getString(R.string.global_api_base) + path).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void formChecksRequiredFieldsFiltersAndSavesForItsInstance() throws Exception {
		AlertDialog form = launch("evrorex://launchForm/contact/Contact/i1");
		submit(form);
		// An empty required name blocks submission: a toast names the field, the dialog stays open
		// and no form is saved.
		assertEquals("Field Name is required", ShadowToast.getTextOfLatestToast());
		assertTrue(form.isShowing());
		assertEquals(0, SurveyHelper.getFormFeed().getStories().size());

		Spinner topic = (Spinner) field(form, "topic");
		topic.setSelection(0);
		idle(200);
		// details is hidden while topic is at index 0 and shown at index 1; the short idles let
		// the spinner's selection callback run.
		assertEquals(View.GONE, field(form, "details").getVisibility());
		topic.setSelection(1);
		idle(200);
		assertEquals(View.VISIBLE, field(form, "details").getVisibility());
		((EditText) field(form, "name")).setText("Ada");
		((EditText) field(form, "details")).setText("The map does not load");
		submit(form);
		assertTrue(!form.isShowing());
		// The saved form is stored as JSON text in the FORM_FEED preference.
		assertTrue(IOHelper.getSharedPreferences("FORM_FEED", ""), IOHelper.getSharedPreferences("FORM_FEED", "").contains("\"name\":\"Ada\""));

		// Launching the same form and instance again fills in the saved answers.
		form = launch("evrorex://launchForm/contact/Contact/i1");
		assertEquals("Ada", ((EditText) field(form, "name")).getText().toString());
		assertEquals("The map does not load", ((EditText) field(form, "details")).getText().toString());
	}

	@Test
	public void savedFormRestoresEachAnswerType() throws Exception {
		// A hand-written saved form for instance i2 with one value of each kind: text, spinner
		// item, rating as "3.5", toggle as "true", and radio choice by its label.
		IOHelper.writeSharedPreferences("FORM_FEED", "{\"stories\":[{\"data\":{\"formId\":\"contact\",\"instanceId\":\"i2\","
				+ "\"name\":\"Bo\",\"topic\":\"Support\",\"rating\":\"3.5\",\"urgent\":\"true\",\"choice\":\"Phone\"}}]}");
		AlertDialog form = launch("evrorex://launchForm/contact/Contact/i2");
		assertEquals("Bo", ((EditText) field(form, "name")).getText().toString());
		assertEquals("Support", ((Spinner) field(form, "topic")).getSelectedItem());
		assertEquals(3.5f, ((RatingBar) field(form, "rating")).getRating(), 0f);
		assertTrue(((ToggleButton) field(form, "urgent")).isChecked());
		RadioGroup choice = (RadioGroup) field(form, "choice");
		// The checked button's label is trimmed before comparing, so spacing around labels does
		// not matter.
		assertEquals("Phone", ((RadioButton) choice.findViewById(choice.getCheckedRadioButtonId())).getText().toString().trim());
	}

	@Test
	public void storyEditorStartsFromTheStorysOwnAnswers() throws Exception {
		FeedStoryModel story = new FeedStoryModel();
		story.getData().put("id", "n1");
		story.getData().put("name", "Ada");
		// The editor for a whatsnew story must fill the form from the story's own data map.
		StoryEditorBuilder.getInstance().build(home, Session.getInstance().getModuleByRouteId("whatsnew"), story, 0);
		idle(500);
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ada", ((EditText) field(form, "name")).getText().toString());
	}

	@Test
	public void formViewerRendersTheSavedFormsIntoItsTemplate() throws Exception {
		IOHelper.writeSharedPreferences("FORM_FEED", "{\"stories\":[{\"data\":{\"formId\":\"contact\",\"name\":\"Ada\",\"topic\":\"Support\",\"rating\":\"4.0\"}}]}");
		// Requesting the forms module again renders the saved entries through its template into
		// the WebView as local HTML.
		RequestProcessor.getInstance().request(home, new RequestInfo(Session.getInstance().getModuleByRouteId("forms"), SLNavigationLocation.unknown));
		idle(2500);
		String html = shadowOf((WebView) home.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<p>Ada: Support 4.0</p>"));
	}

	@Test
	public void pollSendsTheVoteAndShowsTheCounts() throws Exception {
		AlertDialog poll = launch("evrorex://launchPoll/color");
		RadioGroup answers = (RadioGroup) field(poll, "color");
		((RadioButton) answers.getChildAt(0)).setChecked(true);
		submit(poll);
		AlertDialog results = ShadowAlertDialog.getLatestAlertDialog();
		// The counts come from the server's answer; each percentage is that option's share of all
		// votes, so 4 of 5 is 80% and 0 of 5 is 0%.
		assertEquals("Red: 4 (80%)\nGreen: 1 (20%)\nBlue: 0 (0%)", shadowOf(results).getMessage().toString());
	}

	@Test
	public void pollVoteTheServerDoesNotAnswerShowsTheError() throws Exception {
		AlertDialog poll = launch("evrorex://launchPoll/color");
		((RadioButton) ((RadioGroup) field(poll, "color")).getChildAt(1)).setChecked(true);
		// The server is stopped before submitting so the vote gets no answer; nulling it makes
		// teardown skip the second stop.
		server.stop(0);
		server = null;
		submit(poll);
		assertEquals(home.getString(R.string.ANDROID_poll_error_message), ShadowToast.getTextOfLatestToast());
	}
}
