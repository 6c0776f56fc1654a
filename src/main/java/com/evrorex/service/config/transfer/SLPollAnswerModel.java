/*
 * Holds one answer option of a poll as a serializable value: its id, text, a nullable enable-text
 * flag, its position and a response count. SLPollModel keeps these in a list, finds one by id and
 * collects their texts.
 */
package com.evrorex.service.config.transfer;

import java.io.Serializable;

public class SLPollAnswerModel implements Serializable {
	
	private static final long serialVersionUID = 7640627918925327809L;
	
	private String answerId;
	private String text;
	private Boolean enableText;
	private int position;
	private int responseCount;
	
    public String getAnswerId() {
		return answerId;
	}

	public void setAnswerId(String answerId) {
		this.answerId = answerId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Boxed, so it returns null when the flag was never set.
	 */
	public Boolean getEnableText() {
		return enableText;
	}

	public void setEnableText(Boolean enableText) {
		this.enableText = enableText;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getResponseCount() {
		return responseCount;
	}

	public void setResponseCount(int responseCount) {
		this.responseCount = responseCount;
	}
}
