/*
 * Serves the web view of a camera page. HTTP authentication is answered with credentials taken
 * from the camera's own URI, and each finished page is handed on to a listener such as
 * ResourceLoader. Credentials come from the URI's user info if present, or else from its "user"
 * and "pwd" query parameters. They are sent only to the camera's host.
 */
package com.evrorex.ui.builder.module.camera;

import android.net.Uri;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrorex.ui.framework.BaseActivity;

/**
 * Web view client of a camera page: answers the camera's HTTP authentication with the user and
 * password of the camera URL, and tells the listener when a page has loaded.
 */
public class CameraWebViewClient extends WebViewClient {

	/**
	 * Told of each loaded camera page or frame, with the web view that shows it.
	 */
	public interface OnResourceLoaded {
		void loaded(BaseActivity baseActivity, WebView webView, String url) throws Exception;
	}

	private final Uri cameraUri;
	private final OnResourceLoaded onResourceLoaded;

	public CameraWebViewClient(Uri cameraUri, OnResourceLoaded onResourceLoaded) {
		this.cameraUri = cameraUri;
		this.onResourceLoaded = onResourceLoaded;
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		String userInfo = cameraUri != null ? cameraUri.getUserInfo() : null;
		String user = cameraUri != null ? cameraUri.getQueryParameter("user") : null;
		String pwd = cameraUri != null ? cameraUri.getQueryParameter("pwd") : null;
		if (userInfo != null && userInfo.length() > 0) {
			int colon = userInfo.indexOf(':');
			user = colon >= 0 ? userInfo.substring(0, colon) : userInfo;
			// User info without a colon, such as "admin", gives an empty password.
			pwd = colon >= 0 ? userInfo.substring(colon + 1) : "";
		}
		// Credentials are offered only to a host equal to the camera's host, ignoring case. Any
		// other request gets WebViewClient's default handling.
		if (user != null && host != null && host.equalsIgnoreCase(cameraUri.getHost())) {
			handler.proceed(user, pwd != null ? pwd : "");
		} else {
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// The listener needs a BaseActivity, so a view whose context is anything else is not
		// reported.
		if (onResourceLoaded != null && view.getContext() instanceof BaseActivity) {
			try {
				onResourceLoaded.loaded((BaseActivity) view.getContext(), view, url);
			} catch (Exception ex) {
				// A failing listener is only logged, so page loading carries on.
				Log.e("CameraWebViewClient", ex.getMessage(), ex);
			}
		}
	}
}
