/*
 * Stores a list of CookieInfo records as JSON in shared preferences under the COOKIES key, through
 * one eagerly created instance. Each method acts only while Session reports isPs2App or
 * JoomlaHelper.isJoomla() is true; otherwise getCookies returns a new empty list and save or
 * delete do nothing.
 */
package com.evrorex.service.util;

import android.util.Log;

import com.evrorex.service.config.transfer.CookieInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.JoomlaHelper;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;

public class CookieHelper {
	static public final String COOKIES = "ALL_COOKIES";

	private static CookieHelper instance = new CookieHelper();

	public static CookieHelper getInstance() {
		return instance;
	}

	private CookieHelper() {
	}

	public void deleteCookies() {
		if (Session.getInstance().isPs2App() || JoomlaHelper.isJoomla()) {
			ArrayList<CookieInfo> cookiesToSave = new ArrayList<CookieInfo>();
			// The store is cleared and an empty list is persisted, so a later getCookies returns
			// no cookies.
			HttpClientHelper.getCookieStore().clear();
			saveCookies(cookiesToSave);
			HttpClientHelper.getCookieStore().clear();
		}
	}

	public ArrayList<CookieInfo> getCookies() {
		ArrayList<CookieInfo> result;

		if (Session.getInstance().isPs2App() || JoomlaHelper.isJoomla()) {
			final String cookieData = IOHelper.getSharedPreferences(COOKIES, "");
			result = new ArrayList<CookieInfo>();

			try {
				result = ParserHelper.getObjectMapper().readValue(cookieData, new TypeReference<ArrayList<CookieInfo>>() {
				});
			} catch (Throwable t) {
				Log.e("CookieHelper", "Cannot deserialize cookies.");
				saveCookies(new ArrayList<CookieInfo>());
			}
		} else {
			result = new ArrayList<CookieInfo>();
		}
		return result;
	}

	public void saveCookies(ArrayList<CookieInfo> cookies) {
		if (Session.getInstance().isPs2App() || JoomlaHelper.isJoomla()) {
			String cookieData = "";
			try {
				cookieData = ParserHelper.getObjectMapper().writeValueAsString(cookies);
			} catch (Exception ignored) {
			}

			// If serialization fails, the stored value is still overwritten, with an empty string.
			IOHelper.writeSharedPreferences(COOKIES, cookieData);
		}
	}
}
