/*
 * Adapts a shell module's child modules into the rows of a categorized list or the cells of an
 * icon grid. The constructor filters the children. In list mode it also gives each child the last
 * category seen, regroups the children by category and counts header rows plus item rows; grid
 * mode keeps one flat list with no headers. getCategoryView draws the section headings and
 * getListItemView builds each row or cell, choosing a template-built row, an inflated layout, or
 * an icon drawn inside a shaped box. getListItemView also wires each click to character selection,
 * auth routing or the action handler. Colors, templates and settings come from the shared Session
 * config, and measureItems builds each item once so the grid can size its rows.
 */
package com.evrorex.ui.builder.module;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.config.transfer.enums.ShellType;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.service.util.UserHelper;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.builder.template.LabelBuilder;
import com.evrorex.ui.builder.template.SlickDrawable;
import com.evrorex.ui.builder.template.TemplateBuilder;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.ColorFilterStateDrawable;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.views.ShellGridView;
import com.evrorex.ui.views.ShellGridViewItemLayout;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.NotificationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Supplies CategorizedAdapter with section counts, header views and item views; whether headers
 * appear depends on isCategoriesEnabled.
 */
public class ShellAdapter extends CategorizedAdapter{

	private BaseActivity baseActivity;	
	private Modules module;
	/**
	 * Filtered children. In list mode they are reordered so each category's rows sit together, in
	 * the same order as categories.
	 */
	private List<Modules> subModules;	
	private View parent;	
	/**
	 * Row count reported to the list: headers plus items when categories are on, otherwise items
	 * only.
	 */
	private int listSize = 0;
	private boolean isGridView = false;	
	private boolean isCustomGridView = false;
	/**
	 * Columns per grid row, taken from the module; a zero is replaced by 3 when the first item is
	 * built.
	 */
	private int gridSize = 1;
	/**
	 * One list per entry of categories, at the same index, read by itemsInSection.
	 */
	private List<List<Modules>> groupedModules = new ArrayList<List<Modules>>();
	private ArrayList<String> categories = new ArrayList<String>();
	private boolean isCategoriesEnabled = false;
	/**
	 * May be null; it only receives outer padding here and serves as the parent when measuring.
	 */
	private ShellGridView shellGrid;
	
	public ShellAdapter(BaseActivity baseActivity, Modules module, View parent, ShellGridView shellGrid) {				
		this.baseActivity = baseActivity;
		this.parent = parent;
		this.module = module;
		subModules = populateSubModules(module);
		isGridView = module.isShellGridView();		
		isCustomGridView = module.getShellType() == ShellType.customgrid;
		gridSize = this.module.getGridSize();
		this.shellGrid = shellGrid;
		// Starts empty, so rows before the first named category fall into a section with an empty
		// name, which getCategoryView draws as a bare LinearLayout with no heading.
		String latestCategory = "";
		// Grid mode skips categorizing, leaving categories empty and isCategoriesEnabled false.
		if(!this.isGridView){
			for(Modules sub : subModules){
				// A row with no category inherits the most recent one above it. Example: rows
				// A(X), B(none), C(Y), D(X) give B the category X.
				if(sub.getShellCategory() == null){
					sub.setShellCategory(latestCategory);
				}
				if (sub.getShellCategory() != null) {
					latestCategory = sub.getShellCategory();
					isCategoriesEnabled = true;
					// categories keeps each name once, in order of first appearance; the example
					// above gives [X, Y].
					if (!categories.contains(sub.getShellCategory())) {
						categories.add(sub.getShellCategory());
					}
				}
			}
		
			// Rebuilds the list section by section: the example becomes A, B, D, C, with groups
			// [A, B, D] and [C].
			ArrayList<Modules> arrangedList = new ArrayList<Modules>();
			for(String label:categories){
				List<Modules> subArrangedList = new ArrayList<Modules>();
				for(Modules sub: subModules){
					if (sub.getShellCategory() != null && sub.getShellCategory().equals(label)) {
						subArrangedList.add(sub);
						arrangedList.add(sub);
					}
				}			
				groupedModules.add(subArrangedList);
			}			
			subModules = arrangedList;
		}
		// Example: 2 categories and 4 rows give 6 list positions.
		if(this.isCategoriesEnabled){
			listSize = categories.size() + subModules.size();
		}else{
			listSize = subModules.size();
		}
	}

	@Override
	public int getCount() {		
		return listSize;
	}

	@Override
	public Modules getItem(int position) {		
		// position is used directly as an index into the reordered subModules, so it must stay
		// below that list's size even though getCount also counts headers.
		return subModules.get(position);
	}

	@Override
	public long getItemId(int position) {		
		return position;
	}


	@Override
	public boolean isCategoriesEnabled() {
		return isCategoriesEnabled ;
	}

	@Override
	public int itemsInSection(int section) {
		// section indexes groupedModules, which only has entries in list mode.
		return groupedModules.get(section).size();
	}

	@Override
	public View getCategoryView(View convertView, int section) {
		// The recycled view is only emptied; a new header view is always built below.
		if(convertView != null && convertView instanceof ViewGroup){
			ViewGroup view = (ViewGroup)convertView;
			view.removeAllViews();			
		}
		
		ViewGroup retVal = null;
		Settings settings = Session.getInstance().getConfig().getSettings();
		// Only a non-blank name gets a styled heading; a blank or empty category yields an empty
		// LinearLayout.
		if(categories.get(section) != null && categories.get(section).trim().length() > 0){
			retVal = (ViewGroup)View.inflate(baseActivity, R.layout.sub_heading, null);
			// Holo mode uses a flat color, otherwise a SlickDrawable shaped as a section header,
			// both in the configured heading color.
			if(ActionBarBuilder.getInstance().isHolo()){
				retVal.setBackgroundDrawable(new ColorDrawable(ConvertHelper.hexToDecimal(settings.getHeadingColor())));
			}else{
				retVal.setBackgroundDrawable(new SlickDrawable(ConvertHelper.hexToDecimal(settings.getHeadingColor()),SlickDrawable.SectionType.sectionheader));
			}
			TextView customView = (TextView)retVal.findViewById(R.id.subheading);
			if(customView != null){				
				customView.setTextColor(ConvertHelper.hexToDecimal(settings.getHeadingTextColor()));
				String categoryTitle = "";
				if(section < categories.size()){
					categoryTitle = categories.get(section);
					categoryTitle = ConfigHelper.localize(categoryTitle);
				}
				customView.setText(categoryTitle);				
				// The app-wide typeface, when one is set, replaces the layout's font.
				Typeface typeface = ABActivity.getTypeFace();
				if(typeface != null){
					customView.setTypeface(typeface);
				}
			}			
		}else{
			retVal = new LinearLayout(baseActivity);
		}
		return retVal;
	}

	/**
	 * Divides the width available to the shell by a base width. The width is the decor view's, or
	 * in Holo mode the navigation fragment's once it has been laid out. Grids in landscape on
	 * screens that are not wide use 480 as the base, all other cases 320. Example: 960 px in a
	 * landscape grid gives 2.0, and 640 px in portrait gives 2.0.
	 */
	@TargetApi(11)
	static private float getScale(BaseActivity baseActivity, Modules module){
		int width = baseActivity.getWindow().getDecorView().getWidth();
		if(ActionBarBuilder.getInstance().isHolo()){
			Fragment list = ActionBarBuilder.getInstance().getNavigationFragment(baseActivity);
			// A zero width means the fragment has not been laid out yet, so the decor width is
			// kept.
			if(list != null && list.getView() != null && list.getView().getWidth() > 0){
				width = list.getView().getWidth();
			}				
		}
		boolean isWideScreen = ActionBarBuilder.getInstance().isWideScreen();
		boolean isShellGridView = module.isShellGridView();
		if(isShellGridView && ABApplication.isLandscape() && !isWideScreen){
			return (width * 1.0f/ 480f);
		}
		return (width * 1.0f / 320f);
	}
	
	/**
	 * Uses the same width source as getScale, but takes the navigation fragment's width whenever
	 * its view exists, whatever that width is.
	 */
	@TargetApi(11)
	static private int getContainerWidth(BaseActivity baseActivity){
		int width = baseActivity.getWindow().getDecorView().getWidth();
		if(ActionBarBuilder.getInstance().isHolo()){
			Fragment list = ActionBarBuilder.getInstance().getNavigationFragment(baseActivity);
			if(list != null && list.getView() != null){
				width = list.getView().getWidth();
			}
		}
		return width;
	}
	
	/**
	 * Builds one row or grid cell in three stages: decide how the view is created, attach click
	 * behavior, then, unless the view came from a template, apply background, title and icon
	 * sizing.
	 */
	@Override
	public View getListItemView(View convertView, int position,	int section) {	
		// gridSize is a divisor further down, including an integer division that would throw on
		// zero.
		if (gridSize == 0) { // error prevention
			gridSize = 3;
		}

		// A recycled view is only emptied; the row is always built anew.
		if(convertView != null && convertView instanceof ViewGroup){
			ViewGroup view = (ViewGroup)convertView;
			view.removeAllViews();
		}
		
		final Modules subModule = getItem(position);		
		View v;
		Settings settings = Session.getInstance().getConfig().getSettings();
		boolean isPs2PlaceHolder = false;
		// Character row: the story template id is read as a string from the row's own dictionary
		// and filled with the current character settings. Any failure, such as a missing or
		// non-numeric id, falls back to a plain shell_row.
		if (!isGridView && ConfigService.CHAR.equals(subModule.getFeedTitle())) {
			try {
				Map<String, Object> charSettings = UserHelper.getCharSettings();
				int storyTemplateId = Integer.parseInt((String) subModule.getGenericDictionary().get("storyTemplate"));
				SLTemplateModel template = Session.getInstance().getConfig().getTemplates().get(storyTemplateId);
				FeedStoryModel story = new FeedStoryModel();
				story.setData(charSettings);
				View rowView = TemplateBuilder.getInstance().buildCustomRow(null, baseActivity, template, story, module, parent);
				v = rowView;
				// Only a template row that was built successfully skips the styling stage.
				isPs2PlaceHolder = true;
			} catch (Exception ex) {
				v = View.inflate(baseActivity, R.layout.shell_row, null);
			}
		} else if (module.isTemplateShell() && !isGridView){
			int storyTemplateId = module.getTemplateId();
			SLTemplateModel template = Session.getInstance().getConfig().getTemplates().get(storyTemplateId);
			FeedStoryModel story = new FeedStoryModel();
			story.setData(new CompactMap<String, Object>());
			story.getData().putAll(subModule.getTemplateVariables());
			View rowView = null;
			// This is set before building, so even the inflated fallback row skips the styling
			// stage.
			isPs2PlaceHolder = true;
			try {
				rowView = TemplateBuilder.getInstance().buildCustomRow(null, baseActivity, template, story, module, parent);
				v = rowView;
			} catch (ABSystemException e) {
				v = View.inflate(baseActivity, isGridView?R.layout.shell_grid_item:R.layout.shell_row, null);
			}
		}else{
			v = View.inflate(baseActivity, isGridView?R.layout.shell_grid_item:R.layout.shell_row, null);
		}		
		if(v instanceof ShellGridViewItemLayout){
			((ShellGridViewItemLayout)v).setPosition(position);
		}
		// The default click sound is muted; the generic listener below plays its own context sound
		// instead.
		v.setSoundEffectsEnabled(false);
		if (ConfigService.CHAR.equals(subModule.getFeedTitle())) {
			// Handle the selection of current character.
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					ABWebViewClient.clearOffsets();
					BaseActivity.selectCurrentCharacter(baseActivity);
				}
			});			
		} else if(subModule.getRequiresAuth() != null && subModule.getRequiresAuth() && Session.getInstance().getConfig().getSettings().getAuthEnabled() != null && Session.getInstance().getConfig().getSettings().getAuthEnabled()){
			// Reached when the row requires auth and auth is enabled; both flags are Boolean
			// objects, and null counts as false. clearOffsets runs here while the row is built,
			// not on click, and AuthHelper.routeAuth takes over the view.
			ABWebViewClient.clearOffsets();
			AuthHelper.routeAuth(baseActivity,v,subModule);
		} else{
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					ABWebViewClient.clearOffsets();
					((ABApplication)baseActivity.getApplication()).playContextMedia("UI_MENU_SIDE_SELECT");
					// Auth-type rows toggle the session. When logged out they open login and point
					// back to the parent shell module; when logged in they log out and navigate
					// away.
					if("auth".equalsIgnoreCase(subModule.getModuleType())){
						if(!AuthHelper.isLoggedIn()){
							NotificationHelper.shortToast(ConfigHelper.localize("please_log_in_message"));
							AuthHelper.showAuth(baseActivity, "login", "module:"+module.getModuleId());
						}else{
							AuthHelper.logout(baseActivity, subModule);							
							// After logout the shell itself is reopened, unless the row's
							// dictionary names another route under onLogOutSwitchToRoute.
							Modules targetModule = module;
							if(subModule.getGenericDictionary().containsKey("onLogOutSwitchToRoute")){
								String targetId = (String)subModule.getGenericDictionary().get("onLogOutSwitchToRoute");
							    targetModule = Session.getInstance().getModuleByRouteId(targetId);							
							}
							// Setting this adapter on the shell list again makes the list rebuild
							// its rows, so titles such as authedTitle follow the new login state.
							ListView mListView = (ListView)baseActivity.findViewById(R.id.shell_ListView);
							mListView.setAdapter(ShellAdapter.this);
							RequestProcessor.getInstance().request(baseActivity, new RequestInfo(targetModule,SLNavigationLocation.unknown));
						}
					}else{		
						// Other rows that are under auth need both a login and sufficient access;
						// either failure shows a toast and returns before navigation.
						if(AuthHelper.isAuthEnabledForModule(subModule)){
							if(!AuthHelper.isLoggedIn()){						
								NotificationHelper.longToast(ConfigHelper.localize("please_log_in_message"));
								AuthHelper.showAuth(baseActivity, "login", "module:"+subModule.getModuleId());
								return;
							}
							if(!AuthHelper.isAuthorized(subModule)){
								NotificationHelper.longToast(ConfigHelper.localize("insufficient_access_level_message"));
								return;
							}
						}
						// Navigation goes through ActionHandler with a request that carries only
						// the child module.
						RequestInfo adapterRequest = new RequestInfo();
						adapterRequest.setModule(subModule);
						ActionHandler.getInstance().handle(baseActivity, adapterRequest);			
					}
				}
			});
		}
		// Template-built rows keep their own styling, so everything below applies only to inflated
		// layouts.
		if(!isPs2PlaceHolder){
			if(!isGridView){
				// List rows get a background that switches between the selected and normal shell
				// colors while pressed.
				StateListDrawable background = new StateListDrawable();
				SlickDrawable normal = new SlickDrawable(ConvertHelper.hexToDecimal(settings.getShellBackgroundColor()),SlickDrawable.SectionType.detailitem);
				SlickDrawable force = new SlickDrawable(ConvertHelper.hexToDecimal(settings.getShellSelectedBackgroundColor()),SlickDrawable.SectionType.detailitem);
				background.addState(new int[] {android.R.attr.state_pressed}, force);
				background.addState(new int[] {-android.R.attr.state_pressed}, normal);			
				v.setBackgroundDrawable(background);
				int width = v.getWidth() * 2;
				int height = (int)(v.getHeight()/2);
				force.rebase(width,height);
				normal.rebase(width,height);
			}		
			// Lists use a scale of 1. Grids convert both scale and container width from pixels to
			// dp by dividing by the display density; for example, 960 px at density 2 gives a 480
			// dp container.
			float scale = getScale(baseActivity,module);	
			float containerWidth = getContainerWidth(baseActivity);
			if(!isGridView){
				scale = 1;
			}else{
				Display display = baseActivity.getWindowManager().getDefaultDisplay();				
				DisplayMetrics dm = new DisplayMetrics();
				display.getMetrics(dm);
				scale = (float)scale / dm.density;	
				containerWidth = containerWidth / dm.density;
			}
			
			// In grids, the label color for both states comes from the parent module's
			// gridIconLabelColor; lists use the shell text colors.
			String gridLabelColor = (String)module.getGenericDictionary().get("gridIconLabelColor");
			TextView tabTitle =  LabelBuilder.getInstance().getTextView(baseActivity, v, R.id.shell_title, "", "", "", (isGridView?gridLabelColor:settings.getShellTextColor()), (isGridView?gridLabelColor:settings.getShellTextColor()), scale);
			// disableGridTitles hides the label and zeroes its padding and height, so the cell
			// holds only the icon.
			if(isGridView && module.getGenericDictionary() != null && "true".equalsIgnoreCase((String)module.getGenericDictionary().get("disableGridTitles"))){
				tabTitle.setVisibility(View.GONE);
				tabTitle.setPadding(0, 0, 0, 0);
				tabTitle.setHeight(0);
			}else{
				tabTitle.setText(subModule.getTabTitle());
				// shouldWrapTitles allows titles of up to four lines.
				if(module.getGenericDictionary() != null && "true".equalsIgnoreCase((String)module.getGenericDictionary().get("shouldWrapTitles"))){
					tabTitle.setMaxLines(4);
				}
				
				// Logged-in auth rows show the localized authedTitle; any failure here keeps the
				// tab title.
				try{
					if("auth".equalsIgnoreCase(subModule.getModuleType()) && AuthHelper.isLoggedIn()){
						tabTitle.setText(ConfigHelper.localize((String)subModule.getGenericDictionary().get("authedTitle")));
					}
				}catch(Exception ex){}
				
				Typeface typeface = ABActivity.getTypeFace();
				if(typeface != null){
					tabTitle.setTypeface(typeface);
				}
			}
			ImageView shellImage = (ImageView) v.findViewById(R.id.shell_image);						
			String image = subModule.getTabIcon();
			String imageActive = subModule.getTabIconActive();
			// With no active icon, both states use the normal icon.
			if(ConvertHelper.isEmpty(imageActive)){
				imageActive = image;
			}
			boolean hasCustomGridIcon = false;
			// Custom grids may replace the normal icon with a non-blank gridIcon. The active icon
			// is not replaced, and such items skip the box.
			if(isGridView && isCustomGridView && subModule.getGenericDictionary().get("gridIcon") != null && subModule.getGenericDictionary().get("gridIcon").toString().trim().length() > 0){
				image = subModule.getGenericDictionary().get("gridIcon").toString().trim();	
				hasCustomGridIcon = true;
			}			
			Bitmap bitmap = null;					
			Bitmap bitmapActive = null;					
			bitmap = ImageStatic.getInstance().getOptimizedImage(image, baseActivity);					
			bitmapActive = ImageStatic.getInstance().getOptimizedImage(imageActive, baseActivity);
			// Boxed icons are used for standard grids, and for custom grids where this item has no
			// gridIcon of its own, whenever the icon image has loaded.
			if(isGridView && bitmap != null && (!isCustomGridView || !hasCustomGridIcon)){
				// Draw the background shape for the icon
				int shellImageIconfgColorNormal = -1;
				// Each of the four box colors is looked up first in the parent module's
				// dictionary, then in the global settings dictionary, and otherwise keeps the
				// default set here.
				int shellImageIconbgColorNormal = ConvertHelper.hexToDecimal("000000"); 
				int shellImageIconfgColorSelected = ConvertHelper.hexToDecimal("000000"); 
				int shellImageIconbgColorSelected = ConvertHelper.hexToDecimal("DDDDDD");
				
				if(module.getGenericDictionary() != null && module.getGenericDictionary().containsKey("springboardIconFgColor")){							
					shellImageIconfgColorNormal = ConvertHelper.hexToDecimal((String)module.getGenericDictionary().get("springboardIconFgColor"),shellImageIconfgColorNormal);
				}else if(Session.getInstance().getConfig().getSettings().getGenericDictionary() != null && Session.getInstance().getConfig().getSettings().getGenericDictionary().containsKey("springboardIconFgColor")){
					shellImageIconfgColorNormal = ConvertHelper.hexToDecimal((String)Session.getInstance().getConfig().getSettings().getGenericDictionary().get("springboardIconFgColor"),shellImageIconfgColorNormal);						
				}
				
				if(module.getGenericDictionary() != null && module.getGenericDictionary().containsKey("springboardIconBgColor")){
					shellImageIconbgColorNormal = ConvertHelper.hexToDecimal((String)module.getGenericDictionary().get("springboardIconBgColor"),shellImageIconbgColorNormal);						
				}else if(Session.getInstance().getConfig().getSettings().getGenericDictionary() != null && Session.getInstance().getConfig().getSettings().getGenericDictionary().containsKey("springboardIconBgColor")){
					shellImageIconbgColorNormal = ConvertHelper.hexToDecimal((String)Session.getInstance().getConfig().getSettings().getGenericDictionary().get("springboardIconBgColor"),shellImageIconbgColorNormal);						
				}
				
				if(module.getGenericDictionary() != null && module.getGenericDictionary().containsKey("springboardIconFgHighlightedColor")){
					shellImageIconfgColorSelected = ConvertHelper.hexToDecimal((String)module.getGenericDictionary().get("springboardIconFgHighlightedColor"),shellImageIconfgColorSelected);									
				}else if(Session.getInstance().getConfig().getSettings().getGenericDictionary() != null && Session.getInstance().getConfig().getSettings().getGenericDictionary().containsKey("springboardIconFgHighlightedColor")){
					shellImageIconfgColorSelected = ConvertHelper.hexToDecimal((String)Session.getInstance().getConfig().getSettings().getGenericDictionary().get("springboardIconFgHighlightedColor"),shellImageIconfgColorSelected);						
				}
				
				if(module.getGenericDictionary() != null && module.getGenericDictionary().containsKey("springboardIconBgHighlightedColor")){
					shellImageIconbgColorSelected = ConvertHelper.hexToDecimal((String)module.getGenericDictionary().get("springboardIconBgHighlightedColor"),shellImageIconbgColorSelected);						
				}else if(Session.getInstance().getConfig().getSettings().getGenericDictionary() != null && Session.getInstance().getConfig().getSettings().getGenericDictionary().containsKey("springboardIconBgHighlightedColor")){
					shellImageIconbgColorSelected = ConvertHelper.hexToDecimal((String)Session.getInstance().getConfig().getSettings().getGenericDictionary().get("springboardIconBgHighlightedColor"),shellImageIconbgColorSelected);						
				}	

				// The box is a square 50 px wider than the icon's longer side. Example: a 100x80
				// icon gives circleSize 100 and a 150x150 box.
				int imageSizeW = bitmap.getWidth();
				int imageSizeH = bitmap.getHeight();
				int circleSize = Math.max(imageSizeW,imageSizeH);
				
				Bitmap output = Bitmap.createBitmap(circleSize+50, circleSize+50, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(output);
				
				Paint paint = new Paint();
				int width = circleSize+50;
				int height = circleSize+50;
			    Rect rect = new Rect(0, 0, width, height);
			    RectF rectF = new RectF(rect);			    
			    paint.setAntiAlias(true);
			    // The shape is painted black. Its displayed colors come from the
			    // ColorFilterStateDrawable built from it with the normal and highlighted
			    // background colors.
			    paint.setColor(Color.BLACK);
			    
			    // Style names not listed in the switch fall to the rounded square.
			    String style = "roundedsquare";		
				if(module.getGenericDictionary() != null && module.getGenericDictionary().containsKey("springboardIconStyle")){
					style = (String)module.getGenericDictionary().get("springboardIconStyle");
				}				
				
				switch(style.toLowerCase()){
				case "roundedsquare":
				default:
					// The corner radius is 20% of the box side, 30 px for a 150 px box. The circle
					// case uses 50%, 75 px, which turns the rounded square into a circle; the
					// square case draws no rounding.
					float roundPx = (float)(circleSize + 50) * 0.20f;
					canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
					break;
				case "circle":
					roundPx = (float)(circleSize + 50) * 0.50f;
					canvas.drawRoundRect(rectF, roundPx, roundPx, paint);					
					break;
				case "square":
					canvas.drawRect(rectF, paint);						
					break;
				}
			  
			    // Create drawable and create Drawable array for icons                
				ColorFilterStateDrawable bg = new ColorFilterStateDrawable(output,shellImageIconbgColorNormal,shellImageIconbgColorSelected);
				ColorFilterStateDrawable fg = new ColorFilterStateDrawable(bitmap,bitmapActive,shellImageIconfgColorNormal,shellImageIconfgColorSelected);
				
				// The insets center the icon in the box using integer halves. Example: a 150 box
				// and a 100x80 icon give insets of 25 horizontally and 35 vertically.
				int xTrans = Math.round(width/2 - (imageSizeW)/2);
			    int yTrans = Math.round(height/2 - (imageSizeH)/2);
			    
			    // set the fg drawable to smaller square with padding, and then insert it into bg drawable to have it always centered.
			    LayerDrawable imageIcon = new LayerDrawable(new Drawable[] { fg });		
			    imageIcon.setLayerInset(0, xTrans, yTrans, xTrans, yTrans);	
				
				// set size on the image view and padding on the parent grid
				int parentImageSize = (int)((double)containerWidth / gridSize);
				int parentPadding = (int)(parentImageSize * 0.06);
				int outerPadding = 0;
				if(parentPadding > 0) outerPadding = parentPadding/2;
				if(parentPadding < 2){
					parentPadding = 2;
					outerPadding = 1;
				}
				// Cells narrower than 4 get no inner padding.
				if(parentImageSize < 4) parentPadding = 0;
				
				int pConv = ConvertHelper.pixelsFromDip(outerPadding, baseActivity);
				
				// The grid's outer padding is reapplied, with the same value, for each boxed item
				// built.
				if(shellGrid != null){
					shellGrid.setPadding(pConv,pConv,pConv,pConv);
				}
				
				// Example: 160 - 2*9 - 4/3 gives 141 dp, which is converted to pixels for the
				// image's width and height. The inner padding is passed to setPadding unconverted.
				int targetPxSize = parentImageSize - (parentPadding*2) - (outerPadding / gridSize);
				
				shellImage.setPadding(parentPadding, parentPadding, parentPadding, parentPadding);
				shellImage.getLayoutParams().height = ConvertHelper.pixelsFromDip(targetPxSize, baseActivity);
				shellImage.getLayoutParams().width = ConvertHelper.pixelsFromDip(targetPxSize, baseActivity);
				shellImage.setImageDrawable(imageIcon);
				shellImage.setBackgroundDrawable(bg);
			}else{
				if(!isGridView){
					// Stock Tabs
					shellImage.setImageDrawable(new ColorFilterStateDrawable(bitmap,bitmapActive,ConvertHelper.hexToDecimal(settings.getShellTextColor()),ConvertHelper.hexToDecimal(settings.getShellSelectedTextColor())));				
					// List icons are 45 dp square, since scale is 1 for lists, and are tinted in
					// the shell text and selected text colors.
					shellImage.getLayoutParams().height = ConvertHelper.pixelsFromDip(45f*scale, baseActivity);
					shellImage.getLayoutParams().width = ConvertHelper.pixelsFromDip(45f*scale, baseActivity);	
				}else{
					// Custom Icon provided. -- (no box)
					int parentImageSizeDoubleScreen = (int)((double)containerWidth / gridSize);
					int parentPaddingCustom = (int)(parentImageSizeDoubleScreen * 0.02);
					if(parentPaddingCustom < 2) parentPaddingCustom = 2;
					if(parentImageSizeDoubleScreen < 4) parentPaddingCustom = 0;
					int imageTarget = parentImageSizeDoubleScreen - (parentPaddingCustom*2);
					shellImage.setPadding(parentPaddingCustom, parentPaddingCustom, parentPaddingCustom, parentPaddingCustom);					
					shellImage.getLayoutParams().height = ConvertHelper.pixelsFromDip(imageTarget, baseActivity);
					shellImage.getLayoutParams().width = ConvertHelper.pixelsFromDip(imageTarget, baseActivity);
					shellImage.setImageBitmap(bitmap);
				}
			}			
			shellImage.setScaleType(ImageView.ScaleType.FIT_CENTER);						
		}		
		return v;
	}	
	
	/**
	 * Returns the field itself, so any change by a caller alters the headers and section lookup.
	 */
	public ArrayList<String> getCategories(){
		return categories;
	}

	/**
	 * Keeps the non-null children whose isTabBarModule flag is missing or true and that AuthHelper
	 * reports as visible. It reads no instance fields, which lets the constructor call it first.
	 */
	public ArrayList<Modules> populateSubModules(Modules module) {
		ArrayList<Modules> subModules = new ArrayList<Modules>();
		for (Modules sub : module.getSubModules()) {
			if (sub != null && (sub.getIsTabBarModule() == null || sub.getIsTabBarModule())) {
				if(AuthHelper.isModuleVisibleForAuthorization(sub)){
					subModules.add(sub);
				}
			}
		}
		// Only add the character row when the root module has a story template
		// and character data exists.
		if (Session.getInstance().isPs2App()) {
			// The story template is read from the root of the module tree, however deep this shell
			// sits.
			Modules ref = module;
			while (ref.getParent() != null) {
				ref = ref.getParent();
			}
			if (ref.getGenericDictionary().containsKey("storyTemplate")) {
				Map<String, Object> charSettings = UserHelper.getCharSettings();
				if (!charSettings.isEmpty()) {
					// The synthetic row carries CHAR as both feed title and module type, which
					// getListItemView tests to build the character row and wire its click. It is
					// inserted first, and its null category makes the constructor give it the
					// empty starting category.
					Modules m = new Modules();
					m.setFeedTitle(ConfigService.CHAR);
					m.setShellCategory(null);
					m.setModuleType(ConfigService.CHAR);
					m.setTabTitle("");
					m.setTabIcon("");
					m.getGenericDictionary().put("storyTemplate", ref.getGenericDictionary().get("storyTemplate"));
					subModules.add(0, m);
				}
			}
		}
		return subModules;
	}
	
	/**
	 * Measures every grid item at the column width, so that each row's tallest height is known
	 * before the grid lays the items out.
	 */
	public void measureItems(int itemWidth) {
		// The exact width forces the column width, while the unspecified height lets each item
		// report its natural height.
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(itemWidth, View.MeasureSpec.EXACTLY);
	    int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);	    
		for(int i=0;i<getCount();i++){
			// getView is called with no recycled view for each position, so every item is built
			// fresh, with full styling and click setup, only to be measured.
			getView(i, null, shellGrid).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
