/*
 * Each button carries a fixed field number; a click hands it to the shared SearchListener, which
 * also filters again at once with the text already typed.
 */
package com.evrorex.ui.search;

import android.view.View;

/**
 * A search-title button: makes the search box search on that button's field.
 */
public class SearchButtonListener implements View.OnClickListener {

	private SearchListener searchListener;
	private int searchFieldNumber;

	public SearchButtonListener(SearchListener searchListener, int searchFieldNumber) {
		this.searchListener = searchListener;
		this.searchFieldNumber = searchFieldNumber;
	}

	@Override
	public void onClick(View v) {
		this.searchListener.setSearchFieldNumber(this.searchFieldNumber);
	}
}
