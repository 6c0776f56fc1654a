package com.evrorex.ui.search;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.util.SearchHelper;
import com.evrorex.ui.framework.BaseActivity;

public class SearchRemoteOnKeyListener implements View.OnKeyListener {
	private BaseActivity baseActivity;
	private Modules module;
	
	public SearchRemoteOnKeyListener(BaseActivity baseActivity, Modules module) {
		this.baseActivity = baseActivity;
		this.module = module;
	}
	
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		boolean consumed = false;
		
		// Only Enter is consumed; every other key returns false so the text field still receives
		// it. Enter acts once, when the key is released.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			if (event.getAction() != KeyEvent.ACTION_UP) {
			} else if (SearchHelper.getInstance().isRemoteSearch(module)) {
				String searchString = ((EditText) view).getText().toString();
				SearchHelper.getInstance().executeRemoteSearch(baseActivity, module, searchString, false);
			} else {
				// For a module without remote search, Enter hides or shows the search bar instead.
				baseActivity.toggleSearch();
			}
			
			consumed = true;
		}
		
		return consumed;
	}

}
