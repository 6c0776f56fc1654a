/*
 * Detail fragment that shows a single feed story as a form. init records the story and its
 * position. populate publishes them to the session, then has FormBuilder build the form into this
 * fragment's view. refresh posts populate to the activity's handler instead of running it
 * directly.
 */
package com.evrorex.ui.fragments;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.util.Log;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.ui.builder.module.FormBuilder;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;

@TargetApi(11)
public class FormDetailFragment extends GenericDetailFragment
{
	private FeedStoryModel story = null;
	private int storyPosition = 0;
	
	public void init(Modules module, SLNavigationLocation navLocation,int layoutId, FeedStoryModel story, int storyPosition)
	{
		this.story = story;
		this.storyPosition = storyPosition;
		// The webview layout is requested here whatever layoutId argument is passed.
		super.init(module, navLocation, R.layout.webview);
	}
		
	public void refresh()
	{
		((BaseActivity)getActivity()).getHandler().post(
		new Runnable()
		{
			public void run()
			{
				try
				{
					// A null bundle is passed, since a refresh is not a restore from saved state.
					populate(null);
				}
				catch (ABSystemException e)
				{
					Log.e("refresh", e.getMessage(),e);
				}
			}
		});
	}

	@TargetApi(11)
	@Override
	public void populate(Bundle savedInstanceState) throws ABSystemException
	{
		try
		{
			// The session's current story is set before the builder runs.
			Session.getInstance().setCurrentStory(storyPosition,story);
			
			RequestInfo requestInfo = new RequestInfo();
			requestInfo.setModule(getModule());
			
			// The progress state from onCreateView ends only when the builder calls onProgressEnd.
			// Exceptions are caught and printed here, so reload's own catch, which would also end
			// progress, does not see them.
			FormBuilder.executeFormDetailBuilder((BaseActivity)getActivity(),getView(),requestInfo,
			new OnEndProgressCallBackListener()
			{
				@Override
				public void onProgressEnd()
				{
					endProgress();
				}	
			});	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
