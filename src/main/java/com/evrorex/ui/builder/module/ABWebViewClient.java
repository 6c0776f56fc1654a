/*
 * Decides for each link whether to load it or hand it to ActionHandler, and shows the page when
 * loading ends. The static offsets map is shared by every instance and every caller that saves or
 * reads a position, which is why each access is synchronized. getStoryKey reads the Session's
 * current module and story position. saveOffset and a restoring client must therefore run with the
 * same Session state to arrive at the same key.
 */
package com.evrorex.ui.builder.module;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.util.CompactMap;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;

/**
 * Web view client of the app's pages: links that are app actions (evrorex://, module://,
 * mailto:, tel: and the other forms ActionHandler supports) run as actions instead of loading;
 * a finished page is shown (callers hide the view while it loads) and, when restoreOffset is set,
 * scrolled back to where the reader left the story. Scroll offsets (of stories and of feed lists)
 * are kept here by key for the session.
 */
public class ABWebViewClient extends WebViewClient {

	private static final CompactMap<String, Integer> offsets = new CompactMap<String, Integer>();

	private BaseActivity baseActivity;
	private Modules module;
	private String title;
	private boolean restoreOffset;

	public ABWebViewClient(BaseActivity baseActivity, Modules module, String title, boolean restoreOffset) {
		this.baseActivity = baseActivity;
		this.module = module;
		this.title = title;
		this.restoreOffset = restoreOffset;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Any http, https or file: URL loads normally even if ActionHandler supports it. Only
		// other schemes that ActionHandler supports are diverted, and returning true cancels the
		// load.
		if (url != null && !url.startsWith("http") && !url.startsWith("file:") && ActionHandler.getInstance().isSupported(url)) {
			ActionHandler.getInstance().handleAction(this.baseActivity, this.module, url);
			return true;
		}
		return false;
	}

	@Override
	public void onPageFinished(final WebView view, String url) {
		super.onPageFinished(view, url);
		if (view == null) {
			return;
		}
		view.setVisibility(View.VISIBLE);
		if (this.restoreOffset) {
			final int offset = getOffset(getStoryKey());
			if (offset > 0) {
				// An offset of 0 means nothing was saved, so nothing is posted. Otherwise the
				// scroll runs 100 ms after onPageFinished through the view's message queue, not at
				// once.
				view.postDelayed(new Runnable() {
					public void run() {
						view.scrollTo(0, offset);
					}
				}, 100);
			}
		}
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The key of the current story's scroll offset: current module and story position.
	 */
	public static String getStoryKey() {
		Modules current = Session.getInstance().getCurrentModule();
		// Example: module id 7 at story position 3 gives "story_7_3". With no current module the
		// key is "story__3".
		return "story_" + ((current == null) ? "" : current.getModuleId()) + "_" + Session.getInstance().getStoryPosition();
	}

	public static void saveOffset(String key, int offset) {
		synchronized (offsets) {
			offsets.put(key, offset);
		}
	}

	/**
	 * The saved offset, 0 when none was saved.
	 */
	public static int getOffset(String key) {
		synchronized (offsets) {
			Integer offset = offsets.get(key);
			return (offset == null) ? 0 : offset;
		}
	}

	public static void clearOffsets() {
		synchronized (offsets) {
			offsets.clear();
		}
	}
}
