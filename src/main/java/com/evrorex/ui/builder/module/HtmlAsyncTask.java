/*
 * Loads and shows the detail page of one feed story in a WebView. doInBackground fills in the
 * story's data, optionally from a detail feed or from the module's cached feed. It then renders
 * the template's detail HTML, caches the page and its title, and returns the HTML, or an error
 * page if loading failed. onPostExecute then configures the WebView found in the fragment view or
 * the activity, and loads either a PDF (native viewer or embedded Google Docs viewer) or the HTML
 * written to a temp file. It then rebuilds the chrome with the computed title. The progress dialog
 * opened in onPreExecute is dismissed at the end of loadWebView, and is skipped when an
 * end-progress listener is given.
 */
package com.evrorex.ui.builder.module;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrorex.R;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLDetailViewType;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.ABUrlEncoder;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.service.util.parser.StoryParser;
import com.evrorex.ui.ConfigAsyncTask;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.builder.template.TemplateBuilder;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.JavaScriptInterface;
import com.evrorex.ui.helper.NotificationHelper;
import com.evrorex.ui.helper.OnSwipeTouchListener;
import com.evrorex.ui.helper.PdfHelper;
import com.evrorex.ui.helper.WebViewHelper;
import com.samskivert.mustache.encode.LinkifyOperator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HtmlAsyncTask extends AsyncTask<String, Integer, String>  {

	/**
	 * Cache of page titles, keyed by web cache key.
	 */
	private static CompactMap<String, String> titleCache = new CompactMap<String, String>();
	
	/**
	 * Supplies template ids, detail feed id, cache id and time, and the generic dictionary that
	 * drive rendering.
	 */
	private Modules module;
	private BaseActivity baseActivity;
	/**
	 * When non-null, replaces the progress dialog: it is told 500 ms after the page finishes
	 * loading.
	 */
	private OnEndProgressCallBackListener endProgressCallBackListener;

	private ProgressDialog progressDialog;
	private FeedStoryModel savedStory;
	/**
	 * Passed with savedStory to Session.setCurrentStory and used in the web cache key, so
	 * different positions cache separately.
	 */
	private int savedStoryPosition;
	
	private View fragmentView;
	
	/**
	 * Starts empty, is set from titleCache or the template parse in doInBackground, and is passed
	 * to ChromeBuilder after the page is loaded.
	 */
	private String title = "";

	public HtmlAsyncTask(BaseActivity baseActivity, View fragmentView, Modules module, FeedStoryModel savedStory, int savedStoryPosition, OnEndProgressCallBackListener endProgressCallBackListener) {
		this.baseActivity = baseActivity;
		this.module = module;
		this.savedStory = savedStory;
		this.savedStoryPosition = savedStoryPosition;
		this.endProgressCallBackListener = endProgressCallBackListener;
		this.fragmentView = fragmentView;
	}
	
	@Override
    protected void onPreExecute() {	
		
		// An empty localized loading message means no dialog is shown at all.
		if (!ConvertHelper.isEmpty(this.getStatusMessage())) {
			
			OnEndProgressCallBackListener endProgressCallBackListener = this.endProgressCallBackListener;
			try{
				// The listener path skips the dialog; loadWebView's page-finished handler calls
				// onProgressEnd instead.
				if(endProgressCallBackListener != null) {
					// Don't show progress dialog 
				}
				else {
					// The dialog is built once per task and reused if onPreExecute runs again.
					if (this.progressDialog == null) {
						if(ActionBarBuilder.getInstance().isHolo()) {
							this.progressDialog = new ProgressDialog(this.baseActivity);
						}
						else {
							this.progressDialog = new ProgressDialog(this.baseActivity, R.style.ProgressDialogStyle);
						}
						progressDialog.setMessage(this.getStatusMessage());
						progressDialog.setCancelable(false);
				        progressDialog.setIndeterminate(true);
						progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				           @Override
						public void onCancel(DialogInterface dialog) {
				            // Cancels the task with interruption, so doInBackground may stop early
				            // and onPostExecute is not called.
				            HtmlAsyncTask.this.cancel(true);
				           }
				        });
					}
					this.progressDialog.show();
				}
			}catch(Throwable e) {
			}
		}		
    }
	 
	@Override
    protected void onProgressUpdate(Integer... progress) {
		//Do nothing
    }

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(16)
	protected void onPostExecute(String data) {
		super.onPostExecute(data);
		
		// Analytics for the detail view are logged only outside holo mode.
		if(!ActionBarBuilder.getInstance().isHolo()) {
			AnalyticsHelper.logDetailViewEvent(this.baseActivity, this.module, this.savedStory);
		}
		loadWebView(data);		
    }
	
	@TargetApi(16)
	private void loadWebView(String data) {
		if(data == null) {
			data = "";
		}
		
		// Reads the story that doInBackground stored in Session, not the savedStory field
		// directly.
		FeedStoryModel story = Session.getInstance().getCurrentStory();
		
		// The story's "link" entry may be a plain string or a map holding the address under
		// "value"; both end up in videoLink, and anything else or a missing value becomes "".
		Object link;
		if(story.getData() == null) {
			link = "";
		}
		else {
			link = story.getData().get("link");
		}
		
		String videoLink = "";
		if(link instanceof String) {
			videoLink = videoLink + ((String) link);
		}
		else if(link instanceof Map<?, ?>) {
			videoLink = (String) ((Map<?,?>) link).get("value");
		}
		if(videoLink == null) {
			videoLink = "";
		}
 		
		// the link's confirm( has already been pointed at evrorex.confirm( by ActionHandler.updateHTMLEvents
		data = data.replace("href=\"javascript:evrorex.confirm('playMedia')\"", "href=\"javascript:evrorex.playMedia('" + escapeJsString(videoLink) + "')\"");
		
		//If in tabbed fragment view override with custom webview defined in layout
		
		
		ABWebView webview = null;
		// A tabbed fragment supplies its own view; otherwise the webview is looked up in the
		// activity layout.
		if(this.fragmentView == null) {
			webview = (ABWebView) this.baseActivity.findViewById(R.id.webview);
		}
		else {
			webview = (ABWebView) this.fragmentView.findViewById(R.id.webview);
		}
		
		// With no webview in the layout there is nothing to load into, so only the dialog is
		// closed.
		if(webview == null) {
			if(this.progressDialog != null) {
				try {
					this.progressDialog.dismiss();
				} catch (Throwable e2) {
				}
			}
			
			return;
		}
		
		final WebView webviewRef = webview;
		// Hides the view and clears old content while the new page loads; the "populated" tag
		// marks the view as filled.
		this.baseActivity.runOnUiThread(new Runnable() {
			public void run() {
				webviewRef.setDrawingCacheEnabled(false);
				webviewRef.setVisibility(View.INVISIBLE);
				webviewRef.setTag("populated");//Tag view as populated
				webviewRef.clearView();
			}
		});
		
		// Pages over 49152 characters (48 * 1024) show a "working" toast because they take
		// noticeably longer to render.
		if(data != null && data.length() > (48 * 1024)) {
			NotificationHelper.longToast(ConfigHelper.localize("working_prompt_message"));
		}

		
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// No HTTP cache is used, and WebViewHelper.clearCache below also drops cached content, so
		// each detail view loads fresh.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setDefaultTextEncodingName("UTF-8");
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			try {
				// Pages loaded from file URLs may not read other files or cross-origin content;
				// older devices without these setters are skipped by the version check and the
				// catch.
				webSettings.setAllowFileAccessFromFileURLs(false);
				webSettings.setAllowUniversalAccessFromFileURLs(false);
			}catch(Exception e) {
			}
		}
		
		WebChromeClient client = new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			}
			
			/*
			 * Deprecated but some devices may use.
			 */
			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			    Log.v("ChromeClient", "invoked: onConsoleMessage() - "+sourceID+":"+lineNumber+" - "+message);
			    super.onConsoleMessage(message, lineNumber, sourceID);
			}
			
			/*
			 * Non-deprecated variant.
			 */
			@Override
		    public boolean onConsoleMessage(ConsoleMessage cm) {
				// Returning true marks the console message as handled after it is logged.
				Log.v("ChromeClient", cm.message() + " -- From line "
	                                	+ cm.lineNumber() + " of "
	                                	+ cm.sourceId());
		        
		        return true;
		    }
		};
		webview.setWebChromeClient(client);
		
		final SLTemplateModel templateModel = (SLTemplateModel) Session.getInstance().getConfig().getTemplates().get(this.module.getTemplateId());	
		// A missing template makes the detail type fall back to webpage.
		SLDetailViewType detailType = (templateModel == null) ? SLDetailViewType.webpage : templateModel.getOptions().getDetailType();
		
		// Google Docs and PDF addresses get zoom controls and a client that nudges the view's
		// bottom by one pixel to force a redraw, then makes it visible 200 ms after the page
		// finishes.
		if((story.getDetailWebUrl() != null) 
				&& (story.getDetailWebUrl().indexOf("docs.google.com") != -1 || story.getDetailWebUrl().indexOf(".pdf") != -1)) {
			webview.getSettings().setBuiltInZoomControls(true);
			webview.setWebViewClient(new WebViewClient() {
			    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
				public void onPageFinished(WebView view, String url) {						    	
			    	if(view != null) {
			    		view.destroyDrawingCache();
			    		view.invalidate();
			    		try {
			    			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			    				view.setBottom(view.getBottom() - 1);
			    			}
			    		}catch(Exception e) {
			    		}
			    		
			    		HtmlAsyncTask.this.baseActivity.handler.postDelayed(
				    	        new Runnable() {
				    	            @Override
				    	            public void run() {
						    	    	if(view != null) {
						    	    		view.setVisibility(View.VISIBLE);
						    	    	}
				    	            }
				    	        }, 200L);						
			    	}
			    }
          	});
		}
		
		// The page title comes from the story.
		webview.setWebViewClient(new ABWebViewClient(this.baseActivity, this.module, story.getTitle(), true){
		    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
			public void onPageFinished(WebView webview, String url) {	
		    	super.onPageFinished(webview, url);
				// The 500 ms delay gives the page time to draw before the listener ends the
				// progress display.
				if(HtmlAsyncTask.this.endProgressCallBackListener != null) {
					
					HtmlAsyncTask.this.baseActivity.getHandler().postDelayed(new Runnable() {
						public void run() {
							HtmlAsyncTask.this.endProgressCallBackListener.onProgressEnd();				
						};
					}, 500);
				}
				
		    }
		});
		
		WebViewHelper.clearCache(webview);

		// The native PDF path requires a pdf detail type, an address ending in ".pdf" or
		// containing ".pdf?" (case-insensitive, so "a/Doc.PDF?v=2" matches), and a module feed URL
		// starting with "http".
		if(SLDetailViewType.pdf.equals(detailType) && story.getDetailWebUrl() != null && (story.getDetailWebUrl().toLowerCase().endsWith(".pdf") || story.getDetailWebUrl().toLowerCase().contains(".pdf?")) && module.getFeedUrl().indexOf("http") == 0) {
			
			if(PdfHelper.getInstance().isViewerSupported()) {
				
				// The native viewer downloads the file itself, so the webview gets no content in
				// this case.
				new PdfDownloadAsyncTask(this.baseActivity, story.getDetailWebUrl(), this.endProgressCallBackListener).execute();
			}
			else {
				// Otherwise the document is shown through the embedded Google Docs viewer, with
				// the PDF address URL-encoded as its url parameter.
				webview.addJavascriptInterface(new JavaScriptInterface(this.baseActivity, webview), "evrorex");
				
				this.baseActivity.runOnUiThread(new Runnable() {
					public void run() {
						webviewRef.loadUrl("http://docs.google.com/gview?embedded=true&url=" + ABUrlEncoder.encode(story.getDetailWebUrl()));
						webviewRef.setBackgroundColor(0x00000000);//Transparent background
						webviewRef.invalidate();
					}
				});
			}
			
		}
		else {
			final String path = IOHelper.getExternalDirectory();			
			// Registered as "evrorex" so page links such as javascript:evrorex.playMedia(...)
			// reach JavaScriptInterface.
			webview.addJavascriptInterface(new JavaScriptInterface(this.baseActivity, webview), "evrorex");
			
			//For swipe navigation purpose:
			OnSwipeTouchListener onSwipeTouch = new OnSwipeTouchListener() {
				// Swiping right runs the story's swipeBackwardAction and swiping left its
				// swipeForwardAction, each first expanded by TemplateParser; a missing key or
				// empty action does nothing.
				public void onSwipeRight() {
					if (story.getData().containsKey("swipeBackwardAction")) {
						String action = story.getData().get("swipeBackwardAction").toString();
						if (action.length() > 0) {
							action = TemplateParser.getInstance().parse(action, null);
							ActionHandler.getInstance().handleAction(HtmlAsyncTask.this.baseActivity, HtmlAsyncTask.this.module, action);
						}
					}
				}
				public void onSwipeLeft() {
					if (story.getData().containsKey("swipeForwardAction")) {
						String action = story.getData().get("swipeForwardAction").toString();
						if (action.length() > 0) {
							action = TemplateParser.getInstance().parse(action, null);
							ActionHandler.getInstance().handleAction(HtmlAsyncTask.this.baseActivity, HtmlAsyncTask.this.module, action);
						}
					}
				}
			};
			webview.setOnTouchListener(onSwipeTouch);
			// The same listener supplies the gesture detector, so swipes are recognized through
			// the ABWebView as well as its touch handler.
			webview.setGestureDetector(onSwipeTouch.getGestureDetector());
			
			// Write html to storage so it can be picked up by local storage as needed.
			final String finalData = data; 
			// The page is loaded from the file path rather than passed as a string.
			IOHelper.writeStorage(path + "temp.htm", finalData);
			WebViewHelper.prepareForPhysicalSave(webview, finalData);
	
			this.baseActivity.runOnUiThread(new Runnable() {
				public void run() {
					webviewRef.loadUrl("file://" + path + "temp.htm", null);
				}
			});
			
		}
	
		
		
		if (this.module.getDetailTemplateId() > 0) {
			SLTemplateModel model = (SLTemplateModel) Session.getInstance().getConfig().getTemplates().get(this.module.getDetailTemplateId());
		}

		// Update Chrome
		ChromeBuilder.getInstance().build(this.baseActivity, this.module, SLNavigationLocation.detail, this.title);

		if(this.progressDialog != null) {
			try {
				this.progressDialog.dismiss();
			} catch (Throwable e2) {
			}
		}
	}
	
	private static String escapeJsString(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ("\\'\"<>&\r\n".indexOf(c) < 0) {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int j = hex.length(); j < 4; j++) {
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		return sb.toString();
	}
	
	public String autoLink(String content) {
		
		// Returns the content with link detection applied by LinkifyOperator.
		LinkifyOperator op = new LinkifyOperator(content);
		String autoLinkedContent = op.operate(content);
        
		return autoLinkedContent;
		
	}
	
	
	// Helper methods
	public String getStatusMessage() { 	
		// onPreExecute uses this text as the dialog message and shows no dialog when it is empty.
		return ConfigHelper.localize("loading_message");
	}
	
	protected String doInBackground(String... commands) {
		
		String html="";
		
		FeedStoryModel story = this.savedStory;
		// Later steps write into and read from the data map, so an empty map is put in place
		// first.
		if (story.getData() == null) {
			story.setData(new CompactMap<String, Object>());
		}
		// Must run before onPostExecute, which reads the current story back from Session.
		Session.getInstance().setCurrentStory(this.savedStoryPosition, this.savedStory);
				
		SLModuleType moduleType = ConvertHelper.getModuleType(this.module);
		SLTemplateModel template = null;
		
		if (SLModuleType.bookmarks.equals(moduleType)) {
			
			// Bookmarked stories render with the template saved in the bookmark.
			template = BookmarkHelper.getStoryTemplate(story);
			// Need to use bookmarks template (stored within story) as page is run through template a second time
			// Thus using module template causes the URL to be at a templated level again
		} 
		else {
			template = (SLTemplateModel) Session.getInstance().getConfig().getTemplates().get(this.module.getTemplateId());

			if (this.module.getDetailTemplateId() > 0) {
				// Use detail template for overriding webpage template
				template = (SLTemplateModel) Session.getInstance().getConfig().getTemplates().get(this.module.getDetailTemplateId());
			}

		}
		
		// The same key names the cached HTML written to external storage and the titleCache entry.
		String uniqueKey = WebViewHelper.getWebCacheKey(this.module, story, this.savedStoryPosition);
		
		if (titleCache.containsKey(uniqueKey)) {
			this.title = titleCache.get(uniqueKey);
		} 
		else {
			this.title = "";
		}

		SLFeedModel feed = (SLFeedModel) Session.getInstance().getConfig().getFeeds().get(story.getFeedId());
		boolean error = false;
		String errorMessage = "";
		
		// A non-blank detail feed id present in the config takes priority over the
		// mergeStoriesIntoOne option.
		if (!(this.module.getDetailFeedId() == null || this.module.getDetailFeedId().trim().length() == 0)) {
			if (Session.getInstance().getConfig().getFeeds().containsKey(this.module.getDetailFeedId())) {
				
				feed = (SLFeedModel) Session.getInstance().getConfig().getFeeds().get(this.module.getDetailFeedId());
 
				// The feed URL is a template filled from the story's own data, so story fields can
				// appear in the request.
				String feedUrl = TemplateParser.getInstance().parse(feed.getUrl(), story.getData());

				try {
					
					FeedInfo feedInfo = ConfigService.getInstance().getFeed(this.baseActivity,
							feedUrl, this.module.getDetailFeedId(), feed.getFormat(),
							new CacheSettings(this.module.getCacheId(), this.module.getCacheTime()), false, feed.getElementPath(), null);

					if (feedInfo != null && feedInfo.getStories().size() > 0) {
						// The detail feed's first story is copied in first, so the original
						// story's values win on shared keys: if both have "title", the story's
						// title is kept.
						CompactMap<String, Object> newData = new CompactMap<String, Object>();
						newData.putAll(feedInfo.getStory(0).getData());
						newData.putAll(story.getData());
						
						story.setData(newData);
					} 
					else {
						story = null;
						error = true;
						errorMessage = "Unable to load data.";
					}
					
				} 
				catch (Exception e) {
					error = true;
					errorMessage = e.getMessage();
					
					Log.e("HtmlAsyncTask", e.getMessage(), e);
				}
				
			}
		} else if("true".equalsIgnoreCase((String) this.module.getGenericDictionary().get("mergeStoriesIntoOne")) && this.module.getCacheId() != null) {
			// Merge the stories of the cached feed into this story's data
			
			try {
				
				String feedId = this.module.getCacheId();
				feed = (SLFeedModel) Session.getInstance().getConfig().getFeeds().get(feedId);
				String feedUrl = TemplateParser.getInstance().parse(feed.getUrl(), story.getData());
				
				FeedInfo feedInfo = ConfigService.getInstance().getFeed(this.baseActivity,
						feedUrl, feedId, feed.getFormat(),
						new CacheSettings(this.module.getCacheId(), this.module.getCacheTime()), false, feed.getElementPath(), null);

				feedInfo = StoryParser.getStories(this.module, feedInfo, template, this.baseActivity);
				
				ArrayList<Map<String, Object>> stories = new ArrayList<Map<String, Object>>();
				
				for(FeedStoryModel fsm : feedInfo.getStories()) {								
					stories.add(new HashMap<String, Object>(fsm.getData()));
				}
				
				story.getData().put("stories", stories);
			}
			catch(Exception e) {
				error = true;
				errorMessage = e.getMessage();
				
				Log.e("HtmlAsyncTask", e.getMessage(), e);
			}
		}
		
		String templateString = ""; 

		if (template != null) {
			templateString = template.getOptions().getDetailHtml();
		}
		
		if(templateString == null)
			templateString = "";
		
		// Html.fromHtml decodes entities and drops real tags, so the detail markup is expected in
		// entity-escaped form: "&lt;div&gt;" becomes "<div>".
		templateString = android.text.Html.fromHtml(templateString).toString();
		
		if (!error) {
			
			// Preload data if necessary
			boolean needPreload = false;

			// A single lookup feed that is missing or has no stories is enough to request a
			// preload in loadFeeds.
			for (String key : Session.getInstance().getLookupFeedInfo().keySet()) {
				if (Session.getInstance().getLookupFeedInfo().get(key) == null || Session.getInstance().getLookupFeedInfo().get(key).getStories() == null
						|| Session.getInstance().getLookupFeedInfo().get(key).getStories().size() == 0) {
					needPreload = true;
					break;
				}
			}

			try {
				ConfigAsyncTask.loadFeeds(this.baseActivity, needPreload);
			} catch (Exception ex) {
				Log.e("loadFeeds", ex.getMessage(), ex);
			}
			
			TemplateBuilder.getInstance().fillStory(story, template);			
			// The template gets a copy of the story data.
			html = TemplateParser.getInstance().parse(feed, template, templateString, new HashMap<String, Object>(story.getData()));	
			html = ActionHandler.updateHTMLEvents(html);
	
			
			// The rendered page is saved under the cache key before the title is computed.
			IOHelper.writeExternalStorage(uniqueKey, html);
	
			TemplateBuilder.getInstance().fillStory(story, template);
			
			
			// The title is parsed against the localization values, not the story data.
			this.title = TemplateParser.getInstance().parse(null, template , story.getTitle(), Session.getInstance().getLocalization().getValues());
	
			titleCache.put(uniqueKey, this.title);	
		} else {
			// On error the page shows a 200x50 box centred in the view, with the localized message
			// and the error text.
			html = "<style>.center{text-align:center; color: white; text-shadow: black 0.1em 0.1em 0.2em; position: absolute; width: 200px; height: 50px; top: 50%; left: 50%; margin-left: -100px; margin-top: -25px;}</style><div><div class='center'>" + ConfigHelper.localize("technical_difficulties_message") + ": " + errorMessage + "</div></div>";							
		}
		
		return html;
	}
}
