/*
 * ArrayAdapter inflates or recycles the platform's one-line rows and fills them from toString.
 * Each row it returns, in the closed spinner and in the drop-down alike, then has its text
 * replaced by the entry's title run through TemplateParser with the session's localization values.
 */
package com.evrorex.ui.builder.template;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;

import java.util.ArrayList;

/**
 * The search prompt's field spinner: each entry shown by its localized title.
 */
public class SearchFieldSpinnerAdapter extends ArrayAdapter<SearchFieldEntry> {

	public SearchFieldSpinnerAdapter(ArrayList<SearchFieldEntry> entries, BaseActivity baseActivity) {
		super(baseActivity, android.R.layout.simple_spinner_item, entries);
		// The open list uses its own platform row layout, which getDropDownView inflates.
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return localize(super.getView(position, convertView, parent), position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return localize(super.getDropDownView(position, convertView, parent), position);
	}

	private View localize(View view, int position) {
		// Views that are not a TextView come back untouched.
		if (view instanceof TextView) {
			((TextView) view).setText(TemplateParser.getInstance().parse(getItem(position).getText(), Session.getInstance().getLocalization().getValues()));
		}
		return view;
	}
}
