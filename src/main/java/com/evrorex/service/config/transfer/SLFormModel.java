/*
 * Maps one form entry: its id, key, title and questions in config order.
 */
package com.evrorex.service.config.transfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A form of the config ("forms", keyed by form id): its questions are keyed by questionKey.
 */
public class SLFormModel implements Serializable {

	private static final long serialVersionUID = 6034728170917352211L;

	private String formId;
	/**
	 * formKey is kept beside formId as a separate string from the config.
	 */
	private String formKey;
	private String title;
	/**
	 * Starts empty; the setter stores the given list as is, so it may become null.
	 */
	private List<SLSurveyQuestionModel> formQuestions = new ArrayList<SLSurveyQuestionModel>();

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getFormKey() {
		return formKey;
	}

	public void setFormKey(String formKey) {
		this.formKey = formKey;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<SLSurveyQuestionModel> getFormQuestions() {
		return formQuestions;
	}

	public void setFormQuestions(List<SLSurveyQuestionModel> formQuestions) {
		this.formQuestions = formQuestions;
	}
}
