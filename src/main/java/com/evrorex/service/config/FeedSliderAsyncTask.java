/*
 * Fetches and parses the feeds behind one slider section on a background thread, merges their
 * stories into one FeedInfo, and hands it to FeedSliderBuilder on the UI thread. The constructor
 * only stores its arguments. doInBackground reads the module list from the group, resolves each
 * module through the Session singleton and fetches it through ConfigService. onPostExecute passes
 * the merged result on, together with the views and module it was given.
 */
package com.evrorex.service.config;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.feedslider.FeedSliderModule;
import com.evrorex.service.util.feedslider.FeedSliderModuleGroup;
import com.evrorex.service.util.parser.StoryParser;
import com.evrorex.ui.builder.module.FeedSliderBuilder;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.FeedUtil;

/**
 * Loads the feeds of one feed slider section: every switched-on module of the group in turn, up
 * to the group's maxItems stories in all. Each story carries its module's template id (an
 * Integer, as Config.templates is keyed) under "_template_id" and its module under "_route_id".
 */
public class FeedSliderAsyncTask extends AsyncTask<Object, Integer, FeedInfo> {

	/**
	 * Key under which doInBackground stores each story's route id in the story data; it is public
	 * so readers of that data can use the same key.
	 */
	public static final String ROUTE_ID = "_route_id";

	private BaseActivity baseActivity;
	private FeedSliderModuleGroup group;
	/**
	 * listView, module and parent are never read here; they are only passed on to
	 * FeedSliderBuilder.callBack when the task ends.
	 */
	private View listView;
	/**
	 * Passed to getFeed for every module of the group, so one refresh covers the whole section.
	 */
	private boolean forceRefresh;
	private Modules module;
	private View parent;

	public FeedSliderAsyncTask(BaseActivity baseActivity, FeedSliderModuleGroup group, View listView, boolean forceRefresh, Modules module, View parent) {
		this.baseActivity = baseActivity;
		this.group = group;
		this.listView = listView;
		this.forceRefresh = forceRefresh;
		this.module = module;
		this.parent = parent;
	}

	/**
	 * The params are ignored; all input comes from the constructor. Modules are visited in the
	 * group's order, so earlier modules fill the story cap first. Example: with maxItems 5, a
	 * first module of 3 stories and a second of 4, all 3 are kept and then 2 of the 4.
	 */
	@Override
	protected FeedInfo doInBackground(Object... params) {
		FeedInfo result = new FeedInfo();
		for (FeedSliderModule sliderModule : this.group.getModules()) {
			// Switched-off modules are skipped before any lookup or download.
			if (!sliderModule.isValue()) {
				continue;
			}
			Modules feedModule = Session.getInstance().getModuleByRouteId(sliderModule.getRouteId());
			// A route id that Session cannot resolve drops the module without a log line.
			if (feedModule == null) {
				continue;
			}
			try {
				FeedInfo feedInfo = ConfigService.getInstance().getFeed(this.baseActivity, feedModule.getFeedUrl(), feedModule.getCacheId(),
						FeedUtil.getFeedFormat(feedModule), new CacheSettings(feedModule.getCacheId(), feedModule.getCacheTime()),
						this.forceRefresh, feedModule.getFeedElementPath(), null);
				// The template found by the module's template id goes to StoryParser, which turns
				// the raw feed into story models.
				SLTemplateModel templateModel = Session.getInstance().getConfig().getTemplates().get(feedModule.getTemplateId());
				feedInfo = StoryParser.getStories(feedModule, feedInfo, templateModel, this.baseActivity);
				for (FeedStoryModel story : feedInfo.getStories()) {
					// A maxItems of 0 or less means no cap. The cap is checked per story, so once
					// it is reached, later modules are still fetched and parsed but add nothing.
					if (this.group.getMaxItems() > 0 && result.getStories().size() >= this.group.getMaxItems()) {
						break;
					}
					// Both tags are written into the story's own data map, so they stay with the
					// story wherever it is handed on.
					story.getData().put(BookmarkHelper.TEMPLATE_ID, Integer.valueOf(feedModule.getTemplateId()));
					story.getData().put(ROUTE_ID, feedModule.getRouteId());
					result.getStories().add(story);
				}
			} catch (Exception e) {
				// A failure in one module is logged and skipped; stories already added stay, and
				// the next module still loads. The concatenation turns a null message into the
				// text "null".
				Log.e("FeedSliderAsyncTask", "" + e.getMessage(), e);
			}
		}
		// Never null: with no usable module the result holds an empty story list.
		return result;
	}

	@Override
	protected void onPostExecute(FeedInfo feedInfo) {
		// Runs on the UI thread, so the builder may touch the views; it is called even when the
		// list is empty.
		FeedSliderBuilder.getInstance().callBack(this.baseActivity, feedInfo, this.listView, this.module, this.parent);
	}
}
