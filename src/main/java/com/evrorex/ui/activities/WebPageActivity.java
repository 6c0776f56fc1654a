/*
 * Reads a URL and an optional Modules object from the intent extras and sets up a
 * JavaScript-enabled, uncached WebView. If a module is present, a detail request for it is sent to
 * RequestProcessor. Google Docs and PDF URLs go to PdfDownloadAsyncTask; other URLs get an
 * ABWebViewClient and are loaded when they start with "http". The back key walks the WebView
 * history before falling through to normal activity handling.
 */
package com.evrorex.ui.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.builder.module.ABWebViewClient;
import com.evrorex.ui.builder.module.PdfDownloadAsyncTask;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.helper.JavaScriptInterface;
import com.evrorex.ui.helper.WebViewHelper;

/**
 * WebPageActivity shows a web page in a WebView.
 */
public class WebPageActivity extends BaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Must run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
		/* Get the URL for this web page */
		String urlInfo = null;
		Modules moduleInfo = null;
		
		Bundle extras = getIntent().getExtras();
		
		if (extras != null)
		{
			urlInfo = (String) extras.get("urlInfo");
		}
		
		if (extras != null)
		{
			moduleInfo = (Modules) extras.get("modulesInfo");
		}

		setContentView(R.layout.webpage);
		
		if (moduleInfo != null)
		{
			final WebPageActivity activity = this;
			final Modules module = moduleInfo;
			runOnUiThread(new Runnable() {
				public void run()
				{
					// onCreate already runs on the UI thread, so runOnUiThread runs this request
					// at once rather than posting it.
					RequestProcessor.getInstance().request(activity, new RequestInfo(module, SLNavigationLocation.detail));
				}});		
		}

		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		
		/* Enable plugins */
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		
		/* Raise the render priority */
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		/* Never use the cache */
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		// Clears anything cached earlier; the setting above only stops new cache use.
		WebViewHelper.clearCache(webView);
		
		/* Use a default chrome client */
		webView.setWebChromeClient(new WebChromeClient());
		
		if (urlInfo != null)
		{
			if ((urlInfo.contains("docs.google.com") == true) ||
			    (urlInfo.contains(".pdf") == true))
			{
				/* Documents are handled by a separate task */
				PdfDownloadAsyncTask task = new PdfDownloadAsyncTask(this, urlInfo, null);
				task.execute();
			}
			else
			{				
				/* Set the ViewHelper as the handler to use */
				webView.setWebViewClient(new ABWebViewClient(this, moduleInfo, "", false));
			}
			
			String interfaceName = getResources().getString(R.string.javascript_interface_name);
			// Added in both branches and before any load, under a name taken from resources, so
			// page scripts can reach it.
			webView.addJavascriptInterface(new JavaScriptInterface(this, webView), interfaceName);

			// indexOf == 0 means the URL starts with "http", which also covers "https".
			if (!urlInfo.endsWith(".pdf") && urlInfo.indexOf("http") == 0)
			{
				webView.loadUrl(urlInfo);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		WebView webView = (WebView) this.findViewById(R.id.webview);
		
		if (webView != null)
		{
			if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView.canGoBack() == true))
			{
				// Back steps through the web history first; only when there is none does the
				// activity's default back handling run.
				webView.goBack();
				return false;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}	
}
