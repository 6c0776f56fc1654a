/*
 * Finds one story in a module's feed and opens it in the detail view. onPreExecute shows a modal
 * progress dialog, and doInBackground fetches the feed named by the request's module, parsing it
 * through the module's template when one is configured. onPostExecute matches the request's key
 * and value against the stories and records the match in the session. It then dismisses the dialog
 * and, only on a match, re-sends the request to RequestProcessor with a detail location.
 */
package com.evrorex.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.Gravity;

import com.evrorex.R;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.service.util.parser.StoryParser;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.DataHelper;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ConfigHelper;

import io.vov.vitamio.utils.Log;

public class StoryLookupAsyncTask extends InlineAsyncTask {
	
	private Activity baseActivity;
	
	/**
	 * Built on the first onPreExecute and reused after that; Holo action bars get the default
	 * dialog style.
	 */
	private ProgressDialog progressDialog;

	private RequestInfo requestInfo;
	
	public static final String KEY_UNIVERSE = "universeItemId";
	public static final String KEY_GOTO = "goto";
	public static final String VALUE_SINGLEVIEW = "singleview";
	
	@Override
	protected void onPreExecute() {
		// Any failure building or showing the dialog is swallowed, so the lookup still runs
		// without it.
		try{
			if (progressDialog == null) {
				if(ActionBarBuilder.getInstance().isHolo()) {
					progressDialog = new ProgressDialog(baseActivity);
				} else {
					progressDialog = new ProgressDialog(baseActivity, R.style.ProgressDialogStyle);
				}			
				progressDialog.setTitle(ConfigHelper.localize("working_prompt_message"));
				progressDialog.setMessage(ConfigHelper.localize("loading_message"));
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(true);
				progressDialog.getWindow().setGravity(Gravity.CENTER);
			}
			progressDialog.show();
		}catch(Throwable t){}
	}
	
	public StoryLookupAsyncTask(Activity activity, RequestInfo requestInfo) {
		super();
		this.baseActivity = activity;
		this.requestInfo = requestInfo;
		
		
		
	}

	/**
	 * Stories are tested in order and the first match wins; its position is stored in the session
	 * with it. goto=singleview takes the first story, and universeItemId compares the value with
	 * the story's item id string. Any other key, or a universeItemId story with an empty
	 * identifier, compares the value with the story data at that key path. Comparisons ignore
	 * case. With no match, or a null feed, key or value, the dialog closes and nothing else
	 * happens.
	 */
	@Override
	protected void onPostExecute(Object result) {
		
		FeedInfo feedInfo = (FeedInfo)result;
		
		boolean found = false;
		if(feedInfo != null && requestInfo.getKeyName() != null && requestInfo.getKeyValue() != null) {
			int index = 0;
			for(FeedStoryModel story:  feedInfo.getStories()) {
				
				if(KEY_GOTO.equalsIgnoreCase(requestInfo.getKeyName()) && VALUE_SINGLEVIEW.equalsIgnoreCase(requestInfo.getKeyValue())) {
					Session.getInstance().setCurrentStory(index, story);
					found = true;
					break;
				} else if(KEY_UNIVERSE.equalsIgnoreCase(requestInfo.getKeyName()) && !ConvertHelper.isEmpty(story.getIdentifier())
						&& requestInfo.getKeyValue().equalsIgnoreCase(AnalyticsHelper.getItemIdString(story.getIdentifier()))) {
					Session.getInstance().setCurrentStory(index, story);
					found = true;
					break;
				} else if(requestInfo.getKeyValue().equalsIgnoreCase(DataHelper.getNestedValue(story.getData(), requestInfo.getKeyName()))) {
					Session.getInstance().setCurrentStory(index, story);
					found = true;
					break;
				}
				index++;
			}	
		}
		if(progressDialog != null) {
			try{
				progressDialog.dismiss();
			}catch(Throwable t){}
			
		}
		if(found) {
			requestInfo.setNavLocation(SLNavigationLocation.detail);
			RequestProcessor.getInstance().request(baseActivity, requestInfo);
			
		}
	}

	/**
	 * Errors are logged, not thrown. The result is then the empty FeedInfo, or the fetched but
	 * unparsed feed if only the template step failed, and onPostExecute simply finds no match.
	 */
	@Override
	protected Object doInBackground(Void... params) {
		Modules module = requestInfo.getModule();
		
		CacheSettings cacheSettings = new CacheSettings(module.getCacheId(), module.getCacheTime());
		
		FeedInfo feedInfo = new FeedInfo();
		
		try {
			feedInfo = ConfigService.getInstance().getFeed(baseActivity, module.getFeedUrl(), module.getCacheId(), module.getFeedFormat(), 
					cacheSettings, false,
					module.getFeedElementPath(), null);
		
						    
			// A template id above zero selects a template from config; here the activity must be a
			// BaseActivity, or the cast throws and the catch below logs it.
			if(module.getTemplateId() > 0) {
				SLTemplateModel templateModel = (SLTemplateModel) Session.getInstance().getConfig().getTemplates().get(module.getTemplateId());
				if(templateModel != null) {	     
					feedInfo = StoryParser.getStories(module, feedInfo, templateModel, (BaseActivity)baseActivity);
				}
			}
						
			
		} catch(Exception ex) {
			Log.e("StoryLookupAsyncTask", ex.getMessage(), ex);
		}
		
		return feedInfo;
	}

}
