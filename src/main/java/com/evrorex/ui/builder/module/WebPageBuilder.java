package com.evrorex.ui.builder.module;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrorex.R;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.ABUrlEncoder;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.fragments.EmptyNavigationFragment;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.helper.JavaScriptInterface;
import com.evrorex.ui.helper.PdfHelper;
import com.evrorex.ui.helper.WebViewHelper;

import java.io.File;
import java.io.IOException;

/**
 * Generic process for Web Page
 * 
 */
public class WebPageBuilder 
{
    public static final String SUPPORT = "support://";
    public static final String CACHE = "cache://";
    /**
     * After this prefix the rest is used as the file name without stripping a query string, and
     * the HTML is not passed to prepareForPhysicalSave.
     */
    private static final String DOC_PATH = "docPath://";
    
    // Singleton
    private static WebPageBuilder instance = new WebPageBuilder();

    /**
     * Protected rather than private, so subclasses are possible; getInstance still returns the
     * single eager instance.
     */
    protected WebPageBuilder() 
    {
    }

    /**
     * Returns the instance created when the class loads, so it is never null.
     */
    public static WebPageBuilder getInstance() 
    {
        return instance;
    }

    /**
     * Non-holo builds synchronously with no progress listener; holo defers the work to a fragment
     * whose populate performs the same WebView setup.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void build(final BaseActivity baseActivity, final RequestInfo requestInfo) throws ABSystemException
    {
        final Modules module = requestInfo.getModule();
        
        if(!ActionBarBuilder.getInstance().isHolo())
        {
            baseActivity.setContentView(R.layout.webpage);
            executeWebPageBuilder(baseActivity, module, null);
        }
        else
        {
            // The dual-pane layout is set only when no navigation fragment exists yet, so an
            // existing navigation pane is kept.
            if(ActionBarBuilder.getInstance().getNavigationFragment(baseActivity) == null)
                baseActivity.setContentView(R.layout.dualpane);
            
            // Fragment creation is posted to the handler, so it runs on a later pass of the
            // message queue rather than inside this call.
            baseActivity.getHandler().post(new Runnable() 
            {
                public void run() 
                {
                    GenericDetailWebPageFragment genericDetailFragment = new GenericDetailWebPageFragment(); 
                    genericDetailFragment.init(module, requestInfo.getNavLocation(), R.layout.webview);
                    
                    // A top-level module (no parent) gets an empty navigation pane beside its
                    // detail; a child module is added as a detail only, together with the request
                    // info.
                    if (module.getParent() == null)
                        ActionBarBuilder.getInstance().addNavigationFragment(baseActivity, new EmptyNavigationFragment(), genericDetailFragment);
                    else
                        ActionBarBuilder.getInstance().addDetailFragment(baseActivity, genericDetailFragment, requestInfo); 
                }
            });
        }
    }
    
    /**
     * Detail fragment that shows the module's own feed URL.
     */
    public static class GenericDetailWebPageFragment extends GenericDetailFragment
    {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void populate(Bundle savedInstanceState) throws ABSystemException
        {
            if(PdfHelper.getInstance().isViewerSupported())
                setFullScreen(getModule().getFeedUrl().toLowerCase().endsWith(".pdf") && getModule().getFeedUrl().indexOf("http") == 0);
            // The listener lets the fragment clear its progress indicator when loading ends.
            WebPageBuilder.executeWebPageBuilder((BaseActivity)getActivity(), getModule(), new OnEndProgressCallBackListener()
            {
                public void onProgressEnd()
                {
                    endProgress();
                }
            });
        }
        
        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            // The module view event is logged here only when not in holo mode.
            if(!ActionBarBuilder.getInstance().isHolo())
                AnalyticsHelper.logModuledViewEvent(getActivity(), getModule());
            super.onActivityCreated(savedInstanceState);
        }
    }
    
    // This view is a wrapper to help link the generic detail fragment to the wrapped core WebPageBuilder
    public static class GenericWebPageDetailFragment extends GenericDetailFragment
    {
        /**
         * Both default to empty strings, so populate's string checks work even when the setters
         * were never called.
         */
        private String url = "";
        private String storyTitle = "";
        
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void populate(Bundle savedInstanceState) throws ABSystemException
        {
            if(PdfHelper.getInstance().isViewerSupported())
                setFullScreen(url.toLowerCase().endsWith(".pdf") && url.indexOf("http") == 0);
            // Uses the overload that takes an explicit URL and title instead of the module's feed
            // URL.
            WebPageBuilder.executeWebPageBuilder((BaseActivity)getActivity(), getModule(), url, storyTitle, new OnEndProgressCallBackListener()
            {
                public void onProgressEnd()
                {
                    endProgress();
                }
            });
        }
        
        public String getStoryTitle() 
        {
            return storyTitle;
        }
        public void setStoryTitle(String storyTitle) 
        {
            this.storyTitle = storyTitle;
        }
        public String getUrl() 
        {
            return url;
        }
        public void setUrl(String url) 
        {
            this.url = url;
        }
    }
    
    /**
     * Requires the current layout to hold an ABWebView with id webview; the cast fails for any
     * other view type.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void executeWebPageBuilder(final BaseActivity baseActivity, final Modules module, final OnEndProgressCallBackListener endProgressCallBackListener) throws ABSystemException
    {
        ChromeBuilder.getInstance().build(baseActivity, module, SLNavigationLocation.detail, module.getTabTitle());
        
        // Builds background
        View layout = baseActivity.findViewById(R.id.background);
        if (layout != null)
        {
            ModuleBuilder.drawBackground(layout, baseActivity);
        }
        
        final ABWebView webview = (ABWebView) baseActivity.findViewById(R.id.webview);
        
        // The view stays hidden until a page finishes; the viewer branch below makes it visible in
        // onPageFinished.
        webview.setVisibility(View.INVISIBLE);
                
        webview.setWebChromeClient(new WebChromeClient()
        {
            public void onProgressChanged(WebView view, int progress) 
            {
            }
        });
        
        // Exposes a bridge to page scripts under the name "evrorex".
        webview.addJavascriptInterface(new JavaScriptInterface(baseActivity, webview), "evrorex");
                
        // A substring match, so a feed URL with ".pdf" anywhere (even in its query) takes this
        // branch with zoom controls and a plain client.
        if(module.getFeedUrl().indexOf("docs.google.com") != -1 || module.getFeedUrl().indexOf(".pdf") != -1)
        {
            webview.getSettings().setBuiltInZoomControls(true);
            
            webview.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url) 
                {
                    super.onPageFinished(view, url);
                    view.setVisibility(View.VISIBLE);
                    
                    // In this branch the listener fires immediately, with no delay.
                    if(endProgressCallBackListener != null)
                        endProgressCallBackListener.onProgressEnd();
                }
            });
        }
        else
        {
            // The client is given the module's tab title and a true flag, unlike the story
            // overload, which passes the story title and false.
            webview.setWebViewClient(new ABWebViewClient(baseActivity, module, module.getTabTitle(), true)
            {
                @Override
                public void onPageFinished(WebView view, String url) 
                {
                    super.onPageFinished(view, url);
                    
                    // Adds longer delay to make sure it's truly done
                    if(endProgressCallBackListener != null)
                    {
                        // Progress ends 1000 ms after onPageFinished, not at the moment it is
                        // called.
                        baseActivity.getHandler().postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                endProgressCallBackListener.onProgressEnd();
                            }
                        }, 1000);
                    }
                }
            });
        }
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setPluginState(WebSettings.PluginState.ON);
        webview.getSettings().setDatabaseEnabled(false);
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // No caching, plus an explicit cache clear, so every build fetches content again.
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        WebViewHelper.clearCache(webview);
        
        webview.setFadingEdgeLength(0);        
    
        
        // Stored HTML takes precedence over the feed URL, so the PDF and URL paths below run only
        // when it is empty.
        if (!ConvertHelper.isEmpty(module.getLocalHtml())) // Prefer the module's stored HTML when present
        {
            // Relative references inside the HTML resolve against files in the external directory.
            String baseUrl = "file://" + IOHelper.getExternalDirectory();
            // HTML events are rewritten before template variables are substituted, and
            // prepareForPhysicalSave receives the final HTML.
            String localHtml = ActionHandler.updateHTMLEvents(module.getLocalHtml());
            localHtml = TemplateParser.getInstance().parse(localHtml, module.getTemplateVariables());
            WebViewHelper.prepareForPhysicalSave(webview, localHtml);
            webview.loadDataWithBaseURL(baseUrl, localHtml, "text/html", "UTF-8", null);
        }
        else if(module.getFeedUrl().toLowerCase().endsWith(".pdf") && module.getFeedUrl().indexOf("http") == 0)
        {                
            if(PdfHelper.getInstance().isViewerSupported())
            {
                // The download task receives the listener, so it is responsible for ending
                // progress in this case.
                new PdfDownloadAsyncTask(baseActivity, module.getFeedUrl(), endProgressCallBackListener).execute();
            }
            else
            {
                // Without a native viewer, the encoded PDF URL is shown embedded in the Google
                // Docs viewer.
                webview.loadUrl("https://docs.google.com/gview?embedded=true&url=" + ABUrlEncoder.encode(module.getFeedUrl()));
            }
        }
        else
            getInstance().loadWebView(baseActivity, module, webview, module.getFeedUrl(), endProgressCallBackListener);
    }
    
    /**
     * Replaces any web client set earlier and reapplies the same settings, so it can be called on
     * its own for any WebView and URL.
     */
    public void loadWebView(final BaseActivity baseActivity, final Modules module, WebView webView, String url, final OnEndProgressCallBackListener endProgressCallBackListener)
    {
        // Adds a javascript bridge to the windows.
        webView.addJavascriptInterface(new JavaScriptInterface(baseActivity, webView), "evrorex");
        
        webView.setWebViewClient(new ABWebViewClient(baseActivity, module, module.getTabTitle(), true)
        {
            @Override
            public void onPageFinished(WebView view, String url) 
            {
                super.onPageFinished(view, url);
                
                // Adds longer delay to make sure it's truly done
                if(endProgressCallBackListener != null)
                {
                    baseActivity.getHandler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            endProgressCallBackListener.onProgressEnd();
                        }
                    }, 1000);
                }
            }
        });
        
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setDatabaseEnabled(false);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        WebViewHelper.clearCache(webView);
        
        webView.setFadingEdgeLength(0); 
        
        // Load local docs
        if(url != null && url.startsWith(DOC_PATH))
        {
            String rootDir = IOHelper.getExternalDirectory();
            String fileName = url.substring(DOC_PATH.length());
            
            File docFile = new File(rootDir, fileName);
            // A name that resolves outside the directory, such as "../x.html", returns without
            // loading anything and without calling the listener.
            if (!isInsideDirectory(rootDir, docFile))
                return;
            String localHtml = IOHelper.readStringFromFile(docFile);
            localHtml = ActionHandler.updateHTMLEvents(localHtml);
            
            String baseUrl = "file://" + rootDir;
            
            webView.loadDataWithBaseURL(baseUrl, localHtml, "text/html", "UTF-8",  null);
        }
        else if(url != null && (url.startsWith(CACHE) || url.startsWith(SUPPORT)))
        {
            String rootDir = IOHelper.getExternalDirectory();
            String fileName = url.substring(url.startsWith(CACHE) ? CACHE.length() : SUPPORT.length());
            
            // Strip query string first
            if(fileName != null && fileName.contains("?"))
                fileName = fileName.substring(0, fileName.indexOf("?"));
            
            File docFile = new File(rootDir, fileName);
            if (!isInsideDirectory(rootDir, docFile))
                return;
            String localHtml = IOHelper.readStringFromFile(docFile);
            localHtml = ActionHandler.updateHTMLEvents(localHtml);
            
            String baseUrl = "file://" + rootDir;
            WebViewHelper.prepareForPhysicalSave(webView, localHtml);
            // Unlike the docPath branch, this HTML is passed to prepareForPhysicalSave before
            // loading.
            webView.loadDataWithBaseURL(baseUrl, localHtml, "text/html", "UTF-8",  null);
        }
        else
            webView.loadUrl(url);
    }    
    
    /**
     * Canonical paths resolve ".." segments and symbolic links before the comparison. Appending
     * the separator stops a sibling such as "/data/root2" matching the base "/data/root", while
     * the base itself still counts as inside. Any IOException gives false, so callers skip
     * loading.
     */
    private static boolean isInsideDirectory(String rootDir, File file)
    {
        try
        {
            String base = new File(rootDir, "").getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        }
        catch (IOException e)
        {
            return false;
        }
    }
    
    /**
     * Creates a story fragment with the given URL and title; the setters run before init, so the
     * values are in place when populate reads them.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void build(final BaseActivity baseActivity, final Modules module, final SLModuleType slModuleType, final SLNavigationLocation navLocation, final String url, final String storyTitle) 
    {
        baseActivity.getHandler().post(new Runnable() 
        {
            public void run() 
            {                
              GenericWebPageDetailFragment genericDetailFragment = new GenericWebPageDetailFragment(); 
              genericDetailFragment.setStoryTitle(storyTitle);
              genericDetailFragment.setUrl(url);
              genericDetailFragment.init(module, navLocation, R.layout.webview);
              // Added as a detail fragment only, without request info.
              ActionBarBuilder.getInstance().addDetailFragment(baseActivity, genericDetailFragment);
            }
        });
     }
    
    /**
     * Casts to a plain WebView, passes an empty title to the chrome builder, draws no background
     * and adds no script bridge.
     */
    private static void executeWebPageBuilder(final BaseActivity baseActivity, final Modules module, final String url, final String storyTitle, final OnEndProgressCallBackListener endProgressCallBackListener)
    {
        // Build Chrome
        ChromeBuilder.getInstance().build(baseActivity, module, SLNavigationLocation.detail, "");
        
        WebView webview = (WebView) baseActivity.findViewById(R.id.webview);
        
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setPluginState(WebSettings.PluginState.ON);
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        
        // The same desktop-browser user agent is sent with every request from this view.
        webview.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/20 Safari/537.31");
        
        WebViewHelper.clearCache(webview);
        
        // Webview progress
        webview.setWebChromeClient(new WebChromeClient()
        {
            public void onProgressChanged(WebView view, int progress) 
            {
            }
        });
        
        // Unlike the module overload, both branches here end progress 1000 ms after
        // onPageFinished.
        if(url.indexOf("docs.google.com") != -1 || url.indexOf(".pdf") != -1)
        {
            webview.getSettings().setBuiltInZoomControls(true);
            
            webview.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url) 
                {
                    super.onPageFinished(view, url);
                    
                    // Adds longer delay to make sure it's truly done
                    if(endProgressCallBackListener != null)
                    {
                        baseActivity.getHandler().postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                endProgressCallBackListener.onProgressEnd();
                            }
                        }, 1000);
                    }
                }
            });
        }
        else
        {
            webview.setWebViewClient(new ABWebViewClient(baseActivity, module, storyTitle, false)
            {
                @Override
                public void onPageFinished(WebView view, String url) 
                {
                    super.onPageFinished(view, url);
                    
                    // Adds longer delay to make sure it's truly done
                    if(endProgressCallBackListener != null)
                    {
                        baseActivity.getHandler().postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                endProgressCallBackListener.onProgressEnd();
                            }
                        }, 1000);
                    }
                }
            });
        }
        
        if(url.indexOf(".pdf") != -1 && url.indexOf("http") == 0)
        {
            if(PdfHelper.getInstance().isViewerSupported())
            {
                new PdfDownloadAsyncTask(baseActivity, url, endProgressCallBackListener).execute();
            }
            else
            {
                // The fallback viewer request is built over http with the encoded URL.
                webview.loadUrl("http://docs.google.com/gview?embedded=true&url=" + ABUrlEncoder.encode(url));
            }
        }
        else
            webview.loadUrl(url);
    }
}
