/*
 * Holds the three strings of one prompt choice as a plain bean; the empty constructor with the
 * setters fills it field by field, and the three-argument constructor builds it in one step.
 */
package com.evrorex.service.config.transfer;

import java.io.Serializable;

/**
 * One choice of an options prompt: the label shown, the name of its icon image and the action
 * run when it is picked. Built from a "label|icon|action" token of a promptOptions action, or
 * read from the items of a button in the config.
 */
public class ActionItemInfo implements Serializable
{
	/**
	 * Fixed, so a serialized item stays readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 4190731452716532186L;

	private String title;
	private String normalImageName;
	private String action;

	public ActionItemInfo() {
	}

	public ActionItemInfo(String title, String normalImageName, String action) {
		this.title = title;
		this.normalImageName = normalImageName;
		this.action = action;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getNormalImageName() {
		return normalImageName;
	}

	public void setNormalImageName(String normalImageName) {
		this.normalImageName = normalImageName;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}
}
