/*
 * Builds and maintains the Holo action bar and the fragment layout of a BaseActivity. It colours
 * the bar from the session's config settings, creates one tab for each tab-bar module the user is
 * authorised to see, and fills the options menu from the configured button set of the current
 * module. It also swaps navigation, detail and detail-popup fragments in their containers. Callers
 * reach it through the single shared instance, and most fragment operations end by calling
 * handleOrientation, which decides which containers are visible and then restyles the tabs and
 * chrome. The tab listeners share currentSelectedTab, clickable and the static selectedModules map
 * with buildModuleMenu, so that programmatic selection can be told apart from user taps.
 */
package com.evrorex.ui.builder.navigation;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.ButtonInfo;
import com.evrorex.service.config.transfer.ButtonInfo.ButtonLocation;
import com.evrorex.service.config.transfer.ButtonSet;
import com.evrorex.service.config.transfer.Config;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.config.transfer.enums.SLViewTransitionOption;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.service.util.MultiTypedMap;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.builder.module.ActionHandler;
import com.evrorex.ui.builder.module.AdBarBuilder;
import com.evrorex.ui.builder.module.BookmarkFeedListBuilder;
import com.evrorex.ui.builder.module.ChromeBuilder;
import com.evrorex.ui.builder.module.FragmentFactory;
import com.evrorex.ui.builder.module.GenericFeedListBuilder;
import com.evrorex.ui.builder.module.MenuButtonListener;
import com.evrorex.ui.builder.module.ToolbarButtonListener;
import com.evrorex.ui.fragments.EmptyDetailFragment;
import com.evrorex.ui.fragments.EmptyNavigationFragment;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.GenericFragment;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.ColorFilterStateDrawable;
import com.evrorex.ui.framework.ImageNames;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.AdHelper;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.NotificationHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Special builder for action bar.
 *
 */
@SuppressLint("DefaultLocale")
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
@SuppressWarnings("unused")
public class ActionBarBuilder implements ImageNames {
	
	/**
	 * Position of the tab the listeners last handled. It starts at -1, so the first onTabSelected
	 * for any position, including 0, counts as a change. Both branches of each listener overwrite
	 * it with the tab's position.
	 */
	private int currentSelectedTab = -1;
	/**
	 * Cleared at the start of buildModuleMenu and set again at its end. While it is false,
	 * onTabSelected still updates the icon state and currentSelectedTab but does not navigate
	 * through MenuButtonListener. That covers the callbacks fired by addTab(tab, true) while tabs
	 * are being created.
	 */
	private boolean clickable = true;
	/**
	 * Fragment transaction tags. NAVIGATION_FRAGMENT is also looked up by tag in buildOverflowMenu
	 * and refreshBookmarkFragments, so a navigation fragment added under another tag is invisible
	 * to them.
	 */
	public static final String NAVIGATION_FRAGMENT = "navigation_fragment";
	public static final String DETAIL_FRAGMENT = "detail_fragment";
	public static final String DETAIL_POPUP_FRAGMENT = "detail_popup_fragment";
	public static final String POPOVER_FRAGMENT = "popover_fragment";
	/**
	 * Tag under which popover dialogs are shown; getPopoverFragment and addPopoverFragment find
	 * the previous one by this tag.
	 */
	private static final String DIALOG_TAG = "dialog";
	
	/**
	 * Fallback module for handleOrientation when the navigation fragment has none; it is read and
	 * written only through getModule and setModule.
	 */
	private Modules module;
	/**
	 * Tag marking a tab that is selected programmatically rather than by the user
	 */
	private static final String AUTOSELECT = "autoselect";
	
	/**
	 * Created eagerly when the class loads. The constructor is private, so this is the only
	 * instance and all its fields are shared by every activity that uses it.
	 */
	private static ActionBarBuilder instance = new ActionBarBuilder();
	
	/**
	 * Last module opened below each top level tab module
	 */
	private static HashMap<Modules, Modules> selectedModules = new HashMap<Modules, Modules>();

	/**
	 * 
	 * Purpose: Get instance of Action Bar Builder.
	 * Consumes: Nothing
	 * Produces: ActionBarBuilder
	 * Atomic:
	 * 
	 */
	public static ActionBarBuilder getInstance() {
		// Always returns the same object; internal calls also go through here rather than through
		// this.
		return instance;
	}
	
	/**
	 * Search view created by the latest buildOverflowMenu call that showed search. It is not reset
	 * when search is not shown, so getSearchWidget can return a view from an earlier menu.
	 */
	private SearchView wgtSearch = null;
	
	private ActionBarBuilder() {
		// Exists only to defeat instantiation.
	}
	
	/**
	 * 
	 * Purpose: Convenience method since we can't assume all api versions.
	 * Consumes: Nable
	 * Produces: boolean
	 * Atomic:
	 * 
	 */
	public boolean isHolo() {
		// True on API 14 and above. Most public methods do nothing, or fall back to plain
		// behaviour, when this is false.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
	
	/**
	 *  
	 * Purpose: Initialize Action Bar, Initialize Action Bar Logo.
	 * Consumes: Activity
	 * Produces: Nable
	 * Atomic:
	 * 
	 */
	public void init(BaseActivity baseActivity) {
		// On older platforms the bar is left untouched. On Holo, buildLogo switches the bar to tab
		// navigation and hides the layout's own header views.
		if (this.isHolo()) {
			// set color code to titlebar
			colorizeActionBar(baseActivity);
			
			// set to display logo
			buildLogo(baseActivity, "company_logo@2x.png");
		}
	}	
	
	/**
	 * Without a module there is nothing to pre-select, so buildModuleMenu keeps the currently
	 * selected tab, or the first one.
	 */
	public void buildAppBar(BaseActivity baseActivity, boolean constructNav){
		this.buildAppBar(baseActivity, null, constructNav);
	}
	
	/**
	 * 
	 * Purpose: Optionally builds the module tabs and forces the tabs to be embedded in the action bar.
	 * Consumes: Activity, Modules, boolean
	 * Produces:
	 * Atomic:
	 * 
	 */
	public void buildAppBar(BaseActivity baseActivity, Modules module, boolean constructNav){
		
		// Any exception while building tabs is logged and swallowed, so the activity carries on
		// with whatever tabs were created.
		if (	ActionBarBuilder.getInstance().isHolo()){

			try{
				// When constructNav is false, only the embedded-tabs setting is applied and the
				// existing tabs stay as they are.
				if(constructNav){
					ActionBarBuilder.getInstance().buildModuleMenu(baseActivity, module);
				}
				
				if (baseActivity.getActionBar() != null){
					// Applied on every call, whether or not the tabs were rebuilt.
					ActionBarBuilder.getInstance().forceTabView(baseActivity.getActionBar());
				}
				
			}catch(Exception e){
				Log.e("buildAppBar", e.getMessage(), e);
			}
		}
	}
	
	/**
	 * 
	 * Purpose: Window width scaled against a 480 pixel base (wide landscape) or a 320 pixel base.
	 * Consumes: Activity
	 * Produces: float
	 * Atomic:
	 * 
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static float getScale(BaseActivity baseActivity){
		// Returns 0 when the decor view has not been laid out yet, because its width is then 0.
		float scale = 0.0f;
		
		int vWidth = baseActivity.getWindow().getDecorView().getWidth();

		boolean isWideScreen = ActionBarBuilder.getInstance().isWideScreen();

		// Example: a 960 pixel wide decor in landscape on a wide screen gives 960 / 480 = 2.0,
		// while a 720 pixel portrait decor gives 720 / 320 = 2.25.
		if (ABApplication.isLandscape() && isWideScreen){
			scale = (float)vWidth*1.0f/480.0f;
		}else{
			scale = (float)vWidth*1.0f/320.0f;
		}

		return scale;
	}
	
	/**
	 * 
	 * Purpose: Same as colorizeActionBar(baseActivity, false)
	 * Consumes: Activity
	 * Produces: Nable
	 * Atomic:
	 * 
	 */
	public void colorizeActionBar(BaseActivity baseActivity){
		this.colorizeActionBar(baseActivity, false);
	}
	
	/**
	 * Static cache for the root background that forceColor applies. It is built from the logo bar
	 * colour on first use and reused afterwards, even if the settings later hold another colour.
	 * The bar and split bar get fresh drawables on each call.
	 */
	private static ColorDrawable bgDrawable = null;
	
	/**
	 * 
	 * Purpose: Applies the logo bar color to the action bar.
	 * Consumes: Activity, boolean
	 * Produces: Nable
	 * Atomic:
	 * 
	 */
	public void colorizeActionBar(BaseActivity baseActivity, Boolean tempCheck){
		
		// The body runs only when tempCheck is true and the platform is Holo; otherwise the call
		// returns without touching the bar.
		if(		tempCheck){
			if(	isHolo()){
				
				try{
					// A missing config or settings object throws here, and the catch-all at the
					// end swallows it, leaving the bar as it was.
					Config config = Session.getInstance().getConfig();
					Settings settings = config.getSettings();
					
					//app bar
					if(settings != null && 
							settings.getLogoBarColor() != null && 
							settings.getLogoBarColor().trim().length() != 0 ){
						
						// Locks the single shared instance so that two threads arriving together
						// build only one cached drawable.
						synchronized(this)
						{	
							// cache this
							if(bgDrawable == null){
								bgDrawable = new ColorDrawable(ConvertHelper.hexToDecimal(settings.getLogoBarColor()));
							}
						}
					
						if (baseActivity.getActionBar() != null){

							//tab background
							baseActivity.getActionBar().setBackgroundDrawable(new ColorDrawable(ConvertHelper.hexToDecimal(settings.getLogoBarColor())));
							baseActivity.getActionBar().setSplitBackgroundDrawable(new ColorDrawable(ConvertHelper.hexToDecimal(settings.getLogoBarColor())));
							
							//try to force show title for drop down navigation
							baseActivity.getActionBar().setDisplayShowTitleEnabled(false);
							baseActivity.getActionBar().setDisplayShowTitleEnabled(true);
						
							// The bar is shown again only if the activity still wants it. After
							// hide() has cleared isShowActionBar, a bar hidden that way stays
							// hidden here.
							if (baseActivity.isShowActionBar() && !baseActivity.getActionBar().isShowing()){
								baseActivity.getActionBar().show();
							}
							
							// root background
							forceColor(baseActivity, baseActivity.getActionBar(), bgDrawable);
						}
					}
				}catch(Throwable th){}
			}
		}
	}
	
	/**
	 * 
	 * Purpose: Builds action bar.
	 * Consumes: Activity, Menu
	 * Produces: boolean
	 * Atomic:
	 * 
	 */
	public boolean buildOverflowMenu(final BaseActivity baseActivity, Menu menu){
		// Returns true only when the menu ends up with at least one item; it returns false for a
		// null menu or before Holo.
		boolean showMenu = false;
		
		// ICS check
		boolean hasVersion = ActionBarBuilder.getInstance().isHolo();
		if (menu != null && hasVersion){
			try{
				Settings settings = Session.getInstance().getConfig().getSettings();
					
				// The menu is rebuilt from scratch each time, so invalidating the options menu, as
				// refreshMenu does, yields fresh items and fresh bookmark icons.
				menu.clear();
				
				FragmentManager fm = baseActivity.getSupportFragmentManager();
				// The detail fragment is found by container id and the navigation fragment by tag.
				// A fragment of another type under that tag fails the cast, and the catch below
				// logs it.
				Fragment detailFragment = fm.findFragmentById(R.id.detail_fragment_container);
				final GenericNavigationFragment navigationFragment = (GenericNavigationFragment)fm.findFragmentByTag(NAVIGATION_FRAGMENT);
				
				// Both start as unknown, which falls through to the final branch below, so only
				// list buttons are built when no fragment supplies a module.
				SLModuleType slModuleType = SLModuleType.unknown;
				SLNavigationLocation slNavigationLocation = SLNavigationLocation.unknown;
				
				if(navigationFragment != null && navigationFragment.isVisible() && navigationFragment.getModule() != null){
					slModuleType = ConvertHelper.getModuleType(navigationFragment.getModule());
					slNavigationLocation = navigationFragment.getNavLocation();
				}
				
				// Checked after the navigation fragment, so a real detail fragment with a module
				// overrides it. Example: a genericfeed navigation list with a notes detail gives
				// notes at the detail location.
				if(detailFragment != null && !(detailFragment instanceof EmptyDetailFragment) && ((GenericFragment)detailFragment).getModule() != null ){
					slModuleType = ConvertHelper.getModuleType(((GenericFragment)detailFragment).getModule());
					slNavigationLocation = ((GenericFragment)detailFragment).getNavLocation();
				}
			
				View navPane = baseActivity.findViewById(R.id.navigation_pane_container);
				// Search appears only when the navigation fragment provides a search handler and
				// the navigation pane is on screen.
				boolean showSearch = navigationFragment != null && navigationFragment.getOnActionBarSearch() != null  && navPane.getVisibility() == View.VISIBLE;
					
						if(showSearch){
						
							MenuItem item = menu.add("Search");
							item.setIcon(android.R.drawable.ic_menu_search);
							item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
							wgtSearch = new SearchView(baseActivity);
							
							// Looks up the platform's internal id of the search text field by
							// name, so the typed text can take the tab bar text colour from
							// settings.
							int textViewId = wgtSearch.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
						    TextView textView = (TextView) wgtSearch.findViewById(textViewId);
						    textView.setTextColor(ConvertHelper.hexToDecimal(settings.getTabBarTextColor()));
	
							item.setActionView( wgtSearch );
							// These four listeners hide the bottom banner while search is active
							// and bring it back when the view closes or loses focus.
							wgtSearch.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									hideBottomBannerAd(baseActivity);
									
								}
							});
							wgtSearch.setOnSearchClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									hideBottomBannerAd(baseActivity);
									
								}
							});
							wgtSearch.setOnCloseListener(new SearchView.OnCloseListener() {
								
								@Override
								public boolean onClose() {
									showBottomBannerAd(baseActivity);
									// Returning false leaves the SearchView's default close
									// behaviour in place.
									return false;
								}
							});
							wgtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
								
								@Override
								public void onFocusChange(View v, boolean hasFocus) {
									if(hasFocus){
										hideBottomBannerAd(baseActivity);
									}else{
										showBottomBannerAd(baseActivity);
									}
								}
							});
	
								wgtSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
									
									@Override
									public boolean onQueryTextSubmit(String query) {
										final String tmpQuery = query;
										navigationFragment.getOnActionBarSearch().performSearch(tmpQuery);
										
										// Returning true marks the submit as handled, so the
										// SearchView takes no default action.
										return true;
									}
									
									@Override
									public boolean onQueryTextChange(String newText) {
										
										boolean consumed = false;
										// Text is sent untrimmed once its trimmed length is at
										// least 3. Example: "  ab  " trims to length 2 and sends
										// "", while "abc " sends "abc ".
										if(newText != null){
											consumed = true;
											// queries of up to two characters clear the search
											navigationFragment.getOnActionBarSearch().performSearch(newText.trim().length() > 2 ? newText : "");
										}
										return consumed;
									}
								});
						}
					
					// The order of these calls sets the item order in the menu. Notes at the
					// detail location get only detail buttons, other detail screens and ps2map get
					// list and detail buttons, and everything else gets list buttons only.
					if (slNavigationLocation == SLNavigationLocation.detail && slModuleType == SLModuleType.notes ){
						
						ActionBarBuilder.getInstance().buildToolbar(baseActivity, menu, slModuleType, slNavigationLocation, ButtonLocation.detailNavBar);			
						ActionBarBuilder.getInstance().buildToolbar(baseActivity, menu, slModuleType, slNavigationLocation, ButtonLocation.detailToolBar);
					}else if (slNavigationLocation == SLNavigationLocation.detail || slNavigationLocation == SLNavigationLocation.ps2map ){
						
						ActionBarBuilder.getInstance().buildToolbar(baseActivity, menu, slModuleType, slNavigationLocation, ButtonLocation.listNavBar);
						ActionBarBuilder.getInstance().buildToolbar(baseActivity, menu, slModuleType, slNavigationLocation, ButtonLocation.listToolBar);
						ActionBarBuilder.getInstance().buildToolbar(baseActivity, menu, slModuleType, slNavigationLocation, ButtonLocation.detailNavBar);
						ActionBarBuilder.getInstance().buildToolbar(baseActivity, menu, slModuleType, slNavigationLocation, ButtonLocation.detailToolBar);
					}else {
						ActionBarBuilder.getInstance().buildToolbar(baseActivity, menu, slModuleType, slNavigationLocation, ButtonLocation.listNavBar);
						ActionBarBuilder.getInstance().buildToolbar(baseActivity, menu, slModuleType, slNavigationLocation, ButtonLocation.listToolBar);
					}
				
			}catch(Exception e){
				Log.e("OnCreateMenuListener", e.getMessage(),e);
			}
			
			// Counted even after an exception, so items added before a failure are still shown.
			showMenu = menu.size() > 0 ? true : false;
		}
		
		return showMenu;
	}
	
	
	/**
	 * 
	 * Purpose: Builds the logo.
	 * Consumes: Activity, String
	 * Produces: Nable
	 * Atomic:
	 * 
	 */
	private void buildLogo(BaseActivity baseActivity, String backupLogoImageName){
		// Puts the bar into tab mode. When no tabs exist yet, it shows the app icon with an empty
		// title.
		boolean hiddenTabBar = false;
		
		ActionBar actionBar = baseActivity.getActionBar();
		
		if (actionBar != null){
			forceTabView(actionBar);
			
		    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			
			// A tab count of zero means buildModuleMenu has not run for this bar yet, so the icon
			// and title fallback applies.
			if(actionBar.getTabCount() <= 0){
				hiddenTabBar = true;
			}
			
			if (hiddenTabBar){
				actionBar.setIcon(R.drawable.icon);
				actionBar.setTitle("");
				
				Modules module = Session.getInstance().getCurrentModule();
				if (module != null &&  
						(module.getParent() != null || "ps2map".equalsIgnoreCase(module.getModuleType()))){
					
					// setDisplayOptions replaces every display flag, so only the logo and home
					// flags remain. This is done for child modules and ps2map modules.
					actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME);
				}
				
				// pretend there is no hardware menu key so the overflow menu is shown
				try{
					final ViewConfiguration config = ViewConfiguration.get(baseActivity);
					final Field f = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
				    if(f != null){
				        f.setAccessible(true);
				        f.setBoolean(config, false);
				    }
				}catch(Throwable th){
					th.printStackTrace();
				}
			}
		}
		
		// The layout's logo wrapper and header wrapper are made invisible and given zero height,
		// so they take no space once laid out.
		View v = baseActivity.findViewById(R.id.company_logo_wrapper);
		
		if (v != null){
			v.setVisibility(View.INVISIBLE);
			v.getLayoutParams().height = 0;
		}
		
		
		View parent = baseActivity.findViewById(R.id.header_wrapper);
		
		if (parent != null){
			parent.setVisibility(View.INVISIBLE);
			parent.getLayoutParams().height = 0;
		}
		
		if (actionBar != null){
			// Shown last, after the header views are collapsed.
			actionBar.show();
		}
	}
	
	/**
	 * 
	 * Purpose: Builds the top or bottom toolbar.
	 * Consumes: Activity, Menu, ModuleType, NavigationLocation, ButtonLocation
	 * Produces: boolean
	 * Atomic:
	 * 
	 */
	private boolean buildToolbar(final BaseActivity baseActivity, Menu menu, SLModuleType slModuleType, SLNavigationLocation slNavigationLocation, ButtonLocation buttonLocation) throws ABSystemException{
		// The result counts every item in the menu, including the search item and items from
		// earlier calls, not just those this call added.
		boolean showMenuItems = false;
		Modules module = Session.getInstance().getCurrentModule();
		
		if (module != null && buttonLocation != null ){
			
			boolean isWideScreen = isWideScreen();
			Settings settings = Session.getInstance().getConfig().getSettings();
			Map<String, ButtonSet> buttonSettings = settings.getButtonSettings();
			
			// The module's button set is used unless the detail fragment names a non-blank one of
			// its own.
			String buttonSetId = module.getButtonSetId();
			
			GenericDetailFragment detailFragment = (GenericDetailFragment) ActionBarBuilder.getInstance().getDetailFragment(baseActivity);
			
			// the detail fragment's button set overrides the module's
			if(detailFragment != null && detailFragment.getButtonSetId() != null && detailFragment.getButtonSetId().trim().length() > 0){
				buttonSetId = detailFragment.getButtonSetId();
			}
	
			// The id is trimmed before lookup. An id with no entry in the button settings adds no
			// items.
			if(buttonSetId != null && buttonSetId.trim().length() > 0 && buttonSettings != null && buttonSettings.containsKey(buttonSetId.trim()) ){
				
				
				ButtonSet buttonSet = buttonSettings.get(buttonSetId.trim());
				
				if(menu != null){
					for(ButtonInfo button : buttonSet.getButtonConfiguration()){
						if (button != null){
							// A button qualifies when its action is supported by ActionHandler or
							// it has at least one sub-item, and when it has a normal image name
							// and a location that matches buttonLocation's text after trimming,
							// ignoring case.
							if( (ActionHandler.getInstance().isSupported(button.getAction()) || 
									(button.getItems() != null && button.getItems().size() >= 1)) &&
									button.getNormalImageName() != null && 
									button.getLocation() != null && 
									button.getLocation().trim().equalsIgnoreCase(buttonLocation+"") ){
								
								// Previous buttons are hidden at story position 0 and next buttons
								// at the last story. Example: with 5 stories, position 4 hides
								// next because 4 == 5 - 1. The two comment-view actions are always
								// hidden, and any other action is shown.
								if (	( ("module://previousNote".equalsIgnoreCase(button.getAction())) 		? Session.getInstance().getStoryPosition() != 0 									:
										("module://nextNote".equalsIgnoreCase(button.getAction())) 				? Session.getInstance().getStoryPosition() != Session.getInstance().getFeedInfo().getStories().size()-1 : 
										("module://previousItem".equalsIgnoreCase(button.getAction())) 			? Session.getInstance().getStoryPosition() != 0 									:
										("module://nextItem".equalsIgnoreCase(button.getAction())) 				? Session.getInstance().getStoryPosition() != Session.getInstance().getFeedInfo().getStories().size()-1 :
										// comment buttons are not shown in the action bar
										("module://viewComments/tctmdCommentProvider".equalsIgnoreCase(button.getAction()) || "evrorex://viewComments/tctmdCommentProvider".equalsIgnoreCase(button.getAction()) ) ? false :
																										  true)){
																
									// The title is used as configured here, whereas buildSubMenu
									// localises it first.
									MenuItem item = menu.add(button.getTitle());
									int iconId = 0;									
		
									iconId = action2Icon(baseActivity, button);
									
									// A nonzero built-in icon id from action2Icon takes
									// precedence. Otherwise the configured image is tinted by
									// getIcon.
									if (iconId != 0){
										item.setIcon(iconId);
									}else{
										BitmapDrawable drawable = getIcon(baseActivity, module, button);
										item.setIcon(drawable);
									}
										
									// On wide screens every button sits in the bar; on other
									// screens all of them go to the overflow menu.
									if (isWideScreen){
										item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
									}else{
										item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
									}
			
									// Each item gets its own listener with a new, empty story
									// model and an empty map.
									item.setOnMenuItemClickListener(new ToolbarButtonListener(baseActivity, module, button, new FeedStoryModel(), new CompactMap<String, String>()));
								}
							}	
						}
					}
				}
			}
			showMenuItems = menu != null ? menu.size() > 0 : false;
		}
		
		return showMenuItems;
	}
	
	
	/**
	 * 
	 * Purpose: Gets the icon.
	 * Consumes: Activity, Modules, ButtonInfo
	 * Produces: BitmapDrawable
	 * Atomic:
	 * 
	 */
	private BitmapDrawable getIcon(BaseActivity baseActivity, Modules module, ButtonInfo button){
		// Tinted with SRC_ATOP, so only the image's opaque pixels take the colour.
		FeedStoryModel storyModel = Session.getInstance().getCurrentStory();
		
		BitmapDrawable drawable = new BitmapDrawable(null, ImageStatic.getInstance().getOptimizedImage(button.getNormalImageName(), baseActivity));
		
		// default off, change to reflect state
		if (	storyModel != null && 
				button.getToggledImageColor() != null && 
				button.getToggledImageColor().length() > 0 &&
				"evrorex://toggleBookmark".equals(button.getAction())){
			if (BookmarkHelper.isBookmarked(baseActivity, storyModel, module, BookmarkType.bookmark)){
				drawable.setColorFilter(ConvertHelper.hexToDecimal(button.getToggledImageColor()), PorterDuff.Mode.SRC_ATOP);
			}else{
				drawable.setColorFilter(ConvertHelper.hexToDecimal(button.getNormalImageColor()), PorterDuff.Mode.SRC_ATOP);
			}
		}else{
			drawable.setColorFilter(ConvertHelper.hexToDecimal(button.getNormalImageColor()), PorterDuff.Mode.SRC_ATOP);
		}
		
		return drawable;
	}
	
	
	/**
	 * 
	 * Purpose: Builds options submenu.
	 * Consumes: Activity, SubMenu, NavigationLocation, ButtonLocation
	 * Produces: boolean
	 * Atomic:
	 * 
	 */
	public boolean buildSubMenu(BaseActivity baseActivity, SubMenu menu, SLNavigationLocation slNavigationLocation, ButtonLocation buttonLocation) throws ABSystemException{
		// Unlike buildToolbar, this uses only the module's button set with no detail override,
		// does not require a supported action, and skips the comment-button exclusion. It also
		// localises titles, always shows items in the bar and applies no tint.
		boolean showMenuItems = false;
		Modules module = Session.getInstance().getCurrentModule();
		
		if (module != null && buttonLocation != null ){
			
			Settings settings = Session.getInstance().getConfig().getSettings();
			Map<String, ButtonSet> buttonSettings = settings.getButtonSettings();
			
			if(module.getButtonSetId() != null && module.getButtonSetId().trim().length() > 0 && buttonSettings != null && buttonSettings.containsKey(module.getButtonSetId().trim()) ){
				ButtonSet buttonSet = buttonSettings.get(module.getButtonSetId().trim());
				
				if(menu != null){
					for(ButtonInfo button : buttonSet.getButtonConfiguration()){
						if (button != null){
							if(button.getNormalImageName() != null && 
									button.getLocation() != null && 
									button.getLocation().trim().equalsIgnoreCase(buttonLocation+"") ){
								
								// The same previous and next rules as in buildToolbar, based on
								// the session's story position and story count.
								if (	( ("module://previousNote".equalsIgnoreCase(button.getAction())) 	? Session.getInstance().getStoryPosition() != 0 									:
										("module://nextNote".equalsIgnoreCase(button.getAction())) 			? Session.getInstance().getStoryPosition() != Session.getInstance().getFeedInfo().getStories().size()-1 	:
										("module://previousItem".equalsIgnoreCase(button.getAction())) ? Session.getInstance().getStoryPosition() != 0 									:
										("module://nextItem".equalsIgnoreCase(button.getAction())) ?	Session.getInstance().getStoryPosition() != Session.getInstance().getFeedInfo().getStories().size()-1 	:
																										  true)){
									
									MenuItem item = menu.add(ConfigHelper.localizeViaMustache(button.getTitle()) );
									int iconId = 0;									
									iconId = action2Icon(baseActivity, button);
									
									if (iconId != 0){
										item.setIcon(iconId);
									}else{
										BitmapDrawable drawable = new BitmapDrawable(null, ImageStatic.getInstance().getOptimizedImage(button.getNormalImageName(), baseActivity) );
										item.setIcon(drawable);
									}
									
									item.setOnMenuItemClickListener(new ToolbarButtonListener(baseActivity, module, button, new FeedStoryModel(), new CompactMap<String, String>()));
									// Always shown as an action, regardless of screen width.
									item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
								}
							}	
						}
					}
				}
			}
			showMenuItems = menu != null ? menu.size() > 0 : false;
		}
		
		return showMenuItems;
	}
	
	/**
	 * 
	 * Purpose: Builds the module tabs of the action bar and selects the tab of the given module.
	 * Consumes: Activity, Modules
	 * Produces: Nable
	 * Atomic:
	 * 
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public synchronized void buildModuleMenu(final BaseActivity baseActivity, final Modules module) {
		// Cleared first, so any tab callbacks that arrive while this method runs update state
		// without navigating.
		clickable = false;
		Config config = Session.getInstance().getConfig();
		// Only modules flagged as tab-bar modules and visible to the current user, in config
		// order. Index i here is tab i in the bar.
		final ArrayList<Modules> validModules = getValidModules(config);
		
		ActionBar actionBar = baseActivity.getActionBar();
		boolean hiddenTabBar = false;
		
		if (actionBar != null && validModules.size() > 0){
			
			Modules currentModule;
			// Reads the module of the currently selected tab by position. With no selection it
			// starts from the first valid module.
			if(actionBar.getSelectedTab() != null && actionBar.getSelectedTab().getPosition() >= 0){
				currentModule = validModules.get(actionBar.getSelectedTab().getPosition());
			}else{
				currentModule = validModules.get(0);
			}
			
			if (module != null){
				Modules topLevelParent = module;
				
				// Walks up to the top-level ancestor. Example: an article whose parent is a feed
				// whose parent is a "News" tab module ends at "News", which becomes current if it
				// is a valid tab module.
				while(topLevelParent.getParent() != null ){
					topLevelParent = topLevelParent.getParent();
				}
				
				if(validModules.contains(topLevelParent)){
					currentModule = topLevelParent;
				}
				
				// Shell modules are remembered under their current top-level module, so a later
				// tap on that tab reopens the shell rather than the tab's root. If the top-level
				// ancestor was not a valid tab, the shell is filed under the tab that was already
				// selected.
				if (currentModule != null && SLModuleType.shell.toString().equals(module.getModuleType())){
					selectedModules.put(currentModule, module);
				}
			}
			
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			// Tabs are created only when the bar has none. Otherwise the existing tabs are kept
			// and only restyled and reselected below. hiddenTabBar marks a fresh build, and it
			// suppresses the select() calls in the final loop.
			if(actionBar.getTabCount() == 0){
				hiddenTabBar = true;
				
				for(int i=0; i < validModules.size(); i++){
					
					boolean selected = false;
					
					if(currentModule == null){
						if (i == 0){
							selected = true;
						}
					}else{
						// A tab starts selected when its module id equals the current one, or when
						// both have the feed title censusWorldList.
						if(		currentModule.getModuleId() == validModules.get(i).getModuleId() 
								|| ("censusWorldList".equals(currentModule.getFeedTitle()) && currentModule.getFeedTitle().equals(validModules.get(i).getFeedTitle()))){
							selected = true;
						}
					}

					ActionBar.Tab tab = actionBar.newTab();
					// Text starts empty; updateModuleMenu sets titles afterwards, and only in
					// landscape.
					tab.setText("");
					
					// The colour starts as the tab bar text colour and is replaced by the module's
					// customIconColor entry when custom styling is enabled.
					int colorDecimal = ConvertHelper.hexToDecimal(config.getSettings().getTabBarTextColor());
										
					if (isUseCustomActionColors(validModules.get(i))){
						colorDecimal = ConvertHelper.hexToDecimal( (String) validModules.get(i).getGenericDictionary().get("customIconColor") , colorDecimal);
					}
					
					Drawable d = null;
					
					// an icon in the bar color would be invisible
					if(colorDecimal == ConvertHelper.hexToDecimal(config.getSettings().getLogoBarColor())){
						// Example: if the tab colour and the logo bar colour are both white, the
						// logo bar text colour is used instead.
						colorDecimal = ConvertHelper.hexToDecimal(config.getSettings().getLogoBarTextColor());
					}
					
					String actionIconFilename = validModules.get(i).getTabIcon();
					String actionActiveIconFilename = validModules.get(i).getTabIconActive();
					
					// Without an active icon, one tinted bitmap is used. With one, a state
					// drawable holds both bitmaps, here with the same colour for both states.
					if(ConvertHelper.isEmpty(actionActiveIconFilename)){
						d = DrawableHelper.getInstance().getBitmapDrawable(colorDecimal, validModules.get(i).getTabIcon());
					}else{
						Bitmap actionBitmap = ImageStatic.getInstance().getOptimizedImage(actionIconFilename, baseActivity);
						Bitmap activeActionBitmap = ImageStatic.getInstance().getOptimizedImage(actionActiveIconFilename, baseActivity);
						d = new ColorFilterStateDrawable(actionBitmap, activeActionBitmap, colorDecimal, colorDecimal);
					}
					tab.setIcon(d);
					tab.setTabListener(new TabListener() {

						@Override
						public void onTabReselected(Tab tab,
								FragmentTransaction ft) {
							
							// Reselecting navigates only when the session's current module is not
							// the same object as this tab's module, and then it goes to the tab's
							// root module rather than a remembered shell. This path does not check
							// clickable.
							int itemPosition = tab.getPosition();
							
							if(Session.getInstance().getCurrentModule() != validModules.get(itemPosition)){
								Modules selectedModule = validModules.get(itemPosition);
								ActionBarBuilder.getInstance().colorizeActionBar(baseActivity);
								
								(new MenuButtonListener(baseActivity, selectedModule)).handleClick(selectedModule);
								
								ActionBarBuilder.getInstance().colorizeActionBar(baseActivity);
								currentSelectedTab = itemPosition;
							}else{
								tab.setTag(null);
								currentSelectedTab = itemPosition;
							}
						}
						
						@Override
						public void onTabUnselected(Tab tab, FragmentTransaction ft) {
							// Clears the icon's drawable state, undoing the active state that
							// onTabSelected sets.
							tab.getIcon().setState(new int[0]);
						}
						
						@Override
						public void onTabSelected(Tab tab, FragmentTransaction ft) {
							int itemPosition = tab.getPosition();
							
							// Navigation happens only for a new position on a tab not tagged
							// AUTOSELECT. Example: buildModuleMenu tags and selects tab 2, which
							// takes the else branch, clears the tag and records 2. A later tap on
							// tab 2 arrives as onTabReselected.
							if (itemPosition != currentSelectedTab && !AUTOSELECT.equals(tab.getTag())){
								// Prefers the module last opened under this tab, falling back to
								// the tab's own module.
								Modules selectedModule = selectedModules.get(validModules.get(itemPosition));
								
								if(selectedModule == null){
									selectedModule = validModules.get(itemPosition);
								}
								
								// Marks the icon active so a state drawable can show its active
								// image.
								tab.getIcon().setState(new int[]{ android.R.attr.state_active });
								ActionBarBuilder.getInstance().colorizeActionBar(baseActivity);
								if(clickable){
									(new MenuButtonListener(baseActivity, selectedModule)).handleClick(selectedModule);
								}
								
								ActionBarBuilder.getInstance().colorizeActionBar(baseActivity);
								
								currentSelectedTab = itemPosition;
							}else{
								tab.setTag(null);
								currentSelectedTab = itemPosition;
							}
						}
					});
					
					// Adding a tab with selected true fires onTabSelected while clickable is still
					// false, so the first tab is marked without navigating.
					actionBar.addTab(tab, selected);
				}
			}
			
			// Titles, backgrounds and custom icon colours are applied before the selection loop
			// below.
			updateModuleMenu(baseActivity);
			
			// Runs over the smaller of the valid module count and the tab count. A tab matches
			// when its module is the current module or any ancestor of it.
			for(int i=0; i < validModules.size() && i < actionBar.getTabCount(); i++){
				Tab tab = actionBar.getTabAt(i);
				
				// select parent module on detail view
				boolean isMatchingModule = validModules.get(i).getModuleId() == currentModule.getModuleId();
				
				Modules parent = currentModule;
				while(parent.getParent() != null){
					parent = parent.getParent();
					if(parent.getModuleId() == validModules.get(i).getModuleId()){
						isMatchingModule = true;
						break;
					}
				}
				
				try{
					// Only on a bar whose tabs already existed, and only when the matching tab is
					// not already selected. The AUTOSELECT tag makes onTabSelected record the
					// position without opening the module again.
					if (!hiddenTabBar && isMatchingModule &&  actionBar.getSelectedTab() != tab){
						tab.setTag(AUTOSELECT);
						tab.select();
					}
				}catch(Exception e){
					Log.e("SelectTab", e.getMessage(), e);
				}
			}
		}
		
		// Restored only when the method ends normally, since this line is not in a finally block.
		clickable = true;
	}

	/**
	 * 
	 * Purpose: Whether the module asks for its own tab icon styling.
	 * Consumes: Modules
	 * Produces: boolean
	 * Atomic:
	 * 
	 */
	private boolean isUseCustomActionColors(Modules module) {
		// String.valueOf accepts a Boolean true or the string "TRUE" in any case, and a missing
		// entry becomes "null", which gives false.
		return 	module != null && 
				module.getGenericDictionary() != null &&
				"true".equalsIgnoreCase(String.valueOf(module.getGenericDictionary().get("useCustomIconStyling")));
	}

	/**
	 * Builds a new list on each call, so authorisation changes show up the next time tabs are
	 * built or styled. A null tab-bar flag counts as false.
	 */
	private ArrayList<Modules> getValidModules(Config config) {
		ArrayList<Modules> validModules = new ArrayList<Modules>();
		
		for(Modules validModule : config.getModules()){
			if ( 	validModule.getIsTabBarModule() != null && 
					validModule.getIsTabBarModule() &&
					AuthHelper.isModuleVisibleForAuthorization(validModule)){
				validModules.add(validModule);
			}
		}
		return validModules;
	}
	
	/**
	 * Restyles the existing tabs: the strip background, the title text, and per-tab custom
	 * colours. It does not add or remove tabs.
	 */
	public void updateModuleMenu(final BaseActivity baseActivity){
		ActionBar actionBar = baseActivity.getActionBar();
		if (actionBar != null){
			final boolean isWideScreen = isWideScreen();
			final Config config = Session.getInstance().getConfig();
			final ArrayList<Modules> validModules = getValidModules(config);

			final Settings settings = Session.getInstance().getConfig().getSettings();
			// A new drawable from the logo bar colour, separate from the cached one in
			// colorizeActionBar.
			final Drawable bgDrawable = new ColorDrawable(ConvertHelper.hexToDecimal(settings.getLogoBarColor()));
			
			ViewGroup mTabScrollView = null;
			
			try{
				// Reads a private field declared on the action bar's runtime class. If the field
				// is missing, the catch below leaves mTabScrollView null, and the custom per-tab
				// styling further down is skipped.
				Field actionBarField = actionBar.getClass().getDeclaredField("mTabScrollView");
				actionBarField.setAccessible(true);
				mTabScrollView = (ViewGroup)actionBarField.get(actionBar);
				
				if (mTabScrollView != null){
					((ABActivity) baseActivity).setTypeFace(mTabScrollView);
					mTabScrollView.setBackgroundDrawable(bgDrawable);
				}
				
				// The view three levels above the tab strip also gets the bar colour, but only
				// when all three ancestors exist.
				if (mTabScrollView != null && 
						mTabScrollView.getParent() != null &&
						mTabScrollView.getParent().getParent() != null &&
						mTabScrollView.getParent().getParent().getParent() != null &&
						mTabScrollView.getParent().getParent().getParent() instanceof View){
					((View) mTabScrollView.getParent().getParent().getParent()).setBackgroundDrawable(bgDrawable);
				}
			}catch(Exception e){}
			
			int colorDecimal = ConvertHelper.hexToDecimal(settings.getTabBarTextColor());
			for(int i=0; i < validModules.size()  && i < actionBar.getTabCount(); i++){
				Tab tab = actionBar.getTabAt(i);
				
				// In landscape the title is hidden only on screens that are not wide when
				// androidHideTabTitle is set; otherwise it is the tab title after a tab character.
				// Portrait tabs always show icons only.
				if(ABApplication.isLandscape()){
					if(!isWideScreen && Session.getInstance().getConfig().getSettings().getAndroidHideTabTitle() != null && Session.getInstance().getConfig().getSettings().getAndroidHideTabTitle()){
				 		tab.setText("");
					}else{
				 		tab.setText("\t" + validModules.get(i).getTabTitle());	
				 	}
			 	}else{
			 		tab.setText("");
			 	}
				
				try{
					// Custom styling needs the module to opt in and the strip's first child to be
					// a ViewGroup that holds the tab views.
					if(isUseCustomActionColors(validModules.get(i)) && mTabScrollView != null && mTabScrollView.getChildCount() >= 1 && mTabScrollView.getChildAt(0) instanceof ViewGroup){
						ViewGroup vg = (ViewGroup) mTabScrollView.getChildAt(0);
					 	  
					 	// Needs at least one child view per tab, so that child i is the view of
					 	// tab i.
					 	if (vg.getChildCount() >= actionBar.getTabCount() && vg.getChildAt(i) != null){
							
							boolean isSelected = actionBar.getSelectedTab() != null && actionBar.getSelectedTab().getPosition() == i ? true : false;
					 	  
							// Background colours come from the module's customIconBgColor and
							// customIconSelectedBgColor entries, with the logo bar colour passed
							// as the second argument.
							int bgDecimal = ConvertHelper.hexToDecimal( (String) validModules.get(i).getGenericDictionary().get("customIconBgColor") , ConvertHelper.hexToDecimal(settings.getLogoBarColor()));
							int selectedBgDecimal = ConvertHelper.hexToDecimal( (String) validModules.get(i).getGenericDictionary().get("customIconSelectedBgColor") , ConvertHelper.hexToDecimal(settings.getLogoBarColor()));
						
							if (isSelected){
								vg.getChildAt(i).setBackgroundDrawable(DrawableHelper.getInstance().getColorSelectedDrawable(selectedBgDecimal));
							}else{
								vg.getChildAt(i).setBackgroundDrawable(DrawableHelper.getInstance().getColorDrawable(bgDecimal));
							}	
						
							int colorNormalDecimal = ConvertHelper.hexToDecimal( (String) validModules.get(i).getGenericDictionary().get("customIconColor") , colorDecimal );
							int colorDecimalSelected = ConvertHelper.hexToDecimal( (String) validModules.get(i).getGenericDictionary().get("customIconSelectedColor") , colorDecimal );
						
							String actionIconFilename = validModules.get(i).getTabIcon();
							String actionActiveIconFilename = validModules.get(i).getTabIconActive();
						
							int finalTabColor;
							Drawable d;
						
							// Without an active icon, the colour is fixed for the current
							// selection, so the icon changes only when this method runs again, as
							// handleOrientation does. A state drawable carries both colours
							// itself.
							if(ConvertHelper.isEmpty(actionActiveIconFilename)){
								finalTabColor = isSelected ? colorDecimalSelected : colorNormalDecimal;
								d = DrawableHelper.getInstance().getBitmapDrawable(finalTabColor, validModules.get(i).getTabIcon());
							}else{
								Bitmap actionBitmap = ImageStatic.getInstance().getOptimizedImage(actionIconFilename, baseActivity);
								Bitmap activeActionBitmap = ImageStatic.getInstance().getOptimizedImage(actionActiveIconFilename, baseActivity);
								d = new ColorFilterStateDrawable(actionBitmap, activeActionBitmap, colorNormalDecimal, colorDecimalSelected);
							}
							tab.setIcon(d);
							
							// A fixed 20 pixels on each side, not scaled by screen density.
							float scaledPadding = 20.0f;
							vg.getChildAt(i).setPadding((int) scaledPadding, 0, (int) scaledPadding, 0);
						}
					 }
				}catch(Exception e){
					Log.e("colorizeTab", e.getMessage(), e);
				}
			}
			

			// Called at the end of every pass, whether or not the tab strip was found.
			ActionBarBuilder.getInstance().colorizeActionBar(baseActivity);
		}
	}
	
	/**
	 * 
	 * Purpose: Forces the tabs to be embedded in the action bar through the hidden setHasEmbeddedTabs method.
	 * Consumes: ActionBar
	 * Produces: Nable
	 * Atomic:
	 * 
	 */
	public void forceTabView(ActionBar actionBar){
		// getDeclaredMethod finds only methods declared on the exact runtime class, not on
		// superclasses. If the method is not there, the error is logged and the tabs keep their
		// default placement.
		try{
			Method setHasEmbeddedTabsMethod = actionBar.getClass().getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
			setHasEmbeddedTabsMethod.setAccessible(true);
			setHasEmbeddedTabsMethod.invoke(actionBar, true);
		}catch(Exception e){
			Log.e("forceTabView", e.getMessage(), e);
		}
	}
	
	/**
	 * 
	 * Purpose: Applies the drawable to the action bar's internal views, found through reflection.
	 * Consumes: Activity, ActionBar, Drawable
	 * Produces: Nable
	 * Atomic:
	 * 
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void forceColor(BaseActivity baseActivity, ActionBar actionBar, Drawable d){
		// The first block walks mContainerView, then mActionBarView, mTabScrollView, mTabSpinner
		// and mPopup, setting the same drawable as background on each view it finds. A missing
		// field ends that block silently.
		try{
			Field containerViewField = actionBar.getClass().getDeclaredField("mContainerView");
			containerViewField.setAccessible(true);
			View containerView = (View) containerViewField.get(actionBar);
			
			if (containerView != null){
				containerView.setBackground(d);
				
				Field actionBarViewField = containerView.getClass().getDeclaredField("mActionBarView");
				actionBarViewField.setAccessible(true);
				View actionBarView = (View) actionBarViewField.get(containerView);
				
				if (actionBarView != null){
					actionBarView.setBackground(d);
					
					Field tabScrollViewField = actionBarView.getClass().getDeclaredField("mTabScrollView");
					tabScrollViewField.setAccessible(true);
					View tabScrollView = (View) tabScrollViewField.get(actionBarView);
					
					if (tabScrollView != null){
						tabScrollView.setBackgroundDrawable(d);
						
						Field tabLayoutField = tabScrollView.getClass().getDeclaredField("mTabLayout");
						tabLayoutField.setAccessible(true);
						LinearLayout tabLayout = (LinearLayout) tabLayoutField.get(tabScrollView);
						
						if (tabLayout != null && tabLayout.getChildCount() > 0){
							for(int j=0; j < tabLayout.getChildCount(); j++){
								if (tabLayout.getChildAt(j) instanceof ViewGroup){
									ViewGroup tabView = (ViewGroup) tabLayout.getChildAt(j);
									for(int i=0; i < tabView.getChildCount(); i++){
										View child = tabView.getChildAt(1);
										if (child instanceof TextView){}
									}
								}
							}
						}
						
						Field tabSpinnerField = tabScrollView.getClass().getDeclaredField("mTabSpinner");
						tabSpinnerField.setAccessible(true);
						Spinner tabSpinner = (Spinner) tabSpinnerField.get(tabScrollView);
						
						if (tabSpinner != null){
							Field spinnerPopupField = tabSpinner.getClass().getDeclaredField("mPopup");
							spinnerPopupField.setAccessible(true);
							ListPopupWindow spinnerPopup = (ListPopupWindow) spinnerPopupField.get(tabSpinner);
							
							if (spinnerPopup != null){
								spinnerPopup.setBackgroundDrawable(d);
							}
							
							if (tabSpinner.getChildCount() > 0 && tabSpinner.getChildAt(0) instanceof ViewGroup){
								ViewGroup tabView = (ViewGroup) tabSpinner.getChildAt(0);
								for(int i=0; i < tabView.getChildCount(); i++){
									View child = tabView.getChildAt(1);
									if (child instanceof TextView){}
								}
							}
						}
					}
				}
				
				// The container's parent gets new layout params that match the parent's width,
				// wrap the content in height and use fill gravity.
				ViewGroup decorContentViewGroup = (ViewGroup) containerView.getParent();
				if (decorContentViewGroup != null){
					// This test is true when the current params class is LinearLayout.LayoutParams
					// itself or one of its supertypes, such as ViewGroup.MarginLayoutParams; a
					// subclass does not match.
					if (decorContentViewGroup.getLayoutParams().getClass().isAssignableFrom(LinearLayout.LayoutParams.class)){
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						layoutParams.gravity = 119; // Gravity.FILL
						decorContentViewGroup.setLayoutParams(layoutParams);
					}
					
					// After a replacement above, the params are LinearLayout.LayoutParams, which
					// is not a supertype of FrameLayout.LayoutParams, so at most one of the two
					// replacements happens.
					if (decorContentViewGroup.getLayoutParams().getClass().isAssignableFrom(FrameLayout.LayoutParams.class)){
						FrameLayout.LayoutParams decorLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						decorLayoutParams.gravity = 119; // Gravity.FILL
						decorContentViewGroup.setLayoutParams(decorLayoutParams);
					}
				}
			}
		}catch(Throwable th){}
		
		// The second block is a separate attempt through mActionView. It runs even when the first
		// block failed, because each block has its own catch.
		try{
			Field actionViewField = actionBar.getClass().getDeclaredField("mActionView");
			actionViewField.setAccessible(true);
			View actionView = (View) actionViewField.get(actionBar);
			
			if (actionView != null){
				actionView.setBackgroundDrawable(d);
				
				Field tabScrollViewField = actionView.getClass().getDeclaredField("mTabScrollView");
				tabScrollViewField.setAccessible(true);
				View tabScrollView = (View) tabScrollViewField.get(actionView);
				
				if (tabScrollView != null){
					tabScrollView.setBackgroundDrawable(d);
					
					Field tabSpinnerField = tabScrollView.getClass().getDeclaredField("mTabSpinner");
					tabSpinnerField.setAccessible(true);
					Spinner spinner = (Spinner) tabSpinnerField.get(tabScrollView);
					
					if (spinner != null){
						// From API 16 the public setter is used; older versions reach the popup
						// through the spinner's mPopup field.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
							spinner.setPopupBackgroundDrawable(d);
						}else{
							Field spinnerPopupField = spinner.getClass().getDeclaredField("mPopup");
							spinnerPopupField.setAccessible(true);
							ListPopupWindow spinnerPopup = (ListPopupWindow) spinnerPopupField.get(spinner);
							spinnerPopup.setBackgroundDrawable(d);
						}
					}
				}
			}
		}catch(Throwable th){}
	}
	
	/**
	 * Each lookup returns whatever fragment the manager holds now; transactions that are committed
	 * but not yet executed are not reflected.
	 */
	public Fragment getNavigationFragment(BaseActivity baseActivity){
		return baseActivity.getSupportFragmentManager().findFragmentById(R.id.navigation_fragment_container);
	}
	
	public Fragment getPopoverFragment(BaseActivity baseActivity){
		return baseActivity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
	}
	
	public Fragment getDetailFragment(BaseActivity baseActivity){
		return baseActivity.getSupportFragmentManager().findFragmentById(R.id.detail_fragment_container);
	}
	
	public Fragment getDetailPopupFragment(BaseActivity baseActivity){
		return baseActivity.getSupportFragmentManager().findFragmentById(R.id.detail_popup_fragment_container);
	}
	
	/**
	 * Shows a module's layout as its screen: the whole content where the action bar is not holo,
	 * else a detail pane beside an empty navigation pane. fill runs once the layout is shown.
	 */
	public void showDetailLayout(BaseActivity baseActivity, RequestInfo requestInfo, int layoutId, final Runnable fill) {
		// Before Holo, the layout becomes the whole content and fill runs at once. On Holo, fill
		// runs whenever the factory invokes populate on the new detail fragment, which is shown
		// beside an empty navigation fragment.
		if (isHolo() == false) {
			baseActivity.setContentView(layoutId);
			fill.run();
		} else {
			addNavigationFragment(baseActivity, new EmptyNavigationFragment(), FragmentFactory.getInstance().createDetailFragment(requestInfo.getModule(), requestInfo.getNavLocation(), layoutId, null, new FragmentFactory.OnPopulate<GenericDetailFragment>() {
				@Override
				public void populate(GenericDetailFragment fragment, MultiTypedMap params) {
					fill.run();
				}
			}));
		}
	}

	public void addNavigationFragment(BaseActivity baseActivity, GenericNavigationFragment fragment){
		// These overloads fill in a new EmptyDetailFragment and a null callback where the caller
		// gives none.
		addNavigationFragment(baseActivity, fragment, new EmptyDetailFragment(), null);
	}
	
	public void addNavigationFragment(BaseActivity baseActivity, GenericNavigationFragment fragment, GenericFeedListBuilder.OnCallback onCallback){
		addNavigationFragment(baseActivity, fragment, new EmptyDetailFragment(), onCallback);
	}
	
	public void addNavigationFragment(BaseActivity baseActivity, GenericNavigationFragment fragment, GenericDetailFragment detailFragment){
		addNavigationFragment(baseActivity, fragment, detailFragment, null);
	}
	
	/**
	 * 
	 * Purpose: Shows the navigation fragment, with an optional detail fragment and an empty, hidden detail popup.
	 * Consumes: Activity, GenericNavigationFragment, GenericDetailFragment, OnCallback
	 * Produces: Nable
	 * Atomic:
	 * 
	 */
	public void addNavigationFragment(final BaseActivity baseActivity, final GenericNavigationFragment fragment, final GenericDetailFragment detailFragment, final GenericFeedListBuilder.OnCallback onCallback){
		baseActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// An EmptyNavigationFragment means a detail-only screen. prepopulated records
				// whether a navigation fragment existed before this call, which decides the back
				// stack entry below.
				boolean isDetail = fragment instanceof EmptyNavigationFragment;
				Fragment navFragment = getNavigationFragment(baseActivity);
				boolean prepopulated = navFragment != null;
				
				// Runs before the transaction is committed, so it sees the fragments that are
				// attached at this point.
				handleOrientation(baseActivity, isDetail);
				
				int containerId = R.id.navigation_fragment_container;
				String tag = NAVIGATION_FRAGMENT;
				
				// Without the container view, or with a layout id of 0 or less, no transaction is
				// made, but the background, up button and callback steps below still run.
				if (baseActivity.findViewById(containerId) != null && fragment.getLayoutId() > 0){
					FragmentManager fragmentManager = baseActivity.getSupportFragmentManager();
					android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					
					if (navFragment != null){
						fragmentTransaction.remove(navFragment);
					}
					
					fragmentTransaction.replace(containerId, fragment, tag);
					fragmentTransaction.show(fragment);
					
					// The detail container is replaced only by a detail fragment with a layout;
					// otherwise the existing detail fragment stays.
					if (detailFragment != null && detailFragment.getLayoutId() > 0){
						containerId = R.id.detail_fragment_container;
						fragmentTransaction.replace(containerId, detailFragment, DETAIL_FRAGMENT);
						fragmentTransaction.show(detailFragment);
					}
					
					// The popup container always gets a fresh, hidden empty fragment, so no popup
					// survives a navigation change.
					Fragment detailPopupFragment = new EmptyDetailFragment();
					fragmentTransaction.replace(R.id.detail_popup_fragment_container, detailPopupFragment, DETAIL_POPUP_FRAGMENT);
					fragmentTransaction.hide(detailPopupFragment);
					
					try{
						// Only a replacement goes on the back stack, so Back from the first
						// navigation fragment leaves the activity rather than showing an empty pane.
						if (prepopulated){
							fragmentTransaction.addToBackStack(tag);
						}
						fragment.logView();
						// commitAllowingStateLoss also works after the activity has saved its
						// state; in that case the change may be lost if the activity is restored.
						fragmentTransaction.commitAllowingStateLoss();
					}catch(Throwable t){
						Log.e("addNavigationFragment", t.getMessage(), t);
					}
				}
				
				// The detail container background is set on every call, even when no transaction
				// was made.
				View backgroundView = baseActivity.findViewById(R.id.detail_fragment_container);
				if (backgroundView != null){
					backgroundView.setBackgroundColor(0x88000000);
				}
				
				ActionBar actionBar = baseActivity.getActionBar();
				if (actionBar != null){
					// The up affordance shows only for a navigation module that has a parent.
					if (fragment.getModule() != null && fragment.getModule().getParent() != null){
						actionBar.setDisplayHomeAsUpEnabled(true);
					}else{
						actionBar.setDisplayHomeAsUpEnabled(false);
					}
				}
				
				if (onCallback != null){
					// Runs on the UI thread after the commit is scheduled. The commit executes
					// asynchronously, so the new fragments may not be attached yet.
					onCallback.callback();
				}
			}
		});
	}
	
	/**
	 * Runs on the calling thread and adds nothing to the back stack, so Back does not return to
	 * the replaced fragment.
	 */
	public void replaceNavigationFragment(BaseActivity baseActivity, GenericNavigationFragment fragment){
		int containerId = R.id.navigation_fragment_container;
		
		if (baseActivity.findViewById(containerId) != null){
			String tag = NAVIGATION_FRAGMENT;
			Fragment navFragment = ActionBarBuilder.getInstance().getNavigationFragment(baseActivity);
			
			FragmentManager fragmentManager = baseActivity.getSupportFragmentManager();
			android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			
			if (navFragment != null){
				fragmentTransaction.remove(navFragment);
			}
			
			fragmentTransaction.replace(containerId, fragment, tag);
			fragmentTransaction.show(fragment);
			
			try{
				fragmentTransaction.commitAllowingStateLoss();
			}catch(Throwable t){
				Log.e("addNavigationFragment", t.getMessage(), t);
			}
			
			boolean isDetail = fragment instanceof EmptyNavigationFragment;
			// Called after the commit is scheduled, with detail mode for an
			// EmptyNavigationFragment.
			handleOrientation(baseActivity, isDetail);
		}
	}
	
	/**
	 * 
	 * Purpose: Replaces the detail (or detail popup) fragment with an empty one.
	 * Consumes: Activity, Boolean
	 * Produces: Nable
	 * Atomic:
	 * 
	 */
	public void removeDetailFragment(final BaseActivity baseActivity, final Boolean isDetailPopupFragment){
		// isFinishing is checked before posting and again inside the runnable, since the activity
		// can start finishing in between.
		if (!baseActivity.isFinishing()){
			baseActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try{
						if (!baseActivity.isFinishing()){
							int containerId = R.id.detail_fragment_container;
							String tag = DETAIL_FRAGMENT;
							
							if (isDetailPopupFragment){
								containerId = R.id.detail_popup_fragment_container;
								tag = DETAIL_POPUP_FRAGMENT;
							}
							
							if (baseActivity.findViewById(containerId) != null){
								FragmentManager fragmentManager = baseActivity.getSupportFragmentManager();
								Fragment fragment = new EmptyDetailFragment();
								android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
								// Replaces the fragment with an empty one without a back stack
								// entry. commit fails once state is saved, and that failure is
								// only logged.
								fragmentTransaction.replace(containerId, fragment, tag);
								
								try{
									fragmentTransaction.commit();
								}catch(IllegalStateException e){
									Log.e("removeDetailFragment", e.getMessage(), e);
								}
							}
							
							// Runs even when the container is missing, so visibility and chrome
							// are still recomputed.
							handleOrientation(baseActivity, true);
						}
					}catch(Exception e){
						Log.e("removeDetailFragment", e.getMessage(), e);
					}
				}
			});
		}
	}
	
	public void hideDetailFragment(BaseActivity baseActivity){
		hideDetailFragment(baseActivity, false);
	}
	
	public void hideDetailFragment(final BaseActivity baseActivity, final Boolean isDetailPopupFragment){
		if (!baseActivity.isFinishing()){
			baseActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try{
						if (!baseActivity.isFinishing()){
							int containerId = R.id.detail_fragment_container;
							
							if (isDetailPopupFragment){
								containerId = R.id.detail_popup_fragment_container;
							}
							
							if (baseActivity.findViewById(containerId) != null){
								FragmentManager fragmentManager = baseActivity.getSupportFragmentManager();
								Fragment fragment = fragmentManager.findFragmentById(containerId);
								android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
								// Hides whatever fragment is in the container without removing it,
								// so it keeps its state and can be shown again.
								fragmentTransaction.hide(fragment);
								
								try{
									fragmentTransaction.commit();
								}catch(IllegalStateException e){
									Log.e("hideDetailFragment", e.getMessage(), e);
								}
							}
							
							handleOrientation(baseActivity, true);
						}
					}catch(Exception e){
						Log.e("hideDetailFragment", e.getMessage(), e);
					}
				}
			});
			
			// Logged on the calling thread right after posting, so it can run before the hide
			// takes effect.
			AnalyticsHelper.pageViewEvent(baseActivity);
		}
	}
	
	public void addDetailFragment(BaseActivity baseActivity, Fragment fragment){
		// A new RequestInfo has no module, so no route id replaces the tag.
		RequestInfo emptyRequest = new RequestInfo();
		addDetailFragment(baseActivity, fragment, emptyRequest);
	}
	
	/**
	 * 
	 * Purpose: Shows the fragment in the detail (or detail popup) container, honouring the POP and REPLACE transition options.
	 * Consumes: Activity, Fragment, RequestInfo
	 * Produces: Nable
	 * Atomic:
	 * 
	 */
	public void addDetailFragment(final BaseActivity baseActivity, final Fragment fragment, final RequestInfo requestInfo){
		if (!baseActivity.isFinishing()){
			baseActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try{
						if (!baseActivity.isFinishing()){
							int containerId = R.id.detail_fragment_container;
							String tag = DETAIL_FRAGMENT;
							
							if (requestInfo.getNavLocation() == SLNavigationLocation.detailpopup){
								containerId = R.id.detail_popup_fragment_container;
								tag = DETAIL_POPUP_FRAGMENT;
							}
							
							// the route id names the back stack entry
							if (requestInfo.getModule() != null && requestInfo.getModule().getRouteId() != null && requestInfo.getModule().getRouteId().trim().length() > 0){
								tag = requestInfo.getModule().getRouteId().trim();
							}
							
							if (baseActivity.findViewById(containerId) != null){
								FragmentManager fragmentManager = baseActivity.getSupportFragmentManager();
								android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
								
								// With the POP option and an existing fragment under this tag, the
								// back stack is popped to the entry named by the tag, keeping that
								// entry because the flags are 0. The pop is queued before this
								// transaction, so it executes first, and the replace is then not
								// added to the back stack.
								if (requestInfo.containsTransitionOption(SLViewTransitionOption.POP) && fragmentManager.findFragmentByTag(tag) != null){
									fragmentManager.popBackStack(tag, 0);
									fragmentTransaction.replace(containerId, fragment, tag);
									fragmentTransaction.show(fragment);
								}else{
									fragmentTransaction.replace(containerId, fragment, tag);
									
									// A normal detail change also resets the popup container to a
									// hidden empty fragment; a popup target leaves it to the
									// replace above.
									if (requestInfo.getNavLocation() != SLNavigationLocation.detailpopup){
										Fragment detailFragment = new EmptyDetailFragment();
										fragmentTransaction.replace(R.id.detail_popup_fragment_container, detailFragment, DETAIL_POPUP_FRAGMENT);
										fragmentTransaction.hide(detailFragment);
									}
									
									fragmentTransaction.show(fragment);
									
									// The REPLACE option swaps the fragment without a back stack
									// entry, so Back skips it.
									if (!requestInfo.containsTransitionOption(SLViewTransitionOption.REPLACE)){
										fragmentTransaction.addToBackStack(tag);
									}
								}
								
								try{
									fragmentTransaction.commit();
								}catch(IllegalStateException e){
									Log.e("addDetailFragment", e.getMessage(), e);
								}
							}
							
							handleOrientation(baseActivity, true);
							
							// Only a real detail screen logs its view and can trigger the detail
							// interstitial, not an empty one.
							if (fragment != null && !(fragment instanceof EmptyDetailFragment)){
								if (fragment instanceof GenericFragment){
									((GenericFragment) fragment).logView();
								}
								AdHelper.getInstance().buildInterstitial(baseActivity, "detailInterstitial");
							}
						}
					}catch(Exception e){
						Log.e("addDetailFragment", e.getMessage(), e);
					}
				}
			});
			
			// Counted on the calling thread as soon as the work is posted, before the fragment is
			// shown.
			AnalyticsHelper.pageViewEvent(baseActivity);
		}
	}
	
	public void addSyncDetailFragment(BaseActivity baseActivity, Fragment fragment){
		addSyncDetailFragment(baseActivity, fragment, false);
	}
	
	/**
	 * 
	 * Purpose: Same as addDetailFragment, but on the calling thread.
	 * Consumes: Activity, Fragment, Boolean
	 * Produces: Nable
	 * Atomic:
	 * 
	 */
	public void addSyncDetailFragment(BaseActivity baseActivity, Fragment fragment, Boolean isDetailPopupFragment){
		// Does the same container work as addDetailFragment but on the calling thread. It always
		// adds an unnamed back stack entry and logs no fragment view. The inner isFinishing test
		// repeats the outer one.
		if (!baseActivity.isFinishing()){
			try{
				if (baseActivity.isFinishing()){
					return;
				}
				
				int containerId = R.id.detail_fragment_container;
				String tag = DETAIL_FRAGMENT;
				
				if (isDetailPopupFragment){
					containerId = R.id.detail_popup_fragment_container;
					tag = DETAIL_POPUP_FRAGMENT;
				}
				
				if (baseActivity.findViewById(containerId) != null){
					FragmentManager fragmentManager = baseActivity.getSupportFragmentManager();
					android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.replace(containerId, fragment, tag);
					fragmentTransaction.show(fragment);
					fragmentTransaction.addToBackStack(null);
					
					try{
						fragmentTransaction.commit();
					}catch(IllegalStateException e){
						Log.e("addDetailFragment", e.getMessage(), e);
					}
				}
				
				handleOrientation(baseActivity, true);
				
				if (fragment != null && !(fragment instanceof EmptyDetailFragment)){
					AdHelper.getInstance().buildInterstitial(baseActivity, "detailInterstitial");
				}
			}catch(Exception e){
				Log.e("addDetailFragment", e.getMessage(), e);
			}
			
			AnalyticsHelper.pageViewEvent(baseActivity);
		}
	}
	
	public void addPopoverFragment(BaseActivity baseActivity, Fragment fragment){
		// dismissPopoverFragment commits its own removal first. The lookup below can still find
		// that fragment while the removal is pending, so it is removed again in this transaction.
		dismissPopoverFragment(baseActivity);
		
		FragmentManager fragmentManager = baseActivity.getSupportFragmentManager();
		android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment prev = fragmentManager.findFragmentByTag(DIALOG_TAG);
		
		if (prev != null){
			fragmentTransaction.remove(prev);
		}
		
		fragmentTransaction.addToBackStack(null);
		
		// DialogFragment.show adds the dialog in its own transaction under DIALOG_TAG. The outer
		// transaction then carries only the removal and the back stack entry.
		if (fragment instanceof DialogFragment){
			((DialogFragment) fragment).show(fragmentManager, DIALOG_TAG);
		}else{
			fragmentTransaction.show(fragment);
		}
		
		fragmentTransaction.commit();
	}
	
	public void dismissPopoverFragment(BaseActivity baseActivity){
		// Removes the popover without a back stack entry; does nothing before Holo.
		if (isHolo()){
			Fragment fragment = getPopoverFragment(baseActivity);
			
			if (fragment != null){
				android.support.v4.app.FragmentTransaction transaction = baseActivity.getSupportFragmentManager().beginTransaction();
				transaction.remove(fragment);
				transaction.commit();
			}
		}
	}
	
	/**
	 * 
	 * Purpose: Shows or hides the navigation, detail and detail popup containers for the current screen and fragments.
	 * Consumes: Activity, boolean
	 * Produces: Nable
	 * Atomic:
	 * 
	 */
	public void handleOrientation(final BaseActivity baseActivity, final boolean detail){
		// Visibility is decided by screen width, by the detail flag and by whether each fragment
		// is an empty placeholder or full screen. Example: a phone list screen with a normal
		// navigation fragment shows only the navigation pane. A wide screen with a real detail and
		// an empty popup shows navigation and detail side by side.
		if (ActionBarBuilder.getInstance().isHolo()){
			View navContainer = baseActivity.findViewById(R.id.navigation_pane_container);
			View detailContainer = baseActivity.findViewById(R.id.detail_fragment_container);
			View detailPopupContainer = baseActivity.findViewById(R.id.detail_popup_fragment_container);
			
			try{
				Fragment detailFragment = getDetailFragment(baseActivity);
				Fragment navFragment = getNavigationFragment(baseActivity);
				Fragment detailPopupFragment = getDetailPopupFragment(baseActivity);
				
				// only the first child of the detail container stays visible
				if (detailContainer != null && ((ViewGroup) detailContainer).getChildCount() > 1){
					// Every child after the first is set to GONE, which leaves the first one as
					// the visible detail view.
					for(int i=1; i < ((ViewGroup) detailContainer).getChildCount(); i++){
						((ViewGroup) detailContainer).getChildAt(i).setVisibility(View.GONE);
					}
				}
				
				boolean isWideScreen = isWideScreen();
				boolean emptyNav = false;
				boolean emptyDetail = false;
				boolean emptyDetailPopup = false;
				
				// The navigation pane counts as empty for an empty navigation fragment, for a
				// full-screen detail, or for a full-screen navigation fragment that has a real
				// detail beside it. A full-screen navigation fragment without a real detail marks
				// the detail pane empty instead.
				if (navFragment != null && navFragment instanceof EmptyNavigationFragment){
					emptyNav = true;
				}
				
				if (detailFragment != null && detailFragment instanceof GenericDetailFragment && ((GenericDetailFragment) detailFragment).isFullScreen()){
					emptyNav = true;
				}
				
				if (navFragment != null && navFragment instanceof GenericNavigationFragment && ((GenericNavigationFragment) navFragment).isFullScreen()){
					if (detailFragment != null && !(detailFragment instanceof EmptyDetailFragment)){
						emptyNav = true;
					}else{
						emptyDetail = true;
					}
				}
				
				// The popup counts as empty when it is missing or an EmptyDetailFragment.
				if (detailPopupFragment == null || detailPopupFragment instanceof EmptyDetailFragment){
					emptyDetailPopup = true;
				}
				
				boolean isNavVisible = false;
				boolean isDetailVisible = false;
				boolean isDetailPopupVisible = false;
				
				// On wide screens the popup, when present, takes the detail pane's place. On
				// narrow screens exactly one pane shows: navigation for a list screen, otherwise
				// the popup if present, or else the detail pane.
				if (isWideScreen){
					isNavVisible = !emptyNav;
					
					if (emptyDetail){
						isDetailVisible = false;
					}else if (emptyDetailPopup){
						isDetailVisible = true;
						isDetailPopupVisible = false;
					}else{
						isDetailVisible = false;
						isDetailPopupVisible = true;
					}
				}else if (!detail && !emptyNav){
					isNavVisible = true;
				}else{
					isDetailVisible = true;
					
					if (!emptyDetailPopup){
						isDetailVisible = false;
						isDetailPopupVisible = true;
					}
				}
				
				if (navContainer != null){
					navContainer.setVisibility(isNavVisible ? View.VISIBLE : View.GONE);
				}
				
				if (detailContainer != null){
					detailContainer.setVisibility(isDetailVisible ? View.VISIBLE : View.GONE);
				}
				
				if (detailPopupContainer != null){
					detailPopupContainer.setVisibility(isDetailPopupVisible ? View.VISIBLE : View.GONE);
				}
				
				if (navContainer != null && detailContainer != null && navContainer.getVisibility() == View.VISIBLE && detailContainer.getVisibility() == View.VISIBLE){
					Log.d("orientation", "Both views are visible.");
				}
				
				Modules currentModule = null;
				
				if (navFragment != null && navFragment instanceof GenericNavigationFragment && ((GenericNavigationFragment) navFragment).getModule() != null){
					currentModule = ((GenericNavigationFragment) navFragment).getModule();
				}
				
				if (currentModule == null){
					// Falls back to the module set through setModule when the navigation fragment
					// has none.
					currentModule = module;
				}
				
				final String tabTitle = currentModule.getTabTitle();
				final Modules chromeModule = currentModule;
				
				// Posted even when already on the UI thread, so the tab restyling and chrome
				// rebuild run after the current work finishes.
				baseActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						updateModuleMenu(baseActivity);
						ChromeBuilder.getInstance().build(baseActivity, chromeModule, detail ? SLNavigationLocation.detail : SLNavigationLocation.list, tabTitle, true);
					}
				});
				
				if (baseActivity.getActionBar() != null){
					baseActivity.getActionBar().show();
				}
				
				// The navigation fragment gets its own orientation handling last, after the
				// container visibility is set.
				if (navFragment != null && navFragment instanceof GenericNavigationFragment && ((GenericNavigationFragment) navFragment).getModule() != null){
					((GenericNavigationFragment) navFragment).handleOrientation();
				}
			}catch(Exception e){
				Log.e("handleOrientation", e.getMessage(), e);
			}
		}
	}
	
	/**
	 * 
	 * Purpose: On narrow screens switches from the navigation pane to the detail pane.
	 * Consumes: Activity
	 * Produces: Nable
	 * Atomic:
	 * 
	 */
	public void triggerDetail(BaseActivity baseActivity){
		if (ActionBarBuilder.getInstance().isHolo()){
			View navContainer = baseActivity.findViewById(R.id.navigation_pane_container);
			View detailContainer = baseActivity.findViewById(R.id.detail_fragment_container);
			boolean isWideScreen = isWideScreen();
			
			// Only narrow screens switch panes; wide screens already show both.
			if (!isWideScreen){
				FragmentManager fragmentManager = baseActivity.getSupportFragmentManager();
				android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				
				if (navContainer != null){
					navContainer.setVisibility(View.GONE);
				}
				
				if (detailContainer != null){
					detailContainer.setVisibility(View.VISIBLE);
				}
				
				// The transaction carries no fragment operations and only adds a back stack entry
				// named detailview. Container visibility is set directly on the views, outside the
				// transaction.
				fragmentTransaction.addToBackStack("detailview");
				fragmentTransaction.commit();
			}
		}
	}
	
	public boolean isWidePortrait(BaseActivity baseActivity){
		View navContainer = baseActivity.findViewById(R.id.navigation_pane_container);
		View detailContainer = baseActivity.findViewById(R.id.detail_fragment_container);
		
		boolean onlyNavShown = navContainer != null && detailContainer != null && navContainer.getVisibility() == View.VISIBLE && detailContainer.getVisibility() == View.GONE;
		
		// True only on Holo in portrait, with the navigation pane visible, the detail pane GONE
		// and ABApplication.getScreenSize above 6.0.
		return isHolo() && ABApplication.isPortrait() && onlyNavShown && ABApplication.getScreenSize() > 6.0;
	}
	
	// orientation 2 is landscape, 1 portrait; screen layout 3 is large, 4 xlarge
	public boolean isWideScreen(){
		int orientation = Session.getInstance().getApplicationContext().getResources().getConfiguration().orientation;
		int screenLayout = Session.getInstance().getApplicationContext().getResources().getConfiguration().screenLayout & 0xf;
		
		// Examples: a large screen in landscape is wide, an xlarge screen is wide in either
		// orientation, and a normal-size phone at 320 dpi is wide only in landscape.
		return (orientation == 2 && screenLayout == 3) || screenLayout == 4 || (orientation == 2 && Session.getInstance().getApplicationContext().getResources().getDisplayMetrics().densityDpi > 300);
	}
	
	public boolean isLargeScreen(){
		int orientation = Session.getInstance().getApplicationContext().getResources().getConfiguration().orientation;
		int screenLayout = Session.getInstance().getApplicationContext().getResources().getConfiguration().screenLayout & 0xf;
		
		// Any landscape orientation counts, as do large and xlarge screens in portrait.
		return orientation == 2 || screenLayout == 3 || screenLayout == 4;
	}
	
	public boolean isEmbedTabs(){
		int orientation = Session.getInstance().getApplicationContext().getResources().getConfiguration().orientation;
		int screenLayout = Session.getInstance().getApplicationContext().getResources().getConfiguration().screenLayout & 0xf;
		
		// Like isLargeScreen, but a portrait screen above 300 dpi also qualifies.
		return orientation == 2 || screenLayout == 3 || screenLayout == 4 || (orientation == 1 && Session.getInstance().getApplicationContext().getResources().getDisplayMetrics().densityDpi > 300);
	}
	
	public boolean isDetailView(RequestInfo requestInfo, SLModuleType slModuleType){
		boolean isDetailView = false;
		
		if (ActionBarBuilder.getInstance().isHolo()){
			// Only the detail location with one of the listed module types counts; formviewer is
			// always false, and everything is false before Holo.
			if (requestInfo.getNavLocation().equals(SLNavigationLocation.detail) && 
					(slModuleType == SLModuleType.genericfeed || 
					 slModuleType == SLModuleType.feedsearch || 
					 slModuleType == SLModuleType.bookmarks || 
					 slModuleType == SLModuleType.notes || 
					 slModuleType == SLModuleType.webpage || 
					 slModuleType == SLModuleType.pdfviewer || 
					 slModuleType == SLModuleType.earthmap)){
				isDetailView = true;
			}
			
			if (slModuleType == SLModuleType.formviewer){
				isDetailView = false;
			}
		}
		
		return isDetailView;
	}
	
	public int action2Icon(BaseActivity baseActivity, ButtonInfo button){
		int iconId = 0;
		
		return iconId;
	}
	
	/**
	 * 
	 * Purpose: Maps an action to a built-in icon, 0 if there is none.
	 * Consumes: BaseActivity, String
	 * Produces: int
	 * Atomic:
	 * 
	 */
	public int action2Icon(BaseActivity baseActivity, String action) {
		int iconId = 0;
		
		if(action != null && action.trim().length() != 0 && ActionBarBuilder.getInstance().isHolo()){
			if ("module://refreshFeed".equalsIgnoreCase(action) ) {
				iconId = R.drawable.navigation_refresh;
			} else if ("module://launchFeedSliderConfig".equalsIgnoreCase(action) ) {
				iconId = R.drawable.ic_menu_settings;
			} else if ("evrorex://sharearticle".equalsIgnoreCase(action) ) {
				iconId = android.R.drawable.ic_menu_share;
			} else if (		"evrorex://toggleBookmark"	.equalsIgnoreCase(action) ||
							"module://toggleBookmark"	.equalsIgnoreCase(action)){
				
				FeedStoryModel storyModel = Session.getInstance().getCurrentStory();
				Modules module = Session.getInstance().getCurrentModule();
				// The star reflects the bookmark state at the moment the menu is built, so
				// refreshMenu is needed for it to change after a toggle.
				iconId = BookmarkHelper.isBookmarked(baseActivity, storyModel, module, BookmarkType.bookmark) ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off;
			} else if (action.toLowerCase().contains("evrorex://createNote/notes".toLowerCase())) {
				iconId = R.drawable.content_edit;
			} else if (action.toLowerCase().contains("module://newNote".toLowerCase())) {
				iconId = android.R.drawable.ic_menu_add;
			}
		}		
		
		return iconId;
	}
	
	/**
	 * 
	 * Purpose: Refresh the menu.
	 * Consumes: BaseActivity
	 * Produces: Nable
	 * Atomic:
	 * 
	 */
	public void refreshMenu(BaseActivity baseActivity){
		
			if(baseActivity != null && ActionBarBuilder.getInstance().isHolo()){
				// Asks the platform to recreate the options menu; does nothing for a null activity
				// or before Holo.
				baseActivity.invalidateOptionsMenu();
			}
	}
	
	/**
	 * 
	 * Purpose: Check to see if the current view is a detail view.
	 * Consumes: BaseActivity
	 * Produces: boolean
	 * Atomic:
	 * 
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean isDetail(BaseActivity baseActivity) {
		boolean isDetail = false;
		
		if(baseActivity != null){
			if(ActionBarBuilder.getInstance().isHolo() ){
				FragmentManager fm = baseActivity.getSupportFragmentManager();
				Fragment detailFragment = fm.findFragmentById(R.id.detail_fragment_container);
				
				// Counts as detail only when a visible, non-empty detail fragment is in the
				// container, but formviewer modules never count. Before Holo the activity's own
				// isDetail answers.
				if(detailFragment != null && detailFragment.isVisible() == true && !(detailFragment instanceof EmptyDetailFragment) ){
					isDetail = true;
				}
				
				
				if (		detailFragment != null			&&
							detailFragment				instanceof GenericFragment &&
							((GenericFragment)detailFragment).getModule() != null &&
							SLModuleType.formviewer		.toString().equalsIgnoreCase(((GenericFragment)detailFragment).getModule().getModuleType())){
					isDetail = false;
				}
			}else{
				isDetail = baseActivity.isDetail();
			}
		}
		
		return isDetail;
	}
	
	
	/**
	 * 
	 * Purpose: Shows the app version and revision in a toast.
	 * Consumes: Context
	 * Produces: String
	 * Atomic:
	 * 
	 */
	public String displayAppVer(Context context) {
		String ver = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			// Formed as versionName, a dot, then the svn_revision string. Any exception, such as a
			// missing version name, is swallowed and "" is returned without a toast.
			ver = (pInfo != null ? pInfo.versionName.trim() : "") + "."+ context.getResources().getString(R.string.svn_revision);

			NotificationHelper.shortToast(ver);
		} catch (Exception e) {
		}

		return ver;
	}
	
	public Modules getModule() {
		return module;
	}

	public void setModule(Modules module) {
		this.module = module;
	}
	
	public void toggleFullScreen(BaseActivity baseActivity){
		if (ActionBarBuilder.getInstance().isHolo()){
			ActionBar actionBar = baseActivity.getActionBar();
			// Passes the current showing state, so a visible bar is hidden and a hidden one is
			// shown.
			forceFullScreen(baseActivity, actionBar.isShowing());
		}
	}

	public void forceFullScreen(BaseActivity baseActivity, boolean isShowing) {
		if (ActionBarBuilder.getInstance().isHolo()){
			ActionBar actionBar = baseActivity.getActionBar();
			
			// Hiding takes down the bar, the navigation pane and the banner. Showing brings the
			// bar back, recomputes all panes through handleOrientation in detail mode and reloads
			// the banner.
			if (isShowing){
				actionBar.hide();
				View v = baseActivity.findViewById(R.id.navigation_pane_container);
				if (v != null){
					v.setVisibility(View.GONE);
				}
				hideBottomBannerAd(baseActivity);
			}else{
				actionBar.show();
				handleOrientation(baseActivity, true);
				showBottomBannerAd(baseActivity);
			}
		}
	}
	
	public void hide(BaseActivity baseActivity){
		if (isHolo()){
			try{
				// Records the choice first, so colorizeActionBar does not show the bar again. Any
				// error is swallowed.
				baseActivity.setShowActionBar(false);
				ActionBar actionBar = baseActivity.getActionBar();
				
					if(actionBar != null){ actionBar.hide(); }
			}catch(Throwable th){
				
			}
		}
	}
	
	private void hideBottomBannerAd(BaseActivity baseActivity) {
		// Zero height as well as INVISIBLE, so the container gives up its space in the layout.
		View adContainer = baseActivity.findViewById(R.id.ad_container);
		adContainer.setVisibility(View.INVISIBLE);
		ViewGroup.LayoutParams adContainerParams = adContainer.getLayoutParams();
		adContainerParams.height = 0;
		adContainer.setLayoutParams(adContainerParams);
	}
	private void showBottomBannerAd(final BaseActivity baseActivity) {
		final View adContainer = baseActivity.findViewById(R.id.ad_container);
		ViewGroup.LayoutParams adContainerParams = adContainer.getLayoutParams();
		adContainerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		adContainer.setLayoutParams(adContainerParams);
		adContainer.setVisibility(View.VISIBLE);
		
		// After 200 ms the banner is rebuilt for the detail location when isDetail is true, or for
		// an unknown location otherwise. Failures are logged.
		adContainer.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				try{
					SLNavigationLocation nav = ActionBarBuilder.getInstance().isDetail(baseActivity) ? SLNavigationLocation.detail : SLNavigationLocation.unknown;
					AdBarBuilder.getInstance().buildBottomBanner(baseActivity, nav);
				}catch(Exception e){
					Log.e("toggleFullScreen", e.getMessage(), e);
				}
			}
		}, 200);
	}
	
	public SearchView getSearchWidget(){
		// May return null, or a view from an earlier menu build.
		return wgtSearch;
	}
	
	/**
	 *  Repopulates the navigation fragment when it lists bookmarks.
	 *  
	 * @param baseActivity
	 */
	public void refreshBookmarkFragments(BaseActivity baseActivity){
		
		if(isHolo()){
			GenericNavigationFragment navigationFragment = (GenericNavigationFragment)baseActivity.getSupportFragmentManager().findFragmentByTag(ActionBarBuilder.NAVIGATION_FRAGMENT);
			// Only the bookmark list subclass is repopulated, with null as its argument; other
			// navigation fragments are left alone.
			if (navigationFragment != null && navigationFragment instanceof BookmarkFeedListBuilder.GenerricNavigationBookmarkFeedListFragment){
				try {
					navigationFragment.populate(null);
				} catch (ABSystemException e) {
					Log.e("refreshBookmarkFragments", e.getMessage(), e);
				}
			}
		}
	}

	public void reloadDetailFragment(BaseActivity baseActivity) {
		Fragment detailFragment = getDetailFragment(baseActivity);
		// Does nothing unless the detail container holds a GenericDetailFragment.
		if (detailFragment != null && detailFragment instanceof GenericDetailFragment){
			((GenericDetailFragment)detailFragment).reload();
		}
	}
}
