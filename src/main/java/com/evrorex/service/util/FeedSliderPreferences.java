package com.evrorex.service.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The feed slider modules the user switched on, by route id; stored as JSON in a preference.
 */
public class FeedSliderPreferences {

	private List<String> list = new ArrayList<String>();

	public List<String> getList() {
		return list;
	}

	public void setList(List<String> list) {
		this.list = (list == null) ? new ArrayList<String>() : list;
	}
}
