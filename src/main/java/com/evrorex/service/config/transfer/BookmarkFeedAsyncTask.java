/*
 * Builds, off the UI thread, one story list for bookmarks or notes of the given type and hands it
 * to BookmarkFeedListBuilder when done. doInBackground first walks every configured feed and, for
 * each feed with at least one bookmark of this type, loads that feed through ConfigService and
 * keeps only the bookmarked stories. It then adds a made-up story for each bookmark of this type
 * whose feed id is "_notes". Errors are logged rather than thrown, so a partial or empty FeedInfo
 * still reaches onPostExecute.
 */
package com.evrorex.service.config.transfer;

import android.util.Log;
import android.view.View;

import com.evrorex.service.config.BaseAsyncTask;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.builder.module.BookmarkFeedListBuilder;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ConfigHelper;
import com.splunk.mint.Mint;

import java.util.List;

public class BookmarkFeedAsyncTask extends BaseAsyncTask {

	private String statusMessage = "";
	private  BookmarkType type = BookmarkType.bookmark;
	private Modules modules;
	private View parent;
	private SLNavigationLocation navLocation;

	
	public BookmarkFeedAsyncTask(BaseActivity baseActivity, Modules parent,
			SLNavigationLocation navLocation, BookmarkType type,
			OnEndProgressCallBackListener listener,
			View layout) {
		super(baseActivity, listener);
		modules = parent;
		// Localized once here; getStatusMessage returns this text unchanged.
		statusMessage = ConfigHelper.localize("loading_message");
		this.type = type;
		this.parent = layout;
		this.navLocation = navLocation;
	}



	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}


	
	@Override
	protected FeedInfo doInBackground(Object... params) {
		// Created before the try, so a non-null FeedInfo is returned even when loading fails
		// partway, and stories gathered before the failure are kept.
		FeedInfo feedInfo = null;
		feedInfo = new FeedInfo();

		try
		{
			
			List<Bookmark> bookmarks = BookmarkHelper.getBookmarks(getBaseActivity());
			for (SLFeedModel feed:Session.getInstance().getConfig().getFeeds().values())
			{
				boolean hasBookmarks = false;
				// One bookmark with the same feed id, compared ignoring case, and the same type is
				// enough to make the feed worth loading.
				for ( Bookmark b:bookmarks)
				{
					if (b.getFeedId().equalsIgnoreCase(feed.getFeedId()) && this.type.equals(b.getType()))
					{
						hasBookmarks = true;
						break;
					}
				}
				
				if (hasBookmarks)
				{
					CacheSettings settings = new CacheSettings(feed.getFeedId(), feed.getCacheTime());
					
					// notes are always fetched fresh
					boolean forceRefresh = this.type==BookmarkType.note;
					
					FeedInfo currentFeedInfo = ConfigService.getInstance().getFeed(getBaseActivity(), feed.getUrl(), feed.getFeedId(), feed.getFormat(), settings, forceRefresh, feed.getElementPath(), null);
					//filter
					try
					{
						feedInfo.getStories().addAll(BookmarkHelper.filterStories(this.getBaseActivity(), bookmarks, feed, currentFeedInfo, this.type));
					}
					catch (Exception e)
					{
						try
						{
							Mint.logException(e);
						}
						catch (Throwable t) { }
						Log.e("filterStories", e.getMessage(), e);
					}
				}
			} 
			
			// Notes are not tied to a configured feed, so they are turned into stories directly
			// from their saved text instead of being fetched.
			for (Bookmark b:bookmarks)
			{
				if (b.getType()== this.type && "_notes".equalsIgnoreCase(b.getFeedId()))
				{
					FeedStoryModel story = new FeedStoryModel();
					story.setData(new CompactMap<String, Object>());
					String note  =  IOHelper.getSharedPreferences("note_" + modules.getCacheId() + "_"+ b.getStoryIdentifier(), "");
					// Blank text shows as "(empty)". Text longer than 20 characters is cut to its
					// first 20 plus "...", so a 25-character note becomes 20 characters followed
					// by "...".
					if (note ==null || note.trim().length()==0)
					{
						note = "(empty)";
					}
					else if (note.length()>20)
					{
						note = note.substring(0, 20) + "...";
					}
					story.getData().put("title", note);
					String uts = "";
					if (b.getDate()!=null)
					{
						// Milliseconds are divided down to whole seconds, so a getTime() of
						// 1234567 gives "1234". A bookmark without a date keeps an empty string.
						uts = String.valueOf((b.getDate().getTime()/1000));	
					}

					story.getData().put("uts", uts);
					story.getData().put("date", b.getDate());
					// An empty feed id together with the "notes" content type marks this story as
					// a note rather than a story from a feed.
					story.getData().put(BookmarkHelper.FEED_ID, "");
					story.getData().put(BookmarkHelper.CONTENT_TYPE, "notes");
					story.getData().put(BookmarkHelper.TEMPLATE_ID, ""+ modules.getTemplateId());
					story.getData().put(BookmarkHelper.STORY_ID, b.getStoryIdentifier());
					feedInfo.getStories().add(story);
				}
			}
			

		}
		catch (Throwable t)
		{
			// The reporting call has its own try, so a failure while reporting is swallowed and
			// the method still returns feedInfo.
			try
			{
				Mint.logException((Exception) t);
			}
			catch (Throwable t2) { }
			Log.e("BookmarkFeedAsyncTask", t.getMessage());
		}
		return feedInfo;
	}
	
	
	@Override
	protected void onPostExecute(FeedInfo result) {
		super.onPostExecute();
		// The result travels with the same modules, navLocation and layout view given to the
		// constructor.
		BookmarkFeedListBuilder.getInstance().callBack(getBaseActivity(), modules, navLocation, result, this.parent);
	}


	@Override
	public String getStatusMessage() {
		return statusMessage;
	}

}
