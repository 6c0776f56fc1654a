/*
 * Stores two maps in shared preferences as JSON text, written and parsed with the shared mapper.
 * Clearing writes "", which read treats like a missing or unreadable entry and answers with an
 * empty LinkedHashMap. LinkedHashMap keeps the keys in their stored order.
 */
package com.evrorex.service.util;

import android.util.Log;

import com.evrorex.service.config.transfer.FeedStoryModel;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The signed-in user's data kept in shared preferences as JSON: the user preferences the
 * server hands over (character ids and the like) and the settings of the selected character.
 * The maps returned are never null.
 */
public class UserHelper {
	public static final String USER_PREFERENCES = "user_preferences";
	public static final String CHAR_SETTINGS = "char_settings";

	public static Map<String, Object> getUserPreferences() {
		return read(USER_PREFERENCES);
	}

	public static void removeUserPreference() {
		IOHelper.writeSharedPreferences(USER_PREFERENCES, "");
	}

	public static Map<String, Object> getCharSettings() {
		return read(CHAR_SETTINGS);
	}

	/**
	 * Keeps the data of the chosen character story as the character settings.
	 */
	@SuppressWarnings("unchecked")
	public static void saveCharSettings(FeedStoryModel story) {
		// A null story or null data leaves the earlier settings untouched.
		if (story != null && story.getData() != null) {
			write(CHAR_SETTINGS, new LinkedHashMap<String, Object>(story.getData()));
		}
	}

	public static void removeCharSettings() {
		IOHelper.writeSharedPreferences(CHAR_SETTINGS, "");
	}

	private static Map<String, Object> read(String key) {
		String data = IOHelper.getSharedPreferences(key, "");
		if (data != null && data.trim().length() > 0) {
			try {
				return ParserHelper.getObjectMapper().readValue(data, new TypeReference<LinkedHashMap<String, Object>>() {
				});
			} catch (Exception e) {
				// The unreadable text is left in storage; each read logs and returns an empty map
				// until it is overwritten.
				Log.e("UserHelper", "Cannot read " + key, e);
			}
		}
		return new LinkedHashMap<String, Object>();
	}

	private static void write(String key, Map<String, Object> data) {
		try {
			IOHelper.writeSharedPreferences(key, ParserHelper.getObjectMapper().writeValueAsString(data));
		} catch (Exception e) {
			// A failed write is only logged; the caller is not told and the old value stays.
			Log.e("UserHelper", "Cannot write " + key, e);
		}
	}
}
