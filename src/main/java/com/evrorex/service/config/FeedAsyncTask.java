/*
 * Runs a feed load for one module off the UI thread. doInBackground fetches through
 * ConfigService.getFeed and records the raw result in Session. It then maps the feed through the
 * module's template with StoryParser.getStories and records that result too. onPostExecute shows a
 * toast on failure, hands the result to GenericFeedListBuilder and finally ends the progress
 * through BaseAsyncTask.
 */
package com.evrorex.service.config;

import android.util.Log;
import android.view.View;

import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLFeedFormat;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.parser.StoryParser;
import com.evrorex.ui.builder.module.GenericFeedListBuilder;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.NotificationHelper;

/**
 * Loads a module's feed (through the cache unless forceRefresh), maps its stories through the
 * module's template and hands the result to GenericFeedListBuilder.callBack.
 */
public class FeedAsyncTask extends BaseAsyncTask {

	/** genericDictionary key of a search module's URL template ({{query}}, {{coords}}). */
	public static final String FEED_SEARCH_URL = "feedSearchUrl";
	/** genericDictionary key where the last search keyword is kept (hex-encoded). */
	public static final String FEED_SEARCH_KEYWORD = "feedSearchKeyword";
	/** genericDictionary key: "true" lower-cases the search input. */
	public static final String FORCE_LOWERCASE = "forceLowercase";

	private Modules module;
	private SLNavigationLocation navLocation;
	private String url;
	private SLFeedFormat feedFormat;
	private CacheSettings cacheSettings;
	private boolean forceRefresh;
	private View parent;
	/**
	 * Set only on the worker thread and read in onPostExecute after the work has finished.
	 */
	private String error;

	public FeedAsyncTask(BaseActivity baseActivity, Modules module, SLNavigationLocation navLocation, String url, SLFeedFormat feedFormat,
			CacheSettings cacheSettings, boolean forceRefresh, OnEndProgressCallBackListener endProgressCallBackListener, View parent) {
		super(baseActivity, endProgressCallBackListener);
		this.module = module;
		this.navLocation = navLocation;
		this.url = url;
		this.feedFormat = feedFormat;
		this.cacheSettings = cacheSettings;
		this.forceRefresh = forceRefresh;
		this.parent = parent;
	}

	@Override
	protected FeedInfo doInBackground(Object... params) {
		FeedInfo feedInfo = new FeedInfo();
		try {
			// cacheSettings must not be null here. Its cache id names the feed both for the cache
			// file and for the config lookup, since no feed model is passed.
			feedInfo = ConfigService.getInstance().getFeed(getBaseActivity(), this.url, this.cacheSettings.getCacheId(), this.feedFormat,
					this.cacheSettings, this.forceRefresh, this.module.getFeedElementPath(), null);
			SLTemplateModel templateModel = Session.getInstance().getConfig().getTemplates().get(this.module.getTemplateId());
			// The unmapped feed is stored before template mapping, so Session keeps both forms.
			Session.getInstance().setUnfilteredFeedInfo(feedInfo);
			feedInfo = StoryParser.getStories(this.module, feedInfo, templateModel, getBaseActivity());
		} catch (Exception e) {
			Log.e("FeedAsyncTask", "" + e.getMessage(), e);
			this.error = e.getMessage();
			feedInfo = new FeedInfo();
		}
		Session.getInstance().setFeedInfo(feedInfo);
		return feedInfo;
	}

	@Override
	protected void onPostExecute(FeedInfo feedInfo) {
		if (this.error != null) {
			NotificationHelper.longToast(ConfigHelper.localize("technical_difficulties_message"));
		}
		// The builder is called before super.onPostExecute, so the list is built while the dialog
		// is still up, and the listener hears of the end afterwards.
		GenericFeedListBuilder.getInstance().callBack(getBaseActivity(), this.module, this.navLocation, feedInfo, this.url, this.cacheSettings, this.parent);
		// This is the no-argument BaseAsyncTask method, which closes the dialog and notifies the
		// listener.
		super.onPostExecute();
	}
}
