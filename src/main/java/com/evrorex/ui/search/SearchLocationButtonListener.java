/*
 * Click listener that runs a location search through the shared SearchHelper, using the activity
 * and module given to it at construction.
 */
package com.evrorex.ui.search;

import android.view.View;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.util.SearchHelper;
import com.evrorex.ui.framework.BaseActivity;

public class SearchLocationButtonListener implements View.OnClickListener {
	private BaseActivity baseActivity;
	private Modules module;
	
	public SearchLocationButtonListener(BaseActivity baseActivity, Modules module) {
		this.baseActivity = baseActivity;
		this.module = module;
	}
	
	@Override
	public void onClick(View v) {
		SearchHelper.getInstance().executeLocationSearch(baseActivity, module);
	}

}
