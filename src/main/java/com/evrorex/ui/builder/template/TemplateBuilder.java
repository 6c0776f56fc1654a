/*
 * Builds Android views for feed stories from a template: a search header, custom list rows made of
 * labels, remote images and a section-frame background, grid cells, and the story's derived text
 * fields. Template frames are laid out in a 320-unit-wide design space. getScale maps that space
 * onto the parent's pixel width, minus side paddings in wide portrait, and getParamsFromTemplate
 * applies the factor to each frame. Each component's text comes from TemplateParser run over the
 * story's data, then passed through Html.fromHtml to drop markup. The row and cell builders need
 * the parent view already laid out, because its width drives every size.
 */
package com.evrorex.ui.builder.template;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.FeedAsyncTask;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.SLTemplateComponentModel;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.SLTemplateOptionsModel;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.ABImageCache;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.service.util.LoadImagesAsyncTask;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.builder.module.GenericFeedListAdaptor;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;

import java.util.ArrayList;
import java.util.Map;

/**
 * Holds no per-row state, so the single shared instance can be used for every row and story.
 */
public class TemplateBuilder
{
	////////////////////////////////
	// SINGLETON STUFF				
	////////////////////////////////
	private static TemplateBuilder instance = new TemplateBuilder();

	protected TemplateBuilder()
	{
		// Exists only to defeat instantiation.
	}

	/**
	 * Returns the instance created when the class loads; it is never replaced.
	 */
	public static TemplateBuilder getInstance()
	{
		return instance;
	}

	/**
	 * Builds header.
	 */
	public void buildHeader(GenericFeedListAdaptor genericFeedAdaptor, BaseActivity baseActivity, Modules module, SLTemplateModel templateModel, LinearLayout searchLayout) 
	throws ABSystemException
	{

		// SEARCH
		if (module.getGenericDictionary().containsKey(FeedAsyncTask.FEED_SEARCH_URL))
		{
			// The search bar is built only when the module's dictionary has a feed search URL. A
			// null template passes null options rather than failing; otherwise the search box is
			// hidden.
			SearchBuilder.getInstance().build(genericFeedAdaptor, baseActivity, module, templateModel==null?null:templateModel.getOptions(),  searchLayout);
		}
		else
			((EditText)searchLayout.findViewById(R.id.genericfeed_searchBox)).setVisibility(View.GONE);
	}

	

	/**
	 * Scales every frame value by one factor, so proportions from the 320-unit design are kept.
	 * For example, with scale 2.0 a frame of W 100, H 40, X 10 becomes 200x80 px with a 20 px left
	 * margin. A null X or Y becomes a 0 margin.
	 */
	@TargetApi(14)
	private RelativeLayout.LayoutParams getParamsFromTemplate(BaseActivity baseActivity, SLTemplateComponentModel tc, boolean scaleWDown, Modules module, View parent, float additionalScale)
	{
		// Recomputed on each call from the parent's current width, so a parent not yet laid out
		// (width 0) gives 0-size frames.
		double wscale = getScale(baseActivity, module, parent, additionalScale);
		//roundup
		int w = (int)Math.round(tc.getFrameW()*wscale);
		int h = (int)Math.round(tc.getFrameH()*wscale);

		int x = (int)Math.round(tc.getFrameX()!=null?tc.getFrameX()*wscale:0);
		int y = (int)Math.round(tc.getFrameY()!=null?tc.getFrameY()*wscale:0);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
		params.leftMargin = x;
		params.topMargin = y;

		return params;
	}

	/**
	 * Returns pixels per design unit. For example, with width 640 and paddings of 10 and 10 in
	 * wide portrait, the padding is 20*640/320 = 40 px, so the scale is (640-40)/320 = 1.875,
	 * times additionalScale.
	 */
	@TargetApi(11)
	private float getScale(BaseActivity baseActivity, Modules module, View parent, float additionalScale)
	{
		int dW = parent.getWidth();

		//honeycomb and above. Adjusting the paddings together with scaling

		int leftPadding = 0;
		int rightPadding = 0;
		// Side paddings count only in wide portrait; the point's x is the left padding and y the
		// right.
		if (ActionBarBuilder.getInstance().isWidePortrait(baseActivity))
		{
			Point p = ABApplication.getPaddings(module);
			leftPadding = p.x;
			rightPadding = p.y;
		}
		// Paddings are in design units too, so they are converted to pixels before they are
		// subtracted.
		int padding = (int) ((leftPadding+rightPadding)*1.00f*dW/320.0);

		float wscale = (float)(((dW-padding)*1.00f)/320.0)*additionalScale;
		return wscale;
	}

	@TargetApi(11)
	public ViewGroup buildCustomRow(ViewGroup convertView, BaseActivity baseActivity, SLTemplateModel templateModel, FeedStoryModel story, Modules module, View parent) 
	throws ABSystemException 
	{
		// Uses scale 1, which makes the row fill the parent's width.
		return buildCustomRow(convertView, baseActivity, templateModel, story, module, parent, 1);
	}

	@TargetApi(11)
	public ViewGroup buildCustomRow(ViewGroup convertView, BaseActivity baseActivity, SLTemplateModel templateModel, FeedStoryModel story, Modules module, View parent, float additionalScale) 
	throws ABSystemException
	{
		// A new RelativeLayout is made on every call; its children are placed by margins from the
		// template frames.
		ViewGroup layout = new RelativeLayout(baseActivity);
		layout.removeAllViews();
		layout.setDrawingCacheEnabled(false);
		layout.setPadding(0, 0, 0, 0);
		layout.setBackgroundDrawable(null);
		// At scale 1 the row fills the list's width; any other scale wraps its content.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(additionalScale==1?AbsListView.LayoutParams.FILL_PARENT:AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(params);
		layout.setFocusable(false);
		layout.setFocusableInTouchMode(false);

		// The story's feed, found by feed id, is passed to every parse call below.
		SLFeedModel feed = Session.getInstance().getConfig().getFeeds().get(story.getFeedId());
		Display display = baseActivity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		//0.95 factor to adjust lines in a row
		float fontScale = 0.95f*getScale(baseActivity, module, parent, additionalScale)/metrics.scaledDensity;

		// A null template gives an empty row. Components are added in list order, so later ones
		// draw on top.
		if (templateModel!=null) for (SLTemplateComponentModel tc : templateModel.getListComponents())
		{
			// The parser gets a new map holding the story's entries, not the story's own map.
			Map<String, Object> map = new CompactMap<String, Object>();
			map.putAll(story.getData());
			// The parsed string may contain HTML; fromHtml plus toString leaves plain text with
			// entities decoded.
			String data = Html.fromHtml(TemplateParser.getInstance().parse(feed, templateModel, tc.getDataField(), map)).toString();

			switch(tc.getComponentType())
			{
			case Label:
				TextView tv = LabelBuilder.getInstance().getTextView(baseActivity, tc, fontScale);
				RelativeLayout.LayoutParams params1 = getParamsFromTemplate(baseActivity, tc, true, module, parent, additionalScale);
				tv.setText(data);

				layout.addView(tv, params1);
				Typeface tf = ABActivity.getTypeFace();
				if (tf!=null)
					tv.setTypeface(tf);

				// Limits lines to what fits the frame height. For example, a 60 px frame with 28
				// px text gives floor(2.14) = 2 lines, and never fewer than 1.
				int lineCount = (int)Math.max(1, Math.floor(params1.height/tv.getTextSize()));
				tv.setMaxLines(lineCount);
				break;

			case RemoteImage:
				try
				{
					final String url = data; 
					final ImageView imageView = new ImageView(baseActivity);
					// The image fills an inner container, and the container takes the template
					// frame, so the crop stays inside the frame.
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setAdjustViewBounds(true);

					RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
					RelativeLayout imageContainer = new RelativeLayout(baseActivity);
					imageContainer.addView(imageView, imageViewLayoutParams);

					RelativeLayout.LayoutParams layoutParamsForLayout = getParamsFromTemplate(baseActivity, tc, true, module, parent, additionalScale);

					layout.addView(imageContainer, layoutParamsForLayout);

					// A cached bitmap is set at once. Otherwise the download starts 100 ms later,
					// from the activity's handler.
					Bitmap cachedBitmap = ABImageCache.getInstance().get(url);
					if (cachedBitmap != null)
					{
						imageView.setImageBitmap(cachedBitmap);
					}
					else
					{
						// The template corner radius is in dp and is converted to pixels for the
						// loader.
						final int cornerRadius = (int)Math.round(tc.getCornerRadius() * baseActivity.getResources().getDisplayMetrics().density);
						baseActivity.getHandler().postDelayed(new Runnable()
						{
							public void run()
							{
								// Only views still shown after the delay start a download, so rows
								// not attached or not visible by then fetch nothing.
								if (imageView.isShown())
								{
									LoadImagesAsyncTask task = new LoadImagesAsyncTask(baseActivity, imageView, 0, cornerRadius, false); 
									task.execute(new String[]{url});
								}
							}
						}, 100);
					}
				}
				catch (Exception ex)
				{
					//do not let exceptions from image download break the app
				}
				break;

			// The section frame sets the row's own size and background instead of adding a sized
			// child.
			case SectionFrame:
				RelativeLayout.LayoutParams lp = getParamsFromTemplate(baseActivity, tc, true, module, parent, additionalScale);

				// At scale 1 the row keeps filling the parent; otherwise it takes the template
				// width scaled.
				layout.getLayoutParams().width = additionalScale==1.0f?RelativeLayout.LayoutParams.FILL_PARENT:lp.width; 
				layout.getLayoutParams().height = lp.height;

				View backLayout = new View(baseActivity);
				int leftPadding = 0;
				int rightPadding = 0;
				if (ActionBarBuilder.getInstance().isWidePortrait(baseActivity))
				{
					Point p = ABApplication.getPaddings(module);
					leftPadding = p.x;
					rightPadding = p.y;
				}
				// Unlike getScale, these pixel paddings are also multiplied by additionalScale.
				// For example, parent 640, left 10, scale 1 gives 20 px.
				int lpd = Math.round(parent.getWidth()*leftPadding*1.0f*additionalScale/320.0f);
				int rpd = Math.round(parent.getWidth()*rightPadding*1.0f*additionalScale/320.0f);

				if (additionalScale==1.0f)
					backLayout.setLayoutParams(new RelativeLayout.LayoutParams(lp.width-lpd-rpd, lp.height));
				else
					backLayout.setLayoutParams(new RelativeLayout.LayoutParams(lp.width-lpd-rpd, lp.height));

				// setLeft needs API 11 or higher, so it is called only in the holo case.
				if (ActionBarBuilder.getInstance().isHolo())
					backLayout.setLeft(lpd);
				// The same paddings inset the row's content on both sides.
				layout.setPadding(lpd, 0, rpd, 0); 
				//the rest is attached to background

				layout.addView(backLayout);

				ArrayList<Drawable> drawables = new ArrayList<Drawable>();
				// The alpha string is shifted into the top byte and ORed with the hex color. For
				// example, alpha 255 sets 0xFF000000.
				if (tc.getBackgroundColor()!=null && tc.getBackgroundColor().trim().length()>0)
				{
					int bgColor = ConvertHelper.hexToDecimal(tc.getBackgroundColor());
					if (tc.getBackgroundColorAlpha()!=null && tc.getBackgroundColorAlpha().trim().length()>0)
						bgColor|=(ConvertHelper.stringToInteger(tc.getBackgroundColorAlpha(), 1)<<24);
					drawables.add(new ColorDrawable(bgColor));
				}
				// The selected image is shown while pressed and the normal image otherwise.
				if (tc.getBackgroundImage() != null)
				{
					Bitmap b1 = ImageStatic.getInstance().getImage(tc.getBackgroundImage(), baseActivity);
					Bitmap b2 = ImageStatic.getInstance().getImage(tc.getSelectedBackgroundImage(), baseActivity);
					Drawable bgInactive = new BitmapDrawable(baseActivity.getResources(), b1);
					Drawable bg = new BitmapDrawable(baseActivity.getResources(), b2);
					StateListDrawable d = new StateListDrawable();
					d.addState(new int[] { -android.R.attr.state_pressed }, bgInactive);
					d.addState(new int[] { android.R.attr.state_pressed }, bg);
					drawables.add(d);
				}
				// The color layer, when present, lies under the image layer. With neither set, the
				// background is an empty layer list.
				LayerDrawable layerDrawable = new LayerDrawable(drawables.toArray(new Drawable[drawables.size()]));
				layout.setBackgroundDrawable(layerDrawable);

				break;
			}
		}
		return layout;
	}

	/**
	 * Returns a single image view. The first RemoteImage component starts an asynchronous load
	 * into it and returns; if that throws, the loop moves on to the next component.
	 */
	public View buildCustomCell(ViewGroup convertView, BaseActivity baseActivity, SLTemplateModel templateModel, FeedStoryModel story) 
	throws ABSystemException
	{
		ImageView imageView = new ImageView(baseActivity);
		imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
		imageView.setPadding(1,1,1,1);
		
		
		SLFeedModel feed = Session.getInstance().getConfig().getFeeds().get(story.getFeedId());

		// Unlike buildCustomRow, a null template here is not checked before its components are
		// read.
		for (SLTemplateComponentModel tc : templateModel.getListComponents())
		{
			CompactMap<String, Object> map = new CompactMap<String, Object>();
			map.putAll(story.getData());
			String data = Html.fromHtml(TemplateParser.getInstance().parse(feed, templateModel, tc.getDataField(), map)).toString();

			switch(tc.getComponentType())
			{
			case RemoteImage:
				try 
				{
					LoadImagesAsyncTask task = new LoadImagesAsyncTask(baseActivity, imageView, 0, 0, false); 
					task.execute(new String[]{data});
					return imageView;
				}
				catch (Exception e) {}
			}
		}
		
		return imageView;
	}

	/**
	 * Fills the story's text fields from template options and does nothing if the story or
	 * template is null. Keys listed as template variables are removed from the story data before
	 * any field is parsed.
	 */
	public void fillStory(FeedStoryModel story, SLTemplateModel templateModel)
	{
		if (story==null || templateModel== null)
			return;

		Map<String, Object> storyData = story.getData();
		SLTemplateOptionsModel template = templateModel.getOptions();

		TemplateParser parser = TemplateParser.getInstance();
		SLFeedModel feed = Session.getInstance().getConfig().getFeeds().get(story.getFeedId());

		for (String key : story.getTemplateVariables().keySet())
			storyData.remove(key);

		// The title is always set. Each other field is set only when its template entry is
		// non-empty, so existing values stay otherwise.
		story.setTitle(parser.quickParse(feed, templateModel, template.getTitleField(), storyData));

		if (!ConvertHelper.isEmpty(template.getSearchField1()))
			story.setSearchField1(parser.quickParse(feed, templateModel, template.getSearchField1(), storyData));

		if (!ConvertHelper.isEmpty(template.getSearchField2()))
			story.setSearchField2(parser.quickParse(feed, templateModel, template.getSearchField2(), storyData));

		if (!ConvertHelper.isEmpty(template.getSearchField3()))
			story.setSearchField3(parser.quickParse(feed, templateModel, template.getSearchField3(), storyData));

		if (!ConvertHelper.isEmpty(template.getSearchField4()))
			story.setSearchField4(parser.quickParse(feed, templateModel, template.getSearchField4(), storyData));

		if (!ConvertHelper.isEmpty(template.getSearchField5()))
			story.setSearchField5(parser.quickParse(feed, templateModel, template.getSearchField5(), storyData));

		if (!ConvertHelper.isEmpty(template.getListAction()))
			story.setListAction(parser.quickParse(feed, templateModel, template.getListAction(), storyData));

		if (!ConvertHelper.isEmpty(template.getGridThumbUrl()))
			story.setGridThumbUrl(parser.quickParse(feed, templateModel, template.getGridThumbUrl(), storyData));

		if (!ConvertHelper.isEmpty(template.getDetailPicUrl()))
			story.setDetailPicUrl(parser.quickParse(feed, templateModel, template.getDetailPicUrl(), storyData));

		if (!ConvertHelper.isEmpty(template.getDetailPicTitle()))
			story.setDetailPicTitle(parser.quickParse(feed, templateModel, template.getDetailPicTitle(), storyData));

		if (!ConvertHelper.isEmpty(template.getDetailPicDescription()))
			story.setDetailPicDescription(parser.quickParse(feed, templateModel, template.getDetailPicDescription(), storyData));

		if (!ConvertHelper.isEmpty(template.getIdentifier()))
			story.setIdentifier(parser.quickParse(feed, templateModel, template.getIdentifier(), storyData));

		// The content type is copied as written, without parsing.
		if (!ConvertHelper.isEmpty(template.getContentType()))
			story.setContentType(template.getContentType());
		
		if (!ConvertHelper.isEmpty(template.getDetailWebUrl()))
		{
			String url = parser.quickParse(feed, templateModel, template.getDetailWebUrl(), storyData);
			url = Html.fromHtml(url).toString(); //in case the web link is escaped
			story.setDetailWebUrl(url);
		}
	}
}
