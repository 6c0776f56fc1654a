/*
 * Shows a tiled exhibition floor map and lets the user act on its booths. onCreate reads the
 * module from the launching RequestInfo and registers four zoom configurations on the
 * TiledScrollView, built from the module's map size, tile size and tile directory. It keeps the
 * view hidden and starts a MapAsyncTask with the module's feed, cache settings and optional booth
 * id. callBack applies an ExhibitionConfig, picks the starting zoom, centres the view and shows
 * it. A tap on a booth opens a menu, and each choice goes to onBoothAction, which opens the
 * details or toggles the bookmark or visited state.
 */
package com.evrorex.ui.maps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.evrorex.R;
import com.evrorex.custommap.map.ExhibitionConfig;
import com.evrorex.custommap.map.Exhibitor;
import com.evrorex.custommap.map.MapAsyncTask;
import com.evrorex.custommap.map.MapUtil;
import com.evrorex.custommap.view.ConfigurationSet;
import com.evrorex.custommap.view.TiledScrollView;
import com.evrorex.custommap.view.TiledScrollViewWorker.ZoomLevel;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.IntentExtraCodes;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.NotificationHelper;

import java.util.ArrayList;

/**
 * Receives booth taps from the map view through OnExhibitorClickListener.
 */
public class MapActivity extends BaseActivity implements IntentExtraCodes, TiledScrollView.OnExhibitorClickListener {
	/**
	 * The module from the launching RequestInfo, set once in onCreate; its settings drive the map
	 * size, tiles, title and feed.
	 */
	private Modules module;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Hide the window title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
			    
		setContentView(R.layout.map);

		RequestInfo requestInfo = new RequestInfo();
		// Falls back to an empty RequestInfo when the intent carries none under "requestInfo".
		if (getIntent().getExtras().containsKey("requestInfo")) {
			requestInfo = (RequestInfo) getIntent().getExtras().get("requestInfo");
		}
		
		TiledScrollView view = (TiledScrollView) findViewById(R.id.custom_map);
		// Kept hidden until callBack has applied the exhibition config and made it visible.
		view.setVisibility(View.INVISIBLE);
		view.setOnExhibitorClickListener(this);

		this.module = requestInfo.getModule();

		// Missing map dimensions default to 0, which makes the full size of every zoom level 0 as
		// well.
		int mapW = MapUtil.getInt(module, "mapW", 0);
		int mapH = MapUtil.getInt(module, "mapH", 0);
		
		// Set the custom title and color
		setTitle(MapUtil.getString(module, "navBarTitle"));
		setTitleColor(MapUtil.getColor(module, "navBarColor"));

		// Tiles are square: width and height both take tileSize, which is 256 when unset.
		int baseGridSize = MapUtil.getInt(module, "tileSize", 256);
		int itemW = baseGridSize;
		int itemH = baseGridSize;
		String mapUrl = MapUtil.getString(module, "mapDirectory");
		String tileFormat = (String) module.getGenericDictionary().get("tileExtension");

		// A null, empty or blank tile extension falls back to png.
		if(tileFormat == null || tileFormat.trim().length() == 0)
		{
			tileFormat = "png";
		}
		
		if (view != null) {
			// Each zoom level divides the full map size. With mapW 8000 the widths are 1000, 2000,
			// 4000 and 8000, and integer division drops remainders, so 8001 / 8 is still 1000. The
			// file name tags 125, 250, 500 and 1000 pair with the divisors 8, 4, 2 and 1.
			view.addConfigurationSet(ZoomLevel.DEFAULT, new ConfigurationSet(mapUrl + "/map_125_%row%_%col%." + tileFormat, itemW, itemH, mapW / 8, mapH / 8));
			view.addConfigurationSet(ZoomLevel.LEVEL_1, new ConfigurationSet(mapUrl + "/map_250_%row%_%col%." + tileFormat, itemW, itemH, mapW / 4, mapH / 4));
			view.addConfigurationSet(ZoomLevel.LEVEL_2, new ConfigurationSet(mapUrl + "/map_500_%row%_%col%." + tileFormat, itemW, itemH, mapW / 2, mapH / 2));
			view.addConfigurationSet(ZoomLevel.LEVEL_3, new ConfigurationSet(mapUrl + "/map_1000_%row%_%col%." + tileFormat, itemW, itemH, mapW, mapH));
		}

		// The booth id comes from the request extras and may be null; it is passed to the task
		// with the feed URL, format and cache settings.
		String boothId = (String) requestInfo.getExtras().get("booth");
		MapAsyncTask mapAsyncTask = new MapAsyncTask(this, module, module.getFeedUrl(), module.getFeedFormat(), 
				new CacheSettings(module.getCacheId(), module.getCacheTime()), boothId, false);
		mapAsyncTask.execute();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Every configuration change that reaches this activity resets the map's scroll view
		// instead of keeping its current state.
		TiledScrollView view = (TiledScrollView) findViewById(R.id.custom_map);
		view.getScrollView().reset();
	}

	/**
	 * Applies a loaded ExhibitionConfig to the map and shows it; module, feedInfo and jsonString
	 * are not read here. Both branches run the same steps in the same order: set the config with a
	 * starting zoom, init the worker, compute the screen factor, make the view visible, centre it
	 * and redraw.
	 */
	public void callBack(Modules module, FeedInfo feedInfo, String jsonString,
			ExhibitionConfig exhibitionConfig, Exhibitor selectedExibitor) {
		
		TiledScrollView view = (TiledScrollView)findViewById(R.id.custom_map);

		if( view != null )
		{
			view.invalidate();
			if( selectedExibitor != null )
			{
				// Start at the 50% zoom level when an exhibitor is selected.
				view.setConfig(exhibitionConfig, ZoomLevel.LEVEL_2);
				view.initWorker();
				view.calculateDefaultScreenFactor();
				view.setVisibility(View.VISIBLE);
				view.centerExhibitor(selectedExibitor);
				view.invalidate();
			}
			else
			{
				// With no selected exhibitor the map opens at DEFAULT, the 1/8 scale, and
				// centerExhibitor gets null.
				view.setConfig(exhibitionConfig, ZoomLevel.DEFAULT);
				view.initWorker();
				view.calculateDefaultScreenFactor();
				view.setVisibility(View.VISIBLE);
				view.centerExhibitor(null);
				view.invalidate();
			}
			// The inner scroll view is invalidated too, so it also requests a redraw.
			view.getScrollView().invalidate();
		}

	}

	/**
	 * A tap on a booth opens its menu: information, bookmark or un-bookmark, visited or un-visit,
	 * cancel. Each toggle offers only the action that fits the stored state.
	 */
	@Override
	public void onExhibitorClick(final Exhibitor exhibitor) {
		// actions and labels are parallel lists, so the dialog's item index picks both the label
		// and its action code. For example, an exhibitor that is bookmarked but not visited gives
		// actions [2, 4, 5, 1], and tapping the third item runs 5, visited.
		final ArrayList<Integer> actions = new ArrayList<Integer>();
		final ArrayList<String> labels = new ArrayList<String>();
		// action codes: 1 cancel, 2 info, 3 bookmark, 4 un-bookmark, 5 visited, 6 un-visit
		actions.add(2);
		labels.add(ConfigHelper.localize("button_information_message"));
		if (!exhibitor.isBookmarked()) {
			actions.add(3);
			labels.add(ConfigHelper.localize("button_bookmark_message") + " (\u2605)");
		} else {
			actions.add(4);
			labels.add(ConfigHelper.localize("button_un_bookmark_message"));
		}
		if (!exhibitor.isVisited()) {
			actions.add(5);
			labels.add(ConfigHelper.localize("visited_message") + " (\u2713)");
		} else {
			actions.add(6);
			labels.add(ConfigHelper.localize("button_un_visit_message"));
		}
		actions.add(1);
		labels.add(ConfigHelper.localize("button_cancel_message"));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(exhibitor.getCompany());
		builder.setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				onBoothAction(exhibitor, actions.get(which));
			}
		});
		builder.show();
	}

	private void onBoothAction(Exhibitor exhibitor, int action) {
		// Codes 3 and 4 act on bookmarks and every other code on visits; for 1 and 2 the type is
		// never used, because both return early.
		BookmarkType type = action == 3 || action == 4 ? BookmarkType.bookmark : BookmarkType.booth_visited;
		switch (action) {
			case 2:
				// "mapdetails" is shown by ModuleBuilder as the booth's generic feed detail, in the
				// main activity since this one closes.
				Session.getInstance().setCurrentStory(exhibitor.getIndex(), exhibitor.getStory());
				exhibitor.getModule().setRouteId("mapdetails");
				// Details open through the main activity when one is registered, otherwise through
				// this one. The map then finishes, and the method returns without touching
				// bookmark state.
				BaseActivity target = ABApplication.getMainActivity() != null ? ABApplication.getMainActivity() : this;
				RequestProcessor.getInstance().request(target, new RequestInfo(exhibitor.getModule(), SLNavigationLocation.detail));
				finish();
				return;
			case 3:
			case 5:
				BookmarkHelper.addBookmark(this, exhibitor.getStory(), exhibitor.getModule(), type);
				break;
			case 4:
			case 6:
				BookmarkHelper.removeBookmark(this, exhibitor.getStory(), exhibitor.getModule(), type);
				break;
			// Cancel (code 1) and any unknown code change nothing.
			default:
				return;
		}
		// The exhibitor's local flag follows the stored change: true after an add (3 or 5), false
		// after a remove (4 or 6), with a matching toast.
		if (type == BookmarkType.bookmark) {
			exhibitor.setBookmarked(action == 3);
			NotificationHelper.shortToast(action == 3 ? "Favorite added..." : "Favorite removed...");
		} else {
			exhibitor.setVisited(action == 5);
			NotificationHelper.shortToast(action == 5 ? "Marked as visited..." : "No longer marked as visited...");
		}
		// The map view, when present, is redrawn after the flag change.
		TiledScrollView view = (TiledScrollView) findViewById(R.id.custom_map);
		if (view.getMapView() != null) {
			view.getMapView().redraw();
		}
	}
}
