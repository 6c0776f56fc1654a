/*
 * Base for detail fragments. It inflates the layout once, shows a progress state, and fills the
 * content when the activity is ready. onCreateView keeps the saved bundle and calls beginProgress.
 * onActivityCreated logs an analytics view unless the action bar is holo, then calls reload.
 * reload runs the subclass's populate, then updates the action bar's orientation handling.
 * Progress is toggled by finding child views tagged internalProgressContainer and
 * internalContainer. The class also carries caller-set state: a lifecycle listener, a button set
 * id, a full-screen flag, typed parameters and a populate callback.
 */
package com.evrorex.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evrorex.R;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.MultiTypedMap;
import com.evrorex.ui.builder.module.FragmentFactory;
import com.evrorex.ui.builder.module.ToolbarBuilder;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.OnActivityStateChange;

@TargetApi(11)
public abstract class GenericDetailFragment extends GenericFragment
{
	private OnActivityStateChange onActivityStateChange;
	private String buttonSetId = "";
	private boolean fullScreen;
	private MultiTypedMap params;
	private FragmentFactory.OnPopulate<GenericDetailFragment> onPopulate;
	protected Bundle savedInstanceState;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.savedInstanceState = savedInstanceState;
		restoreState(savedInstanceState);
		
		// An existing view is reused rather than inflated again, so content already built survives
		// a second onCreateView.
		View contentView = getView();
		
		if(contentView == null)
		{
			contentView = inflater.inflate(getLayoutId(), null);
			setView(contentView);
			contentView.setDrawingCacheEnabled(false);
		}
		
		// The content stays hidden behind the progress view until endProgress is called by a
		// subclass or by reload's failure path.
		beginProgress();
		
		return contentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		if(!ActionBarBuilder.getInstance().isHolo())
		{
			AnalyticsHelper.logModuledViewEvent(getActivity(), getModule());
		}
		
		super.onActivityCreated(savedInstanceState);
		
		reload(savedInstanceState);
	}
	
	public abstract void populate(Bundle savedInstanceState) throws ABSystemException;
	
	public void reload()
	{
		// Reuses the bundle kept by the last onCreateView.
		reload(savedInstanceState);
	}
	
	public void reload(Bundle savedInstanceState)
	{
		try
		{
			populate(savedInstanceState);
			// Runs only if populate did not throw. On any failure progress is ended so the content
			// container shows instead of a lasting spinner.
			boolean detail = ActionBarBuilder.getInstance().isDetail((BaseActivity)getActivity());
			ActionBarBuilder.getInstance().handleOrientation((BaseActivity)getActivity(),detail);
		}
		catch(Exception ex)
		{
			Log.e("onActivityCreated","Fragment failed to populate: " + ex.getMessage(),ex);
			endProgress();
		}
	}

	public void handleOrientation()
	{
	}
	
	public boolean isNavConstructed()
	{
		return false;
	}
	
	public void beginProgress()
	{
		if(getView() != null)
		{
			// Either tagged view may be absent. Each visibility change is skipped when its view is
			// not found.
			View internalProgressContainer = getView().findViewWithTag("internalProgressContainer");
			View internalContainer = getView().findViewWithTag("internalContainer");
			
			if(internalProgressContainer != null)
				internalProgressContainer.setVisibility(View.VISIBLE);
			if(internalContainer != null)
				internalContainer.setVisibility(View.GONE);
		}
	}
	
	public void endProgress()
	{
		if(getView() != null)
		{
			View internalProgressContainer = getView().findViewWithTag("internalProgressContainer");
			View internalContainer = getView().findViewWithTag("internalContainer");
			
			if(internalProgressContainer != null)
				internalProgressContainer.setVisibility(View.GONE);
			if(internalContainer != null)
				internalContainer.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// The listener is optional and only receives pause and resume.
		if (onActivityStateChange != null)
		{
			onActivityStateChange.pause();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if (onActivityStateChange != null)
		{
			onActivityStateChange.resume();
		}
		
		ActionBarBuilder.getInstance().setModule(getModule());
		
		if(!(this instanceof GenericNavigationFragment))
		{
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		
		// The activity's shared toolbar container is hidden whenever this fragment detaches.
		LinearLayout toolbarLayout = (LinearLayout)getActivity().findViewById(R.id.toolbar_container);
		ToolbarBuilder.getInstance().hide(toolbarLayout);
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	public OnActivityStateChange getOnActivityStateChange()
	{
		return onActivityStateChange;
	}

	public void setOnActivityStateChange(OnActivityStateChange onActivityStateChange)
	{
		this.onActivityStateChange = onActivityStateChange;
	}
	
	public boolean isFullScreen()
	{
		return fullScreen;
	}

	public void setFullScreen(boolean fullScreen)
	{
		this.fullScreen = fullScreen;
	}
	
	public String getButtonSetId()
	{
		return buttonSetId;
	}

	public void setButtonSetId(String buttonSetId)
	{
		this.buttonSetId = buttonSetId;
	}
	
	public View getDecorView()
	{
		return getView();
	}

	public MultiTypedMap getParams()
	{
		return params;
	}

	public void setParams(MultiTypedMap params)
	{
		this.params = params;
	}
	
	/**
	 * Never returns null: a missing map or key gives "".
	 */
	public String getParamString(String name)
	{
		String param;
		
		if(params == null)
		{
			param = "";
		}
		else
		{
			param = params.get(String.class, name);
			
			if(param == null)
			{
				param = "";
			}
		}
		
		return param;
	}
	
	/**
	 * A missing map or key gives false.
	 */
	public boolean getParamBoolean(String name)
	{
		boolean result = false;
		
		if(params != null)
		{
			Boolean param = params.get(Boolean.class, name);
		
			if(param != null)
			{
				result = param;
			}
		}
		
		return result;
	}
	
	/**
	 * A missing map or key gives 0.
	 */
	public int getParamInteger(String name)
	{
		int result = 0;
		
		if(params != null)
		{
			Integer param = params.get(Integer.class, name);
		
			if(param != null)
			{
				result = param;
			}
		}
		
		return result;
	}

	public FragmentFactory.OnPopulate<GenericDetailFragment> getOnPopulate()
	{
		return onPopulate;
	}

	public void setOnPopulate(FragmentFactory.OnPopulate<GenericDetailFragment> onPopulate)
	{
		this.onPopulate = onPopulate;
	}
}
