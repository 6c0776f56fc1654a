/*
 * Wraps a feed's story list and keeps it non-null.
 */
package com.evrorex.service.config.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * One loaded feed: its stories in feed order.
 */
public class FeedInfo {

	private List<FeedStoryModel> stories = new ArrayList<FeedStoryModel>();

	public List<FeedStoryModel> getStories() {
		return stories;
	}

	public void setStories(List<FeedStoryModel> stories) {
		// A null list is replaced with an empty one, so getStories can always be iterated.
		this.stories = (stories == null) ? new ArrayList<FeedStoryModel>() : stories;
	}

	/**
	 * The story at pos, or null when pos is outside the list.
	 */
	public FeedStoryModel getStory(int pos) {
		// Example: with 3 stories, pos 2 returns the last one, while pos 3 and pos -1 return null
		// instead of throwing.
		if (pos < 0 || pos >= stories.size()) {
			return null;
		}
		return stories.get(pos);
	}
}
