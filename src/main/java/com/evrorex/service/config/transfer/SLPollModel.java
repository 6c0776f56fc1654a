/*
 * Holds one poll question as a serializable value together with its list of SLPollAnswerModel
 * options. Besides plain accessors it finds an answer by id and lists answer texts in stored
 * order; poll type codes are declared as public int constants.
 */
package com.evrorex.service.config.transfer;

import java.io.Serializable;
import java.util.ArrayList;

public class SLPollModel implements Serializable {

	private static final long serialVersionUID = 3316372144738022651L;
    /**
     * Plain int constants, not an enum; nothing in this class checks answerType or any other field
     * against them.
     */
    public static final int SLPollType_Unknown = 0;
    public static final int SLPollType_LongAnswer = 1;
    public static final int SLPollType_Stars = 2;
    public static final int SLPollType_Slider = 3;
    public static final int SLPollType_ShortAnswer = 4;
    public static final int SLPollType_DropDownList = 5;
    public static final int SLPollType_Switch = 6;
    public static final int SLPollType_DateTimePicker = 7;
    public static final int SLPollType_NumberAnswer = 8;
    public static final int SLPollType_MultipleChoice = 9;
    public static final int SLPollType_MultipleAnswer = 10;
    public static final int SLPollType_Password = 100;
    
    
    private String pollId;
	private String contentItemId;
	private String pollCode;
	private String questionText;
	private int answerType;
	/**
	 * Starts as an empty list, but setPollAnswers can store null; getPollAnswerStrings returns an
	 * empty list in that case.
	 */
	private ArrayList<SLPollAnswerModel> pollAnswers = new ArrayList<SLPollAnswerModel>();
	
    public String getPollId() {
		return pollId;
	}

	public void setPollId(String pollId) {
		this.pollId = pollId;
	}

	public String getContentItemId() {
		return contentItemId;
	}

	public void setContentItemId(String contentItemId) {
		this.contentItemId = contentItemId;
	}

	public String getPollCode() {
		return pollCode;
	}

	public void setPollCode(String pollCode) {
		this.pollCode = pollCode;
	}

	public String getQuestionText() {
		return questionText;
	}

	public void setQuestionText(String questionText) {
		this.questionText = questionText;
	}

	public int getAnswerType() {
		return answerType;
	}

	public void setAnswerType(int answerType) {
		this.answerType = answerType;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public ArrayList<SLPollAnswerModel> getPollAnswers() {
		return pollAnswers;
	}

	public void setPollAnswers(ArrayList<SLPollAnswerModel> pollAnswers) {
		this.pollAnswers = pollAnswers;
	}

	/**
	 * Returns the first answer in list order whose id matches, or null when none does.
	 */
	public SLPollAnswerModel getPollAnswerForId(String id)
	{
		for(final SLPollAnswerModel answer : pollAnswers) {
			final String answerId = answer.getAnswerId();
			// String.matches reads id as a regular expression that must match the whole answerId,
			// so id a.1 also matches ab1; an answer with a null id throws NullPointerException
			// here.
			if(answerId.matches(id)) {
				return answer;
			}
		}
		return null;
	}

	public ArrayList<String> getPollAnswerStrings() 
	{
		// A new list on each call, so changing it does not touch the answers; it may contain null
		// texts.
		ArrayList<String> answerStrings = new ArrayList<String>();

    	if (this.pollAnswers != null)
    	{
    		for (final SLPollAnswerModel answer : this.getPollAnswers())
			{
    			answerStrings.add(answer.getText());
			}
    	}
		return answerStrings;
	}

	/**
	 * Returns true in every case; status, startTime and stopTime are not consulted.
	 */
	public Boolean isEnabled() {
		return true;
	}

	public int getStartTime() {
		return startTime;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public int getStopTime() {
		return stopTime;
	}

	public void setStopTime(int stopTime) {
		this.stopTime = stopTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Declared after the methods but ordinary instance fields, all defaulting to 0; position backs
	 * getPosition.
	 */
	private int startTime;
	private int stopTime;
	private int status;
	private int position;
}
