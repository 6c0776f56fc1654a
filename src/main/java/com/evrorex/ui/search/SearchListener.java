/*
 * One instance serves as both the text watcher and the focus listener of the box. The field
 * number, starting at 1, is the only state it changes, and every edit and every field switch sends
 * that number with the box's full current text to the adaptor.
 */
package com.evrorex.ui.search;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.evrorex.ui.builder.module.GenericFeedListAdaptor;
import com.evrorex.ui.framework.BaseActivity;

/**
 * The feed list's search box: filters the rows on the chosen search field as the user types, and
 * hides the keyboard when the box loses focus.
 */
public class SearchListener implements TextWatcher, View.OnFocusChangeListener {

	private GenericFeedListAdaptor adaptor;
	private EditText editText;
	private BaseActivity baseActivity;
	private int searchFieldNumber = 1;

	public SearchListener(GenericFeedListAdaptor adaptor, EditText editText, BaseActivity baseActivity) {
		this.adaptor = adaptor;
		this.editText = editText;
		this.baseActivity = baseActivity;
	}

	/**
	 * Searches on field 1-5 from now on, and filters again with the current text.
	 */
	public void setSearchFieldNumber(int searchFieldNumber) {
		this.searchFieldNumber = searchFieldNumber;
		filter();
	}

	private void filter() {
		// With no adaptor nothing is filtered, though the field number is still stored.
		if (this.adaptor != null) {
			this.adaptor.filter(this.searchFieldNumber, this.editText.getText().toString());
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs after the edit is applied, so the text read in filter is already the new content.
		filter();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			InputMethodManager imm = (InputMethodManager) this.baseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				// The window token of the view that lost focus tells the manager which window's
				// keyboard to hide; a null manager skips this.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	}
}
