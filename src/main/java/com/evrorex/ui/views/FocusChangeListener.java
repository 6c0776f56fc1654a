/*
 * Handles focus changes of the search field: it tells the bar's listener, posts a
 * VisibilityRunnable to the main looper so the animations start after the focus event is finished,
 * and clears hasQuery when the query text is empty.
 */
package com.evrorex.ui.views;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.evrorex.service.util.StringUtils;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.adapters.SearchableAdapter;

class FocusChangeListener implements View.OnFocusChangeListener
{
	final ABSearchBar searchBar;
	final BaseActivity activity;
	final SearchableAdapter adapter;

	FocusChangeListener(ABSearchBar searchBar, BaseActivity activity, SearchableAdapter adapter)
	{
		this.searchBar = searchBar;
		this.activity = activity;
		this.adapter = adapter;
	}

	@Override
	public void onFocusChange(View view, boolean b)
	{
		if ( searchBar.listener != null )
			searchBar.listener.onFocusChanged(b);
		new Handler(Looper.getMainLooper()).post(new VisibilityRunnable(this, b));
		if ( StringUtils.isEmpty(searchBar.getQuery().toString()))
			adapter.hasQuery = false;
	}
}
