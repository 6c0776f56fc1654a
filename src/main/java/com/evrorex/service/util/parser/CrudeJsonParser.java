/*
 * Keeps offloaded feeds in memory in a single DatabaseHelper keyed by feed id. Each feed is
 * fetched through ConfigService on first use, and later calls either look up one story or filter
 * the stored stories. A failed fetch is not remembered, so the next call tries again.
 */
package com.evrorex.service.util.parser;

import android.util.Log;

import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.ui.framework.Session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps offloaded feeds (SLFeedModel.isOffloaded): large feeds that are read once and then
 * looked up by story id or filtered, instead of being handed around whole.
 */
public class CrudeJsonParser {

	public static class DatabaseHelper {

		private static final DatabaseHelper instance = new DatabaseHelper();

		/**
		 * Held for the life of the process; nothing shown here removes entries.
		 */
		private final Map<String, FeedInfo> feeds = new ConcurrentHashMap<String, FeedInfo>();

		public static DatabaseHelper getInstance() {
			return instance;
		}

		/**
		 * Keeps feedInfo as the stored copy of feed.
		 */
		public void store(SLFeedModel feed, FeedInfo feedInfo) {
			// Null arguments are ignored; a feed with no id cannot be stored.
			if (feed != null && feed.getFeedId() != null && feedInfo != null) {
				this.feeds.put(feed.getFeedId(), feedInfo);
			}
		}

		/**
		 * The data of the story whose id (or identifier) is value; null when there is none.
		 */
		public Map<String, Object> lookup(SLFeedModel feed, String value) {
			// feed and its id must be non-null, because load dereferences feed and
			// ConcurrentHashMap rejects null keys. The first story whose STORY_ID (as text) or
			// identifier equals value, ignoring case, wins; for example, an id of 42 matches "42".
			// A null value matches nothing.
			for (FeedStoryModel story : load(feed).getStories()) {
				Object id = story.getData().get(BookmarkHelper.STORY_ID);
				if ((id != null && ("" + id).equalsIgnoreCase(value)) || (story.getIdentifier() != null && story.getIdentifier().equalsIgnoreCase(value))) {
					return story.getData();
				}
			}
			return null;
		}

		/**
		 * The stored stories that pass a compiled filter (all of them for a null filter).
		 */
		public FeedInfo filterStories(SLFeedModel feed, String filter, int taggedFieldId) {
			// Filtering is delegated to StoryParser, over the stored or freshly loaded feed.
			return StoryParser.filterStories(load(feed), filter, taggedFieldId);
		}

		private FeedInfo load(SLFeedModel feed) {
			FeedInfo feedInfo = this.feeds.get(feed.getFeedId());
			// Two first calls at the same time may both fetch, and the later store wins.
			if (feedInfo == null) {
				try {
					feedInfo = ConfigService.getInstance().getFeed(Session.getInstance().getApplicationContext(), feed.getUrl(), feed.getFeedId(),
							feed.getFormat(), new CacheSettings(feed.getFeedId(), feed.getCacheTime()), false, feed.getElementPath(), feed);
				} catch (Exception e) {
					Log.e("CrudeJsonParser", "" + e.getMessage());
					// The empty FeedInfo is not stored, so the fetch is retried on the next call.
					return new FeedInfo();
				}
				store(feed, feedInfo);
			}
			return feedInfo;
		}
	}
}
