/*
 * Builds Android input widgets for survey questions inside a caller's LinearLayout and keeps a
 * caller-owned answers map, keyed by question id, in step with them. Each build method tags its
 * widget with the question id, attaches a listener and then restores any nonblank saved answer
 * into the widget, so that the restore can pass through the listener; most builders also seed the
 * map from the question's current default first. Each listener writes its widget's value back as
 * text (typed text, option text, "true"/"false", a rating such as "3.5", ";"-joined selections or
 * epoch seconds) and then calls updateDisplayFilters. That method reads the form's "key==value"
 * display filters from the session config and shows or hides tagged views found under the question
 * view's parent.
 */
package com.evrorex.ui.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.evrorex.service.config.transfer.SLFormModel;
import com.evrorex.service.config.transfer.SLSurveyQuestionModel;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.framework.Session;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static helpers only; the answers map and question models passed in are shared and changed in
 * place, so the same map has to reach every builder of one form for the filters to see all of its
 * answers.
 */
public class QuestionHelper {
	
	/**
	 * Multi-line text box three lines tall; editMode is handed to the listener and decides what a
	 * cleared box stores.
	 */
	public static void buildLongAnswer(Context context, final Map<String, Object> answers, final SLSurveyQuestionModel question, final LinearLayout questionView, boolean editMode){
		LayoutParams viewGroupLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		EditText textEdit = new EditText(context);
		textEdit.setText("");
		textEdit.setTag(question.getQuestionId());
		// The answer is seeded with the default only when there is no saved value, which the
		// restore check below then shows.
		if(answers.get(question.getQuestionId()) == null){
			answers.put(question.getQuestionId(), question.getCurrentDefaultAnswer());
		}
		textEdit.setLayoutParams(viewGroupLayoutParams);
		textEdit.setSingleLine(false);
		textEdit.setLines(3);
		questionView.addView(textEdit);
		textEdit.setEnabled(!question.isDisabled());
		// The listener is attached before the saved text is set, so that setText runs
		// afterTextChanged, which stores the trimmed text and re-runs the display filters with it.
		QuestionTextListener listener = new QuestionTextListener(question, answers, questionView, textEdit, editMode);
		textEdit.addTextChangedListener(listener);
        textEdit.setOnEditorActionListener(listener);
		if(answers.get(question.getQuestionId()) != null && ("" + answers.get(question.getQuestionId())).trim().length() > 0){
			textEdit.setText(""  + answers.get(question.getQuestionId()));
		}
	}
	
	/**
	 * Single-line text box. With showDefaultText the plain default is shown trimmed, but the map
	 * is still seeded from the current default, which may differ; a nonblank saved answer then
	 * replaces the shown text.
	 */
	public static void buildShortAnswer(Context context, final Map<String, Object> answers, final SLSurveyQuestionModel question, final LinearLayout questionView, Boolean showDefaultText, Boolean editMode){
		LayoutParams viewGroupLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		EditText textEdit = new EditText(context);
		textEdit.setText("");
		// Text set here, before any listener exists, writes nothing to the map.
		if(showDefaultText && question.getDefaultAnswer() != null && question.getDefaultAnswer().trim().length() > 0){
			textEdit.setText(question.getDefaultAnswer().trim());
		}
		textEdit.setTag(question.getQuestionId());
		if(answers.get(question.getQuestionId()) == null){
			answers.put(question.getQuestionId(), question.getCurrentDefaultAnswer());
		}
		textEdit.setLayoutParams(viewGroupLayoutParams);
		textEdit.setSingleLine(true);
		questionView.addView(textEdit);
		textEdit.setEnabled(!question.isDisabled());
		QuestionTextListener listener = new QuestionTextListener(question, answers, questionView, textEdit, editMode);
		textEdit.addTextChangedListener(listener);
        textEdit.setOnEditorActionListener(listener);
		if(answers.get(question.getQuestionId()) != null && ("" + answers.get(question.getQuestionId())).trim().length() > 0){
			textEdit.setText(""  + answers.get(question.getQuestionId()));
		}
	}
	
	/**
	 * Five stars in half steps, so ratings run from 0 to 5 in 0.5 increments. Nothing is stored
	 * until the rating changes; the listener is attached before the restore, so a restored rating
	 * can reach the map through it.
	 */
	public static void buildStars(Context context, final Map<String, Object> answers, final SLSurveyQuestionModel question, final LinearLayout questionView){
		RatingBar ratingBar = new RatingBar(context);
		ratingBar.setNumStars(5);
		ratingBar.setStepSize(0.5f);
		ratingBar.setRating(0.0f);
		ratingBar.setEnabled(!question.isDisabled());
		ratingBar.setTag(question.getQuestionId());
		LayoutParams viewGroupLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ratingBar.setLayoutParams(viewGroupLayoutParams);
		questionView.addView(ratingBar);
		QuestionStarListener listener = new QuestionStarListener(question, answers, questionView);
		ratingBar.setOnRatingBarChangeListener(listener);
		
		if(answers.get(question.getQuestionId()) != null && ("" + answers.get(question.getQuestionId())).trim().length() > 0){
			// A saved rating is the float text the listener writes, such as "3.5"; a value that
			// cannot be parsed falls back to 0.
			ratingBar.setRating(ConvertHelper.stringToFloat("" + answers.get(question.getQuestionId()), 0f));
		}
	}
	
	/**
	 * Single-choice radio list, built only when there is at least one valid answer; with none,
	 * nothing is added and the question view is left as it is.
	 */
	public static void buildSlider(Context context, final Map<String, Object> answers, final SLSurveyQuestionModel question, final LinearLayout questionView){
		if(question.getValidAnswers().size() > 0){
			RadioGroup radioGroup = new RadioGroup(context);
			radioGroup.setOrientation(RadioGroup.VERTICAL);
			radioGroup.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			radioGroup.setEnabled(!(question.isDisabled() == true));
			radioGroup.setPadding(10, 10, 10, 10);
			radioGroup.setTag(question.getQuestionId());
			int checkedId = -1;
			// Maps each button's id to its option text; the listener turns the checked id back
			// into the text stored as the answer.
			CompactMap<Integer, String> radios = new CompactMap<Integer, String>();
			for (String answer : question.getValidAnswers()) {
				RadioButton radioButton = new RadioButton(context);
				radioButton.setText(answer + "    ");
				radioGroup.addView(radioButton);
				if(answer.equalsIgnoreCase(question.getCurrentDefaultAnswer())){
					// The id is read after addView because RadioGroup gives an id-less RadioButton
					// an id when it is added. If several options match the default ignoring case,
					// the last one wins.
					checkedId = radioButton.getId();
				}
				radios.put(radioButton.getId(), answer);
			}
			// checkedId stays -1 when no option matches the default, so no button is checked and
			// nothing is seeded.
			if(checkedId > 0){
				radioGroup.check(checkedId);
				// This check happens before the listener is attached, so the default is stored
				// here directly, and only when no answer exists yet.
				if(answers.get(question.getQuestionId()) == null){
					answers.put(question.getQuestionId(), radios.get(checkedId));
				}
			}
			questionView.addView(radioGroup);
			QuestionSliderListener listener = new QuestionSliderListener(question, answers, questionView, radioGroup, radios);
			radioGroup.setOnCheckedChangeListener(listener);
			if(answers.get(question.getQuestionId()) != null && ("" + answers.get(question.getQuestionId())).trim().length() > 0){
				// The saved answer is the option text, so the button showing that text is checked.
				for (Map.Entry<Integer, String> radio : radios.entrySet()) {
					// Unlike the default match above, this comparison is case-sensitive; with
					// repeated option texts the last matching button ends up checked, since the
					// group keeps one checked.
					if (radio.getValue().equals("" + answers.get(question.getQuestionId()))) {
						radioGroup.check(radio.getKey());
					}
				}
			}
		}
	}
	
	/**
	 * Check boxes, one per valid answer, whose selections are stored joined by ";", such as
	 * "Red;Blue". With no valid answers the whole question view is hidden.
	 */
	public static void buildMultipleChoice(Context context, final Map<String, Object> answers, final SLSurveyQuestionModel question, final LinearLayout questionView){
		if(question.getValidAnswers().size() > 0){
			LinearLayout checkboxGroup = new LinearLayout(context);
			checkboxGroup.setOrientation(LinearLayout.VERTICAL);
			checkboxGroup.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			checkboxGroup.setEnabled(!(question.isDisabled() == true));
			checkboxGroup.setPadding(10, 10, 10, 10);
			checkboxGroup.setTag(question.getQuestionId());
			CompactMap<Integer, String> checks = new CompactMap<Integer, String>();
			CompactMap<String, CheckBox> lookupMap = new CompactMap<String, CheckBox>();
			
			for (String answer : question.getValidAnswers()) {
				CheckBox checkBox = new CheckBox(context);
				checkBox.setText(answer + "    ");
				checkboxGroup.addView(checkBox);
				// The default is checked and stored only when there is no nonblank saved answer;
				// each box's listener is attached after this setChecked, so the call does not run
				// it.
				if(answer.equalsIgnoreCase(question.getCurrentDefaultAnswer()) && (answers.get(question.getQuestionId()) == null || ("" + answers.get(question.getQuestionId())).trim().length() == 0)){
					checkBox.setChecked(true);
					answers.put(question.getQuestionId(), answer);
				} else {
					checkBox.setChecked(false);
				}
				checks.put(checkBox.getId(), answer);
				// Keyed by option text for the restore below; a repeated option text keeps only
				// its last box.
				lookupMap.put(answer, checkBox);
				QuestionMultipleChoiceListener listener = new QuestionMultipleChoiceListener(question, answers, questionView, answer);
				checkBox.setOnCheckedChangeListener(listener);
			}
			questionView.addView(checkboxGroup);
			
			if(answers.get(question.getQuestionId()) != null && ("" + answers.get(question.getQuestionId())).trim().length() > 0){
				String answer = (String)answers.get(question.getQuestionId());
				if(answer != null && answer.length() > 0){
					// Each saved part must equal an option text exactly; checking a box here runs
					// its listener, which rewrites the joined answer, possibly in a different
					// order.
					String [] splitSelections = answer.split(";");
					for (String splitSelection : splitSelections) {
						CheckBox checkBox = lookupMap.get(splitSelection);
						if(checkBox != null){
							checkBox.setChecked(true);
						}
					}
				}
			}
		} else {
			questionView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * TargetApi marks the method for API 11, where setCalendarViewShown is available.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void buildDateTimePicker(Context context, final Map<String, Object> answers, final SLSurveyQuestionModel question, final LinearLayout questionView){
		LayoutParams viewGroupLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LayoutParams pickerLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// Create the group view
		LinearLayout groupView = new LinearLayout(context);
		groupView.setLayoutParams(viewGroupLayoutParams);
		// Wide screens place the date and time pickers side by side; others stack them.
		if(ActionBarBuilder.getInstance().isWideScreen()){
			groupView.setOrientation(LinearLayout.HORIZONTAL);
		} else {
			groupView.setOrientation(LinearLayout.VERTICAL);
		}
		groupView.setGravity(Gravity.CENTER);
		// Only the group carries the tag, so display filters hide or show both pickers together.
		groupView.setTag(question.getQuestionId());
		questionView.addView(groupView);
		
		
		Calendar c = Calendar.getInstance();
		if(answers.get(question.getQuestionId()) != null && ("" + answers.get(question.getQuestionId())).length() > 0){
			// The answer holds whole seconds; the cast to long comes before the multiply, so "90"
			// becomes 90,000 ms without int overflow. A value that does not parse falls back to 0,
			// and without a saved value the calendar keeps the current time.
			c.setTimeInMillis(((long)ConvertHelper.stringToInt("" + answers.get(question.getQuestionId()), 0)) * 1000);
		}
		int year = c.get(Calendar.YEAR);
		int monthOfYear = c.get(Calendar.MONTH);
		int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		
		// Create date picker
		DatePicker datePicker = new DatePicker(context);
		
		// Create time picker
		TimePicker timePicker = new TimePicker(context);
		
		// On holo themes, don't show the calendar view for the date picker
		if(ActionBarBuilder.getInstance().isHolo()){
			datePicker.setCalendarViewShown(false);
		}

		QuestionDateTimePickerListener listener = new QuestionDateTimePickerListener(question, answers, questionView, datePicker, timePicker);
		
		datePicker.init(year, monthOfYear, dayOfMonth, listener);
		datePicker.setLayoutParams(pickerLayoutParams);
		groupView.addView(datePicker);
		datePicker.setEnabled(!question.isDisabled());
		

		// The time listener is attached only after the hour and minute are set, so these calls
		// write nothing; the answer is seeded explicitly at the end instead.
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		timePicker.setOnTimeChangedListener(listener);
		timePicker.setLayoutParams(pickerLayoutParams);
		groupView.addView(timePicker);
		timePicker.setEnabled(!question.isDisabled());

		
		if(answers.get(question.getQuestionId()) == null || ("" + answers.get(question.getQuestionId())).trim().length() == 0){
			// Seeds the shown time in epoch seconds when none was saved; unlike getTimeStamp this
			// keeps the current seconds, so the value is not a whole minute until a picker
			// changes.
			answers.put(question.getQuestionId(), "" + (int)(c.getTimeInMillis() / 1000));
		}
	}
	
	/**
	 * Single-line box limited to number input; the text starts at the current default before the
	 * listener exists, then a nonblank saved answer replaces it through the listener.
	 */
	public static void buildNumberAnswer(Context context, final Map<String, Object> answers, final SLSurveyQuestionModel question, final LinearLayout questionView, boolean editMode){
		LayoutParams viewGroupLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		EditText textEdit = new EditText(context);
		textEdit.setText(question.getCurrentDefaultAnswer());
		textEdit.setLayoutParams(viewGroupLayoutParams);
		textEdit.setSingleLine(true);
		textEdit.setTag(question.getQuestionId());
		if(answers.get(question.getQuestionId()) == null){
			answers.put(question.getQuestionId(), question.getCurrentDefaultAnswer());
		}
		questionView.addView(textEdit);
		textEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		textEdit.setEnabled(!question.isDisabled());
		QuestionTextListener listener = new QuestionTextListener(question, answers, questionView, textEdit, editMode);
		textEdit.addTextChangedListener(listener);
        textEdit.setOnEditorActionListener(listener);
		if(answers.get(question.getQuestionId()) != null && ("" + answers.get(question.getQuestionId())).trim().length() > 0){
			textEdit.setText("" + answers.get(question.getQuestionId()));
		}
	}
	
	/**
	 * Returned so the caller can keep the spinner. The adapter shows the valid answers in list
	 * order, so a selected position indexes the same list in the listener. Unlike the text
	 * builders, nothing is seeded into the map here.
	 */
	public static Spinner buildDropDownList(Context context, final Map<String, Object> answers, final SLSurveyQuestionModel question, final LinearLayout questionView){
		Spinner spinner = new Spinner(context);
		spinner.setPrompt("Select...");
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, question.getValidAnswers());
		spinner.setAdapter(spinnerAdapter);
		spinner.setTag(question.getQuestionId());
		questionView.addView(spinner);
		int defaultIndex = question.getValidAnswers().indexOf(question.getCurrentDefaultAnswer());
		// A null or blank default, or one not in the list, leaves the spinner on its first item.
		if(question.getCurrentDefaultAnswer() != null && question.getCurrentDefaultAnswer().trim().length() > 0 && defaultIndex > -1){
			spinner.setSelection(defaultIndex);
		}
		spinner.setEnabled(!question.isDisabled());
		QuestiondDropDownListener listener = new QuestiondDropDownListener(question, answers, questionView);
		spinner.setOnItemSelectedListener(listener);
		if(answers.get(question.getQuestionId()) != null && ("" + answers.get(question.getQuestionId())).trim().length() > 0){
			// indexOf compares with equals, so the saved answer must match an option text exactly,
			// case included, to be selected.
			defaultIndex = question.getValidAnswers().indexOf(answers.get(question.getQuestionId()));
			if(defaultIndex > -1){
				spinner.setSelection(defaultIndex);
			}
		}
		return spinner;
	}
	
	/**
	 * Toggle button whose stored answer is "true" or "false", whatever its labels say.
	 */
	public static void buildSwitch(Context context, final Map<String, Object> answers, final SLSurveyQuestionModel question, final LinearLayout questionView){
		ToggleButton toggleButton = new ToggleButton(context);
		toggleButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Blanking a "no" default changes the shared question model, so later reads of its current
		// default see "".
		if("no".equalsIgnoreCase(question.getCurrentDefaultAnswer())){
			question.setCurrentDefaultAnswer("");
		}
		// With no valid answers the labels are YES and NO, and a default of "true" starts it on.
		if(question.getValidAnswers().size() == 0){
			toggleButton.setTextOn("YES");
			toggleButton.setTextOff("NO");
			toggleButton.setChecked("true".equalsIgnoreCase(question.getCurrentDefaultAnswer()));
		}
		// With two or more answers the first labels the on state and the second the off state, and
		// a default equal to the first, ignoring case, starts it on; exactly one answer leaves the
		// toggle's own labels and state.
		if(question.getValidAnswers().size() > 1){
			toggleButton.setTextOn(question.getValidAnswers().get(0));
			toggleButton.setTextOff(question.getValidAnswers().get(1));
			if(question.getCurrentDefaultAnswer() != null && question.getCurrentDefaultAnswer().trim().length() > 0 && question.getCurrentDefaultAnswer().equalsIgnoreCase(question.getValidAnswers().get(0))){
				toggleButton.setChecked(true);
			}
		}
		toggleButton.setEnabled(!question.isDisabled());
		toggleButton.setTag(question.getQuestionId());
		questionView.addView(toggleButton);
		QuestionSwitchListener listener = new QuestionSwitchListener(question, answers, questionView);
		toggleButton.setOnCheckedChangeListener(listener);
		if(answers.get(question.getQuestionId()) != null && ("" + answers.get(question.getQuestionId())).trim().length() > 0){
			// Only a saved "true", ignoring case, turns it on; any other nonblank value turns it
			// off, and a change in state runs the listener, which stores "true" or "false".
			toggleButton.setChecked("true".equalsIgnoreCase("" + answers.get(question.getQuestionId())));
		}
	}
	
	/**
	 * Masked single-line text. The map is not seeded, and editMode is fixed to false, so clearing
	 * the field stores the current default.
	 */
	public static void buildPassword(Context context, final Map<String, Object> answers, final SLSurveyQuestionModel question, final LinearLayout questionView){
		LayoutParams viewGroupLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		EditText textEdit = new EditText(context);
		textEdit.setText(question.getCurrentDefaultAnswer());
		textEdit.setTag(question.getQuestionId());
		textEdit.setLayoutParams(viewGroupLayoutParams);
		textEdit.setSingleLine(true);
		textEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		textEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		questionView.addView(textEdit);
		textEdit.setEnabled(!question.isDisabled());
		QuestionTextListener listener = new QuestionTextListener(question, answers, questionView, textEdit, false);
		textEdit.addTextChangedListener(listener);
        textEdit.setOnEditorActionListener(listener);
		if(answers.get(question.getQuestionId()) != null && ("" + answers.get(question.getQuestionId())).trim().length() > 0){
			textEdit.setText("" + answers.get(question.getQuestionId()));
		}
	}
	
	/**
	 * Builds local-time epoch seconds from picker fields. Starting from now and zeroing second and
	 * millisecond makes each result a whole minute; month is zero-based as in Calendar and
	 * DatePicker. Example: hour 14, minute 30 gives that day's 14:30:00 in the device's time zone.
	 */
	private static int getTimeStamp(int year, int month, int day, int hour, int minute){
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DAY_OF_MONTH, day);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		int timeStamp = (int)(c.getTimeInMillis() / 1000);
		return timeStamp;
	}
	
	/**
	 * Re-applies the display filters of the form named by the answers' "formId" entry after an
	 * answer changes; without that entry nothing happens.
	 */
	private static void updateDisplayFilters(final Map<String, Object> answers, final LinearLayout questionView){
		if(answers.containsKey("formId")){
			String formId = answers.get("formId").toString();
			//First find the parent ViewGroup
			ViewGroup viewGroup = (ViewGroup)questionView.getParent();
			SLFormModel form =  (SLFormModel)Session.getInstance().getConfig().getForms().get(formId);
			// Config keys need not be spelled as the form ids, so a miss looks for the form id.
			if(form == null){
				for (SLFormModel configForm : Session.getInstance().getConfig().getForms().values()) {
					if (formId.equalsIgnoreCase(configForm.getFormId())) {
						form = configForm;
					}
				}
			}
			CompactMap<String, SLSurveyQuestionModel> questionModels = new CompactMap<String, SLSurveyQuestionModel>();
			// All keys are collected first so a filter may name a question that appears later in
			// the form.
			Iterator<SLSurveyQuestionModel> questionIterator = form.getFormQuestions().iterator();
			while(questionIterator.hasNext()){
				SLSurveyQuestionModel question = questionIterator.next();
				questionModels.add(question.getQuestionKey(), question);
			}
			questionIterator = form.getFormQuestions().iterator();
			while(questionIterator.hasNext()){
				SLSurveyQuestionModel question = questionIterator.next();
				if(question.getDisplayFilter() != null && question.getDisplayFilter().length() >= 1){
					// A filter reads "key==value": "color == Red" gives key "color" and value
					// "Red" after trimming. Filters without "==", or with it more than once, are
					// skipped.
					if(question.getDisplayFilter().contains("==")){
						String [] split = question.getDisplayFilter().split("==");
						if(split.length == 2){
							String matchKey = split[0].trim();
							String matchValue = split[1].trim();
							SLSurveyQuestionModel matchModel = questionModels.get(matchKey);
							if(matchModel != null){
								Object matchAnswer = answers.get(matchModel.getQuestionId());
								// While the named question has no answer, the filtered view keeps
								// its visibility.
								if(matchAnswer != null){
									Boolean hideView = false;
									// The match is exact after trimming, so a multiple-choice
									// answer such as "Red;Blue" does not match "Red", and a switch
									// matches only "true" or "false".
									if(!matchAnswer.toString().trim().equals(matchValue)){
										hideView = true;
									}
									List<View> viewList = findViewWithTagRecursively(viewGroup, question.getQuestionId());
									if(viewList.size() >= 1){
										// Only the first view carrying the tag, in the search's
										// order, is shown or hidden.
										View view = viewList.get(0);
										if(view != null){
											if(hideView){
												view.setVisibility(View.GONE);
											} else {
												view.setVisibility(View.VISIBLE);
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
	}
	
	/**
	 * Collects every descendant of root whose tag equals the given tag, not root itself. Each
	 * child's descendants are added before the child, so a nested match comes ahead of a tagged
	 * ancestor. A null root gives an empty list.
	 */
	public static List<View> findViewWithTagRecursively(ViewGroup root, Object tag) {
		List<View> allViews = new ArrayList<View>();
		if( root != null ){
			final int childCount = root.getChildCount();
			for (int i = 0; i < childCount; i++) {
				final View childView = root.getChildAt(i);
				if (childView instanceof ViewGroup) {
					allViews.addAll(findViewWithTagRecursively((ViewGroup) childView, tag));
				}
				final Object tagView = childView.getTag();
				if (tagView != null && tagView.equals(tag)){
					allViews.add(childView);
				}
			}
		}
	    return allViews;
	}
	
	/*
	 * Listeners
	 */
	
	public static class QuestionTextListener implements TextWatcher, TextView.OnEditorActionListener {
		
		private EditText editText;
		private Map<String, Object> answers;
		private LinearLayout questionView;
		private SLSurveyQuestionModel question;
		/**
		 * When true, clearing the field stores ""; when false, it falls back to the question's
		 * current default.
		 */
		private boolean editMode;
		
		public QuestionTextListener(SLSurveyQuestionModel question,
				Map<String, Object> answers, LinearLayout questionView,
				EditText editText, boolean editMode) {
			this.editText = editText;
			this.answers = answers;
			this.questionView = questionView;
			this.question = question;
			this.editMode = editMode;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Stores the trimmed text, so "  42 " becomes "42".
			if(editText.getText() != null && editText.getText().toString().trim().length() > 0){
				answers.put(question.getQuestionId(), editText.getText().toString().trim());
			} else {
				if(editMode){
					answers.put(question.getQuestionId(), "");
				} else {
					answers.put(question.getQuestionId(), question.getCurrentDefaultAnswer());
				}
			}
			updateDisplayFilters(answers, questionView);
		}
		
		@Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        // Unlike afterTextChanged, an editor action stores the trimmed text even when blank.
	        // Returning false leaves the action unhandled, so the keyboard's usual handling still
	        // runs.
	        answers.put(question.getQuestionId(), editText.getText().toString().trim());
	        updateDisplayFilters(answers, questionView);
			return false;
	    }
		
	}
	
	/**
	 * Stores the toggle state as "true" or "false" on each change.
	 */
	public static class QuestionSwitchListener implements CompoundButton.OnCheckedChangeListener {

		private SLSurveyQuestionModel question;
		private Map<String, Object> answers;
		private LinearLayout questionView;
		
		public QuestionSwitchListener(SLSurveyQuestionModel question,
				Map<String, Object> answers, LinearLayout questionView) {
			this.question = question;
			this.answers = answers;
			this.questionView = questionView;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			answers.put(question.getQuestionId(), "" + buttonView.isChecked());
			updateDisplayFilters(answers, questionView);
		}
	}
	
	/**
	 * Stores the option at the selected position, which lines up with the adapter built from the
	 * same list.
	 */
	public static class QuestiondDropDownListener implements AdapterView.OnItemSelectedListener {

		private SLSurveyQuestionModel question;
		private Map<String, Object> answers;
		private LinearLayout questionView;
		
		public QuestiondDropDownListener(SLSurveyQuestionModel question, Map<String, Object> answers, LinearLayout questionView){
			this.question = question;
			this.answers = answers;
			this.questionView = questionView;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			answers.put(question.getQuestionId(), question.getValidAnswers().get(position));
			updateDisplayFilters(answers, questionView);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do Nothing
		}
	}
	
	/**
	 * Holds both pickers because each callback carries only its own half; either change rebuilds
	 * the full timestamp from the other picker's current values.
	 */
	public static class QuestionDateTimePickerListener implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {
		
		private Map<String, Object> answers;
		private SLSurveyQuestionModel question;
		private LinearLayout questionView;
		private DatePicker datePicker;
		private TimePicker timePicker;
		
		public QuestionDateTimePickerListener(SLSurveyQuestionModel question, Map<String, Object> answers, LinearLayout questionView, DatePicker datePicker, TimePicker timePicker){
			this.answers = answers;
			this.question = question;
			this.questionView = questionView;
			this.datePicker = datePicker;
			this.timePicker = timePicker;
		}
		
		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Example: choosing a new day while the time picker shows 9:05 stores that day at
			// 09:05:00 as epoch seconds.
			int hour = timePicker.getCurrentHour();
			int minute = timePicker.getCurrentMinute();
			int timeStamp = QuestionHelper.getTimeStamp(year, monthOfYear, dayOfMonth, hour, minute);
			answers.put(question.getQuestionId(), "" + timeStamp);
			updateDisplayFilters(answers, questionView);
		}

		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			int year = datePicker.getYear();
			int month = datePicker.getMonth();
			int day = datePicker.getDayOfMonth();
			int timeStamp = QuestionHelper.getTimeStamp(year, month, day, hourOfDay, minute);
			// Stored as text, as onDateChanged and buildDateTimePicker store it.
			answers.put(question.getQuestionId(), "" + timeStamp);
			updateDisplayFilters(answers, questionView);
		}
	}
	
	/**
	 * One listener per check box, each holding that box's option text.
	 */
	public static class QuestionMultipleChoiceListener implements CompoundButton.OnCheckedChangeListener {
		private Map<String, Object> answers;
		private SLSurveyQuestionModel question;
		private LinearLayout questionView;
		private String answer;
		
		public QuestionMultipleChoiceListener(SLSurveyQuestionModel question, Map<String, Object> answers, LinearLayout questionView, String answer){
			this.answers = answers;
			this.question = question;
			this.questionView = questionView;
			this.answer = answer;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Example: with "Red;Blue" stored, unchecking Blue turns the set {Red, Blue} into
			// "Red", and checking Green adds it. A missing or null answer starts from an empty
			// string.
			String selection = "";
			if(answers.containsKey(question.getQuestionId())){
				selection = (String)answers.get(question.getQuestionId());
			}
			if(selection == null){
				selection = "";
			}
			String [] splitSelections = selection.split(";");
			// The set drops repeats, so checking an option already stored does not add it twice.
			HashSet<String> set = new HashSet<String>();
			for (String splitSelection : splitSelections) {
				set.add(splitSelection);
			}
			if(isChecked){
				set.add(answer);
			} else {
				set.remove(answer);
			}
			StringBuilder sb = new StringBuilder();
			// HashSet order is not list order, so the joined options may come out in any order.
			for (String uniqueAnswer : set) {
				if(sb.length() > 0){
					sb.append(";");
				}
				sb.append(uniqueAnswer);
			}
			answers.put(question.getQuestionId(), sb.toString());
			updateDisplayFilters(answers, questionView);
		}
	}
	
	public static class QuestionSliderListener implements RadioGroup.OnCheckedChangeListener {
		
		private Map<String, Object> answers;
		private SLSurveyQuestionModel question;
		private LinearLayout questionView;
		private RadioGroup radioGroup;
		/**
		 * The same id-to-text map the builder filled, held by reference.
		 */
		private CompactMap<Integer, String> radios;
		
		public QuestionSliderListener(SLSurveyQuestionModel question, Map<String, Object> answers, LinearLayout questionView, RadioGroup radioGroup, CompactMap<Integer, String> radios){
			this.answers = answers;
			this.question = question;
			this.questionView = questionView;
			this.radioGroup = radioGroup;
			this.radios = radios;
		}
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Reads the group's checked id rather than the checkedId argument and stores that
			// button's option text, the form the builder's restore compares against.
			answers.put(question.getQuestionId(), "" + radios.get(radioGroup.getCheckedRadioButtonId()));
			updateDisplayFilters(answers, questionView);
		}
	}
	
	public static class QuestionStarListener implements RatingBar.OnRatingBarChangeListener {
		
		private Map<String, Object> answers;
		private SLSurveyQuestionModel question;
		private LinearLayout questionView;
		
		public QuestionStarListener(SLSurveyQuestionModel question, Map<String, Object> answers, LinearLayout questionView){
			this.answers = answers;
			this.question = question;
			this.questionView = questionView;
		}
		
		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
			// Reads the bar rather than the rating argument; a cleared bar stores "0.0".
			answers.put(question.getQuestionId(), "" + ratingBar.getRating());
			updateDisplayFilters(answers, questionView);
		}
	}
}
