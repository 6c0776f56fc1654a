/*
 * Resolves a feed module's format, letting a non-blank "feedFormat" string in the module's generic
 * dictionary override the module's own format field.
 */
package com.evrorex.ui.helper;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLFeedFormat;

public class FeedUtil {
	
	private final static String FEED_FORMAT = "feedFormat";
	
	public static SLFeedFormat getFeedFormat(final Modules feedModule) {
		SLFeedFormat feedFormat = feedModule.getFeedFormat();
		// The value is tried as an enum constant name in upper case, then in lower case. If
		// neither matches, the module's own format is kept.
		if (feedModule.getGenericDictionary().containsKey(FEED_FORMAT) && feedModule.getGenericDictionary().get(FEED_FORMAT) != null && ((String)feedModule.getGenericDictionary().get(FEED_FORMAT)).trim().length() > 0) {
			try {
				feedFormat = SLFeedFormat.valueOf(((String)feedModule.getGenericDictionary().get(FEED_FORMAT)).toUpperCase());
			} catch (Exception e1) {
				try {
					feedFormat = SLFeedFormat.valueOf(((String)feedModule.getGenericDictionary().get(FEED_FORMAT)).toLowerCase());
				} catch (Exception e2) {
					// do nothing, we'll use the default
				}
			}
		}
		return feedFormat;
	}

}
