/*
 * Shows a form's results as HTML in a WebView. Without holo, build sets the detail layout and
 * fills it at once, with no fragment view and no listener; with holo it hands off to
 * ActionBarBuilder.triggerDetail. executeFormDetailBuilder finds its views in fragmentView when
 * one is given, otherwise in the activity. It then configures the WebView, fills the module's
 * template detail HTML with the current form results, and loads the result against the external
 * directory. The end-of-progress listener is called when the page finishes loading.
 */
package com.evrorex.ui.builder.module;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FormResults;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.JavaScriptInterface;
import com.evrorex.ui.helper.SurveyHelper;
import com.evrorex.ui.helper.WebViewHelper;

public class FormBuilder {
    private static FormBuilder instance = new FormBuilder();
    
    private FormBuilder() {
    }
    
    public static FormBuilder getInstance() {
        return instance;
    }
  
    public void build(BaseActivity baseActivity, RequestInfo requestInfo) throws ABSystemException {
    	if (!ActionBarBuilder.getInstance().isHolo()) {
	    	baseActivity.setContentView(R.layout.genericfeed_detail);
	    	executeFormDetailBuilder(baseActivity, null, requestInfo, null);
    	} else {
    		ActionBarBuilder.getInstance().triggerDetail(baseActivity);
    	}
	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void executeFormDetailBuilder(BaseActivity baseActivity, View fragmentView, RequestInfo requestInfo, final OnEndProgressCallBackListener endProgressCallBackListener) throws ABSystemException {
    	View v;
    	
    	// A null fragmentView means the views live in the activity's own layout.
    	if (fragmentView == null) {
            v = baseActivity.findViewById(R.id.background);
    	} else {
            v = fragmentView.findViewById(R.id.background);
    	}
        
        // Adjust background
        if (v != null) {
	        // setLayerType exists only from API 11. On older platforms the call throws a linkage
	        // error, which is a Throwable, so the catch swallows it and the background is still
	        // drawn.
	        try{
	            v.setLayerType(View.LAYER_TYPE_NONE, null);
		    } catch(Throwable t) {
	    	} 	        
	        
	        ModuleBuilder.drawBackground(v, baseActivity);
        }

		final Modules module = requestInfo.getModule();
		WebView webview;
		
    	if (fragmentView == null) {
		    webview = (WebView) baseActivity.findViewById(R.id.webview);
    	} else {
		    webview = (WebView) fragmentView.findViewById(R.id.webview);
    	}

		// Views are looked up without a null check, so the layout in use must contain a webview
		// with this id.
		webview.getSettings().setDatabaseEnabled(false);
		webview.setBackgroundColor(0);

	    webview.setWebChromeClient(new WebChromeClient() {
	    	 @Override
	    	 public void onProgressChanged(WebView view, int progress) {
             }
	    });

	    webview.clearView();

	    // The WebView's layer call is guarded both by an SDK check and by a catch of any
	    // Throwable.
	    if(Build.VERSION.SDK_INT >= 11) {
		    try{
		        webview.setLayerType(View.LAYER_TYPE_NONE, null);
		    } catch(Throwable t) {
		    }
	    }

	    ChromeBuilder.getInstance().build(baseActivity, module, SLNavigationLocation.detail, module.getTabTitle());

		// Page scripts can reach the JavaScriptInterface under the name "evrorex".
		webview.addJavascriptInterface( new JavaScriptInterface( baseActivity, webview ), "evrorex");
		
		webview.setWebViewClient( new ABWebViewClient(baseActivity, module, "", true) {
			@Override
	        public void onPageFinished( WebView view, String url ) {
				super.onPageFinished(view, url);
				
		    	// The listener fires on every finished page load, so it can run more than once if
		    	// the page navigates.
		    	if (endProgressCallBackListener != null) {
		    		endProgressCallBackListener.onProgressEnd();
		    	}
			}
		});

		webview.getSettings().setJavaScriptEnabled( true );
		webview.getSettings().setPluginState( WebSettings.PluginState.ON );
		webview.getSettings().setRenderPriority( WebSettings.RenderPriority.HIGH );
		// With LOAD_NO_CACHE and the explicit clear, each render fetches its resources again
		// rather than using cached copies.
		webview.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );
		WebViewHelper.clearCache(webview);
		
		// Render View
		String viewData = "";
		FormResults results = SurveyHelper.getFormFeedDataResults();
		TemplateParser templateParser = TemplateParser.getInstance();

		SLTemplateModel template = (SLTemplateModel) Session.getInstance().getConfig().getTemplates().get(module.getTemplateId());
		
		if (template != null) {
			// The parsed template goes through Html.fromHtml and toString. That turns its markup
			// into plain text with entities decoded, and that text is what the WebView loads.
			viewData = Html.fromHtml(templateParser.parse(template.getOptions().getDetailHtml(), results)).toString();
		}
		
		String path = "file://" + IOHelper.getExternalDirectory();
		webview.loadDataWithBaseURL(path, viewData, "text/html", "UTF-8", null);
		webview.invalidate();
		// Chrome is built a second time with the same arguments, after the load has started.
		ChromeBuilder.getInstance().build(baseActivity, module, SLNavigationLocation.detail, module.getTabTitle());
    }

	public static class FormNavigationFragment extends GenericNavigationFragment {
		@Override
		public void populate(Bundle savedInstanceState) throws ABSystemException {	
	    }
    }	
}
