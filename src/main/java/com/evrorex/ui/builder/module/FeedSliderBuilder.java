/*
 * Builds the feed slider screen: a vertical stack of category groups, each with a heading row and
 * a row of story views that is filled in asynchronously. On holo action bars, build posts the
 * creation of a navigation fragment whose populate runs executeFeedSliderBuilder; otherwise build
 * sets the layout and runs it directly. executeFeedSliderBuilder draws the chrome, makes sure
 * slider preferences exist, and calls repopulateStories, which starts one FeedSliderAsyncTask per
 * shown group. callBack renders a group's stories sideways or stacked and then rebuilds the jump
 * index. The index relies on the static tabs and listRows lists, which are filled in the same loop
 * and stay parallel by position.
 */
package com.evrorex.ui.builder.module;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.FeedSliderAsyncTask;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.FeedSliderHelper;
import com.evrorex.service.util.FeedSliderPreferences;
import com.evrorex.service.util.feedslider.FeedSliderModule;
import com.evrorex.service.util.feedslider.FeedSliderModuleGroup;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.builder.template.SlickDrawable;
import com.evrorex.ui.builder.template.TemplateBuilder;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.ImageNames;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;

import java.util.ArrayList;
import java.util.Map;

public class FeedSliderBuilder implements ImageNames {
	/**
	 * Single shared builder; the protected constructor keeps other code from making its own in
	 * normal use.
	 */
	private static FeedSliderBuilder instance = new FeedSliderBuilder();
	/**
	 * Groups that are actually shown, in display order. The list is static, so it is shared by
	 * every activity and wiped on each repopulate. Index i here matches index i in listRows.
	 */
	private static ArrayList<FeedSliderModuleGroup> tabs = new ArrayList<FeedSliderModuleGroup>();
	/**
	 * Container view for each shown group, appended in the same loop as tabs. The jump index turns
	 * a tapped position into a scroll target through this list.
	 */
	private static ArrayList<View> listRows = new ArrayList<View>();

	protected FeedSliderBuilder() {
    }
    
    public static FeedSliderBuilder getInstance() {
        return instance;
    }
    
    public void build(final BaseActivity baseActivity, final RequestInfo requestInfo) throws ABSystemException {
    	final Modules module = requestInfo.getModule();
    	
    	if (ActionBarBuilder.getInstance().isHolo()) {
    		// The dualpane layout is set only when the activity has no navigation fragment yet;
    		// otherwise the existing layout is kept.
    		if (ActionBarBuilder.getInstance().getNavigationFragment(baseActivity) == null) {
            	baseActivity.setContentView(R.layout.dualpane);
    		}

        	// Fragment creation is posted to the activity's handler, so it runs on a later pass of
        	// the message loop, after build has returned.
        	baseActivity.getHandler().post(new Runnable() {
   				@Override
				public void run() {
	    			GenericNavigationFragment fragment = new GenericNavigationFeedSliderFragment();
	    			fragment.init(module, requestInfo.getNavLocation(), R.layout.feedslider_navigation);
	    			fragment.setFullScreen(true);
	
	            	ActionBarBuilder.getInstance().addNavigationFragment(baseActivity, fragment);
	            }
    		});
    	} else {
        	baseActivity.setContentView(R.layout.feed_slider);
        	// Without holo, the activity's decor view is passed down as the parent handed to every
        	// story row and async task.
        	executeFeedSliderBuilder(baseActivity, module, baseActivity.getDecorView());
    	}
    }

    private static void executeFeedSliderBuilder(BaseActivity baseActivity, Modules module, View parent)
    		throws ABSystemException {
    	
        try {
            View v = baseActivity.findViewById(R.id.background);
            
            if (v != null) {
                ModuleBuilder.drawBackground(v, baseActivity);
            }

            v = baseActivity.findViewById(R.id.subheading);
            
            if (v != null) {
            	v.setVisibility(View.GONE);
            }
            
			ChromeBuilder.getInstance().build(baseActivity, module, SLNavigationLocation.unknown, module.getTabTitle());
			 FeedSliderPreferences preferences = FeedSliderHelper.getPreferences();

            // When there are no stored preferences, or the list is empty, the method either writes
            // defaults or shows the configuration dialog. Defaults are written only when
            // disableSliderConfiger parses to true, with false passed as the default. Repopulation
            // below runs in both cases.
            if (preferences == null
            		|| preferences.getList() == null
            		|| preferences.getList().size() == 0) {

            	if (module.getGenericDictionary().containsKey("disableSliderConfiger") &&
            			ConvertHelper.stringToBoolean((String)module.getGenericDictionary().get("disableSliderConfiger"), false) ) {
            		FeedSliderHelper.setDefaultPreferences(baseActivity);
            	} else {
            		FeedSliderHelper.showDialog(baseActivity);
            	}
            }

            // The first population never forces a refresh.
            getInstance().repopulateStories(baseActivity, module, false, parent);
        } catch (Exception ex) {
            if (ex != null) {
                Log.e("ShellBuilder", ex.getMessage());
            }
        }
    }

    /**
     * Rebuilds the slider from scratch. It reads the group config, clears the shared lists,
     * empties the container and adds one block per shown group. A null config counts as zero
     * groups and the loop runs over an empty list. The weight sum is set from the configured group
     * count before any filtering.
     */
    public void repopulateStories(final BaseActivity baseActivity, final Modules currentModule, boolean forceRefresh, View parent) {
		ArrayList<FeedSliderModuleGroup> groups = FeedSliderHelper.getFeedSliderConfig(baseActivity, currentModule);
		int count = 0;
		
		if (groups != null) {
			count = groups.size();
		}
		
		LinearLayout containerView = ((LinearLayout) baseActivity.findViewById(R.id.slider));
		
		// Both shared lists are cleared even when the container is missing, which leaves the jump
		// index with nothing to show.
		listRows.clear();
		tabs.clear();

		if (containerView != null) {
			containerView.removeAllViews();
			containerView.setWeightSum(count);
			Settings settings = Session.getInstance().getConfig().getSettings();
			
			for (FeedSliderModuleGroup group : groups != null ? groups : new ArrayList<FeedSliderModuleGroup>()) {
				boolean includeGroup = false;
				
				// A group is shown only if at least one of its modules reports isValue. For
				// example, a group with three modules that are all false is skipped and adds
				// nothing to tabs or listRows.
				for (FeedSliderModule module : group.getModules()) {
					if (module.isValue()) {
						includeGroup = true;
						break;
					}
				}
				
				if (includeGroup) {
					tabs.add(group);
					LinearLayout viewGroup = new LinearLayout(baseActivity);
					viewGroup.setOrientation(LinearLayout.VERTICAL);
					LinearLayout.LayoutParams vgLayoutParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					viewGroup.setLayoutParams(vgLayoutParms);

					View row = getCategoryRow(baseActivity, settings, group);
					viewGroup.addView(row);

					// The inflated feed_slider_row has no parent; it is the view the async task
					// receives to fill.
					View listView = View.inflate(baseActivity, R.layout.feed_slider_row, null);
					viewGroup.addView(listView);
	
					listRows.add(viewGroup);
					containerView.addView(viewGroup);
					
					// One task is started per shown group, each given the same forceRefresh flag,
					// module and parent.
					new FeedSliderAsyncTask(baseActivity, group, listView, forceRefresh, currentModule, parent).execute();
				}
			}
		}
    }
    
    @SuppressWarnings("unused")
	private void resize(BaseActivity baseActivity) {
		LinearLayout containerView = ((LinearLayout) baseActivity.findViewById(R.id.slider));
		int count = 0;
		
		if (listRows != null) {
			count = listRows.size();
		}
		
		if (containerView != null && count > 0) {
			int viewHeight = containerView.getMeasuredHeight();
			int spacing = viewHeight;
			
			if (count != 0) {
				spacing = viewHeight / count;
			}

			for (View vg : listRows) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vg.getLayoutParams();
				lp.height = spacing;
				vg.setLayoutParams(lp);
			}
		}
	}
	
	/**
	 * In slider mode the index list is made INVISIBLE, which keeps its space in the layout.
	 * Otherwise its adapter is backed directly by the shared tabs list.
	 */
	private void buildIndexer(final BaseActivity baseActivity, final boolean sliderMode) {
		final ScrollView scrollView = (ScrollView) baseActivity.findViewById(R.id.shell_ListView);
		final ListView indexView = (ListView) baseActivity.findViewById(R.id.indexer);

		if (sliderMode) {
			indexView.setVisibility(View.INVISIBLE);
		} else {
			indexView.setVisibility(View.VISIBLE);
			
			ArrayAdapter<FeedSliderModuleGroup> adapter = new ArrayAdapter<FeedSliderModuleGroup>(baseActivity,
                					android.R.layout.simple_list_item_1, tabs ) {
		
	            @Override
	            public View getView(final int position, View convertView, ViewGroup parent) {
	                View view = super.getView(position, convertView, parent);
	    
	                ViewGroup.LayoutParams params = view.getLayoutParams();
	                // Each index entry gets an equal share of the index list's height. For
	                // example, 600 px and 7 tabs gives 85.71, which rounds to 86. Math.max keeps
	                // the divisor at least 1.
	                params.height = Math.round(indexView.getHeight() * 1.0f / Math.max(1, tabs.size() ));
	                view.setLayoutParams(params);
	                TextView textView = (TextView) view.findViewById(android.R.id.text1);
	                textView.setTextColor( Color.WHITE );
	                textView.setTextSize(10);
	
	    			// The label is the group's jump index rather than its heading.
	    			textView.setText( tabs.get( position ).getJumpIndex() );
	    			textView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The same position is valid in listRows because both lists are
							// appended together. The ScrollView is scrolled so that row's top
							// offset comes into view.
							View headerRow = listRows.get( position );
							scrollView.scrollTo(0, headerRow.getTop());
						}
	    			});
	                
	                return view;
	            }
	    
	        };
		
			indexView.setAdapter( adapter );
		}
	}

 
	/**************************************************************************************************************
	 * Static Methods
	 *************************************************************************************************************/

    private static View getCategoryRow(BaseActivity baseActivity, Settings settings, FeedSliderModuleGroup group) {
        // Build Category Row
        View row = View.inflate(baseActivity, R.layout.sub_heading, null);
        
        // Holo uses a flat ColorDrawable; other styles use a SlickDrawable section header. Both
        // take their colour from the configured heading colour hex.
        if (ActionBarBuilder.getInstance().isHolo()) {
        	row.setBackgroundDrawable(new ColorDrawable(ConvertHelper.hexToDecimal(settings.getHeadingColor())));
        } else {
        	row.setBackgroundDrawable(new SlickDrawable(ConvertHelper.hexToDecimal(settings.getHeadingColor()), SlickDrawable.SectionType.sectionheader));
        }
        
        TextView tv = (TextView) row.findViewById(R.id.subheading);
        tv.setTextColor(ConvertHelper.hexToDecimal(settings.getHeadingTextColor()));
        tv.setText(group.getHeading());

		// The custom typeface is applied only when one is available; otherwise the layout's own
		// typeface is kept.
		Typeface typeface = ABActivity.getTypeFace();

		if (typeface != null) {
			tv.setTypeface(typeface);
		}

        return row;
    }

    /**
     * Renders one group's stories into its row view. Slider mode is turned off only when
     * useScrollerModeForPhone is not "true" (case-insensitive; a missing key counts as not true)
     * and the screen is not wide.
     */
    public void callBack(final BaseActivity baseActivity, FeedInfo feedInfo, View view, final Modules module, View parent) {
    				LinearLayout mListView = (LinearLayout) view;
    				boolean sliderMode = true;
    				
    				if (!"true".equalsIgnoreCase((String)module.getGenericDictionary().get("useScrollerModeForPhone")) && 
    					!ActionBarBuilder.getInstance().isWideScreen()) {
    					sliderMode = false;
    				}

    				// With stories, the row is cleared and gets one view per story. With none, the
    				// row's existing children stay and the first child's text is replaced with a
    				// message.
    				if (feedInfo.getStories().size() > 0) {
						mListView.removeAllViews();
						int itemPosition = 0;

						// Render View
				    	if (sliderMode) {
				    		// Slider mode puts the items in a horizontal LinearLayout inside a
				    		// HorizontalScrollView so they scroll sideways. The other branch
				    		// stacks items directly in the row.
				    		HorizontalScrollView scrollView = new HorizontalScrollView(baseActivity);
				    		scrollView.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ));
				    		scrollView.setHorizontalScrollBarEnabled( true );
							LinearLayout linearLayout = new LinearLayout(baseActivity);
							linearLayout.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT ));
							linearLayout.setOrientation( LinearLayout.HORIZONTAL );
							
							while (itemPosition < feedInfo.getStories().size()) {
						    	View item = getFeedItem(baseActivity, feedInfo, itemPosition, module, parent, sliderMode);
						    	linearLayout.addView(item);
								itemPosition++;
							}
							
							scrollView.addView(linearLayout);
							mListView.addView(scrollView);
				    	} else {
							while (itemPosition < feedInfo.getStories().size()) {
						    	View item = getFeedItem(baseActivity, feedInfo, itemPosition, module, parent, sliderMode);
								mListView.addView(item);
								itemPosition++;
							}
				    	}
					} else {
						((TextView) mListView.getChildAt(0)).setText("No content available");
					}
				    
				    // Runs after every group's callback, so the index adapter is replaced each
				    // time with one over all current tabs.
				    buildIndexer(baseActivity, sliderMode);
    }

	/**
	 * Picks a template for the story at itemPosition and builds its row, or returns an empty
	 * LinearLayout. The template id is used only if the story data has one and the config knows
	 * it; the stored value must be an Integer for the cast to succeed.
	 */
	public View getFeedItem(BaseActivity baseActivity, FeedInfo feedInfo, int itemPosition, Modules module, View parent, boolean sliderMode) {
		View layout = null;
		FeedStoryModel story = feedInfo.getStory(itemPosition);
		Integer templateId = -1;
		Map<String, Object> hm = story.getData();
		
    	if (hm.containsKey(BookmarkHelper.TEMPLATE_ID)
    			&& Session.getInstance().getConfig().getTemplates().containsKey(hm.get(BookmarkHelper.TEMPLATE_ID)) ) {
    		templateId = (Integer) hm.get(BookmarkHelper.TEMPLATE_ID);
    	}
    	
    	// Only positive ids build a template row; the default -1 falls to the empty layout.
    	if (templateId != null && templateId > 0) {
    		SLTemplateModel templateModel = (SLTemplateModel) Session.getInstance().getConfig().getTemplates().get(templateId);
    		TemplateBuilder.getInstance().fillStory(story, templateModel);

    		try {
    			// null is passed as the row's parent argument. The last argument is 0.3f in slider
    			// mode on a wide screen and 1.0f in every other case.
    			layout = TemplateBuilder.getInstance().buildCustomRow((ViewGroup)layout, baseActivity, templateModel, story, module, parent, (sliderMode && ActionBarBuilder.getInstance().isWideScreen()) ? 0.3f : 1.0f);
    			
    			// The detail click listener is attached unless disableDetail is exactly TRUE; a
    			// null value leaves detail enabled.
    			if (!Boolean.TRUE.equals(templateModel.getOptions().getDisableDetail())) {
        			layout.setOnClickListener(new FeedSliderListener(baseActivity, story));
    			}
    		} catch (ABSystemException e) {
    			// On a build failure the story still takes its slot, as an empty LinearLayout.
    			Log.e("FeedSliderBuilder", "Unable to build custom row", e);
    			layout = new LinearLayout(baseActivity);
    		}
    	} else {
    		layout = new LinearLayout(baseActivity);
    	}
    	
		return layout;
	}

	public static class GenericNavigationFeedSliderFragment extends GenericNavigationFragment {
	    @Override
	    @TargetApi(11)
	    public void populate(Bundle savedInstanceState) throws ABSystemException {
	    	// Runs the same builder as the non-holo path, using the fragment's activity, module
	    	// and decor view, and only then ends the progress display.
	    	executeFeedSliderBuilder((BaseActivity) getActivity(), getModule(), getDecorView());
	    	endProgress();
	    }
    }
}
