/*
 * Maps one survey entry: id, title and questions, using the same question type as SLFormModel.
 */
package com.evrorex.service.config.transfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A survey of the config ("surveys", keyed by survey id): its title and questions.
 */
public class SLSurveyModel implements Serializable {

	private static final long serialVersionUID = -2203981263780131517L;

	private String surveyId;
	private String title;
	/**
	 * Starts empty; setSurveyQuestions stores the list as given, null included.
	 */
	private List<SLSurveyQuestionModel> surveyQuestions = new ArrayList<SLSurveyQuestionModel>();

	public String getSurveyId() {
		return surveyId;
	}

	public void setSurveyId(String surveyId) {
		this.surveyId = surveyId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<SLSurveyQuestionModel> getSurveyQuestions() {
		return surveyQuestions;
	}

	public void setSurveyQuestions(List<SLSurveyQuestionModel> surveyQuestions) {
		this.surveyQuestions = surveyQuestions;
	}
}
