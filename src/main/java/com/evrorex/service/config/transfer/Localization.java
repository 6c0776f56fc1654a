/*
 * Maps the locale package: a culture plus a map from key to text.
 */
package com.evrorex.service.config.transfer;

import com.evrorex.service.util.CompactMap;

import java.io.Serializable;
import java.util.Map;

/**
 * The locale package: its culture and the localized texts by key ("ANDROID_<key>" for the app's own
 * terms).
 */
public class Localization implements Serializable {

	private static final long serialVersionUID = 1L;

	private String culture;
	/**
	 * Starts empty, so looking up a missing key gives null, as the Map contract says; the setter
	 * stores null as given.
	 */
	private Map<String, String> values = new CompactMap<String, String>();

	public String getCulture() {
		return culture;
	}

	public void setCulture(String culture) {
		this.culture = culture;
	}

	public Map<String, String> getValues() {
		return values;
	}

	public void setValues(Map<String, String> values) {
		this.values = values;
	}
}
