/*
 * Loads a list of bookmarks of a given BookmarkType, such as notes, into a pull-to-refresh list.
 * build either adds a navigation fragment to a dual-pane layout (holo) or sets the
 * genericfeed_list layout and runs the loader directly. executeBookmarkFeedListBuilder draws the
 * background and chrome and starts BookmarkFeedAsyncTask. callBack parses the stories into
 * Session, keeps only those with data, and binds them to a BookmarkListAdapter with its header,
 * click and refresh listeners, switching to the empty-text view when nothing remains. The
 * navigation fragment keeps its BookmarkType across re-creation through its saved instance state.
 */
package com.evrorex.ui.builder.module;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.BookmarkFeedAsyncTask;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.parser.StoryParser;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.builder.template.TemplateBuilder;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * Builds bookmark feed list
 */
public class BookmarkFeedListBuilder {

	/**
	 * Shared instance, which setInstance can replace.
	 */
	private static BookmarkFeedListBuilder instance = new BookmarkFeedListBuilder();

	protected BookmarkFeedListBuilder() {
	}

	/**
	 * @return BookmarkFeedListBuilder
	 */
	public static BookmarkFeedListBuilder getInstance() {
		return instance;
	}

	public void build(final BaseActivity baseActivity,
			final RequestInfo requestInfo, final BookmarkType type) throws ABSystemException {

		if (ActionBarBuilder.getInstance().isHolo()) {

			// dual pane
			if (ActionBarBuilder.getInstance().getNavigationFragment(baseActivity) == null) {
				// The dual-pane layout is set only when no navigation fragment exists yet, so an
				// existing pane layout is kept.
				baseActivity.setContentView(R.layout.dualpane);
			}

			// The fragment is created and added later on the activity's handler, not within build
			// itself.
			baseActivity.getHandler().post(new Runnable() {

				@Override
				public void run() {
					GenerricNavigationBookmarkFeedListFragment fragment = new GenerricNavigationBookmarkFeedListFragment();
					fragment.setType(type);
					fragment.init(requestInfo.getModule(),
							requestInfo.getNavLocation(),
							R.layout.genericfeed_list_navigation);

					ActionBarBuilder.getInstance().addNavigationFragment(
							baseActivity, fragment);
				}
			});

		} else {

			// regular page
			baseActivity.setContentView(R.layout.genericfeed_list);

			// A null listener is passed because no fragment spinner exists, and the decor view
			// serves as the list's parent.
			executeBookmarkFeedListBuilder(baseActivity,
					requestInfo.getModule(), requestInfo.getNavLocation(), type,null,baseActivity.getDecorView());
		}

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void executeBookmarkFeedListBuilder(
			final BaseActivity baseActivity, final Modules module,SLNavigationLocation navLocation,
			BookmarkType type,final OnEndProgressCallBackListener endProgressCallBackListener,View parent ) throws ABSystemException{
		
		// A null activity, for example from a detached fragment, makes this method do nothing.
		if (baseActivity != null) {

			// get background and push background image, if needed.
			View v = baseActivity.findViewById(R.id.background);
			if (v != null) {
				ModuleBuilder.drawBackground(v, baseActivity);
			}

			// ---- set chrome
			ChromeBuilder.getInstance().build(baseActivity, module, SLNavigationLocation.unknown, module.getTabTitle());

			final PullToRefreshListView mListView = (PullToRefreshListView) baseActivity
					.findViewById(R.id.genericfeed_ListView);

			ModuleBuilder.drawBackground(mListView, baseActivity);	
			
			BookmarkFeedAsyncTask task = new BookmarkFeedAsyncTask(baseActivity,module,navLocation, type,endProgressCallBackListener,parent);
			
			// From API 11, AsyncTask.execute runs tasks one at a time, so the thread-pool executor
			// lets this load run alongside other tasks.
			if (Build.VERSION.SDK_INT >= 11) {
				task.executeOnExecutor(HtmlAsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
			
			TextView textViewEmpty = (TextView) baseActivity.findViewById(R.id.text_view_empty);
			// Only notes get this hint; other types keep the layout's default text until callBack
			// may replace it.
			if (textViewEmpty != null && type == BookmarkType.note){
				textViewEmpty.setText("There are no notes on file. Please use the menu button or a menu shortcut in the upper right corner and select 'New Note' to add something to this list.");				
			}
		}		
		
	}

	/**
	 * Parses the feed with an empty SLTemplateModel and stores the result in Session. If parsing
	 * fails, the error is printed and the unparsed feed is used. Any later failure while binding
	 * is caught as a Throwable and only logged.
	 */
	public void callBack(final BaseActivity baseActivity,
			final Modules module, SLNavigationLocation navLocation,
			FeedInfo feed,View parent) {
		
		try{
			try {
				feed = StoryParser.getStories(module, feed, new SLTemplateModel(), baseActivity);
				Session.getInstance().setFeedInfo(feed);						
			} catch (ABSystemException e1) {
				e1.printStackTrace();
			}

			final PullToRefreshListView mListView =
					(PullToRefreshListView) baseActivity.findViewById(R.id.genericfeed_ListView);

			// Stops the pull-to-refresh indicator before attaching a new refresh listener for the
			// next pull.
			mListView.onRefreshComplete();
			
			mListView
						.setOnRefreshListener(new GenericFeedListRefreshListener(baseActivity, module
								, navLocation, null, null));		
						
			final LinearLayout searchLayout = (LinearLayout) baseActivity
					.findViewById(R.id.genericfeed_search);
			
			searchLayout.setVisibility(View.VISIBLE);
			
	
				// Only stories with a data map are shown; for example, 5 parsed stories with 2
				// null data maps give 3 rows, while Session still holds all 5.
				FeedInfo feedInfo = new FeedInfo();
				for(FeedStoryModel story:feed.getStories()){
					if(story.getData() != null){
						feedInfo.getStories().add(story);
					}				
				}
				
				BookmarkListAdapter genericFeedAdaptor = new BookmarkListAdapter(baseActivity,
						module, feedInfo, parent);				
	
				// A failure to build the header is ignored, and the list is still bound.
				try {
					TemplateBuilder.getInstance().buildHeader(genericFeedAdaptor,
							baseActivity, module, new SLTemplateModel(), searchLayout);
				} catch (ABSystemException e) {
	
				}
				mListView.setAdapter(genericFeedAdaptor);			
	
				GenericFeedListListener listener = new GenericFeedListListener(
						baseActivity, module, genericFeedAdaptor);
				mListView.setOnItemClickListener(listener);	
				ModuleBuilder.drawBackground(mListView, baseActivity);
						
	
				mListView.setVisibility(View.VISIBLE);
	
				// no results
				if ((feedInfo.getStories() == null)
						|| (feedInfo.getStories().size() == 0)) {
					mListView.setVisibility(View.GONE);
					TextView textViewEmpty = (TextView) baseActivity.findViewById(R.id.text_view_empty);
					if (textViewEmpty != null) {
						if ((module.getNoResultsText() != null)
								&& (module.getNoResultsText().trim().length() > 0)) {
							textViewEmpty.setText(module.getNoResultsText());
						}
						textViewEmpty
								.setTextColor(ConvertHelper.hexToDecimal(Session
										.getInstance().getConfig().getSettings()
										.getHeadingTextColor()));
						textViewEmpty.setVisibility(View.VISIBLE);
					}
				} else {
					TextView textViewEmpty = (TextView) baseActivity.findViewById(R.id.text_view_empty);
					if (textViewEmpty != null) {
						textViewEmpty.setVisibility(View.GONE);
					}
				}

		} catch (Throwable e) {
			
			Log.e("callBack","Cannot bind.");
		}
			
	}
	
	/**
	 * dual pane navigation fragment.
	 */
	public static class GenerricNavigationBookmarkFeedListFragment extends
			GenericNavigationFragment {


		/**
		 * Bundle key under which the bookmark type's enum name is saved.
		 */
		private static final String BOOKMARK_TYPE = "bookmarkType";
		private BookmarkType type; 
		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void populate(Bundle savedInstanceState) throws ABSystemException {

			// Uses the type set by build or restored in onCreateView.
			executeBookmarkFeedListBuilder((BaseActivity) getActivity(),
					getModule(), getNavLocation(), type,new OnEndProgressCallBackListener() {						
						
						@Override
						public void onProgressEnd() {
							endProgress();
						}
					}, getDecorView());

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
		        Bundle savedInstanceState) {
			// A fragment that the activity re-creates gets its bookmark type back from its state.
			if (type == null && savedInstanceState != null && savedInstanceState.getString(BOOKMARK_TYPE) != null) {
				// Runs only when no type was set directly; valueOf restores the enum from the name
				// saved in onSaveInstanceState.
				type = BookmarkType.valueOf(savedInstanceState.getString(BOOKMARK_TYPE));
			}
			return  super.onCreateView(inflater, container, savedInstanceState);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			// A null type is not saved, so a re-created fragment would find no type to restore.
			if (type != null) {
				outState.putString(BOOKMARK_TYPE, type.name());
			}
			super.onSaveInstanceState(outState);
		}
		
		public BookmarkType getType() {
			return type;
		}

		public void setType(BookmarkType type) {
			this.type = type;
		}

	}
	
	
	/**
	 * @param instance
	 */
	public static void setInstance(BookmarkFeedListBuilder instance) {
		BookmarkFeedListBuilder.instance = instance;
	}
	
}
