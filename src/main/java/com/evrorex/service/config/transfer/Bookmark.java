/*
 * Describes one stored bookmark and converts it to and from BookmarkInfo, the form exchanged with
 * the sync server. getBookmarkInfo drops the local-only fields: unique id, feed id, type, deleted
 * flag and story. fromBookmarkInfo rebuilds a bookmark from the shared fields, leaving the unique
 * id unset and the story empty.
 */
package com.evrorex.service.config.transfer;

import com.evrorex.service.util.BookmarkType;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;
import java.util.UUID;

/**
 * One entry of the bookmark store, kept as a JSON list in the "bookmarks" preference. A story is
 * found again by feed id and story identifier; feed search bookmarks and cameras keep the story.
 */
public class Bookmark {

	/**
	 * Null until getUniqueId first runs.
	 */
	private String uniqueId;
	private String feedId;
	private String storyIdentifier;
	private BookmarkType type;
	private Date date;
	private boolean deleted;
	private String contentType;
	private int templateId;
	/**
	 * Defaults to an empty story, so getStory returns null only after setStory is given null.
	 */
	private FeedStoryModel story = new FeedStoryModel();

	/**
	 * Made once and stored with the bookmark, so it stays the same after a reload.
	 */
	public String getUniqueId() {
		// Calling this getter changes the object: the first call on a bookmark without an id
		// creates and keeps a random UUID string, including when a serializer makes that call.
		if (uniqueId == null) {
			uniqueId = UUID.randomUUID().toString();
		}
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getFeedId() {
		return feedId;
	}

	public void setFeedId(String feedId) {
		this.feedId = feedId;
	}

	public String getStoryIdentifier() {
		return storyIdentifier;
	}

	public void setStoryIdentifier(String storyIdentifier) {
		this.storyIdentifier = storyIdentifier;
	}

	public BookmarkType getType() {
		return type;
	}

	public void setType(BookmarkType type) {
		this.type = type;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public int getTemplateId() {
		return templateId;
	}

	public void setTemplateId(int templateId) {
		this.templateId = templateId;
	}

	public FeedStoryModel getStory() {
		return story;
	}

	public void setStory(FeedStoryModel story) {
		this.story = story;
	}

	/**
	 * Jackson ignores this getter, so no bookmarkInfo property appears in the stored JSON.
	 */
	@JsonIgnore
	public BookmarkInfo getBookmarkInfo() {
		BookmarkInfo info = new BookmarkInfo();
		info.setContentType(contentType);
		info.setStoryIdentifier(storyIdentifier);
		info.setTemplateId(templateId);
		info.setDate(date);
		return info;
	}

	/**
	 * A bookmark of type bookmark for a story that the sync server sent; the feed id is set by the
	 * caller from the content type.
	 */
	public static Bookmark fromBookmarkInfo(BookmarkInfo info) {
		// The type is set to bookmark and the deleted flag to false, whatever the info holds; the
		// unique id stays null until it is first asked for.
		Bookmark bookmark = new Bookmark();
		bookmark.setType(BookmarkType.bookmark);
		bookmark.setDeleted(false);
		bookmark.setContentType(info.getContentType());
		bookmark.setStoryIdentifier(info.getStoryIdentifier());
		bookmark.setTemplateId(info.getTemplateId());
		bookmark.setDate(info.getDate());
		return bookmark;
	}
}
