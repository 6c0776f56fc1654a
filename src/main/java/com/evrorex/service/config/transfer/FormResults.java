/*
 * Wraps the saved answer maps in one list field that starts empty; the setter stores the given
 * list as is.
 */
package com.evrorex.service.config.transfer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The saved forms, one answers map each, as the context of a form viewer template: the template
 * reads them as "results".
 */
public class FormResults {

	private List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();

	public List<Map<String, Object>> getResults() {
		return results;
	}

	public void setResults(List<Map<String, Object>> results) {
		this.results = results;
	}
}
