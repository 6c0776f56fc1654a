/*
 * Builds navigation, detail and popover fragments through one shared factory instance. Each create
 * method makes an instance of a matching nested final subclass and stores the params map and the
 * populate callback on it. Only then does it call init with the modules, location and duration.
 * When the fragment later runs populate, the subclass passes itself and the stored params to the
 * callback, so the caller supplies the code that fills the content. Exceptions thrown by the
 * callback are caught and logged rather than passed on.
 */
package com.evrorex.ui.builder.module;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.MultiTypedMap;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.GenericDialogFragment;
import com.evrorex.ui.fragments.GenericNavigationFragment;

public class FragmentFactory {
	
	/**
	 * Created eagerly when the class loads; with the private constructor below, it is the only
	 * instance getInstance ever returns.
	 */
	private static FragmentFactory instance = new FragmentFactory();
	
	public static FragmentFactory getInstance() {
		return instance;
	}
	
	private FragmentFactory() {		
	}
	
	public GenericNavigationFragment createNavigationFragment(Modules modules, SLNavigationLocation location, int shortDuration, MultiTypedMap params, OnPopulate<GenericDetailFragment> onPopulate) {
		GenericNavigationFragment frag = new FactoredNavigationFragment();
		frag.setParams(params);
		frag.setOnPopulate(onPopulate);
		frag.init(modules, location, shortDuration);
		return frag;
	}
	
	public GenericDetailFragment createDetailFragment(Modules modules, SLNavigationLocation location, int shortDuration, MultiTypedMap params, OnPopulate<GenericDetailFragment> onPopulate) {
		GenericDetailFragment frag = new FactoredDetailFragment();
		frag.setParams(params);
		frag.setOnPopulate(onPopulate);
		frag.init(modules, location, shortDuration);
		return frag;
	}
	
	public GenericDialogFragment createPopoverFragment(Modules modules, SLNavigationLocation location, int shortDuration, MultiTypedMap params, OnPopulate<GenericDialogFragment> onPopulate) {
		GenericDialogFragment frag = new FactoredPopoverFragment();
		frag.setParams(params);
		frag.setOnPopulate(onPopulate);
		frag.init(modules, location, shortDuration);
		return frag;
	}
	
	/**
	 * Receives the fragment being populated together with the params map it was created with.
	 */
	public interface OnPopulate<T extends Fragment> {
		
		public void populate(T fragment, MultiTypedMap params) throws ABSystemException;
	}
	
	public static final class FactoredNavigationFragment extends GenericNavigationFragment {
		
		@Override
		public void populate(Bundle savedInstanceState) throws ABSystemException {
			try {
				// Without a callback, populate does nothing, and the fragment keeps whatever init
				// set up.
				if (getOnPopulate() != null) {
					getOnPopulate().populate(this, getParams());
				}
			} catch(Exception ex) {
				Log.e("createNavigationFragment", ex.getMessage(), ex);							
			}
		}		
		
	}
	
	public static final class FactoredDetailFragment extends GenericDetailFragment {
		
		@Override
		public void populate(Bundle savedInstanceState) throws ABSystemException {
			try {
				if (getOnPopulate() != null) {
					// Any exception the callback throws, including ABSystemException, is logged
					// with its message and stack trace under this tag instead of reaching the
					// caller.
					getOnPopulate().populate(this, getParams());
				}
			} catch(Exception ex) {
				Log.e("createDetailFragment", ex.getMessage(), ex);							
			}
		}
	}
	
	public static final class FactoredPopoverFragment extends GenericDialogFragment {

		@Override
		public void populate(Bundle savedInstanceState) throws ABSystemException {
			try {
				if (getOnPopulate() != null) {
					getOnPopulate().populate(this, getParams());
				}
			} catch(Exception ex) {
				Log.e("createNavigationFragment", ex.getMessage(), ex);							
			}
		}
		
		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onStart() {
		    super.onStart();
		    // getDialog and its window may be null, so the layout is set only when both exist; it
		    // then stretches the dialog window to fill its parent in both directions.
		    if (getDialog() != null) {
			    if (getDialog().getWindow() != null) {
			    	getDialog().getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			    }
		    }
		}
		
	}
}
