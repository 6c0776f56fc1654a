/*
 * Shows a configured tutorial as swipeable pages. If the tutorial id from the intent matches
 * nothing, it falls back to the "launchTutorial" setting, and it leaves at once through
 * NavigationHelper when no tutorial with pages is found. onCreate wires a page indicator, an
 * adapter that inflates one card per page, and a page-change listener that moves the indicator,
 * cross-fades the background through showPage and reports analytics. Swiping past the last page or
 * tapping skip navigates to the URI from the INTENT_URI extra.
 */
package com.evrorex.ui.tutorial;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrorex.iCamViewer.R;
import com.evrorex.service.config.transfer.Tutorial;
import com.evrorex.service.config.transfer.TutorialPage;
import com.evrorex.service.util.Analytics;
import com.evrorex.service.util.BitmapCache;
import com.evrorex.service.util.StringUtils;
import com.evrorex.service.util.TemplateEngine;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.AppContext;
import com.evrorex.ui.helpers.NavigationHelper;

/**
 * Activity that displays a tutorial in a TutorialFlipper
 */
public class TutorialActivity extends BaseActivity
{



	public String tutorialId = "";
	public Tutorial tutorial;

	/**
	 * Keeps "Completed" to a single report, since onPageScrolled fires repeatedly while the user
	 * keeps dragging past the last page.
	 */
	private Boolean completionReported = false;
	/**
	 * Flipped on each animated background change; while true, the next background goes into
	 * background_image and fades in over background_image_new.
	 */
	private boolean firstImageShown = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature( Window.FEATURE_NO_TITLE);
		setContentView(R.layout.intro_flipper);
		
		final TutorialFlipper flipper = (TutorialFlipper) findViewById(R.id.intro_flipper);
		
		// Null when the extra is absent; the value is handed to the flipper and to every
		// navigateAway call.
		final Uri intentUri = (getIntent() != null && getIntent().getExtras() != null && getIntent().hasExtra("INTENT_URI")) ? Uri.parse(getIntent().getExtras().getString("INTENT_URI")) :  null;
		if (getIntent() != null && getIntent().hasExtra("tutorial_id"))
		{
			tutorialId = getIntent().getExtras().getString("tutorial_id");
		}


		flipper.setIntentUri(intentUri);
		
		flipper.setPagination(true);

		//Load the tutorial now.
		tutorial = AppContext.getInstance().getConfig().findTutorial(tutorialId);
		// If "launchTutorial" also names no tutorial, or its value is not a String (the cast
		// throws), there is nothing to show and the else branch leaves.
		if (tutorial == null){
			tutorialId = (String) AppContext.getInstance().getConfig().getSettings().getGenericDictionary().get("launchTutorial");
			tutorial = AppContext.getInstance().getConfig().findTutorial(tutorialId);
		}
		String tutorialName = "";
		if (tutorial != null && tutorial.getPages() != null && tutorial.getPages().size() != 0) {

			tutorialName = describeTutorial(tutorial);
			// Final local so the anonymous listener and adapter read pages and counts from this
			// tutorial.
			final Tutorial captured = tutorial;

			final com.evrorex.ui.intro.PageIndicator pageIndicator = (com.evrorex.ui.intro.PageIndicator)findViewById(R.id.page_indicatgor);
			pageIndicator.setPageCount(tutorial.getPages().size());
			pageIndicator.setCurrentPage(0);

			// Side 0 puts the first background in place without any fade.
			showPage(tutorial, 0, 0);

			flipper.removeAllViewsInLayout();
			Analytics.track(getApplicationContext(), "Tutorial", "Initiated", tutorialName);
			final String analyticsLabel = tutorialName;
			flipper.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				private boolean lastPageReached = false;

				@Override
				public void onPageSelected(int arg0)
				{
					pageIndicator.setCurrentPage(arg0);
					showPage(captured, arg0, 1);

					Analytics.track(getApplicationContext(), "Tutorial", "Index", analyticsLabel, arg0);
				}

				@Override
				public void onPageScrollStateChanged(int state)
				{
					// True only when a drag starts on the last page; for 3 pages that means
					// current item 2 with SCROLL_STATE_DRAGGING, and any other state resets it.
					lastPageReached = (flipper.getCurrentItem() == captured.getPages().size() - 1) && state == ViewPager.SCROLL_STATE_DRAGGING;
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2)
				{
					// A drag back from the last page reports a lower position, so this matches
					// only a swipe beyond the last page.
					if (flipper.getCurrentItem() == arg0 && arg0 == captured.getPages().size() - 1 && lastPageReached) {
						NavigationHelper.navigateAway(TutorialActivity.this, intentUri);
						if (!completionReported) {
							completionReported = true;
							Analytics.track(getApplicationContext(), "Tutorial", "Completed", analyticsLabel);
						}
					}

				}
			});

			flipper.setAdapter(new PagerAdapter() {

				@Override
				public void destroyItem(ViewGroup container, int position, Object object)
				{
					container.removeView((RelativeLayout) object);
				}
				
				@Override
				public Object instantiateItem(ViewGroup container, int position)
				{
					TutorialPage page = (TutorialPage) captured.getPages().get(position);
					
					RelativeLayout imageLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.intro_flipper_card, container, false);
					
					ImageView image = (ImageView) imageLayout.findViewById(R.id.layout_graphic);

					image.setImageBitmap(BitmapCache.getInstance().getBitmap(page.getGraphicImage().replace("cache://", "").replace("support://","")));
					
					TextView title = (TextView) imageLayout.findViewById(R.id.textview_title);
					TextView description = (TextView) imageLayout.findViewById(R.id.textview_description);
					
					// Title and description are rendered as templates against the settings'
					// generic dictionary.
					title.setText(TemplateEngine.getInstance().render(page.getTitle(), (Object) AppContext.getInstance().getConfig().getSettings().getGenericDictionary()));
					description.setText(TemplateEngine.getInstance().render(page.getDescription(), (Object) AppContext.getInstance().getConfig().getSettings().getGenericDictionary()));
								
					container.addView(imageLayout);
					// The first page is tracked here because ViewPager does not call
					// onPageSelected for the initial item.
					if (position==0) {
						Analytics.track(getApplicationContext(), "Tutorial", "Index", analyticsLabel, position);
					}
					return imageLayout;
				}

				@Override
				public boolean isViewFromObject(View arg0, Object arg1)
				{
					// Each page is keyed by its inflated layout itself, so identity is enough.
					return arg0 == arg1;
				}
				
				@Override
				public int getCount()
				{	
					return captured.getPages().size();
				}
			});

			View textSkip = findViewById(R.id.text_skip);
			if(textSkip != null) {
				textSkip.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						NavigationHelper.navigateAway(TutorialActivity.this, intentUri);
						Analytics.track(getApplicationContext(), "Tutorial", "Cancelled", describeTutorial(TutorialActivity.this.tutorial));
					}
				});
			}
		}else {
			NavigationHelper.navigateAway(this, intentUri);
		}
		
		
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Reports "Cancelled" whenever a tutorial was loaded, whatever completionReported holds.
		if (tutorial != null) {
			Analytics.track(getApplicationContext(), "Tutorial", "Cancelled", describeTutorial(tutorial));
		}


	}


	/**
	 * For name "Intro" and variant "B" this gives "Intro|B"; a null or empty variant gives just
	 * "Intro".
	 */
	private static String describeTutorial(Tutorial t) {
		return StringUtils.isNullOrEmpty(t.getVariant()) ? t.getName() : t.getName() + "|" + t.getVariant();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void showPage(Tutorial tutorial, int position, int side)
	{
		final TutorialPage page = (TutorialPage) tutorial.getPages().get(position);
		// With no cached background, the views keep showing the previous page's image.
		Bitmap pageBackground = BitmapCache.getInstance().getBitmap(page.getBackgroundImage().replace("cache://", "").replace("support://",""));
		if (pageBackground != null) {
			ImageView oldImage, newImage;
			oldImage = (ImageView) findViewById(R.id.background_image);
			newImage = (ImageView) findViewById(R.id.background_image_new);

			// Side 0 is the initial page: the image is set directly on background_image_new and
			// the flag is left as is.
			if (side == 0) {
				newImage.setImageBitmap(pageBackground);
			} else {
				// Cross-fade between the two background image views
				if (firstImageShown) {
					oldImage.setImageBitmap(pageBackground);
					// Both fades run for 500 ms, and the view that received the new bitmap fades
					// to full opacity.
					newImage.animate().alpha(0f).setDuration(500);
					oldImage.animate().alpha(1f).setDuration(500);
				} else {
					newImage.setImageBitmap(pageBackground);
					oldImage.animate().alpha(0f).setDuration(500);
					newImage.animate().alpha(1f).setDuration(500);
				}
				firstImageShown = !firstImageShown;
			}
		}
	}
}
