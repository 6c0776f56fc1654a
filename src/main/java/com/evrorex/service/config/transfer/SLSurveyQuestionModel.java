/*
 * Holds one survey question's settings for Java serialization and Jackson JSON binding. Most
 * members are plain accessors. The valid answers are the exception: the raw entries set through
 * setValidAnswers are resolved lazily. On the first call to getValidAnswers, each entry goes
 * through TemplateParser with the session's localization values, and comma-separated results are
 * split into separate answers. That list is cached until the raw list is replaced.
 */
package com.evrorex.service.config.transfer;

import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.framework.Session;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

public class SLSurveyQuestionModel implements Serializable
{
	private static final long serialVersionUID = -8172192913515993133L;
	/**
	 * Codes that questionType can hold; 1 to 10 run in sequence, while the password code stands
	 * apart at 100.
	 */
	public static final int SLSurveyQuestionType_Unknown =	 			 0;
	public static final int SLSurveyQuestionType_LongAnswer =			 1;
	public static final int SLSurveyQuestionType_Stars =		  			 2;
	public static final int SLSurveyQuestionType_Slider =		  	 		 3;
	public static final int SLSurveyQuestionType_ShortAnswer =		  	 4;
	public static final int SLSurveyQuestionType_DropDownList =		  	 5;
	public static final int SLSurveyQuestionType_Switch =		  		  	 6;
	public static final int SLSurveyQuestionType_DateTimePicker =		 7;
	public static final int SLSurveyQuestionType_NumberAnswer =			 8;
	public static final int SLSurveyQuestionType_MultipleChoice =		 9;
	public static final int SLSurveyQuestionType_MultipleAnswer =		 10;
	
	public static final int SLSurveyQuestionType_Password =		 100;
	
	
	
	private String questionId;
	private String text;	
	private int questionType;
	private boolean required;
	private boolean disabled;
	/**
	 * Raw answer entries as supplied; getValidAnswers returns the processed list built from these,
	 * never this list itself.
	 */
	@SuppressWarnings("unused")
	private ArrayList<String> validAnswers = new ArrayList<>();
	private String defaultAnswer;

	private String questionKey;
	private String currentDefaultAnswer;
	
	private String displayFilter;
	/**
	 * Cache built by getValidAnswers; null means it must be rebuilt from validAnswers.
	 */
	private ArrayList<String> processedValidAnswers;
	
	/**
	 * @return the questionId
	 */
	public String getQuestionId()
	{
		return questionId;
	}
	/**
	 * @param questionId the questionId to set
	 */
	public void setQuestionId(String questionId)
	{
		this.questionId = questionId;
	}
	/**
	 * @return the text
	 */
	public String getText()
	{
		return text;
	}
	/**
	 * @param text the text to set
	 */
	public void setText(String text)
	{
		this.text = text;
	}
	/**
	 * @return the questionType
	 */
	public int getQuestionType()
	{
		return questionType;
	}
	/**
	 * @param questionType the questionType to set
	 */
	public void setQuestionType(int questionType)
	{
		this.questionType = questionType;
	}
	/**
	 * @return the required
	 */
	@JsonProperty("isRequired")
	public boolean isRequired()
	{
		// Jackson reads and writes this flag under the JSON name isRequired, as set on both
		// accessors.
		return required;
	}
	/**
	 * @param required the required to set
	 */
	@JsonProperty("isRequired")
	public void setRequired(boolean required)
	{
		this.required = required;
	}
	
	public boolean isDisabled() {
		return disabled;
	}
	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
	/**
	 * @return the validAnswers
	 */
	public ArrayList<String> getValidAnswers()
	{
		// Built once, so answers resolved against the localization values at the first call remain
		// until setValidAnswers clears the cache.
		if (this.processedValidAnswers==null) {
			this.processedValidAnswers = new ArrayList<String>();
			for (String answer: this.validAnswers) {
				// Each raw entry is run through the template parser with the current session's
				// localization values before any splitting.
				String parsed = TemplateParser.getInstance().parse(answer, Session.getInstance().getLocalization().getValues());
				// For example, "Red, Green" yields "Red" and "Green" after trimming; String.split
				// drops trailing empty pieces, so "Red," yields only "Red". Entries without a
				// comma are added untrimmed.
				if (parsed.contains(",")) {
					String[] answers = parsed.split(",");
					for (String item: answers) {
						this.processedValidAnswers.add(item.trim());
					}
				} else {
					this.processedValidAnswers.add(parsed);
				}
				
			}
		}
		
		return processedValidAnswers;
	}
	/**
	 * @param array the validAnswers to set
	 */
	public void setValidAnswers(ArrayList<String> array)
	{
		this.validAnswers = array;
		// Dropping the cache forces the next getValidAnswers call to rebuild from the new list.
		this.processedValidAnswers = null;
	}
	/**
	 * @return the defaultAnswer
	 */
	public String getDefaultAnswer()
	{
		return defaultAnswer;
	}
	/**
	 * @param defaultAnswer the defaultAnswer to set
	 */
	public void setDefaultAnswer(String defaultAnswer)
	{
		this.defaultAnswer = defaultAnswer;
	}
	/**
	 * @return the questionKey
	 */
	public String getQuestionKey()
	{
		return questionKey;
	}
	/**
	 * @param questionKey the questionKey to set
	 */
	public void setQuestionKey(String questionKey)
	{
		this.questionKey = questionKey;
	}
	/**
	 * @return the currentDefaultAnswer
	 */
	public String getCurrentDefaultAnswer()
	{
		return currentDefaultAnswer;
	}
	/**
	 * @param currentDefaultAnswer the currentDefaultAnswer to set
	 */
	public void setCurrentDefaultAnswer(String currentDefaultAnswer)
	{
		this.currentDefaultAnswer = currentDefaultAnswer;
	}
	public String getDisplayFilter() {
		return displayFilter;
	}
	public void setDisplayFilter(String displayFilter) {
		this.displayFilter = displayFilter;
	}
}
