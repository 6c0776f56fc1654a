/*
 * Carries the four fields that Bookmark.getBookmarkInfo copies out and Bookmark.fromBookmarkInfo
 * copies back.
 */
package com.evrorex.service.config.transfer;

import java.io.Serializable;
import java.util.Date;

/**
 * A bookmark as the sync server sees it: the story it points at by content type and identifier.
 * The feed id is local; it is found again from the content type when the server's list is merged.
 */
public class BookmarkInfo implements Serializable {

	private static final long serialVersionUID = 4171350935540621571L;

	private String contentType;
	private String storyIdentifier;
	/**
	 * 0 when the server sends no template id.
	 */
	private int templateId;
	/**
	 * May be null; it is copied to and from Bookmark unchanged.
	 */
	private Date date;

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getStoryIdentifier() {
		return storyIdentifier;
	}

	public void setStoryIdentifier(String storyIdentifier) {
		this.storyIdentifier = storyIdentifier;
	}

	public int getTemplateId() {
		return templateId;
	}

	public void setTemplateId(int templateId) {
		this.templateId = templateId;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
