/*
 * Shows a swipeable tutorial of slides, then routes to the home screen. onCreate looks up the
 * tutorial named by the TUTORIAL_ID extra and falls back to the "launchTutorial" setting; if
 * neither yields slides it routes home at once. Otherwise a pager adapter inflates one card per
 * slide, while a page change listener keeps the page indicator and a cross-faded background in
 * step and logs analytics. The tutorialFinished flag, set by the swipe-past-end path and the skip
 * button, stops the end path from routing twice and stops onDestroy from logging a cancel. An
 * optional INTENT_URI extra is passed through to the home route.
 */
package com.evrorex.ui.intro;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.TutorialConfig;
import com.evrorex.service.config.transfer.TutorialSlide;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.HomeRouter;

public class IntroActivity extends BaseActivity {
	
	/**
	 * Resolved in onCreate and may stay null when no tutorial is found, which is why onDestroy
	 * checks it.
	 */
	public TutorialConfig tutorialConfig;
	/**
	 * Set once the tutorial is completed or skipped: home is routed to and "Completed" logged only
	 * once, though scroll callbacks fire repeatedly on the last page, and no "Cancelled" follows.
	 */
	private Boolean tutorialFinished = false;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Analytics - we are cancelled
		if (tutorialConfig != null && !tutorialFinished) {
			// Logged when the tutorial is left before it was completed or skipped.
			AnalyticsHelper.logEvent(getApplicationContext(), "Tutorial", "Cancelled", getAnalyticsId(tutorialConfig));
		}	
	}
	
	/**
	 * Picks which of the two stacked background ImageViews receives the next image; it flips after
	 * every animated change.
	 */
	private boolean first = true; 
	
	/**
	 * Does nothing when the slide's background bitmap can't be loaded. When useOutFade is non-zero
	 * on a holo action bar, the hidden view gets the new bitmap and fades in over 500 ms while the
	 * other fades out. Otherwise the bitmap is set on background_image_new without animation.
	 * Trace: onCreate puts slide 0 on background_image_new; the first swipe, with first true,
	 * loads slide 1 into background_image and fades background_image_new out.
	 */
	public @TargetApi(12) void applyBackground(TutorialConfig tutorialConfig, final int i, int useOutFade) {
		TutorialSlide slide = tutorialConfig.getSlides().get(i);
		Bitmap bm = ImageStatic.getInstance().getImage(slide.getBgImage().replace("cache://", "").replace("support://", ""), this);
    	if (bm != null) {
    		ImageView backgroundImage = (ImageView) findViewById(R.id.background_image);
    		ImageView backgroundImageNew = (ImageView) findViewById(R.id.background_image_new);
        	if (useOutFade != 0 && ActionBarBuilder.getInstance().isHolo()) {
	        	if (first) {
	        		backgroundImage.setImageBitmap(bm);
	        		backgroundImageNew.animate().alpha(0f).setDuration(500);
		    		backgroundImage.animate().alpha(1f).setDuration(500);
	        	} else {
		    		backgroundImageNew.setImageBitmap(bm);
		    		backgroundImage.animate().alpha(0f).setDuration(500);
		    		backgroundImageNew.animate().alpha(1f).setDuration(500);
		    	}
	        	first = !first;
	        } else {
	        	backgroundImageNew.setImageBitmap(bm);
	        }
        }
	}
	
	public static final String TUTORIAL_ID = "tutorial_id";
	
	public String tutorialId = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		{
			// Window features must be requested before setContentView below, or Android rejects
			// them.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		setContentView(R.layout.intro_flipper);	
		
		final IntroFlipper flipper = (IntroFlipper) findViewById(R.id.intro_flipper);
		Uri intentUri = null;
		// Any exception while reading the extra leaves intentUri null, and that null is still
		// handed to the flipper and the home route.
		try {
			if (getIntent() != null && getIntent().hasExtra("INTENT_URI")) {
				intentUri = Uri.parse(getIntent().getExtras().getString("INTENT_URI"));
			}
		} catch (Exception e) {
			
		}
		
		final Uri finalUri = intentUri;
		
		try {
			if (getIntent() != null && getIntent().hasExtra(TUTORIAL_ID)) {
				tutorialId = getIntent().getExtras().getString(TUTORIAL_ID);
			}
		} catch (Exception e) {
			
		}
		
		flipper.setIntentUri(intentUri);
		flipper.setPagination(true);
		
		
		
		tutorialConfig = Session.getInstance().getConfig().findTutorial(tutorialId);
		
		if (null == tutorialConfig) {
			// The fallback id comes from the settings dictionary; the lookup below decides whether
			// a tutorial exists at all.
			tutorialId = (String) Session.getInstance().getConfig().getSettings().getGenericDictionary().get("launchTutorial");
			tutorialConfig = Session.getInstance().getConfig().findTutorial(tutorialId);
		}
		
		if  (tutorialConfig == null || tutorialConfig.getSlides() == null || tutorialConfig.getSlides().size() == 0) {
		
			HomeRouter.routeToHome(this, intentUri);
			
		} else {

			final String analyticId = getAnalyticsId(tutorialConfig);
			final PageIndicator pageIndicator = (PageIndicator) findViewById(R.id.page_indicatgor);
			pageIndicator.setPageCount(tutorialConfig.getSlides().size());
			pageIndicator.setCurrentPage(0);
	        
			// The first slide's background is set without fading, since useOutFade is 0.
			applyBackground(tutorialConfig, 0, 0);
			final TutorialConfig finalTutorialConfig = tutorialConfig;
			
			// Removes any child views the flipper already holds, so only pages from the adapter
			// set below remain.
			flipper.removeAllViewsInLayout();
			
			AnalyticsHelper.logEvent(getApplicationContext(), "Tutorial", "Initiated", analyticId);
			
			flipper.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	
	            // True only after a drag (scroll state 1) begins on the last page; every other
	            // state change clears it, so merely landing on the last page does not finish.
	            private boolean flag = false;
	
	            @Override
	            public void onPageSelected(int position) {
	            	pageIndicator.setCurrentPage(position);
	            	applyBackground(finalTutorialConfig, position, 1);
	            	AnalyticsHelper.logEvent(getApplicationContext(), "Tutorial", "Index", analyticId, position);
	            }
	
	            @Override
	            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	            	Log.d("onPageScrolled", position+" "+positionOffset+" "+positionOffsetPixels);
					// A drag on the last page toward a further page reports position equal to the
					// current item, while a drag back reports the item before it. With 3 slides,
					// dragging onward on slide 2 gives position 2 and finishes; dragging back
					// gives position 1 and does not.
					if (flipper.getCurrentItem() == position) {
						if (position == (finalTutorialConfig.getSlides().size() - 1)) {
			                if (flag == true) {
			                    // Ok to finish now, once
			                	if (!tutorialFinished) {
			                		tutorialFinished = true;
			                		HomeRouter.routeToHome(IntroActivity.this, finalUri);
				                	AnalyticsHelper.logEvent(getApplicationContext(), "Tutorial", "Completed", analyticId);			                		
			                	}
			                }			
						}
					}
	            }
	
	            @Override
	            public void onPageScrollStateChanged(int state) {
	            	Log.d("onPageScrollStateChange", ""+state);
	                if (flipper.getCurrentItem() == finalTutorialConfig.getSlides().size() - 1 && state == 1) {
	                    flag = true;
	                } else {
	                    flag = false;
	                }
	            }
	        });		
			
			PagerAdapter adapter = new PagerAdapter(){

				@Override
				public boolean isViewFromObject(View view, Object object) {
					// Each page's key object is the inflated layout itself, as returned by
					// instantiateItem.
					return view == object;
				}

				@Override
				public int getCount() {
					return finalTutorialConfig.getSlides().size();
				}
				
				@Override
				public Object instantiateItem(ViewGroup container, int position) {
					TutorialSlide slide = finalTutorialConfig.getSlides().get(position);
					// Inflated without attaching, then added to the container below, because the
					// pager expects instantiateItem to add the page itself.
					RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.intro_flipper_card, container, false);
					ImageView layoutGraphic = (ImageView) layout.findViewById(R.id.layout_graphic);
					Bitmap featuredBitmap = ImageStatic.getInstance().getImage(slide.getFgImage().replace("cache://", "").replace("support://", ""), 
							IntroActivity.this);
					
					layoutGraphic.setImageBitmap(featuredBitmap);		
					TextView textViewTitle = (TextView) layout.findViewById(R.id.textview_title);
					TextView textViewDescription = (TextView) layout.findViewById(R.id.textview_description);
					// Title and description are parsed against the settings' generic dictionary
					// before display.
					textViewTitle.setText(TemplateParser.getInstance().parse(
							slide.getTitle(), 
							Session.getInstance().getConfig().getSettings().getGenericDictionary()));
					textViewDescription.setText(TemplateParser.getInstance().parse(
							slide.getDescription(), 
							Session.getInstance().getConfig().getSettings().getGenericDictionary()));
					container.addView(layout);
					
					// onPageSelected fires only when the page changes, so the first page's Index
					// event is logged here instead.
					if (position == 0) {
						AnalyticsHelper.logEvent(getApplicationContext(), "Tutorial", "Index", analyticId, position);
					}
					return layout;
				}
				
				@Override
				public void destroyItem(ViewGroup container, int position,
						Object object) {
					container.removeView((RelativeLayout)object);

				}
				
			};		
			
			flipper.setAdapter(adapter);
			
			View skipView = findViewById(R.id.text_skip);
			// The skip view is optional; without it the only way out is swiping past the last
			// slide or leaving the activity.
			if (skipView != null) {
				skipView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Set before routing so that onDestroy does not log a second Cancelled
						// after this one.
						tutorialFinished = true;
						HomeRouter.routeToHome(IntroActivity.this, finalUri);	
						
	                	AnalyticsHelper.logEvent(getApplicationContext(), "Tutorial", "Cancelled", getAnalyticsId(tutorialConfig));			                		
					}
					
				});
			}
		}
	}	
	
	private static String getAnalyticsId(TutorialConfig tutorialConfig) {
		// Example: identifier "intro" with title "Welcome" gives "intro|Welcome"; an empty title
		// gives just "intro".
		return ConvertHelper.isEmpty(tutorialConfig.getTitle()) ? tutorialConfig.getIdentifier() : (tutorialConfig.getIdentifier()+"|"+tutorialConfig.getTitle());  
	}
	
}
