/*
 * Base for dialog fragments that follow the detail fragments' flow. init sets module, navigation
 * location and layout. onCreateView inflates once and sizes the dialog window. onActivityCreated
 * runs the subclass's populate and then updates action bar orientation. It keeps its own content
 * view in a field and overrides getView to return it. onDestroyView detaches and drops that view,
 * so the next onCreateView inflates again. Progress is shown and hidden through the same tagged
 * child views as the detail base.
 */
package com.evrorex.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.evrorex.R;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.MultiTypedMap;
import com.evrorex.ui.builder.module.FragmentFactory;
import com.evrorex.ui.builder.module.ToolbarBuilder;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.framework.BaseActivity;

@TargetApi(11)
public abstract class GenericDialogFragment extends DialogFragment
{
	/**
	 * Backs getView. It is null before the first onCreateView and again after onDestroyView.
	 */
	private View view;
	private int layoutId;
	private Modules module;
	private SLNavigationLocation navLocation;
	/**
	 * Starts as an empty map. The typed getters below dereference it, so setParams must not be
	 * given null.
	 */
	private MultiTypedMap params = new MultiTypedMap();
	private FragmentFactory.OnPopulate<GenericDialogFragment> onPopulate;
	
	public abstract void populate(Bundle savedInstanceState) throws ABSystemException;
	
	public void init(Modules module, SLNavigationLocation navLocation, int layoutId)
	{
		this.module = module;
		this.navLocation = navLocation;
		this.layoutId = layoutId;
	}
	
	public Modules getModule()
	{
		return module;
	}

	public void setModule(Modules module)
	{
		this.module = module;
	}

	public SLNavigationLocation getNavLocation()
	{
		return navLocation;
	}

	public void setNavLocation(SLNavigationLocation navLocation)
	{
		this.navLocation = navLocation;
	}

	public int getLayoutId()
	{
		return layoutId;
	}

	public void setLayoutId(int layoutId)
	{
		this.layoutId = layoutId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A frameless dialog using the Holo light dialog theme.
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// getView returns the field, so after onDestroyView this is null and the layout is
		// inflated again.
		View contentView = getView();
		
		if(contentView == null)
		{
			contentView = inflater.inflate(getLayoutId(), null);
			setView(contentView);
			contentView.setDrawingCacheEnabled(false);
			
			contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);
		
		int dW = outMetrics.widthPixels; //device width
        int dH = outMetrics.heightPixels; //device height

		// The window is a third of the display width and 90% of its height. For example, 1920x1080
		// gives 640x972.
		dW = Math.round(dW * 1.0f/3.0f);
		dH = Math.round(dH * 0.9f);
		
		Window window = getDialog().getWindow();

		// The size goes both into the window's attributes and through setLayout. The dialog is
		// anchored bottom-center.
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = dW;
		lp.height = dH;
		window.setLayout(dW, dH);
		window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		window.setAttributes(lp);
		
		// getView now returns the view set above, so the progress state applies even on first
		// creation.
		beginProgress();
			
		return contentView;
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		if(view != null)
		{
			ViewGroup parentViewGroup = (ViewGroup) view.getParent();
		
			if (parentViewGroup != null)
			{
				// This clears every child of the parent, not only this fragment's view.
				parentViewGroup.removeAllViews();
			}
			
			view = null;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		try
		{
			populate(savedInstanceState);
			boolean detail = ActionBarBuilder.getInstance().isDetail((BaseActivity)getActivity());
			ActionBarBuilder.getInstance().handleOrientation((BaseActivity)getActivity(),detail);

		}
		catch(Exception ex)
		{
			Log.e("onActivityCreated","Fragment failed to populate: " + ex.getMessage(),ex);
			// On a failed populate the content is shown rather than leaving the progress view up.
			endProgress();
		}		
	}
	
	public void beginProgress()
	{
		if(getView() != null)
		{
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
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		
		LinearLayout toolbarLayout = (LinearLayout)getActivity().findViewById(R.id.toolbar_container);
		ToolbarBuilder.getInstance().hide(toolbarLayout);
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public View getView()
	{
		return view;
	}

	public void setView(View view)
	{
		this.view = view;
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
	
	public String getParamString(String name)
	{
		// Unlike the detail base there is no "" default: a missing key returns whatever the map
		// gives.
		return params.get(String.class, name);
	}
	
	public boolean getParamBoolean(String name)
	{
		// The result is unboxed to a primitive, so the key must hold a Boolean.
		return params.get(Boolean.class, name);
	}
	
	public int getParamInteger(String name)
	{
		// The result is unboxed to an int, so the key must hold an Integer.
		return params.get(Integer.class, name);
	}

	public FragmentFactory.OnPopulate<GenericDialogFragment> getOnPopulate()
	{
		return onPopulate;
	}

	public void setOnPopulate(FragmentFactory.OnPopulate<GenericDialogFragment> onPopulate)
	{
		this.onPopulate = onPopulate;
	}
}
