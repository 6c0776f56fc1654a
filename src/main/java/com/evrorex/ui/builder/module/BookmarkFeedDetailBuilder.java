/*
 * Builds the detail screen for the bookmarked story that Session holds as current. build resolves
 * a template, first through BookmarkHelper and, for feedsearch content or when no template is
 * found, through the TEMPLATE_ID stored in the story data, then dispatches on the template's
 * detail type to an image viewer, a web page or an HTML view. Without a holo action bar, the web
 * page and HTML paths set the genericfeed_detail layout and fill it at once; with one, they add a
 * detail fragment whose populate calls back into the singleton's execute methods with a listener
 * that ends the fragment's progress indicator. The fragments capture the story and position and
 * write them back to Session when they populate.
 */
package com.evrorex.ui.builder.module;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.builder.template.TemplateBuilder;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.JavaScriptInterface;
import com.evrorex.ui.helper.PdfHelper;
import com.evrorex.ui.helper.WebViewHelper;

import java.util.Map;

public class BookmarkFeedDetailBuilder {
	
	private static BookmarkFeedDetailBuilder instance = new BookmarkFeedDetailBuilder();
	
	protected BookmarkFeedDetailBuilder(){}
	
	public static BookmarkFeedDetailBuilder getInstance(){		
		return instance;
	}

	
	
	public void build(BaseActivity baseActivity,RequestInfo requestInfo) throws ABSystemException{
		
		// Assumes Session has a current story whose data map is not null.
		FeedStoryModel story = Session.getInstance().getCurrentStory();
		Map<String, Object> hm = story.getData();
		
		// String concatenation gives a non-null string even when the key is absent, so the equals
		// check below cannot throw.
		String contentType = hm.get(BookmarkHelper.CONTENT_TYPE) + "";
		SLTemplateModel templateModel = BookmarkHelper.getStoryTemplate(story);
		
		if(templateModel == null || contentType.equals(SLModuleType.feedsearch.toString())){
			// The id must be present, non-null and non-blank in its string form; for example the
			// value 12 becomes "12", which parses to 12 and is looked up among the config
			// templates. Non-numeric text would make parseInt throw NumberFormatException.
			if(hm.containsKey(BookmarkHelper.TEMPLATE_ID) && hm.get(BookmarkHelper.TEMPLATE_ID)!=null && (hm.get(BookmarkHelper.TEMPLATE_ID) + "").trim().length()>0){
				Integer templateId = Integer.parseInt(hm.get(BookmarkHelper.TEMPLATE_ID)+"");
				templateModel = Session.getInstance().getConfig().getTemplates().get(templateId);
			}
		}
		
		// With no template, or a template without options, nothing is built and the screen is left
		// as it was.
		if(templateModel!=null){
			
			if(templateModel.getOptions() != null){
				
				switch(templateModel.getOptions().getDetailType()){
					case imageviewer:						
						imageViewerBuilder(baseActivity,requestInfo);
						break;					
					case webpage:
						webPageBuilder(baseActivity,requestInfo);
						break;
					// Every detail type other than imageviewer and webpage falls through to the
					// HTML template view.
					default:
						htmlBuilder(baseActivity,requestInfo);
						break;
				}
				
			}
			
		}

		
	}
	
	
	
	
	
	/**
	 * The image viewer pages through the whole feed held in Session, starting at the current
	 * story's position.
	 */
	private void imageViewerBuilder(BaseActivity baseActivity,RequestInfo requestInfo ) throws ABSystemException{
		
		FeedInfo feedInfo= Session.getInstance().getFeedInfo();
		int startingStoryPos = Session.getInstance().getStoryPosition();
		ImageFlipperBuilder.getInstance().build(baseActivity, requestInfo, feedInfo, startingStoryPos);
	}
	
	
	private void webPageBuilder(BaseActivity baseActivity,RequestInfo requestInfo ) throws ABSystemException{
		final FeedStoryModel story = Session.getInstance().getCurrentStory();

		final int storyPosition = Session.getInstance().getStoryPosition();
		
		if (!ActionBarBuilder.getInstance().isHolo()) {

			baseActivity.setContentView(R.layout.genericfeed_detail);

			// A null listener is passed because a full-screen layout has no fragment progress
			// indicator to end.
			executeWebPageBuilder(baseActivity,requestInfo.getModule(),story,null);

		} else {
			
			final BookmarkWebPageFragment fragment = new BookmarkWebPageFragment();
			// The outer class may assign the fragment's private fields because the fragment is its
			// nested class.
			fragment.story = story;
			fragment.storyPosition = storyPosition;

			fragment.init(requestInfo.getModule(),
					requestInfo.getNavLocation(), R.layout.webview);

			ActionBarBuilder.getInstance().addDetailFragment(baseActivity,
					fragment, requestInfo);
		}
	}
	
	
	/**
	 * Always looks views up through the activity rather than a fragment view. It draws the
	 * background, sets the chrome with the module's tab title, configures the WebView and then
	 * loads the story's detail URL.
	 */
	private void executeWebPageBuilder(BaseActivity baseActivity,Modules module,FeedStoryModel story,final OnEndProgressCallBackListener endProgressCallBackListener) throws ABSystemException{
		
		View v = baseActivity.findViewById(R.id.background);
		
		if(v != null){
			ModuleBuilder.drawBackground(v,baseActivity);
		}		
				
		// ---- set chrome
		ChromeBuilder.getInstance().build(baseActivity, module, SLNavigationLocation.detail, module.getTabTitle());
		
		// ---- begin display contents
		final WebView webview = (WebView) baseActivity.findViewById(R.id.webview);
		
		webview.setBackgroundColor(Color.TRANSPARENT);			
		// Page scripts reach JavaScriptInterface through the JavaScript name "evrorex".
		webview.addJavascriptInterface(new JavaScriptInterface(baseActivity, webview), "evrorex");
		webview.setWebViewClient(new ABWebViewClient(baseActivity, module, module.getTabTitle(),true){
			
			@Override
	          public void onPageFinished( WebView view, String url ) {
	  
				super.onPageFinished(view, url);
				// hide loading wheel
				
				if (endProgressCallBackListener!=null) {
					// Fires only after the parent client's onPageFinished has run, and only for
					// fragment callers that passed a listener.
					endProgressCallBackListener.onProgressEnd();
				} 
				
				
	              
	          }

		});
			
		
		// configuration
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// LOAD_NO_CACHE makes the WebView fetch the page from the network instead of using its
		// cache.
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		// load the webview from the provided detail url
		webview.loadUrl(story.getDetailWebUrl());		
	}
	
	
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void htmlBuilder(BaseActivity baseActivity,RequestInfo requestInfo ) throws ABSystemException{
		
		if (!ActionBarBuilder.getInstance().isHolo()) {			
			
			baseActivity.setContentView(R.layout.genericfeed_detail);			
						
			// The decor view is passed as fragmentView, so the lookups in executeHtmlBuilder go
			// through the whole window.
			executeHtmlBuilder(baseActivity, baseActivity.getWindow().getDecorView(),requestInfo.getModule(),null);
		} else {
						
			final FeedStoryModel story = Session.getInstance().getCurrentStory();

			final int storyPosition = Session.getInstance().getStoryPosition();
			
			
			BookmarkHtmlFragment fragment = new BookmarkHtmlFragment();
			fragment.story = story;
			fragment.storyPosition = storyPosition;

			fragment.init(requestInfo.getModule(),
					requestInfo.getNavLocation(), R.layout.webview);

			Bundle bundle = new Bundle();		
			bundle.putInt("moduleId", requestInfo.getModule().getModuleId());
			// The HTML fragment resolves its module from this moduleId argument; the web page
			// fragment takes its module from init instead.
			fragment.setArguments(bundle);
						
			ActionBarBuilder.getInstance().addDetailFragment(baseActivity,
					fragment, requestInfo);
		}
	}
	
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void executeHtmlBuilder(BaseActivity baseActivity,View fragmentView,Modules module,final OnEndProgressCallBackListener endProgressCallBackListener) throws ABSystemException{
		
		View v = null;
		
		// A null fragmentView makes the lookups fall back to the activity.
		if(fragmentView == null){
			v = baseActivity.findViewById(R.id.background);
		}else{
			v = fragmentView.findViewById(R.id.background);		
		}
		
		if(v != null){
			ModuleBuilder.drawBackground(v,baseActivity);
		}
							
		final FeedStoryModel story = Session.getInstance().getCurrentStory();
		
		// The ".pdf" test matches anywhere in the URL; for example ".../report.pdf?id=3" is routed
		// to PdfDownloadAsyncTask. That route skips the template fill and the chrome step below.
		if( PdfHelper.getInstance().isViewerSupported() && (story.getDetailWebUrl() != null)  && (story.getDetailWebUrl().indexOf(".pdf") != -1) ){		
			
			new PdfDownloadAsyncTask(baseActivity,story.getDetailWebUrl(),endProgressCallBackListener).execute();
			
		}else{
		
			SLTemplateModel templateModel = BookmarkHelper.getStoryTemplate(story);
			
			// fill template with current story
			TemplateBuilder.getInstance().fillStory(story, templateModel);
			
			// ---- set chrome
			ChromeBuilder.getInstance().build(baseActivity, module, SLNavigationLocation.detail, story.getTitle());		
				   
			// ---- begin template fill of content
			final WebView view;		
			
			if(fragmentView == null){
				view = (WebView) baseActivity.findViewById(R.id.webview);
			}else{
				view = (WebView) fragmentView.findViewById(R.id.webview);
			}					
			
			// clear the cache
			WebViewHelper.clearCache(view);
				
			view.setBackgroundColor(Color.TRANSPARENT);
			// Blanks the previous page while HtmlAsyncTask renders the filled template into the
			// view.
			view.clearView();
			
			new HtmlAsyncTask(baseActivity,fragmentView,module,Session.getInstance().getCurrentStory(),Session.getInstance().getStoryPosition(),endProgressCallBackListener).execute();
		}

	}


	/**
	 * The web page pane of a bookmark; the fragment manager adds only public static fragment classes.
	 */
	public static class BookmarkWebPageFragment extends GenericDetailFragment {
		/**
		 * Set by the outer builder when the fragment is created; they stay null after the system
		 * re-creates the fragment, and populate then falls back to Session.
		 */
		private FeedStoryModel story;
		private int storyPosition;

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void populate(final Bundle savedInstanceState) throws ABSystemException {					
			
			if (story == null) {
				story = Session.getInstance().getCurrentStory();
				storyPosition = Session.getInstance().getStoryPosition();
			}
								
			// Writes the captured story back so that Session matches the pane being shown.
			Session.getInstance().setCurrentStory(storyPosition, story);
		
			getInstance().executeWebPageBuilder((BaseActivity) getActivity(),
					getModule(),story,new OnEndProgressCallBackListener() {						
						
						@Override
						public void onProgressEnd() {
							endProgress();									
						}
					});
		}
	}

	/**
	 * The HTML pane of a bookmark.
	 */
	public static class BookmarkHtmlFragment extends GenericDetailFragment {
		private FeedStoryModel story;
		private int storyPosition;

		@Override
		public void populate(final Bundle savedInstanceState) throws ABSystemException {
						
			try{

				if (story == null) {
					story = Session.getInstance().getCurrentStory();
					storyPosition = Session.getInstance().getStoryPosition();
				}
				Session.getInstance().setCurrentStory(
						storyPosition, story);
				
				// Any exception here, including one from a missing arguments bundle, is printed
				// and not rethrown.
				Modules module = Session.getInstance().getModuleById(this.getArguments().getInt("moduleId"));	
				getInstance().executeHtmlBuilder((BaseActivity) getActivity(),
						getView(),module,new OnEndProgressCallBackListener() {						
						
						@Override
						public void onProgressEnd() {
							endProgress();									
						}
					});
				}catch(Exception e){
					e.printStackTrace();
				}					
		}
	}

}
