/*
 * Static helpers for WebViews that show rendered story HTML, sharing no state and callable in any
 * order. One strips a WebView of its cache, history and saved form data and sets it to load
 * without cache. One builds a cache file name for a rendered story from its feed and template ids,
 * list position, search keyword and module type, plus a user id suffix when Session reports
 * isPs2App. One lets repeated long presses write the rendered HTML to external storage, but only
 * when a debug setting is present.
 */
package com.evrorex.ui.helper;

import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evrorex.service.config.FeedAsyncTask;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.UserHelper;
import com.evrorex.ui.framework.Session;

import java.io.File;
import java.util.Calendar;
import java.util.Map;

public class WebViewHelper {

	public static void clearCache(WebView webView) {
		// Kept in its own try so that a failure here, which is ignored, does not skip the history
		// and settings resets below.
		try {
			webView.clearCache(true);
		} catch (Throwable e) {

		}
		try {
			webView.clearHistory();
			webView.getSettings().setDatabaseEnabled(false);
			webView.getSettings().setSaveFormData(false);
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		} catch (Throwable t) {
			Log.e("clearCache", t.getMessage(), t);
		}
	}
	
	public static String getWebCacheKey(Modules module, FeedStoryModel story,
			int position) {
		SLModuleType moduleType = SLModuleType.unknown;
		try {
			// valueOf throws for any name that is not an SLModuleType constant; the exception is
			// swallowed, so the type stays unknown and still lands in the key.
			moduleType = SLModuleType.valueOf(module.getModuleType());
		} catch (Exception e) {

		}
		SLTemplateModel template = null;
		// Bookmarks take their template from the story itself; other modules use the configured
		// template, and a detail template id above zero replaces it.
		if(SLModuleType.bookmarks.equals(moduleType)) {
			template = BookmarkHelper.getStoryTemplate(story);
		} else {
			template = Session.getInstance().getConfig().getTemplates()
				.get(module.getTemplateId());
			if (module.getDetailTemplateId() > 0) {
				template = Session.getInstance().getConfig().getTemplates()
					.get(module.getDetailTemplateId());
			}
		}
		String userId = "";
		Map<String, Object> char_settings = UserHelper.getCharSettings();
		// The id goes after the hash so each user gets a separate, readable suffix: id 42 makes
		// the key end in "-42.html".
		if (Session.getInstance().isPs2App()
				&& char_settings.get("id") != null)
			userId = "-" + char_settings.get("id");
		String templateId = BookmarkHelper.getStoryId(template, story.getData());
		String keyword = "";
		if (module.getGenericDictionary().get(FeedAsyncTask.FEED_SEARCH_KEYWORD) != null) {
			keyword = ((String)module.getGenericDictionary().get(FeedAsyncTask.FEED_SEARCH_KEYWORD)).trim();
		}
		// The dash-joined parts are hashed as one string, with a double dash before the module
		// type, so any change in feed, template, position or keyword gives a different file name.
		String key = "htmlcache-"
				+ IOHelper.md5(story.getFeedId() + "-"
						+ module.getDetailFeedId() + "-"
						+ module.getDetailTemplateId() + "-"
						+ templateId
						+ "-" + position
						+ "-" + keyword
						+ "--" + moduleType.toString())
						+ userId + ".html";
		return key;
	}

	public static void prepareForPhysicalSave(WebView webView, final String finalData) {
		// Only the presence of the key is checked; its value is ignored.
		if (Session.getInstance().getConfig().getSettings()
				.getGenericDictionary().containsKey("templateDebugMode")) {
			webView.setOnLongClickListener(new View.OnLongClickListener() {
				private int count = 0;

				@Override
				public boolean onLongClick(View v) {
					// The old count is compared before the increment: presses one and two move it
					// to 1 and 2, press three sees 2 and saves, and the reset below makes every
					// third long press save.
					if (count++ == 2) {
						
				        File root = Environment.getExternalStorageDirectory();
				        
				        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				            try {
					            // The file sits in the external storage root and is named by the
					            // current time in milliseconds, so each save makes a new file.
					            File tempFile = new File(root, Calendar.getInstance().getTimeInMillis()+".htm");
					            IOHelper.writeStorage(tempFile.getAbsolutePath(), finalData);
					            NotificationHelper.longToast("Saved to "+ tempFile.getAbsolutePath());
				            }
				            catch (Exception ex) {
				            	NotificationHelper.shortToast(ex.getMessage());
				            }
				        }
				        else {
				        	NotificationHelper.shortToast("...");
				        }
						count = 0;
					}
					// Returning false leaves the long press unconsumed, so the WebView's own
					// long-press handling still runs.
					return false;
				}
			});
		}		
	}
}
