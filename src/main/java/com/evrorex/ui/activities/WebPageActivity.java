package com.evrorex.ui.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evrorex.iCamViewer.R;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.navigation.ModuleNavigator;
import com.evrorex.ui.framework.AppContext;
import com.evrorex.ui.tasks.DocumentTask;
import com.evrorex.ui.handlers.JavascriptBridge;
import com.evrorex.ui.helpers.WebViewHelper;
import com.evrorex.ui.views.ViewHelper;

/**
 * WebPageActivity shows a web page in a WebView.
 */
public class WebPageActivity extends BaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
		/* Get the URL for this web page */
		String urlInfo = null;
		Module moduleInfo = null;
		
		Bundle extras = getIntent().getExtras();
		
		if (extras != null)
		{
			urlInfo = (String) extras.get("urlInfo");
		}
		
		if (extras != null)
		{
			moduleInfo = (Module) extras.get("modulesInfo");
		}

		setContentView(R.layout.webpage);
		
		if (moduleInfo != null)
		{
			final WebPageActivity activity = this;
			final Module module = moduleInfo;
			runOnUiThread(new Runnable() {
				public void run()
				{
					ModuleNavigator.openModule(activity, module, SLNavigationLocation.detail, "");
				}});		
		}

		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		
		/* Enable plugins */
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		
		/* Raise the render priority */
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		/* Never use the cache */
		webView.getSettings().setCacheMode(2);
		
		WebViewHelper.configure(webView);
		
		/* Use a default chrome client */
		webView.setWebChromeClient(new WebChromeClient());
		
		if (urlInfo != null)
		{
			if ((urlInfo.contains("docs.google.com") == true) ||
			    (urlInfo.contains(".pdf") == true))
			{
				/* Documents are handled by a separate task */
				DocumentTask task = new DocumentTask(this, urlInfo, null, null);
				task.execute(new Void[]{});
			}
			else
			{				
				/* Set the ViewHelper as the handler to use */
				Boolean showIntroBanner = false;
				webView.setWebViewClient(new ViewHelper(this, showIntroBanner));
			}
			
			String interfaceName = AppContext.getInstance().getContext().getResources().getString(R.string.javascript_interface_name);
			webView.addJavascriptInterface(new JavascriptBridge(this, webView), interfaceName);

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
				webView.goBack();
				return false;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}	
}
