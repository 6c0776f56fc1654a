/*
 * Turns a feed story's detail request into a screen, chosen by the detail type in the module's
 * template: image viewer, web page, action link or HTML. build is the entry point; it applies
 * context variables, checks access, then dispatches. On non-Holo action bars the content view is
 * set and filled at once; otherwise a fragment is posted that fills itself later through
 * executeWebPageBuilder or executeHtmlBuilder. Both fragments and the popovers from
 * buildDetailFragment write their story into Session before filling, because the execute methods
 * and the template fill read the current story from there.
 */
package com.evrorex.ui.builder.module;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrorex.R;
import com.evrorex.service.config.FeedAsyncTask;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLFeedFormat;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.ABUrlEncoder;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.MailHelper;
import com.evrorex.service.util.MultiTypedMap;
import com.evrorex.service.util.PresetHelper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.builder.template.TemplateBuilder;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.GenericDialogFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.FeedUtil;
import com.evrorex.ui.helper.JavaScriptInterface;
import com.evrorex.ui.helper.NotificationHelper;
import com.evrorex.ui.helper.PdfHelper;
import com.evrorex.ui.helper.WebViewHelper;

import java.util.HashMap;
import java.util.Map;

public class GenericFeedDetailBuilder {
	
	/**
	 * Created eagerly and returned by getInstance; the protected constructor still lets subclasses
	 * create their own instances.
	 */
	private static GenericFeedDetailBuilder instance = new GenericFeedDetailBuilder();
	/**
	 * Tag value that marks a web view as already filled; executeHtmlBuilder compares it
	 * case-insensitively and skips reloading on a match.
	 */
	static final String TAG_POPULATED = "populated";
	
	protected GenericFeedDetailBuilder() { }
	
	public static GenericFeedDetailBuilder getInstance() {
		return instance;
	}
	
	/**
	 * Entry point for detail feed page builders.
	 * @param baseActivity {@link BaseActivity}
	 * @param requestInfo {@link RequestInfo}
	 * @throws ABSystemException
	 */
	public void build(BaseActivity baseActivity, final RequestInfo requestInfo) throws ABSystemException {
		FeedStoryModel story = Session.getInstance().getCurrentStory();
		Modules module = requestInfo.getModule();
		SLTemplateModel templateModel = Session.getInstance().getConfig().getTemplates().get(module.getTemplateId());
		
		// With a current story, each context value is run through TemplateParser against a fresh
		// HashMap copy of the story data before being registered as a preset; with no story, the
		// raw values are registered unchanged.
		if (module.getContextVariables() != null && module.getContextVariables().size() > 0) {
			if (story != null) {
	            CompactMap<String, String> contextData = new CompactMap<String, String>();
	            for (Map.Entry<String, String> contextVar : module.getContextVariables().entrySet()) {
		        	String populatedValue = TemplateParser.getInstance().parse(contextVar.getValue(), new HashMap<String, String>(story.getData()));
		        	contextData.put(contextVar.getKey(), populatedValue);
	            }
	            
            	// The map is cleared straight after being handed to PresetHelper and is not used
            	// again in this method.
            	PresetHelper.getInstance().addPresetMap(contextData);
            	contextData.clear();
            } else {
            	PresetHelper.getInstance().addPresetMap(module.getContextVariables());
            }
		}
		
		// With no template, or a template without options, only the presets above are applied: no
		// view is built and character data is not populated.
		if(templateModel != null && templateModel.getOptions() != null) {
			// Two exits before anything is shown: a logged-out user is routed to authentication,
			// and a logged-in user below the required access level gets a toast; both return
			// without building a view.
			if(AuthHelper.isAuthEnabledForFeedStory(story, templateModel)) {
				if (!AuthHelper.isLoggedIn()) {
					AuthHelper.routeAuthRequestInfo(baseActivity, requestInfo);
					return;
				}
				
				// Checks to see if feed or story has a minimum access level required
				if (!AuthHelper.isAuthorizedForFeedStory(story, templateModel)) {
					NotificationHelper.longToast(ConfigHelper.localize("insufficient_access_level_message"));
					return;
				}
			}
			
			switch(templateModel.getOptions().getDetailType()) { 
				case imageviewer:
					imageViewerBuilder(baseActivity, requestInfo); break;
				case webpage:
					// mailto links are handed to the mail client instead of the web view
					if(story != null && story.getDetailWebUrl() != null && story.getDetailWebUrl().startsWith("mailto:")){
						MailHelper.getInstance().sendMailFromMailTo(baseActivity, story.getDetailWebUrl());
					} else {
						webPageBuilder(baseActivity, requestInfo);
					}
					break;
				case action:
					// The list action may hold template placeholders, which are filled from the
					// current story's data when a story exists.
					String listAction = templateModel.getOptions().getListAction();
					if (story != null) {
						listAction = TemplateParser.getInstance().parse(listAction, story.getData());
					}
					
					// indexOf == 0 means the action must begin with the selectCharacter prefix,
					// while the pushModule check below matches the prefix anywhere in the string;
					// the two checks are independent.
					if (listAction != null && listAction.indexOf("evrorex://selectCharacter/") == 0) {
						BaseActivity.selectCharacter(baseActivity);
					} 
					
					if (listAction != null && listAction.contains("evrorex://pushModule")) {
						// Stripping the pushModule prefix leaves the route id, so an action made
						// of the prefix followed by news looks up the module whose route id is
						// news and requests it with an unknown nav location.
						listAction = listAction.replace("evrorex://pushModule/", "");
							
						Modules pushModule = Session.getInstance().getModuleByRouteId(listAction);
						RequestInfo newRequestInfo = new RequestInfo();
						newRequestInfo.setModule(pushModule);
						newRequestInfo.setNavLocation(SLNavigationLocation.unknown);
						RequestProcessor.getInstance().request(baseActivity, newRequestInfo);
					}
					break;
				default:
					htmlBuilder(baseActivity, requestInfo);
					break;
			}
			
			// Populate character data
			CharBuilder.getInstance().populateCharData(baseActivity,  module, baseActivity.getDecorView());
		}
	}
	
	/**
	 * Hands the whole feed and the Session's current story position to the flipper so it opens on
	 * the selected story.
	 */
	private void imageViewerBuilder(BaseActivity baseActivity, final RequestInfo requestInfo) throws ABSystemException {
		FeedInfo feedInfo = Session.getInstance().getFeedInfo();
		int startingStoryPos = Session.getInstance().getStoryPosition();
		
		ImageFlipperBuilder.getInstance().build(baseActivity, requestInfo, feedInfo, startingStoryPos);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(11)
	private void webPageBuilder(BaseActivity baseActivity, final RequestInfo requestInfo) throws ABSystemException {
		// Captured as finals before posting, so the fragment receives the story and position as
		// they were at request time even if Session changes before the Runnable runs.
		final FeedStoryModel story = Session.getInstance().getCurrentStory();
		final int storyPosition = Session.getInstance().getStoryPosition();
		
		// Without a Holo action bar the activity's own content view is replaced and filled
		// synchronously; a null fragmentView makes executeWebPageBuilder look up its views on the
		// activity, and no progress callback is passed.
		if(!ActionBarBuilder.getInstance().isHolo()) {
			baseActivity.setContentView(R.layout.genericfeed_detail);
			
			executeWebPageBuilder(baseActivity, null, requestInfo.getModule(), story, null);
		} else {
			baseActivity.getHandler().post(new Runnable(){
				public void run() {
					GenericFeedDetailFragment fragment = new GenericFeedDetailFragment();
					fragment.init(requestInfo.getModule(), requestInfo.getNavLocation(), R.layout.webview, story, storyPosition);
					ActionBarBuilder.getInstance().addDetailFragment(baseActivity, fragment, requestInfo);
				}
			});
		}
	}
	
	/**
	 * Fills the web view found under fragmentView, or under the activity when fragmentView is
	 * null; if no web view is found only the background is drawn. The story must be non-null once
	 * a web view is found, since its URL is read without a check. The background is always looked
	 * up on the activity, even when a fragmentView is given.
	 */
	@TargetApi(11)
	public static void executeWebPageBuilder(final BaseActivity baseActivity, final View fragmentView, final Modules module, final FeedStoryModel story, final OnEndProgressCallBackListener endProgressCallBackListener) throws ABSystemException {
		View v = baseActivity.findViewById(R.id.background);
		if(v != null) {
			if(Build.VERSION.SDK_INT >= 11) {
				try {
					// Setting the layer type is wrapped in a try that discards any Throwable, so a
					// failure here never stops the background from being drawn.
					v.setLayerType(android.view.View.LAYER_TYPE_NONE, null);
				} catch (Throwable e) {}
			}
			ModuleBuilder.drawBackground(v, baseActivity);
		}
		
		WebView webview = null;
		if(fragmentView == null) { 
			webview = (WebView) baseActivity.findViewById(R.id.webview);
		} else {
			webview = (WebView) fragmentView.findViewById(R.id.webview);
		}
		
		if(webview != null) {
			webview.getSettings().setDatabaseEnabled(false);
			webview.setBackgroundColor(Color.TRANSPARENT);
			webview.setWebChromeClient(new WebChromeClient()
			{
				public void onProgressChanged(WebView view, int progress)
				{
				}
			});
			
			// Clears the previously shown page before the client and URL are replaced.
			webview.clearView();
			if(Build.VERSION.SDK_INT >= 11) {
				try {
					webview.setLayerType(android.view.View.LAYER_TYPE_NONE, null);
				} catch (Throwable e) {}
			}
			ChromeBuilder.getInstance().build(baseActivity, module, SLNavigationLocation.detail, module.getTabTitle());
			// Exposes JavaScriptInterface to page scripts under the name evrorex; scripting itself
			// is switched on further down, before any URL is loaded.
			webview.addJavascriptInterface(new JavaScriptInterface(baseActivity, webview), "evrorex");
			
			// A URL containing docs.google.com or .pdf anywhere takes the PDF path. With a native
			// viewer a download task takes over and receives the progress callback, and the web
			// view is not given a new client.
			if(story.getDetailWebUrl() != null && (story.getDetailWebUrl().indexOf("docs.google.com") != -1 || story.getDetailWebUrl().indexOf(".pdf") != -1)) {
				// Google docs or pdf url: use the native pdf viewer if available
				if(PdfHelper.getInstance().isViewerSupported()) {
					new PdfDownloadAsyncTask(baseActivity, story.getDetailWebUrl(), endProgressCallBackListener).execute();
				} else {
					// Without a native viewer the page is shown in the web view with built-in
					// zoom, and a plain client repaints it and ends progress once loading
					// finishes.
					webview.getSettings().setBuiltInZoomControls(true);
					
					webview.setWebViewClient(new WebViewClient(){
						public void onPageFinished(WebView page, String url) {
							if(page != null) {
								// Dropping the drawing cache, invalidating and moving the bottom
								// edge up one pixel all make the page draw again after load; the
								// bottom move is attempted only on API 11 and up, and any failure
								// is ignored.
								page.destroyDrawingCache();
								page.invalidate();
								
								if(Build.VERSION.SDK_INT >= 11) {
									try {
										page.setBottom(page.getBottom() - 1);
									} catch (Throwable e) {}
								}
							}
							
							if(endProgressCallBackListener != null) {
								endProgressCallBackListener.onProgressEnd();
							}
						}
					});
				}
			} else {
				// Ordinary pages use ABWebViewClient; the override keeps its onPageFinished
				// behaviour and then ends the caller's progress indicator.
				webview.setWebViewClient(new ABWebViewClient(baseActivity, module, module.getTabTitle(), true){
					public void onPageFinished(WebView page, String url) {
						super.onPageFinished(page, url);
						if(endProgressCallBackListener != null) {
							endProgressCallBackListener.onProgressEnd();
						}
					}
				});
			}
			
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setPluginState(WebSettings.PluginState.ON);
			webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			// Cache mode is set to no-cache and the existing cache is cleared, so each detail load
			// fetches the page again.
			webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			WebViewHelper.clearCache(webview);
			
			// Only a URL that starts with http and ends in .pdf, case-sensitive, is held back from
			// a direct load. With a native viewer nothing is loaded here, because the download
			// task started above handles it; without one the URL is encoded and opened through the
			// Google Docs viewer. Every other URL, including docs.google.com links that do not end
			// in .pdf, is loaded as is.
			if(story.getDetailWebUrl() != null && story.getDetailWebUrl().endsWith(".pdf") && story.getDetailWebUrl().indexOf("http") == 0) {
				if(PdfHelper.getInstance().isViewerSupported()) {
					// Native pdf viewer is available, do nothing
				} else {
					// Attempt to load pdf via Google docs
					webview.loadUrl("http://docs.google.com/gview?embedded=true&url=" + ABUrlEncoder.encode(story.getDetailWebUrl()));
				}
				
			} else {
				webview.loadUrl(story.getDetailWebUrl());
			}
			
			webview.invalidate();
		}
	}
	
	/**
	 * Same split as webPageBuilder; the non-Holo path passes the decor view as fragmentView, so
	 * lookups go through the window's view tree and the request's forceRefresh flag is honoured.
	 */
	@SuppressLint("DefaultLocale")
	@TargetApi(11)
	private void htmlBuilder(final BaseActivity baseActivity, final RequestInfo requestInfo) throws ABSystemException {
		if(!ActionBarBuilder.getInstance().isHolo()) {
			baseActivity.setContentView(R.layout.genericfeed_detail);
			
			executeHtmlBuilder(baseActivity, baseActivity.getWindow().getDecorView(), requestInfo.getModule(), requestInfo.getForceRefresh(), null);
		} else {
			final FeedStoryModel story = Session.getInstance().getCurrentStory();
			final int storyPosition = Session.getInstance().getStoryPosition();
			
			baseActivity.getHandler().post(new Runnable(){
				public void run() {
					GenericHtmlDetailFragment fragment = new GenericHtmlDetailFragment();
					fragment.setStory(story);
					fragment.setStoryPosition(storyPosition);
					fragment.setForceRefresh(requestInfo.getForceRefresh());
					fragment.init(requestInfo.getModule(), requestInfo.getNavLocation(), R.layout.webview);
					ActionBarBuilder.getInstance().addDetailFragment(baseActivity, fragment, requestInfo);
				}
			});
		}
	}
	
	/**
	 * Either starts a fresh HTML load or, when the web view is already tagged as populated and no
	 * refresh is forced, only refills the story into its template and rebuilds the chrome.
	 * Progress is ended through the callback only on the load path, which passes it to
	 * HtmlAsyncTask.
	 */
	@TargetApi(11)
	private static void executeHtmlBuilder(BaseActivity baseActivity, View fragmentView, Modules module, boolean forceRefresh, OnEndProgressCallBackListener endProgressCallBackListener) {
		final FeedStoryModel story = Session.getInstance().getCurrentStory();
		
		WebView webview = null;
		if(fragmentView == null) { 
			webview = (WebView) baseActivity.findViewById(R.id.webview);
		} else {
			webview = (WebView) fragmentView.findViewById(R.id.webview);
		}
		
		if(webview != null) {
			// The tag is concatenated with an empty string, so a null tag becomes the text null;
			// with forceRefresh false, an untagged view does not match and gets loaded, and a view
			// tagged Populated in any case is skipped.
			if(forceRefresh || (webview != null && !TAG_POPULATED.equalsIgnoreCase("" + webview.getTag()))) {
				View v = null;
				if(fragmentView == null) { 
					v = baseActivity.findViewById(R.id.background);
				} else {
					v = fragmentView.findViewById(R.id.background);
				}
				
				if(v != null) {
					try {
						v.setLayerType(android.view.View.LAYER_TYPE_NONE, null);
					} catch (Throwable e) {}
					
					ModuleBuilder.drawBackground(v, baseActivity);
				}

				webview.setBackgroundColor(Color.TRANSPARENT);
				webview.clearView();
	
				HtmlAsyncTask task = new HtmlAsyncTask(baseActivity, fragmentView, module, Session.getInstance().getCurrentStory(), Session.getInstance().getStoryPosition(), endProgressCallBackListener);
				
			    if(Build.VERSION.SDK_INT >= 11) {
			    	// From API 11 the task runs on the thread-pool executor so it does not wait
			    	// behind other AsyncTasks on the serial default executor; older versions use
			    	// plain execute.
			    	task.executeOnExecutor(HtmlAsyncTask.THREAD_POOL_EXECUTOR);
			    } else {
			    	task.execute();
			    }
			} else {
				SLTemplateModel templateModel = Session.getInstance().getConfig().getTemplates().get(module.getTemplateId());
				// A positive detail template id overrides the module template; for example
				// template id 3 with detail id 0 fills template 3, while detail id 7 fills
				// template 7.
				if(module.getDetailTemplateId() > 0) {
					templateModel = Session.getInstance().getConfig().getTemplates().get(module.getDetailTemplateId());
				}
				TemplateBuilder.getInstance().fillStory(story, templateModel);
				ChromeBuilder.getInstance().build(baseActivity, module, SLNavigationLocation.detail, story.getTitle());
			}
		}
	}
	
	/**
	 * Detail fragment for web-page stories; it carries its own story and position so it can
	 * restore them into Session when populated.
	 */
	public static class GenericFeedDetailFragment extends GenericDetailFragment {
		private FeedStoryModel story = null;
		private int storyPosition = 0;
		
		public void init(Modules module, SLNavigationLocation navLocation, int layoutId, FeedStoryModel story, int storyPosition) {
			this.story = story;
			this.storyPosition = storyPosition;
			
			super.init(module, navLocation, layoutId);
		}
		
		@TargetApi(11)
		@Override
		public void populate(Bundle savedInstanceState) throws ABSystemException {
			// Restores this fragment's story into Session first, because other screens may have
			// replaced the current story since the fragment was created.
			Session.getInstance().setCurrentStory(storyPosition, story);
			
			// Only allow internal native viewer on http pdf files
			if(PdfHelper.getInstance().isViewerSupported() && story != null && story.getDetailWebUrl() != null) {
				// Full screen is requested only when a native PDF viewer exists and the URL starts
				// with http and ends in .pdf, ignoring case; otherwise full screen is left as is.
				setFullScreen(story.getDetailWebUrl().toLowerCase().endsWith(".pdf") && story.getDetailWebUrl().indexOf("http") == 0);
			}
			
			executeWebPageBuilder((BaseActivity) getActivity(), getView(), getModule(), story, new OnEndProgressCallBackListener(){
				@Override
				public void onProgressEnd() {
					 endProgress();
				}
			});
		}
		
		@Override
		public void logView() {
			// Logs a story-level detail event when both module and story are known, a module-level
			// event when only the module is known, and nothing when the module is null.
			Modules module = getModule();
			if(module != null && story != null) {
				AnalyticsHelper.logDetailViewEvent(getActivity(), module, story);
			} else if(module != null) {
				AnalyticsHelper.logModuledViewEvent(getActivity(), module);
			}
		}
	}
	
	/**
	 * Detail fragment for HTML stories; callers set the story, position and refresh flag through
	 * the setters and then call the three-argument init.
	 */
	public static class GenericHtmlDetailFragment extends GenericDetailFragment {
		private FeedStoryModel story = null;
		private int storyPosition = 0;
		private boolean forceRefresh = false;
		
		public void init(Modules module, SLNavigationLocation navLocation, int layoutId, FeedStoryModel story, int storyPosition) {
			this.story = story;
			this.storyPosition = storyPosition;
			
			super.init(module, navLocation, layoutId);
		}
		
		@TargetApi(11)
		@Override
		public void populate(Bundle savedInstanceState) throws ABSystemException {
			// Session must hold this fragment's story before executeHtmlBuilder runs, since that
			// method reads the story from Session rather than taking it as a parameter. Any
			// exception is printed and swallowed, so populate never throws to its caller.
			try {
				Session.getInstance().setCurrentStory(storyPosition, story);
				executeHtmlBuilder((BaseActivity) getActivity(), getView(), getModule(), isForceRefresh(), new OnEndProgressCallBackListener(){
					@Override
					public void onProgressEnd() {
						 endProgress();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void logView() {
			Modules module = getModule();
			if(module != null && story != null) {
				AnalyticsHelper.logDetailViewEvent(getActivity(), module, story);
			} else if(module != null) {
				AnalyticsHelper.logModuledViewEvent(getActivity(), module);
			}
		}

		private boolean isForceRefresh() {
			return forceRefresh;
		}

		private void setForceRefresh(boolean forceRefresh) {
			this.forceRefresh = forceRefresh;
		}

		public FeedStoryModel getStory() {
			return story;
		}

		public int getStoryPosition() {
			return storyPosition;
		}

		public void setStory(FeedStoryModel story) {
			this.story = story;
		}

		public void setStoryPosition(int storyPosition) {
			this.storyPosition = storyPosition;
		}
	}
	
	/**
	 * 
	 * Modules can have multiple detail formats, so the feed is
	 * loaded async first in order to determine the
	 * detail format before presenting it.
	 * 
	 * @param baseActivity
	 * @param detailModule
	 */
	@TargetApi(11)
	public void buildDetailFragment(final BaseActivity baseActivity, final Modules detailModule) {
		// The feed format is determined from the module before the feed is fetched, so
		// FeedAsyncTask knows how to read it.
		SLFeedFormat feedFormat = FeedUtil.getFeedFormat(detailModule);
		
		// Async task to test the type of story in order to present the proper detail typed fragment
		FeedAsyncTask task = new FeedAsyncTask(baseActivity, detailModule, 
				SLNavigationLocation.detail, detailModule.getFeedUrl(), 
				feedFormat, new CacheSettings(detailModule.getCacheId(), detailModule.getCacheTime()), 
				false, null, null) {
			
			@Override
			protected void onPostExecute(FeedInfo feedInfo) {
				dismissProgress();
				
				// A null or empty feed leaves only the dismissed progress indicator; otherwise the
				// first story, position 0, is always the one shown.
				if(feedInfo != null && feedInfo.getStories() != null && feedInfo.getStories().size() > 0) {
					int storyPosition = 0;
					FeedStoryModel story = feedInfo.getStory(storyPosition);
					// Gives the story an empty data map when it has none, so later template
					// filling works on a map instead of null.
					if(story.getData() == null) {
    					story.setData(new CompactMap<String, String>());
					}
					Session.getInstance().setCurrentStory(storyPosition, story);
					SLTemplateModel templateModel = Session.getInstance().getConfig().getTemplates().get(detailModule.getTemplateId());

					// Only webpage and html detail types produce a view here; any other type does
					// nothing.
					switch(templateModel.getOptions().getDetailType()) { 
						case webpage:
							buildWebPageFragment(baseActivity, detailModule, storyPosition, story);
							break;
						case html:
							buildHtmlFragment(baseActivity, detailModule, storyPosition, story);
							break;
						default:
							break;
					}
				}
			}
			
			public void buildWebPageFragment(final BaseActivity baseActivity, final Modules detailModule, final int storyPosition, final FeedStoryModel story) {
				// Wide screens always get a detail fragment; narrow screens get a popover, and
				// only the first time per module, as recorded by isModuleViewed.
				boolean wideScreen = ActionBarBuilder.getInstance().isWideScreen();
				// On wide screens, use a detail fragment; otherwise a popover shown once
				if(wideScreen) {
					GenericFeedDetailFragment fragment = new GenericFeedDetailFragment();
					fragment.init(detailModule, SLNavigationLocation.detail, R.layout.webview, story, storyPosition);
					ActionBarBuilder.getInstance().addDetailFragment(baseActivity, fragment);
				} else {
					if(!isModuleViewed(detailModule)) { 
						GenericDialogFragment fragment = FragmentFactory.getInstance().createPopoverFragment(detailModule, SLNavigationLocation.detail, R.layout.webview, new MultiTypedMap(), 
								new FragmentFactory.OnPopulate<GenericDialogFragment>(){
									@Override
									public void populate(final GenericDialogFragment me, MultiTypedMap params) throws ABSystemException {
										// The popover may populate after Session has moved on, so
										// it writes its own story back before filling the web
										// view.
										Session.getInstance().setCurrentStory(storyPosition, story);
										executeWebPageBuilder(baseActivity, me.getView(), detailModule, story, new OnEndProgressCallBackListener(){
											@Override
											public void onProgressEnd() {
												me.endProgress();
											}
										});
									}
								});
						ActionBarBuilder.getInstance().addPopoverFragment(baseActivity, fragment);
					}
				}
			}
			
			public void buildHtmlFragment(final BaseActivity baseActivity, final Modules detailModule, final int storyPosition, final FeedStoryModel story) {
				boolean wideScreen = ActionBarBuilder.getInstance().isWideScreen();
				// On wide screens, use a detail fragment; otherwise a popover shown once
				if(wideScreen) {
					GenericHtmlDetailFragment fragment = new GenericHtmlDetailFragment();
					fragment.setStory(story);
					fragment.setStoryPosition(storyPosition);
					fragment.setForceRefresh(false);
					fragment.init(detailModule, SLNavigationLocation.detail, R.layout.webview);
					ActionBarBuilder.getInstance().addDetailFragment(baseActivity, fragment);
				} else {
					// Unlike the wide-screen fragment, the HTML popover always passes false for
					// forceRefresh.
					if(!isModuleViewed(detailModule)) { 
						GenericDialogFragment fragment = FragmentFactory.getInstance().createPopoverFragment(detailModule, SLNavigationLocation.detail, R.layout.webview, new MultiTypedMap(), 
								new FragmentFactory.OnPopulate<GenericDialogFragment>(){
									@Override
									public void populate(final GenericDialogFragment me, MultiTypedMap params) throws ABSystemException {
										Session.getInstance().setCurrentStory(storyPosition, story);
										executeHtmlBuilder(baseActivity, me.getView(), detailModule, false, new OnEndProgressCallBackListener(){
											@Override
											public void onProgressEnd() {
												me.endProgress();
											}
										});
									}
								});
						ActionBarBuilder.getInstance().addPopoverFragment(baseActivity, fragment);
					}
				}
			}
		};
		// Starts the fetch on AsyncTask's default executor; all fragment building happens in
		// onPostExecute on the UI thread.
		task.execute();
	}
	
	/**
	 * Returns whether the module popover dialog has already been shown,
	 * and marks it as shown.
	 * @param module
	 * @return
	 */
	private boolean isModuleViewed(Modules module) {
		// The flag is stored per module id in shared preferences, so it persists beyond the
		// current session.
		String moduleKey = "module_popup_" + module.getModuleId();
		
		// Reads the old flag before overwriting it with true, so the first call for a module sees
		// a blank value and returns false, and every later call returns true.
		String modulePopupFlag = IOHelper.getSharedPreferences(moduleKey, "");
		IOHelper.writeSharedPreferences(moduleKey, "true");
		
		return (modulePopupFlag.trim().length() > 0);
	}
}
