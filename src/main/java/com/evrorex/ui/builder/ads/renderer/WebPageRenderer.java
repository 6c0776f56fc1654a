/*
 * Puts a newly created web view into the container and loads the unit's unitId as a URL. The
 * anonymous WebViewClient turns the page's load events into delegate calls. Its failed flag links
 * two of those callbacks: once the main frame has failed, the later onPageFinished no longer
 * reports success. The delegate therefore hears one outcome even when an error is followed by a
 * finish.
 */
package com.evrorex.ui.builder.ads.renderer;

import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrorex.service.config.transfer.AdUnit;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.builder.ads.AdEventDelegate;
import com.evrorex.ui.builder.ads.AdRenderer;
import com.evrorex.ui.builder.module.ActionHandler;
import com.evrorex.ui.framework.BaseActivity;

/**
 * The app's own web page ad: a web view showing the page at the unit's unitId. It reports success
 * once the page has loaded and a failure when it cannot load; a tap on a link in the page reports
 * a click, closes the ad and runs the unit's actionUrl, or the link itself when the unit has none.
 */
public class WebPageRenderer implements AdRenderer {

	/**
	 * Height of a banner page in dp.
	 */
	private static final int BANNER_HEIGHT = 50;

	@Override
	public void render(final BaseActivity baseActivity, ViewGroup container, final AdZone adZone, final AdUnit adUnit, final AdEventDelegate delegate) {
		// A missing container, unit or unitId leaves nothing to show, so the delegate gets failure
		// and no view is added.
		if (container == null || adUnit == null || ConvertHelper.isEmpty(adUnit.getUnitId())) {
			if (delegate != null) {
				delegate.failure();
			}
			return;
		}

		WebView webView = new WebView(baseActivity);
		webView.setBackgroundColor(Color.TRANSPARENT);
		// Interstitial zones fill the container. Banners get BANNER_HEIGHT in dp, converted to
		// pixels for this activity by ConvertHelper.pixelsFromDip.
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ImageRenderer.isInterstitial(adZone) ? ViewGroup.LayoutParams.MATCH_PARENT : ConvertHelper.pixelsFromDip(BANNER_HEIGHT, baseActivity)));
		webView.setWebViewClient(new WebViewClient() {
			private boolean failed = false;

			@Override
			public void onPageFinished(WebView view, String url) {
				if (!failed && delegate != null) {
					delegate.success(ImageRenderer.isInterstitial(adZone));
				}
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Errors of sub-resources such as images are ignored. Only a main-frame error
				// fails the ad, and only the first one is reported.
				if (request.isForMainFrame() && !failed) {
					failed = true;
					if (delegate != null) {
						delegate.failure();
					}
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Navigations without a user gesture, such as redirects or script loads, return
				// false so the web view follows them in place.
				if (!request.hasGesture()) {
					return false;
				}
				if (delegate != null) {
					delegate.click();
					delegate.dismiss();
				}
				// With an empty actionUrl the tapped link itself becomes the action. Returning
				// true stops the web view from loading it.
				String action = ConvertHelper.isEmpty(adUnit.getActionUrl()) ? request.getUrl().toString() : adUnit.getActionUrl();
				ActionHandler.getInstance().handleAction(baseActivity, null, ImageRenderer.toAction(action));
				return true;
			}
		});

		container.removeAllViews();
		container.addView(webView);
		webView.loadUrl(adUnit.getUnitId());
	}
}
