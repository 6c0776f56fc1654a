/*
 * Base fragment that carries a module, a navigation location, a layout id and an optional
 * RequestInfo, set through init or the setters before the fragment is shown. The navigation
 * location, module id and layout id are written to the saved-state bundle and read back by
 * restoreState, which runs in onCreateView, onActivityCreated and onViewStateRestored, so the
 * fields are set again whichever of these comes first after recreation. The view is cached in a
 * field that getView returns and onDestroyView detaches and clears, and onResume refreshes the
 * host's options menu after layout.
 */
package com.evrorex.ui.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class GenericFragment extends Fragment {

	/**
	 * Zero until init or setLayoutId sets it; this class only stores, saves and restores it.
	 */
	private int layoutId;
	protected View view;
	private SLNavigationLocation navLocation = SLNavigationLocation.unknown;
	/**
	 * Set only by the four-argument init and never written to the saved-state bundle, so after
	 * recreation it stays null unless init runs again.
	 */
	private RequestInfo requestInfo;
	private Modules module = null;

	public Modules getModule() {
		return module;
	}

	public RequestInfo getRequestInfo() {
		return requestInfo;
	}

	public void setModule(Modules module) {
		this.module = module;
	}

	public SLNavigationLocation getNavLocation() {
		return navLocation;
	}

	public void setNavLocation(SLNavigationLocation navLocation) {
		this.navLocation = navLocation;
	}

	public void init(Modules module, SLNavigationLocation navLocation,
			int layoutId) {
		this.module = module;
		this.navLocation = navLocation;
		this.layoutId = layoutId;
	}

	public void init(Modules module, SLNavigationLocation navLocation,
			int layoutId, RequestInfo requestInfo) {
		this.module = module;
		this.navLocation = navLocation;
		this.layoutId = layoutId;
		this.requestInfo = requestInfo;
	}

	/**
	 * Nothing is saved while module is null, so a fragment never given a module restores none of
	 * these three keys; the module itself is saved only by its id.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		if (outState != null && module != null) {
			outState.putString("navLocation", navLocation.toString());
			outState.putInt("moduleId", module.getModuleId());
			outState.putInt("layoutId", layoutId);
		}

		super.onSaveInstanceState(outState);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {

		restoreState(savedInstanceState);

		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		restoreState(savedInstanceState);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		restoreState(savedInstanceState);

		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Each key is read only if present, so a null or empty bundle leaves the fields as they are,
	 * and repeated calls from the three lifecycle callbacks give the same result.
	 */
	public void restoreState(Bundle savedInstanceState) {

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("navLocation")) {
				// The saved string is the enum's toString, turned back with valueOf, so the two
				// must stay in step.
				navLocation = SLNavigationLocation
						.valueOf(savedInstanceState.getString("navLocation"));
			}

			if (savedInstanceState.containsKey("moduleId")) {
				int moduleId = savedInstanceState.getInt("moduleId");
				// The module object is not in the bundle; it is fetched again from the Session
				// singleton by the saved id.
				module = Session.getInstance().getModuleById(moduleId);
			}

			if (savedInstanceState.containsKey("layoutId")) {
				layoutId = savedInstanceState.getInt("layoutId");
			}
		}
	}

	public int getLayoutId() {
		return layoutId;
	}

	public void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}

	@Override
	public void onResume() {
		super.onResume();

		final FragmentActivity activity = getActivity();
		// getView returns the cached field, so the listener is added only after setView has
		// supplied a view.
		if (this.getView() != null
				&& this.getView().getViewTreeObserver() != null) {
			// The menu is invalidated after the first layout pass, once the view has been
			// measured, and the listener then removes itself so it runs once per resume. It is
			// removed from the window's observer, which still holds it once the view is detached.
			this.getView()
					.getViewTreeObserver()
					.addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {
								@Override
								public void onGlobalLayout() {
									activity.invalidateOptionsMenu();
									if (Build.VERSION.SDK_INT < 16) {
										activity.getWindow().getDecorView().getViewTreeObserver()
												.removeGlobalOnLayoutListener(
														this);
									} else {
										activity.getWindow().getDecorView().getViewTreeObserver()
												.removeOnGlobalLayoutListener(
														this);
									}
								}
							});
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Removing the cached view from its parent detaches it so it can be handed to a new
		// container later without an "already has a parent" error.
		if (view != null) {
			ViewGroup me = (ViewGroup) view.getParent();

			if (me != null) {
				me.removeView(view);
			}

			view = null;
		}
	}

	/**
	 * Returns the cached field, not the view the base Fragment holds, so it is null until setView
	 * is called and again after onDestroyView.
	 */
	@Override
	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	/**
	 * No analytics event is logged while no module is set.
	 */
	public void logView() {
		Modules module = getModule();
		if (module != null) {
			AnalyticsHelper.logModuledViewEvent(getActivity(), module);
		}
	}
}
