/*
 * Links without a scheme are joined to global_api_base with exactly one slash between them.
 */
package com.evrorex;

import com.evrorex.ui.ABApplication;

/**
 * Link helper of the update check: a link the server gives relative to itself is made absolute
 * against the app's server (global_api_base).
 */
public class NotificationHelper {

	public static String resolveUrl(String url) {
		// Anything that starts with a letter, then letters, digits, plus, dot or dash, then a
		// colon, such as tel:123, counts as having a scheme.
		if (url == null || url.trim().length() == 0 || url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
			return url;
		}
		String base = ABApplication.getInstance().getString(R.string.global_api_base);
		return base.replaceAll("/+$", "") + "/" + url.replaceAll("^/+", "");
	}
}
