/*
 * Maps one button set entry: a name and its buttons in config order.
 */
package com.evrorex.service.config.transfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named set of buttons from settings.buttonSettings; a module or a detail fragment names the set
 * by its key (buttonSetId).
 */
public class ButtonSet implements Serializable
{
	private static final long serialVersionUID = 4518243065917532210L;

	private String name;
	/**
	 * Starts empty; the setter stores the given list as is, null included.
	 */
	private List<ButtonInfo> buttonConfiguration = new ArrayList<ButtonInfo>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<ButtonInfo> getButtonConfiguration() {
		return buttonConfiguration;
	}

	public void setButtonConfiguration(List<ButtonInfo> buttonConfiguration) {
		this.buttonConfiguration = buttonConfiguration;
	}
}
