/*
 * Shows a video recorder screen: a pad of channel buttons above a web view that loads one channel
 * at a time. build shows the layout, and then show fills it and loads channel 1. Each button
 * release calls showChannel. showChannel builds a fresh map from the module's generic dictionary
 * plus the channel number, and fills the "viewtronUrl" template from that map. The module's
 * dictionary is read on every call and is never written.
 */
package com.evrorex.ui.builder.module;

import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrorex.R;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.viewtron.util.UIPresetAndChannelView;

import java.util.Map;

/**
 * Screen of a viewtron video recorder: a pad of channel buttons (UIPresetAndChannelView) and a
 * web view showing the chosen channel. The module's generic dictionary gives "viewtronUrl", a
 * template over the dictionary plus "channel" (1-based), and "channelCount" (default 16).
 */
public class ViewtronBuilder {

	private static ViewtronBuilder instance = new ViewtronBuilder();

	private ViewtronBuilder() {

	}

	public static ViewtronBuilder getInstance() {
		return instance;
	}

	public void build(final BaseActivity baseActivity, RequestInfo requestInfo) throws ABSystemException {
		final Modules module = requestInfo.getModule();
		ActionBarBuilder.getInstance().showDetailLayout(baseActivity, requestInfo, R.layout.viewtron, new Runnable() {
			@Override
			public void run() {
				show(baseActivity, module);
			}
		});
	}

	/**
	 * Fills the recorder layout shown: the channel pad, and the first channel in the web view.
	 */
	void show(BaseActivity baseActivity, final Modules module) {
		final WebView webView = (WebView) baseActivity.findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Caching is off, so loading the same channel URL again fetches it anew rather than
		// reusing a stored copy.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// With a WebViewClient set, links and redirects open inside this web view rather than in
		// another app.
		webView.setWebViewClient(new WebViewClient());

		UIPresetAndChannelView channelView = new UIPresetAndChannelView(baseActivity, false, new UIPresetAndChannelView.ChannelViewListener() {
			@Override
			public void OnChannelButton_Down(int iChannelIndex) {
			}

			@Override
			public void OnChannelButton_Up(int iChannelIndex) {
				// The pad reports 0-based indexes and the URL uses 1-based channels, so the third
				// button (index 2) loads channel 3.
				showChannel(webView, module, iChannelIndex + 1);
			}
		});
		// A missing dictionary or a missing "channelCount" key gives null here, which gives the
		// default of 16 buttons.
		Object channelCount = module.getGenericDictionary() != null ? module.getGenericDictionary().get("channelCount") : null;
		channelView.SetChannelCount(ConvertHelper.stringToInt(channelCount != null ? channelCount.toString() : null, 16));
		((ViewGroup) baseActivity.findViewById(R.id.viewtron_pad)).addView(channelView);

		// Channel 1 is loaded as soon as the screen is shown, before any button is pressed.
		showChannel(webView, module, 1);
	}

	/**
	 * Loads the given channel (1-based) of the recorder into the web view.
	 */
	void showChannel(WebView webView, Modules module, int channel) {
		// The dictionary is copied so that the "channel" entry added below never lands in the
		// module's own map.
		Map<String, Object> data = new CompactMap<String, Object>();
		if (module.getGenericDictionary() != null) {
			data.putAll(module.getGenericDictionary());
		}
		// The channel is stored as a string, for example "3", for the template.
		data.put("channel", "" + channel);
		Object template = data.get("viewtronUrl");
		// Without a "viewtronUrl" template, nothing is loaded and the web view stays as it is.
		if (template != null) {
			webView.loadUrl(TemplateParser.getInstance().parse(template.toString(), data));
		}
	}
}
