/*
 * Adds to ListAdapter two public flags, both false until set; it implements none of ListAdapter's
 * methods.
 */
package com.evrorex.ui.adapters;

import android.widget.ListAdapter;

/**
 * A list adapter the search bar filters: hasQuery while a query is typed, filterEnabled when the
 * list filters as one types.
 */
public abstract class SearchableAdapter implements ListAdapter {

	public boolean hasQuery;
	public boolean filterEnabled;
}
