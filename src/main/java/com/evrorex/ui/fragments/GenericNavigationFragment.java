/*
 * Navigation-level fragment built on GenericDetailFragment: on attach it shows the action bar's up
 * arrow only when the module has a parent, and when the activity is created it logs a module view
 * outside the holo action bar style and runs the module's first-load action before passing control
 * on. It also holds an OnActionSearch callback for the action bar.
 */
package com.evrorex.ui.fragments;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.ui.builder.module.ActionHandler;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.builder.navigation.OnActionSearch;
import com.evrorex.ui.framework.BaseActivity;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class GenericNavigationFragment extends GenericDetailFragment {

	private OnActionSearch onActionBarSearch;
	

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		if (!ActionBarBuilder.getInstance().isHolo()){
			AnalyticsHelper.logModuledViewEvent(getActivity(), getModule());
		}

		// The host activity must be a BaseActivity or the cast fails; both calls see the module as
		// it stands before super runs.
		ActionHandler.getInstance().handleFirstLoadActionForModule(
				(BaseActivity) getActivity(), getModule());

		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public abstract void populate(Bundle savedInstanceState)
			throws ABSystemException;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		ActionBar actionBar = activity.getActionBar();

		if (actionBar != null) {

			// At attach time the module comes only from init or setModule, since GenericFragment's
			// restoreState runs in later callbacks.
			if (this.getModule() != null && this.getModule().getParent() != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);

			} else {
				actionBar.setDisplayHomeAsUpEnabled(false);
			}
		}
	}

	@Override
	public boolean isNavConstructed() {
		return true;
	}

	public OnActionSearch getOnActionBarSearch() {
		return onActionBarSearch;
	}

	public void setOnActionBarSearch(OnActionSearch onActionBarSearch) {
		this.onActionBarSearch = onActionBarSearch;
	}
}
