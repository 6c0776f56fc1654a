package com.evrorex.ui.maps;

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
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.IntentExtraCodes;
import com.evrorex.ui.framework.RequestInfo;

public class MapActivity extends BaseActivity implements IntentExtraCodes {
	private Modules module;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Hide the window title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
			    
		setContentView(R.layout.map);

		// An empty RequestInfo stands in when no "requestInfo" extra was passed.
		RequestInfo requestInfo = new RequestInfo();
		if (getIntent().getExtras().containsKey("requestInfo")) {
			requestInfo = (RequestInfo) getIntent().getExtras().get("requestInfo");
		}
		
		TiledScrollView view = (TiledScrollView) findViewById(R.id.custom_map);
		// Kept hidden until callBack has configured the view, so no tiles are drawn before the
		// exhibition data arrives.
		view.setVisibility(View.INVISIBLE);

		this.module = requestInfo.getModule();

		// A missing size gives 0, which makes every zoom level zero wide and high.
		int mapW = MapUtil.getInt(module, "mapW", 0);
		int mapH = MapUtil.getInt(module, "mapH", 0);
		
		// Set the custom title and color
		setTitle(MapUtil.getString(module, "navBarTitle"));
		setTitleColor(MapUtil.getColor(module, "navBarColor"));

		int baseGridSize = MapUtil.getInt(module, "tileSize", 256);
		int itemW = baseGridSize;
		int itemH = baseGridSize;
		String mapUrl = MapUtil.getString(module, "mapDirectory");
		// Unlike the other keys this is read straight from the dictionary, so a blank or missing
		// value falls back to png below.
		String tileFormat = (String) module.getGenericDictionary().get("tileExtension");

		if(tileFormat == null || tileFormat.trim().length() == 0)
		{
			tileFormat = "png";
		}
		
		if (view != null) {
			// Each zoom level divides the full map size by a power of two, so with mapW 4000 the
			// levels get 500, 1000, 2000 and 4000 pixels wide while tiles stay baseGridSize
			// square; the number in the tile name tracks the same scale.
			view.addConfigurationSet(ZoomLevel.DEFAULT, new ConfigurationSet(mapUrl + "/map_125_%row%_%col%." + tileFormat, itemW, itemH, mapW / 8, mapH / 8));
			view.addConfigurationSet(ZoomLevel.LEVEL_1, new ConfigurationSet(mapUrl + "/map_250_%row%_%col%." + tileFormat, itemW, itemH, mapW / 4, mapH / 4));
			view.addConfigurationSet(ZoomLevel.LEVEL_2, new ConfigurationSet(mapUrl + "/map_500_%row%_%col%." + tileFormat, itemW, itemH, mapW / 2, mapH / 2));
			view.addConfigurationSet(ZoomLevel.LEVEL_3, new ConfigurationSet(mapUrl + "/map_1000_%row%_%col%." + tileFormat, itemW, itemH, mapW, mapH));
		}

		String boothId = (String) requestInfo.getExtras().get("booth");
		// Passes this activity so the task can report back through callBack with the loaded
		// exhibition data and the booth to select.
		MapAsyncTask mapAsyncTask = new MapAsyncTask(this, module, module.getFeedUrl(), module.getFeedFormat(), 
				new CacheSettings(module.getCacheId(), module.getCacheTime()), boothId, false);
		mapAsyncTask.execute();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// This looks up R.id.map, while the other methods use R.id.custom_map.
		TiledScrollView view = (TiledScrollView) findViewById(R.id.map);
		view.getScrollView().reset();
	}

	/**
	 * Both branches must run setConfig, initWorker and calculateDefaultScreenFactor in that order
	 * before the view is shown and centred.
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
				view.setConfig(exhibitionConfig, ZoomLevel.DEFAULT);
				view.initWorker();
				view.calculateDefaultScreenFactor();
				view.setVisibility(View.VISIBLE);
				view.centerExhibitor(null);
				view.invalidate();
			}
			view.getScrollView().invalidate();
		}

	}
}
