/*
 * Builds the exhibitor floor-plan model for the map screen in the background and hands it to
 * MapActivity. doInBackground loads the module's feed, either through the config service or from
 * the offloaded database copy. It turns each named story with booth coordinates into a scaled
 * Exhibitor, gathers them with colour settings into an ExhibitionConfig, and preloads tiles into
 * the shared TileMapper cache. onPostExecute then resets the map scroll view and passes the feed,
 * config and matching exhibitor to callBack, using fields the background step filled.
 */
package com.evrorex.custommap.map;

import android.graphics.Point;
import android.util.Log;

import com.evrorex.R;
import com.evrorex.custommap.view.TiledScrollView;
import com.evrorex.service.config.BaseAsyncTask;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.Bookmark;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.enums.SLFeedFormat;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.parser.CrudeJsonParser;
import com.evrorex.service.util.parser.StoryParser;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.maps.MapActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapAsyncTask extends BaseAsyncTask {

	private MapActivity activity;
	private Modules modules;
	private String url;
	private SLFeedFormat feedFormat;
	private String statusMessage = "";
	private String boothId = "";
	private CacheSettings cacheSettings;
	private boolean forceRefresh;
	private ExhibitionConfig config;
	/**
	 * Exhibitor whose booth equals boothId ignoring case; when several match, the last in feed
	 * order wins, and it stays null when none match.
	 */
	private Exhibitor selectedExibitor;
	
	/**
	 * boothId is the booth to select after loading, and forceRefresh is forwarded to the feed
	 * fetch. The status message is localized here so getStatusMessage only returns it.
	 */
	public MapAsyncTask(MapActivity activity, Modules modules, String url, SLFeedFormat feedFormat, CacheSettings cacheSettings, String boothId, boolean forceRefresh) {
		super(activity, null);
		this.activity = activity;
		this.forceRefresh = forceRefresh;
		this.modules = modules;
		this.url = url;
		this.feedFormat = feedFormat;
		this.cacheSettings = cacheSettings;
		this.statusMessage = ConfigHelper.localize("loading_message");
		this.boothId = boothId;
	}

	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected FeedInfo doInBackground(Object... params) {

		
		FeedInfo info = null;
		ArrayList<Exhibitor> exhibitors = null;
		
		try {

			// The feed registered under the module's cache id decides the source: an offloaded
			// feed is read from the local database instead of being fetched.
			SLFeedModel feed = (SLFeedModel) Session.getInstance().getConfig().getFeeds().get(this.modules.getCacheId());

			
			if(feed == null || !feed.isOffloaded()) {
				info = ConfigService.getInstance().getFeed(getBaseActivity(), url, modules.getCacheId(), feedFormat, cacheSettings, forceRefresh, modules.getFeedElementPath(), null);
				
				// A non-empty feed filter is applied after fetching, keyed by the module's tagged
				// field id; without one every story is kept.
				if(!ConvertHelper.isEmpty(modules.getFeedFilter())) {
					String filter = modules.getCompiledFeedFilter();
					info = StoryParser.filterStories(info, filter, modules.getTaggedFieldId());
				}
				
				
			} else {
				// Offloaded feeds are filtered by the database helper; with no filter it gets a
				// null filter and field id 0.
				if(!ConvertHelper.isEmpty(modules.getFeedFilter())) {
					String filter = modules.getCompiledFeedFilter();
					info = CrudeJsonParser.DatabaseHelper.getInstance().filterStories(feed, filter, modules.getTaggedFieldId());
				} else {
					info = CrudeJsonParser.DatabaseHelper.getInstance().filterStories(feed, null, 0);
				}
			}
 
			
			
			final String nameKey = MapUtil.getString(modules, "nameKey");
			final String boothKey = MapUtil.getString(modules, "boothKey");
			final String idKey = MapUtil.getString(modules, "idKey");
			// Raw coordinates have the offsets added, then are multiplied by mapScale/8. For
			// example mapScale 4 gives 0.5, so LX 100 with xOffset 20 becomes round(120 * 0.5) =
			// 60.
			float scale = MapUtil.getFloat(modules, "mapScale",  1f)/8f;
			float xOffset = MapUtil.getFloat(modules, "xOffset", 0f);
			float yOffset = MapUtil.getFloat(modules, "yOffset", 0f);
			
			List<Bookmark> bookmarks  = BookmarkHelper.getBookmarks(getBaseActivity());

			// Advances for every story with a name, including ones skipped for missing coords or a
			// parse error, so an exhibitor's index is its position among named stories.
			int i=0;
			
			exhibitors = new ArrayList<Exhibitor>();
			selectedExibitor = null;
			
			for (FeedStoryModel story : info.getStories()) {
				Map<String, Object> data = story.getData();
				if(data.get(nameKey) != null) {
					try {
						Exhibitor exhibitor = new Exhibitor();
						exhibitor.setIndex(i);

						// Visited and bookmarked flags are checked against the bookmark list read
						// once before the loop.
						boolean isVisited = BookmarkHelper.isBookmarked(bookmarks, story, modules, BookmarkType.booth_visited);
						exhibitor.setVisited(isVisited);
						
						boolean isBookmarked = BookmarkHelper.isBookmarked(bookmarks, story, modules, BookmarkType.bookmark);
						exhibitor.setBookmarked(isBookmarked);

						String booth = (String)data.get(boothKey);
						exhibitor.setBooth("" + boothId);

						// A missing value becomes the text "null" through concatenation, which
						// convertFloat cannot parse and turns into 0.
						String lx = "" + data.get("LX");
						String ly = "" + data.get("LY");
						String rx = "" + data.get("RX");
						String ry = "" + data.get("RY");
						String coords = "" + data.get("coords");
						
						// Only stories with a coords entry become exhibitors; the rest are counted
						// by the index but not drawn.
						if(data.get("coords") != null) {
							exhibitor.setLx(lx);
							exhibitor.setLy(ly);
							exhibitor.setRx(rx);
							exhibitor.setRy(ry);
							exhibitor.setCoords(coords);
							exhibitor.setBooth(booth);
							exhibitor.setStory(story);
							exhibitor.setModule(modules);
								
							exhibitor.setWebsite("" + data.get("website"));
							exhibitor.setBooth("" + data.get(boothKey));
							exhibitor.setPhone("" + data.get("phone"));
							exhibitor.setAddress("" + data.get("address"));
							exhibitor.setCity("" + data.get("city"));
							exhibitor.setState("" + data.get("state"));
							exhibitor.setZipCode("" + data.get("zipcode"));
							// Booth type falls back to 1 when absent or not a number, and id falls
							// back to -1.
							exhibitor.setBoothType(ConvertHelper.stringToInt("" + data.get("booth_type"), 1));
							
							exhibitor.setId(ConvertHelper.stringToInt("" + data.get(idKey), -1));
							exhibitor.setCompany("" + data.get(nameKey));
							
							try { 
								exhibitor.setFeatured(Boolean.parseBoolean("" + data.get("is_featured"))); 
							} catch(Throwable t) { }

							exhibitor.setLeft(Math.round((MapUtil.convertFloat(exhibitor.getLx(), 0f) + xOffset) * scale));
							exhibitor.setTop(Math.round((MapUtil.convertFloat(exhibitor.getLy(), 0f)  + yOffset) * scale));
							exhibitor.setRight(Math.round((MapUtil.convertFloat(exhibitor.getRx(), 0f)  + xOffset) * scale));
							exhibitor.setBottom(Math.round((MapUtil.convertFloat(exhibitor.getRy(), 0f) + yOffset) * scale));
							
							exhibitor.calculatePath(scale, xOffset, yOffset);
							exhibitors.add(exhibitor);
							
							// A blank booth value never selects an exhibitor, even when boothId is
							// blank too.
							if(booth != null && booth.trim().length() > 0 && booth.equalsIgnoreCase(this.boothId)) {
								selectedExibitor = exhibitor;
							}
						}
					} catch(Exception es) {
						Log.e("MapActivity", "Error parsing exhibitors: " + es.getMessage());
					}
					i++;
				}
			}
			config = new ExhibitionConfig(exhibitors, scale, new Point(Math.round(xOffset), Math.round(yOffset)));
			// Nine colours per array: the base colour and five more booth types, then featured,
			// bookmarked and visited; a missing or invalid entry becomes white.
			config.setNormalColor1(new int[]{
				MapUtil.getColor(modules, "normalColor1"),
				MapUtil.getColor(modules, "normalColor1Type2"),
				MapUtil.getColor(modules, "normalColor1Type3"),
				MapUtil.getColor(modules, "normalColor1Type4"),
				MapUtil.getColor(modules, "normalColor1Type5"),
				MapUtil.getColor(modules, "normalColor1Type6"),
				MapUtil.getColor(modules, "featuredColor1"),
				MapUtil.getColor(modules, "bookmarkedColor1"),
				MapUtil.getColor(modules, "visitedColor1")
			});
			config.setNormalColor2(new int[]{
				MapUtil.getColor(modules, "normalColor2"),
				MapUtil.getColor(modules, "normalColor2Type2"),
				MapUtil.getColor(modules, "normalColor2Type3"),
				MapUtil.getColor(modules, "normalColor2Type4"),
				MapUtil.getColor(modules, "normalColor2Type5"),
				MapUtil.getColor(modules, "normalColor2Type6"),
				MapUtil.getColor(modules, "featuredColor2"),
				MapUtil.getColor(modules, "bookmarkedColor2"),
				MapUtil.getColor(modules, "visitedColor2")
			});
			
			config.setTextColor(MapUtil.getColor(modules, "boxTextColor"));
			config.setBoxColor(MapUtil.getColor(modules, "boxBorderColor"));
			
			// Tile preloading failures are logged separately so the config built above is still
			// returned.
			try {
				warmupCaches();
			} catch(Throwable t) {
				Log.e("warmupCaches", t.getMessage(), t);
			}
			
		} catch (Throwable t) {
			// Any failure gives an empty FeedInfo instead of null; config then stays null if the
			// error came before it was built.
			Log.e("MapAsyncTask", "Error loading map feed: " + t.getMessage(), t);
			info = new FeedInfo();
		}
		
		return info;
	}
	

	/**
	 * Preloads three zoom levels, files prefixed map_125, map_250 and map_500, into TileMapper.
	 * Each grid has mapW and mapH divided by the tile size times 8, 4 and 2, plus one, columns and
	 * rows; with mapW 0 a level is one tile.
	 */
	public void warmupCaches() {

		int mapW = MapUtil.getInt(modules, "mapW", 0);
		int mapH = MapUtil.getInt(modules, "mapH", 0);
		String mapDir = MapUtil.getString(modules, "mapDirectory");
		int size = MapUtil.getInt(modules, "tileSize", 256);
		String ext = (String)modules.getGenericDictionary().get("tileExtension");
		
		if(ext == null || ext.trim().length() == 0) {
			ext = "png";
		}
		
		int cols = 0;
		int rows = 0;
		
		//8x
		cols = (int)Math.ceil(mapW / (size * 8)) + 1; 
		// The division is between ints and truncates before Math.ceil sees it: a 4000 wide map
		// with 256 pixel tiles gives 4000 / 2048 = 1, plus 1 = 2 columns.
		rows = (int)Math.ceil(mapH / (size * 8)) + 1;
		
		int find = 0;
		for(int i=0; i<cols; i++) {
			for(int j=0; j<rows; j++) {
				
				// The result is discarded; the call only fills the LRU cache, which holds 200
				// tiles, so a large grid can evict tiles loaded earlier.
				TileMapper.getInstance().getBitmap(mapDir + "/map_125_%row%_%col%." + ext, i, j);

				find++; 
			}
		}
		
		// find counts requested tiles whether or not a file existed.
		Log.e("tilemapper8","Tilemapper: " + find + "/" + TileMapper.getInstance().getCacheSize());
		
		//4x
		cols = (int)Math.ceil(mapW / (size * 4)) + 1; 
		rows = (int)Math.ceil(mapH / (size * 4)) + 1;
		
		for(int i=0; i<cols; i++) {
			for(int j=0; j<rows; j++) {
				
				TileMapper.getInstance().getBitmap(mapDir + "/map_250_%row%_%col%." + ext, i, j);

				find++; 
			}
		}
		
		Log.e("tilemapper4","Tilemapper: " + find + "/" + TileMapper.getInstance().getCacheSize());

		//2x
		cols = (int)Math.ceil(mapW / (size * 2)) + 1; 
		rows = (int)Math.ceil(mapH / (size * 2)) + 1;
		
		for(int i=0; i<cols; i++) {
			for(int j=0; j<rows; j++) {
				
				TileMapper.getInstance().getBitmap(mapDir + "/map_500_%row%_%col%." + ext, i, j);

				find++; 
			}
		}
		
		Log.e("tilemapper2","Tilemapper: " + find + "/" + TileMapper.getInstance().getCacheSize());
	}
	
	
	@Override
	protected void onPostExecute(FeedInfo feedInfo) {
		TiledScrollView scroll = (TiledScrollView) getBaseActivity().findViewById(R.id.custom_map);
		
		scroll.getScrollView().reset();
		
		// config may be null after a failed load, and selectedExibitor null when no booth matched.
		activity.callBack(modules, feedInfo, boothId, config, selectedExibitor);
		super.onPostExecute();
		AnalyticsHelper.logEvent(getBaseActivity(), "Map", "Opened", MapUtil.getString(modules, "navBarTitle"));
	}

	@Override
	public String getStatusMessage() {
		return statusMessage;
	}
}
