package com.evrorex.service.config.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of the bookmark sync server: the user's bookmarks as the server keeps them.
 */
public class SyncBookmarkList {

	private boolean success;
	private List<BookmarkInfo> bookmarks = new ArrayList<BookmarkInfo>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public List<BookmarkInfo> getBookmarks() {
		return bookmarks;
	}

	public void setBookmarks(List<BookmarkInfo> bookmarks) {
		this.bookmarks = bookmarks;
	}
}
