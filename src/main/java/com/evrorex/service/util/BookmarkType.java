package com.evrorex.service.util;

/**
 * Kinds of entries kept in the bookmark store (pref "bookmarks"): stories bookmarked by the user,
 * notes, custom map booths that were visited, and cameras of the camera viewer.
 */
public enum BookmarkType {
	bookmark,
	note,
	booth_visited,
	camera
}
