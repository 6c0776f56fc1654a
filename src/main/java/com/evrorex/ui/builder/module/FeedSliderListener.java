/*
 * Looks up the story's module by the route id stored in its data under ROUTE_ID. It then records
 * the story as current in the Session and requests that module's detail screen for it.
 */
package com.evrorex.ui.builder.module;

import android.view.View;

import com.evrorex.service.config.FeedSliderAsyncTask;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;

/**
 * A tap on a feed slider story: opens the story as a detail of the module it came from.
 */
public class FeedSliderListener implements View.OnClickListener {

	private BaseActivity baseActivity;
	private FeedStoryModel story;

	public FeedSliderListener(BaseActivity baseActivity, FeedStoryModel story) {
		this.baseActivity = baseActivity;
		this.story = story;
	}

	@Override
	public void onClick(View v) {
		Modules module = Session.getInstance().getModuleByRouteId((String) this.story.getData().get(FeedSliderAsyncTask.ROUTE_ID));
		// A story whose route id matches no module is ignored, and the session's current story
		// stays unchanged.
		if (module == null) {
			return;
		}
		// The Session is updated before the request, so anything the request reads from the
		// Session already holds this story and index.
		Session.getInstance().setCurrentStory(this.story.getIndex(), this.story);
		RequestProcessor.getInstance().request(this.baseActivity, new RequestInfo(module, SLNavigationLocation.detail, this.story.getIndex(), this.story));
	}
}
