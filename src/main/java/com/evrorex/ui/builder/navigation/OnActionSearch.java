package com.evrorex.ui.builder.navigation;

/**
 * Implemented by navigation fragments that can search; the action bar search item hands each
 * query to performSearch.
 */
public interface OnActionSearch {

	/**
	 * @param query the text to search for; an empty string clears the search
	 */
	void performSearch(String query);
}
