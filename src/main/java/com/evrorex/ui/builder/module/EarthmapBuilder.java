/*
 * Shows feed stories on a map, either as coloured GeoJSON regions with configured icons or, when
 * no regions are configured, as one marker per story. build lays out the screen and, on holo
 * layouts, posts a navigation list whose load completion swaps in an EarthmapFragment detail pane
 * and wires marker clicks. EarthmapFragment.populate resets the region state, configures the map
 * and runs setupMap in the background; setupMap fetches the feed, groups stories by region, loads
 * and caches the GeoJSON, then draws polygons and region icons or leaves story markers to
 * addMapIconsPostExecute. All lookups, the current region, bounds, zoom and the region-mode flag
 * are static fields shared by every fragment, so a later populate overwrites what an earlier one
 * set. Work started off the main thread reaches the map through runOnUiThread blocks.
 */
package com.evrorex.ui.builder.module;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evrorex.R;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.ButtonInfo;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ExternalFileData;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.service.util.LocationHelper;
import com.evrorex.service.util.MultiTypedMap;
import com.evrorex.service.util.ParserHelper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.service.util.parser.StoryParser;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.fragments.EmptyDetailFragment;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.WebViewHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.geojson.Feature;
import org.geojson.FeatureCollection;
import org.geojson.LngLatAlt;
import org.geojson.MultiPolygon;
import org.geojson.Polygon;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class EarthmapBuilder {
	/**
	 * Key in a story's data naming the region the story belongs to; setupMap groups stories by its
	 * value.
	 */
	private final static String REGION = "region";
	private final static String REGION_GROUP = "regionGroup";
	/**
	 * Key in a story's data naming which configured icon of its region the story is tied to;
	 * compared as a string in showRegionPopup.
	 */
	private final static String REGION_ICON_INDEX = "regionIconIndex";
	/**
	 * Module dictionary key whose value, when present, replaces the module's feed element path in
	 * setupMap.
	 */
	private final static String ELEMENT_PATH = "elementPath";
	
	/**
	 * Last position reported by the map's location listener; addMapFeatures tests polygons against
	 * it to pick the user's current region.
	 */
	private static Location myLocation;
	
	private static EarthmapBuilder instance = new EarthmapBuilder();
	/**
	 * Marker to region id, filled by addMapIcons and read by the marker click listener in region
	 * mode.
	 */
	private static CompactMap<Marker,String> regions = new CompactMap<Marker,String>();
	/**
	 * Marker to icon index (as a string), filled alongside regions so a click can find the story
	 * for that exact icon.
	 */
	private static CompactMap<Marker,String> regionIcons = new CompactMap<Marker,String>();
	/**
	 * Stories grouped by their region value; filled in setupMap, read by showRegionPopup, emptied
	 * at the start of populate.
	 */
	private static CompactMap<String,ArrayList<FeedStoryModel>> regionPersonList = new CompactMap<String,ArrayList<FeedStoryModel>>();
	/**
	 * Region whose polygon contains myLocation; addMapFeatures sets it only while it is empty, so
	 * the first containing polygon wins.
	 */
	private static String currentRegion = "";
	/**
	 * Parsed GeoJSON keyed by file name; a file is read and parsed only when its name is not
	 * already a key here.
	 */
	private static HashMap<String,FeatureCollection> featureCache = new HashMap<String,FeatureCollection>();
	/**
	 * True when the GeoJSON had features; decides whether clicks open region or story popups and
	 * how navigateTo finds coordinates.
	 */
	private static Boolean usesRegions = true;
	/**
	 * Bounds of every story marker position, set by appMapIconsWithStory; when non-null it is used
	 * to recompute defaultZoomLevel.
	 */
	private static LatLngBounds bounds;
	/**
	 * Story marker to its story, so a click in marker mode can open that story's popup.
	 */
	private static CompactMap<Marker,FeedStoryModel> detailMarkers = new CompactMap<Marker,FeedStoryModel>();
	/**
	 * Story markers waiting for the map to finish loading; drained and cleared by the onMapLoaded
	 * callback in appMapIconsWithStory.
	 */
	private static HashMap<MarkerOptions,FeedStoryModel> pendingMarkers = new HashMap<MarkerOptions,FeedStoryModel>();
	
	/**
	 * Zoom shared by all camera moves; starts at 6 and is replaced by a fit-to-bounds level
	 * whenever bounds exist.
	 */
	private static float defaultZoomLevel = 6;
	
	/**
	 * Set by onMapLoaded callbacks; while false, appMapIconsWithStory queues markers instead of
	 * adding them. Nothing here sets it back to false.
	 */
	private static boolean didMapLoad = false;
	
	/**
	 * Private constructor; callers reach the single instance through getInstance.
	 */
	private EarthmapBuilder(){}
	
	public static EarthmapBuilder getInstance(){
		return instance;
	}
	
	/**
	 * On holo layouts, inflates the dual-pane layout when no navigation fragment exists yet,
	 * builds the chrome, and posts the navigation setup to the activity's handler so it runs after
	 * build returns. Other layouts only get the plain map layout.
	 */
	public void build(final BaseActivity baseActivity,final RequestInfo requestInfo) throws ABSystemException{
		final Modules module = requestInfo.getModule();
		String feedUrl = module.getFeedUrl();
		
		if(ActionBarBuilder.getInstance().isHolo()){
			
			if(ActionBarBuilder.getInstance().getNavigationFragment(baseActivity) == null){
				baseActivity.setContentView(R.layout.dualpane);
			}
			
			ChromeBuilder.getInstance().build(baseActivity, module, requestInfo.getNavLocation(), module.getTabTitle());
			Runnable r = new Runnable(){

				@Override
				public void run() {
					// Writes back the feed URL read at the start of build, so the list loads from
					// that URL even if the module's value changed before this runnable ran.
					module.setFeedUrl(feedUrl);
					
					FragmentFactory.OnPopulate<GenericDetailFragment> fragmentFactory = new FragmentFactory.OnPopulate<GenericDetailFragment>() {

						@Override
						public void populate(final GenericDetailFragment me,
								MultiTypedMap parameters)
								throws ABSystemException {
							
							// Runs when the list finishes loading: drops the loading indicator,
							// shows the map pane with no destination, then adds icons and the
							// click listener if the detail pane really is an EarthmapFragment.
							OnEndProgressCallBackListener l = new OnEndProgressCallBackListener() {

								@Override
								public void onProgressEnd() {
									// Remove the loading indicator
									me.endProgress();
									
									// Replace it with the regions map
									addMapDetailFragment(baseActivity, requestInfo, module, null);
									
									// getMapDetailFragment returns an EmptyDetailFragment when no
									// map pane is showing, so the instanceof check filters that
									// placeholder out.
									Fragment mapDetailFragment = EarthmapBuilder.getMapDetailFragment(baseActivity);
									if(mapDetailFragment instanceof EarthmapFragment){
										EarthmapFragment earthmapFragment = (EarthmapFragment)mapDetailFragment;
										EarthmapBuilder.addMapIconsPostExecute(baseActivity, earthmapFragment);
									}
								}
								
							};
							
							GenericFeedListBuilder.executeViewBuilder((BaseActivity)me.getActivity(), me.getModule(), me.getNavLocation(), false, l, me.getDecorView());
						}
						
					};
					
					GenericNavigationFragment navigationFragment = FragmentFactory.getInstance().createNavigationFragment(module, requestInfo.getNavLocation(), R.layout.genericfeed_list_navigation, new MultiTypedMap(), fragmentFactory);
					ActionBarBuilder.getInstance().addNavigationFragment(baseActivity, navigationFragment, null, null);
				}
				
			};
			
			baseActivity.getHandler().post(r);
		}
		else{
			// Non-holo layouts get only the map layout; no navigation or detail fragments are
			// created here.
			baseActivity.setContentView(R.layout.earth_map);
		}
		
	}
	
	/**
	 * Picks coordinates for a story and opens or pans the map there. In region mode, a story with
	 * both a region and an icon index uses that icon's configured position, e.g. region "north"
	 * and index "2" read "region-north-icon2-coords"; otherwise the story's own coordsKey field is
	 * used.
	 */
	public void navigateTo(final BaseActivity baseActivity,final RequestInfo requestInfo,final FeedStoryModel feedStoryModel){
		final Modules module = requestInfo.getModule();
		
		double[] coords = null;
		
		if(usesRegions && feedStoryModel.getData().get(REGION) != null && feedStoryModel.getData().get(REGION_ICON_INDEX) != null){
			//need to center on a region
			final String region = feedStoryModel.getData().get(REGION).toString();
			// A missing or non-numeric index is passed with 0 as the fallback value.
			int regionIconIndex = ConvertHelper.stringToInt((String)feedStoryModel.getData().get(REGION_ICON_INDEX), 0);
			coords = getCoordsForRegion(module,region,regionIconIndex);
		}
		else{
			coords = getCoordsForKey(module,feedStoryModel);
		}

		// Both coordinate helpers return an empty array when nothing is configured, so the map is
		// only touched when a two-value pair was parsed.
		if(coords.length == 2){
			addMapDetailFragment(baseActivity, requestInfo, module, coords);
		}
	}
	
	/**
	 * Never returns null: anything other than an EarthmapFragment in the detail pane is reported
	 * as a fresh EmptyDetailFragment.
	 */
	public static GenericDetailFragment getMapDetailFragment(BaseActivity baseActivity){
		Fragment detailFragment = ActionBarBuilder.getInstance().getDetailFragment(baseActivity);
		
		if(detailFragment == null || !(detailFragment instanceof EarthmapFragment)){
			return new EmptyDetailFragment();
		}
		
		return (GenericDetailFragment)detailFragment;
	}
	
	/**
	 * Three cases: an empty placeholder or no recognised pane gets a new EarthmapFragment, while
	 * an existing one is reused, panned and shown. Coordinates are applied only when the array
	 * holds exactly two values; null opens the map without a destination.
	 */
	private static void addMapDetailFragment(BaseActivity baseActivity,RequestInfo requestInfo,Modules module,double[] coords){
		EarthmapFragment earthmapFragment = null;
		
		Fragment detailFragment = ActionBarBuilder.getInstance().getDetailFragment(baseActivity);
		
		if(detailFragment != null && detailFragment instanceof EmptyDetailFragment){
			// An activity-level fragment with the googlemap id is removed before the new
			// EarthmapFragment is added; the new fragment finds its map through its child fragment
			// manager instead.
			Fragment mapFragment = baseActivity.getSupportFragmentManager().findFragmentById(R.id.googlemap);
			if(mapFragment != null){
				FragmentTransaction trans = baseActivity.getSupportFragmentManager().beginTransaction();
				trans.remove(mapFragment);
				trans.commit();
			}
			
			earthmapFragment = new EarthmapFragment();
			earthmapFragment.init(module, requestInfo.getNavLocation(), R.layout.earth_map);
			// A new fragment has no map yet, so the destination is stored and populate animates to
			// it later.
			if(coords != null && coords.length == 2){
				earthmapFragment.setDestination(coords[0], coords[1]);
			}
			ActionBarBuilder.getInstance().addDetailFragment(baseActivity, earthmapFragment, requestInfo);
		}
		else if(detailFragment != null && detailFragment instanceof EarthmapFragment){
			earthmapFragment = (EarthmapFragment)detailFragment;
			if(coords != null && coords.length == 2){
				// An existing fragment already has a map, so it can animate straight to the point.
				earthmapFragment.navigateTo(coords[0], coords[1]);
			}
			FragmentTransaction trans = baseActivity.getSupportFragmentManager().beginTransaction();
			trans.show(detailFragment);
			trans.commit();
			ActionBarBuilder.getInstance().handleOrientation(baseActivity, true);
		}
		else{
			earthmapFragment = new EarthmapFragment();
			earthmapFragment.init(module, requestInfo.getNavLocation(), R.layout.earth_map);
			if(coords != null && coords.length == 2){
				earthmapFragment.setDestination(coords[0], coords[1]);
			}
			
			ActionBarBuilder.getInstance().addDetailFragment(baseActivity, earthmapFragment, requestInfo);
		}
	}
	
	/**
	 * Detail pane hosting the map as a child fragment; it keeps the pending destination and, in
	 * marker mode, the loaded feed.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class EarthmapFragment extends GenericDetailFragment{

		/**
		 * Set only in marker mode, after setupMap returns; stays null in region mode so
		 * addMapIconsPostExecute skips story markers.
		 */
		private FeedInfo feedInfo = null;
		
		/**
		 * Destination for populate; a latitude or longitude of exactly 0 is treated as no
		 * destination.
		 */
		private double latitude = 0;
		private double longitude = 0;
		
		/**
		 * @return the latitude
		 */
		public double getLatitude() {
			return latitude;
		}
		
		/**
		 * @param latitude the latitude to set
		 */
		public void setLatitude(double latitude) {
			this.latitude = latitude;
		}
		
		/**
		 * @return the longitude
		 */
		public double getLongitude() {
			return longitude;
		}
		
		/**
		 * @param longitude the longitude to set
		 */
		public void setLongitude(double longitude) {
			this.longitude = longitude;
		}
		
		/**
		 * Meant to be called before populate, which reads both values to move the camera once.
		 */
		public void setDestination(double latitude,double longitude){
			this.latitude = latitude;
			this.longitude = longitude;
		}
		
		public FeedInfo getFeedInfo() {
			return feedInfo;
		}

		public void setFeedInfo(FeedInfo feedInfo) {
			this.feedInfo = feedInfo;
		}
		
		/**
		 * The map lives in this fragment's child fragment manager under the googlemap id; the
		 * result is null until that layout is inflated.
		 */
		public Fragment getMapFragment(){
			return this.getChildFragmentManager().findFragmentById(R.id.googlemap);
		}
		
		/**
		 * Prefers LocationHelper's fix and falls back to the map's own. The zoom is refitted to
		 * story bounds when they exist, otherwise the last defaultZoomLevel is kept (6 at first).
		 * After the camera move, a found current region gets its popup 100 ms later for icon index
		 * "0".
		 */
		public void findMe(){
			Fragment fragment = getMapFragment();
			final SupportMapFragment mapFragment = (SupportMapFragment)fragment;
			final GoogleMap map = mapFragment.getMap();	
			Location myLocation = LocationHelper.getInstance().getLocation();
			
			if(myLocation == null){
				// This local shadows the static myLocation, so the field is not changed here.
				myLocation = map.getMyLocation();
			}
				
			if(EarthmapBuilder.bounds != null){
				defaultZoomLevel = LocationHelper.getBoundsZoomLevel(bounds, mapFragment.getView().getMeasuredWidth(), mapFragment.getView().getMeasuredHeight());
			}
					
			if(myLocation != null){
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), defaultZoomLevel));
			}
			
			if(currentRegion != null && currentRegion.trim().length() > 0){
				getView().postDelayed(new Runnable(){

					@Override
					public void run() {
						SLTemplateModel template = (SLTemplateModel)Session.getInstance().getConfig().getTemplates().get(getModule().getTemplateId());
						EarthmapBuilder.showRegionPopup(EarthmapFragment.this.getActivity(), template, EarthmapBuilder.currentRegion, "0");
					}
					
				}, 100);
			}
		}
		
		/**
		 * Switches between map type 4 and type 1; any type other than 4 becomes 4.
		 */
		public void toggleTerrain(){
			Fragment fragment = getMapFragment();
			final SupportMapFragment mapFragment = (SupportMapFragment)fragment;
			final GoogleMap map = mapFragment.getMap();	
			
			if(map.getMapType() == 4){
				map.setMapType(1);
			}
			else{
				map.setMapType(4);
			}
		}
		
		/**
		 * Clears the static region state left by an earlier map, sets up the map and its
		 * listeners, then loads the feed and shapes on a background task.
		 */
		@Override
		public void populate(Bundle savedInstanceState) throws ABSystemException {
			currentRegion = "";
			
			regionPersonList.clear();
			
			regions.clear();
			
			// Calls LocationHelper.getLocation off the main thread so a fix may be ready for later
			// use; the result is discarded.
			InlineAsyncTask loadLocation = new InlineAsyncTask(){
				@Override
				protected Object doInBackground(Void... params) {
					LocationHelper.getInstance().getLocation();
					return null;
				}
				
				@Override
				protected void onPostExecute(Object result) {

				}
				
			};
			loadLocation.execute();
			
			Fragment fragment = getMapFragment();
			
			// The instanceof check also rules out null, so nothing is set up before the map child
			// fragment exists.
			if(fragment != null && fragment instanceof SupportMapFragment){
				final SupportMapFragment mapFragment = (SupportMapFragment)fragment;
				final GoogleMap map = mapFragment.getMap();
				map.setMyLocationEnabled(true);
				map.setTrafficEnabled(false);
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				// Removes polygons and markers left from an earlier use of this map before new
				// ones are drawn.
				map.clear();
				
				// This callback can later be replaced by the one set in appMapIconsWithStory when
				// markers are queued.
				map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback(){

					@Override
					public void onMapLoaded() {
						didMapLoad = true;
					}
					
				});
				
				SLTemplateModel template = (SLTemplateModel)Session.getInstance().getConfig().getTemplates().get(getModule().getTemplateId());
				map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener(){

					@Override
					public void onMyLocationChange(Location paramLocation) {
						// Stored in the static field so the next addMapFeatures run can find the
						// polygon that contains the user.
						myLocation = paramLocation;
					}
					
				});
				
				// Moves to a destination given through setDestination before this fragment was
				// shown.
				if(latitude != 0 && longitude != 0){
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), defaultZoomLevel));
				}

				// Returning true consumes the click, so only findMe moves the camera.
				map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener(){
					@Override
					public boolean onMyLocationButtonClick() {
						findMe();
						return true;
					}
					
				});
			
				// onPreExecute shows a non-cancellable spinner, doInBackground runs setupMap, and
				// onPostExecute keeps the feed in marker mode, adds icons and the click listener,
				// then dismisses the spinner. Failures while showing or dismissing the dialog are
				// swallowed.
				InlineAsyncTask runnable = new InlineAsyncTask(){
					private ProgressDialog progressDialog;
					
					@Override
					protected Object doInBackground(Void... params) {
						return setupMap((BaseActivity)EarthmapFragment.this.getActivity(),EarthmapFragment.this,fragment,map);
					}

					@Override
					protected void onPostExecute(Object result) {
						// Only marker mode keeps the feed; a null result after a failed load
						// leaves the previous feedInfo in place.
						if(result != null && !usesRegions && result instanceof FeedInfo){
							setFeedInfo((FeedInfo)result);
						}
						
						addMapIconsPostExecute((BaseActivity)EarthmapFragment.this.getActivity(),EarthmapFragment.this);
						
						if(progressDialog != null){
							try{
								progressDialog.dismiss();
							}
							catch(Throwable t){
								
							}
						}
					}
					
					@Override
					protected void onPreExecute() {
						super.onPreExecute();

						try{
							if(progressDialog == null){
								// Holo layouts use the default dialog theme; others use the app's
								// progress dialog style.
								if(ActionBarBuilder.getInstance().isHolo()){
									progressDialog = new ProgressDialog(EarthmapFragment.this.getActivity());
								}
								else{
									progressDialog = new ProgressDialog(EarthmapFragment.this.getActivity(), R.style.ProgressDialogStyle);
								}
								progressDialog.setMessage(ConfigHelper.localize("acquiring_control_data_message"));
								progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								progressDialog.setCancelable(false);
								progressDialog.getWindow().setGravity(Gravity.CENTER);
							}
							
							progressDialog.show();
						}
						catch(Throwable t){
							
						}
					}
	            };
	
	            runnable.execute();
			}
			
			
		}

		/**
		 * Fits the zoom to the given bounds, caps it at 21, and centres the camera on the middle
		 * of the bounds.
		 */
		public void navigateTo(LatLngBounds bounds){
			Fragment fragment = getMapFragment();
			if(fragment != null && bounds != null){
				SupportMapFragment mapFragment = (SupportMapFragment)fragment;
				GoogleMap map = mapFragment.getMap();
				if(bounds != null){
					defaultZoomLevel = LocationHelper.getBoundsZoomLevel(bounds, mapFragment.getView().getMeasuredWidth(), mapFragment.getView().getMeasuredHeight());
				}
				
				float detailZoom = defaultZoomLevel;
				
				if(detailZoom > 21){
					detailZoom = 21;
				}
				
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), detailZoom));
			}
		}
		
		/**
		 * Zooms two levels past the fitted level, capped at 21: a fitted level of 8 gives 10, and
		 * 20 gives 22 which is cut to 21. With no bounds yet the starting 6 gives 8.
		 */
		public void navigateTo(double latitude,double longitude){
			Fragment fragment = getMapFragment();
			if(fragment != null){
				SupportMapFragment mapFragment = (SupportMapFragment)fragment;
				GoogleMap map = mapFragment.getMap();
				if(bounds != null){
					defaultZoomLevel = LocationHelper.getBoundsZoomLevel(bounds, mapFragment.getView().getMeasuredWidth(), mapFragment.getView().getMeasuredHeight());
				}
				
				float detailZoom = defaultZoomLevel + 2.0f;
				
				if(detailZoom > 21){
					detailZoom = 21;
				}
				
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude,longitude), detailZoom));
			}
		}
	}
	
	/**
	 * This is executed within the AsyncTask, do not call UI elements
	 */
	public static FeedInfo setupMap(BaseActivity baseActivity,EarthmapFragment earthmapFragment, Fragment mapFragment, GoogleMap map){
		// Fetches the feed, groups stories by region, loads the GeoJSON, and either draws regions
		// and their icons or switches to marker mode. Any exception is logged and the method
		// returns null.
		FeedInfo feedInfo = null;
		
		try{
			Modules module = earthmapFragment.getModule();
			// Cache settings come from the module's cache id and time, so getFeed can reuse a
			// recent copy.
			CacheSettings cs = new CacheSettings(module.getCacheId(), module.getCacheTime());
			String elementPath = module.getFeedElementPath();
			if(module.getGenericDictionary().containsKey(ELEMENT_PATH)){
				elementPath = (String)module.getGenericDictionary().get(ELEMENT_PATH);
			}
			
			feedInfo = ConfigService.getInstance().getFeed(
					earthmapFragment.getActivity(), 
					module.getFeedUrl(), 
					module.getCacheId(), 
					module.getFeedFormat(), 
					cs,
					false,
					elementPath,
					null);
			SLTemplateModel template = (SLTemplateModel)Session.getInstance()
					.getConfig().getTemplates().get(module.getTemplateId());
			
			// The raw feed is turned into story models using the module's template.
			feedInfo = StoryParser.getStories(module,feedInfo,template,(BaseActivity)earthmapFragment.getActivity());
			
			if(feedInfo != null){
				// Stories without a region stay in the feed but are left out of the grouping;
				// regions "a", "a", "b" give two lists of two and one stories.
				for(FeedStoryModel fsm : feedInfo.getStories()){
					if(fsm.getData().get(REGION) != null){
						String regKey = fsm.getData().get(REGION).toString();
						
						if(!regionPersonList.containsKey(regKey)){
							regionPersonList.put(regKey, new ArrayList<FeedStoryModel>());
						}
						
						regionPersonList.get(regKey).add(fsm);
					}
				}
			}
			
			// With no file configured the name stays empty; the cache and file prefixes are
			// stripped so the name is a bare path for IOHelper.readExternal.
			String geoJsonFileName = "";
			if(module.getGenericDictionary().get("geoJsonFileName") != null){
				geoJsonFileName = module.getGenericDictionary().get("geoJsonFileName").toString();
				geoJsonFileName = geoJsonFileName.replace("cache://", "").replace("support://", "");
			}
				
			
			FeatureCollection featureCollection = null;
			// A cache hit skips both the read and the parse.
			if(featureCache.containsKey(geoJsonFileName)){
				featureCollection = featureCache.get(geoJsonFileName);
			}
			else{
				ExternalFileData efd = IOHelper.readExternal(geoJsonFileName);
				// Zero-length data leaves the collection null, which selects marker mode; nothing
				// is cached in that case, so the file is read again next time.
				if(efd.getLength() != 0){
					featureCollection = ParserHelper.getObjectMapper().readValue(efd.getData(), FeatureCollection.class);
					featureCache.put(geoJsonFileName, featureCollection);
				}
			}
			
			// Only a collection with at least one feature selects region mode.
			if(featureCollection != null && featureCollection.getFeatures() != null && !featureCollection.getFeatures().isEmpty()){
				usesRegions = true;
				addMapFeatures(baseActivity,earthmapFragment,map,module,featureCollection);
				addMapIcons(baseActivity,earthmapFragment,map,featureCollection);
			}
			else{
				// In marker mode the camera moves here only if bounds exist from an earlier marker
				// pass, and it goes to the fragment's destination.
				usesRegions = false;
				//no regions were supplied
				if(bounds != null){
					defaultZoomLevel = LocationHelper.getBoundsZoomLevel(bounds, mapFragment.getView().getMeasuredWidth(), mapFragment.getView().getMeasuredHeight());
					
					// The map may only be touched on the UI thread, so the camera move is posted
					// there.
					earthmapFragment.getActivity().runOnUiThread(new Runnable(){

						@Override
						public void run() {
							map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(earthmapFragment.getLatitude(), earthmapFragment.getLongitude()), defaultZoomLevel));
						}
						
					});
					
				}
			}
		}
		catch(Exception ex){
			// Returning null makes onPostExecute keep no new feed.
			Log.e("Loading map", ex.getMessage(), ex);
			feedInfo = null;
		}
		
		return feedInfo;
	}
	
	/**
	 * Called on the UI thread after loading. In marker mode with a loaded feed it clears the map
	 * and places story markers; in every case it installs the click listener that opens region or
	 * story popups.
	 */
	public static void addMapIconsPostExecute(BaseActivity baseActivity,EarthmapFragment earthmapFragment){
		final FeedInfo finalFeedInfo = earthmapFragment.getFeedInfo();
		final Fragment fragment = (Fragment)earthmapFragment.getMapFragment();
			
		if(fragment != null){
			SupportMapFragment mapFragment = (SupportMapFragment)fragment;
			final GoogleMap map = mapFragment.getMap();
			
			if(map != null){
				final SLTemplateModel template = (SLTemplateModel)Session.getInstance().getConfig().getTemplates().get(earthmapFragment.getModule().getTemplateId());
				
				if(finalFeedInfo != null && usesRegions == false && finalFeedInfo instanceof FeedInfo){
					FeedInfo fi = finalFeedInfo;
					// Clearing first keeps markers from a previous run from piling up.
					map.clear();
					appMapIconsWithStory((BaseActivity)earthmapFragment.getActivity(),earthmapFragment,map,fi);
				}
				
				earthmapFragment.getActivity().runOnUiThread(new Runnable(){

					@Override
					public void run() {
						fragment.getView().invalidate();
						
						// In region mode the marker maps to its region and icon index; in marker
						// mode it maps to its story. Returning true consumes the click.
						map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					        public boolean onMarkerClick(Marker marker) {
					        	if(usesRegions){
					        		String region = regions.get(marker);
					        		String regionIconIndex = regionIcons.get(marker);
									EarthmapBuilder.showRegionPopup((BaseActivity)earthmapFragment.getActivity(), template, region, regionIconIndex);
					        	}
					        	else{
					        		FeedStoryModel fsm = detailMarkers.get(marker);
					        		EarthmapBuilder.showPopup((BaseActivity)earthmapFragment.getActivity(), template, fsm, earthmapFragment.getModule());
					        	}
					            return true;
					        }
						});
					}
					
				});
			}
		}
	}
	
	
	/**
	 * For each feature, reads "region-<id>-icon-count" and, per icon index, its coords, size and
	 * file keys; e.g. region "north" with count "2" checks "region-north-icon0-coords" and
	 * "region-north-icon1-coords". An icon needs coords and both size and file keys, and the size
	 * must parse to two numbers, although the image is drawn from the file at its own size.
	 */
	public static void addMapIcons(BaseActivity baseActivity,EarthmapFragment earthmapFragment, GoogleMap map, FeatureCollection fc){
		for (Feature feature : fc.getFeatures()) {
			// The feature's "id" property is used as the region key in all dictionary lookups.
			String region = (String)feature.getProperty("id");
			String regionKey = "region-" + region + "-icon-count";
			// A region without icons is skipped, as addMapFeatures skips one without a colour.
			Object iconCountStr = earthmapFragment.getModule().getGenericDictionary().get(regionKey);
			int iconCount = iconCountStr == null ? 0 : ConvertHelper.stringToInt(iconCountStr.toString(), 0);
			
			for(int x = 0;x < iconCount;x++){
				final double[] coords = getCoordsForRegion(earthmapFragment.getModule(),region,x);
				
				// Empty coordinates, from a missing or malformed entry, skip this icon.
				if(coords.length != 0){
					String iconSizeKey = "region-" + region + "-icon" + x + "-size";
					String iconFileKey = "region-" + region + "-icon" + x + "-file";
					if(earthmapFragment.getModule().getGenericDictionary().get(iconSizeKey) != null && earthmapFragment.getModule().getGenericDictionary().get(iconFileKey) != null){
						final String iconSize = earthmapFragment.getModule().getGenericDictionary().get(iconSizeKey).toString();
						
						int[] sizeIcon = parseIntPair(iconSize);
						
						if(coords.length == 2 && sizeIcon.length == 2){
							String bitMapFileName = earthmapFragment.getModule().getGenericDictionary().get(iconFileKey).toString().replace("cache://", "").replace("support://", "");
							// The image path is the external directory followed by the stripped
							// file name.
							final BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromPath(IOHelper.getExternalDirectory() + bitMapFileName);
							// The index is kept as a string so showRegionPopup can compare it with
							// a story's REGION_ICON_INDEX value.
							final String regionIconIndex = String.valueOf(x);
							final String finalRegion = region;
							earthmapFragment.getActivity().runOnUiThread(new Runnable(){

								@Override
								public void run() {
									// Markers are created on the UI thread and recorded in both
									// lookups there, so a click can resolve region and icon
									// together.
									MarkerOptions markerOptions = new MarkerOptions().icon(bitmapDescriptor).anchor(0.5f,0.5f).position(new LatLng(coords[0],coords[1]));
									Marker marker = map.addMarker(markerOptions);
									regions.put(marker, finalRegion);
									regionIcons.put(marker,regionIconIndex);
								}
								
							});
						}
					}
				}
			}
		}
	}
	
	/**
	 * Places one marker per story that has coordinates, using the fileUrl template filled with
	 * that story's data and an icon size in dp that defaults to "{50,50}". Every positioned story
	 * widens the bounds, even when its image is missing, and the camera is then fitted to them.
	 */
	public static void appMapIconsWithStory(BaseActivity baseActivity,EarthmapFragment earthmapFragment, GoogleMap map, FeedInfo feedInfo){
		String iconSize = "{50,50}";
		
		if(earthmapFragment.getModule().getGenericDictionary() != null && earthmapFragment.getModule().getGenericDictionary().get("fileUrl") != null){
			String bitMapFileName = earthmapFragment.getModule().getGenericDictionary().get("fileUrl").toString().replace("cache://", "").replace("support://", "");
			
			if(earthmapFragment.getModule().getGenericDictionary().get("iconSize") != null)
				iconSize = earthmapFragment.getModule().getGenericDictionary().get("iconSize").toString();
			
			// A malformed iconSize parses to an empty array, which places no markers at all.
			int[] sizeIcon = parseIntPair(iconSize);
			
			if(sizeIcon.length == 2){	
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				boolean builderInit = false;
				
				int index = 1;
				
				for(final FeedStoryModel fsm : feedInfo.getStories()){
					final double[] coords = getCoordsForKey(earthmapFragment.getModule(),fsm);
					// Stories are numbered from 1 in feed order before the coordinate check, so
					// stories without coordinates still use up a number.
					fsm.setIndex(index);
					index++;
					if(coords.length == 2 && earthmapFragment.getModule().getGenericDictionary().get("fileUrl") != null){
						builder.include(new LatLng(coords[0],coords[1]));
						builderInit = true;
						String itemBitMapFileName = TemplateParser.getInstance().parse(bitMapFileName, fsm.getData());
						Context context = earthmapFragment.getActivity();
						Bitmap tempBM = ImageStatic.getInstance().getImage(itemBitMapFileName, (BaseActivity)earthmapFragment.getActivity());
						// The size is given in dp and converted to pixels here, so icons look the
						// same across screen densities.
						int width = ConvertHelper.pixelsFromDip(sizeIcon[0], context);
						int height = ConvertHelper.pixelsFromDip(sizeIcon[1], context);
						
						// A story whose image cannot be loaded gets no marker but still counts
						// toward the bounds.
						if (tempBM != null) {
							final Bitmap bitmap = Bitmap.createScaledBitmap(tempBM, width, height, true);
							final BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
							
							earthmapFragment.getActivity().runOnUiThread(new Runnable(){
	
								@Override
								public void run() {
									// Markers go straight onto a loaded map; otherwise they are
									// queued until the map reports it has loaded.
									if(didMapLoad){
										MarkerOptions markerOptions = new MarkerOptions().icon(bitmapDescriptor).anchor(0.5f,0.5f).position(new LatLng(coords[0],coords[1]));
										Marker marker = map.addMarker(markerOptions);
										detailMarkers.put(marker, fsm);
									}
									else{
										// Each queued marker sets a new load callback; whichever
										// one runs drains the whole queue and clears it.
										pendingMarkers.put(new MarkerOptions().icon(bitmapDescriptor).anchor(0.5f,0.5f).position(new LatLng(coords[0],coords[1])), fsm);
										map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback(){
		
											@Override
											public void onMapLoaded() {
												didMapLoad = true;
												for(MarkerOptions pendingOptions : pendingMarkers.keySet()){
													Marker marker = map.addMarker(pendingOptions);
													detailMarkers.put(marker, pendingMarkers.get(pendingOptions));
												}
												pendingMarkers.clear();
											}
											
										});
									}
								}
								
							});
						}
					}
				}
				
				// Building bounds needs at least one point, so the camera only moves when some
				// story had coordinates.
				if(builderInit){
					bounds = builder.build();
					earthmapFragment.navigateTo(bounds);
				}
			}
		}
	}
	
	/**
	 * Colours each feature using "region-<id>-color" converted from hex; a missing colour or a
	 * failed conversion skips the feature. Only outer rings are drawn, each part of a multipolygon
	 * as its own shape, and the first polygon containing myLocation becomes the current region.
	 */
	public static void addMapFeatures(BaseActivity baseActivity,EarthmapFragment earthmapFragment, final GoogleMap map, Modules module, FeatureCollection fc){
		for (Feature feature : fc.getFeatures()) {
			
			int regionColor;
			String region = (String)feature.getProperty("id");

			try{
				String regionKey = "region-" + region + "-color";
				if(module.getGenericDictionary().get(regionKey) == null){
					continue;
				}
				
	            regionColor = ConvertHelper.hexToDecimal(module.getGenericDictionary().get(regionKey).toString());
			}
			catch(Exception ex){
				continue;
			}
			
            if (feature.getGeometry() instanceof MultiPolygon) {
	            MultiPolygon multiPoly = (MultiPolygon)feature.getGeometry();
	            
	            for (List<List<LngLatAlt>> coords : multiPoly.getCoordinates()) {
	                // Each part is wrapped in a Polygon so its outer ring can be read the same way
	                // as for a single polygon.
	                Polygon polygon = new Polygon();
	                polygon.setCoordinates(coords);
	                
	                final PolygonOptions polygonOptions = new PolygonOptions();
		            polygonOptions.addAll(LocationHelper.getInstance().convertCoords(polygon.getExteriorRing()));
		            
		            if((currentRegion == null || currentRegion.trim().length() == 0) && LocationHelper.getInstance().containsCoord(polygon.getExteriorRing(), myLocation)){
		            	currentRegion = region;
		            }

		            polygonOptions.fillColor(regionColor)
		               .strokeColor(Color.BLACK)
		               .strokeWidth(1f);
		            
		            // Polygons are built off the main thread, but adding them to the map is posted
		            // to the UI thread.
		            earthmapFragment.getActivity().runOnUiThread(new Runnable(){

						@Override
						public void run() {
							map.addPolygon(polygonOptions);
						}
		            	
		            });
	            }
            }
            else if (feature.getGeometry() instanceof Polygon) {
	            Polygon polygon = (Polygon)feature.getGeometry();
	            
	            final PolygonOptions polygonOptions = new PolygonOptions();
	            polygonOptions.addAll(LocationHelper.getInstance().convertCoords(polygon.getExteriorRing()));
	                
	            if((currentRegion == null || currentRegion.trim().length() == 0) && LocationHelper.getInstance().containsCoord(polygon.getExteriorRing(), myLocation)){
	            	currentRegion = region;
	            }
	            
	            polygonOptions.fillColor(regionColor)
	               .strokeColor(Color.BLACK)
	               .strokeWidth(1f);
	            
	            baseActivity.runOnUiThread(new Runnable(){

	            	@Override
					public void run() {
						map.addPolygon(polygonOptions);
					}
	            	
	            });
            }
            else {
                // Other geometry types are logged with their class name and not drawn.
                Log.e("draw", "crazy data: " + feature.getGeometry().getClass().getName());
            }
        }
		
		
		
	}
	
	/**
	 * Shows a dialog with the template's detail HTML filled from the story's data and a toolbar of
	 * detail-toolbar buttons below it. Html.fromHtml(...).toString() turns escaped markup in the
	 * template, such as "&lt;b&gt;", into literal tags before the fields are filled in.
	 */
	public static void showPopup(Context context, SLTemplateModel template, FeedStoryModel fsm,Modules module){
        RelativeLayout container = new RelativeLayout(context);

        String htmlText = template.getOptions().getDetailHtml();
        
        if(htmlText == null){
        	htmlText = "";
        }
        
        htmlText = Html.fromHtml(htmlText).toString();
        
        htmlText = TemplateParser.getInstance().parse(htmlText, fsm.getData());
        
        final String html = htmlText;
    	AlertDialog.Builder alert = new AlertDialog.Builder(context);
    	
    	// Used as the base URL so relative resource paths in the HTML resolve against the external
    	// directory.
    	String folderRTN = "file://" + IOHelper.getExternalDirectory();
    	
    	LinearLayout webViewContainer = new LinearLayout(context);
    	// The fixed id lets the toolbar container be placed below the web view container.
    	webViewContainer.setId(1);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        containerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        webViewContainer.setLayoutParams(containerParams);
        
        LinearLayout.LayoutParams webViewLayoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        
    	WebView wv = new WebView(context);
    	wv.setLayoutParams(webViewLayoutParams);
    	
    	wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setPluginState(WebSettings.PluginState.ON);
        wv.getSettings().setDatabaseEnabled(false);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
        	wv.getSettings().setAllowFileAccessFromFileURLs(false);
        	wv.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        wv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        WebViewHelper.clearCache(wv);
        wv.setFadingEdgeLength(0);
    	
        wv.loadDataWithBaseURL(folderRTN,html, "text/html", "UTF-8", null);
        
        webViewContainer.addView(wv);
        
        container.addView(webViewContainer);
        
        // The cast requires the context passed in to be a BaseActivity.
        BaseActivity baseActivity = (BaseActivity)context;

        RelativeLayout.LayoutParams containerParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        containerParams1.addRule(RelativeLayout.BELOW, webViewContainer.getId());
        containerParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        
        LinearLayout toolBarContainer = new LinearLayout(context);
        toolBarContainer.setLayoutParams(containerParams1);
        
        HashSet<String> allButtonLocations = new HashSet<String>();
        // Only buttons assigned to the detail toolbar location are built.
        allButtonLocations.add(ButtonInfo.ButtonLocation.detailToolBar.toString().toLowerCase());
        
		// A toolbar build failure is ignored, so the popup still opens, without buttons.
		try {
			ToolbarBuilder.getInstance().build(baseActivity, toolBarContainer, allButtonLocations, module.getButtonSetId(), fsm, new CompactMap<String,String>());
		} catch (ABSystemException e) {
			//ignore
		}
        
        container.addView(toolBarContainer);
        
    	alert.setView(container);
    	
    	
    	alert.show();
	}
	
	/**
	 * Finds the story for one region icon: for index "0", the first story with no icon index, or
	 * one whose index is "0"; for other indexes, the first story whose index matches. For stories
	 * A (no index) and B (index "1"), "0" gives A, "1" gives B, and "2" gives no dialog.
	 */
	public static void showRegionPopup(Context context, SLTemplateModel template, String region, String regionIndexId){

		// A region without stories has no popup.
		ArrayList<FeedStoryModel> fsmList = regionPersonList.containsKey(region) ? regionPersonList.get(region) : new ArrayList<FeedStoryModel>();
		FeedStoryModel mainPerson = null;
		
		for(FeedStoryModel fsm : fsmList){
			if("0".equals(regionIndexId) && fsm.getData() != null && fsm.getData().get(REGION_ICON_INDEX) == null){
				mainPerson = fsm;
				break;
			}
			else if(fsm.getData() != null && fsm.getData().get(REGION_ICON_INDEX) != null && regionIndexId.equals(fsm.getData().get(REGION_ICON_INDEX))){
				mainPerson = fsm;
				break;
			}
		}

		if(mainPerson != null){
	        String htmlText = template.getOptions().getDetailHtml();
	        if(htmlText == null){
	        	htmlText = "";
	        }
	        
	        htmlText = Html.fromHtml(htmlText).toString();
	        
	        htmlText = TemplateParser.getInstance().parse(htmlText, mainPerson.getData());
	        
	        final String html = htmlText;
	    	AlertDialog.Builder alert = new AlertDialog.Builder(context);
	    	WebView wv = new WebView(context);
	    	
	        // Unlike showPopup, the HTML is loaded with no base URL and default web view settings.
	        wv.loadData(html, "text/html", "UTF-8");
	    	alert.setView(wv);
	    	alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
	    	  public void onClick(DialogInterface dialog, int id) {
	    	    dialog.dismiss();
	    	  }
	    	});
	    	
	    	
	    	alert.show();
		}
	}
	
	/**
	 * Strips braces and spaces, then splits on the comma; exactly two parts become ints with 0 as
	 * the fallback, anything else gives an empty array. "{50, 50}" gives [50, 50]; "{50}" and
	 * "50," give an empty array, because split drops trailing empty parts.
	 */
	public static int[] parseIntPair(String x){
		x = x.replace('{', ' ').replace('}', ' ').replace(" ", "");
		
		String[] lngLat = x.split(",");
		
		if (lngLat.length==2) {
			return new int[] {
					ConvertHelper.stringToInt(lngLat[0],0),
					ConvertHelper.stringToInt(lngLat[1],0) };
		}
		
		return new int[] {};
	}
	
	/**
	 * Same parsing as parseIntPair for doubles; callers use the first value as latitude, so
	 * "{45.5,-93.2}" becomes LatLng(45.5, -93.2).
	 */
	public static double[] parseDoublePair(String x){
		x = x.replace('{', ' ').replace('}', ' ').replace(" ", "");
		
		String[] lngLat = x.split(",");
		
		if (lngLat.length==2) {
			return new double[] {
					ConvertHelper.stringToDouble(lngLat[0],0),
					ConvertHelper.stringToDouble(lngLat[1],0) };
		}
		
		return new double[] {};
	}
	
	/**
	 * Important to know that the regionIndex starts at ZERO
	 */
	public static double[] getCoordsForRegion(Modules module,String region, int regionIndex){
		final double[] coords;
		
		String iconCoordsKey = "region-" + region + "-icon" + regionIndex + "-coords";
		
		if(module.getGenericDictionary().get(iconCoordsKey) == null){
			coords = new double[]{};
		}
		else{
			String iconCoordsStr = module.getGenericDictionary().get(iconCoordsKey).toString();
			coords = parseDoublePair(iconCoordsStr);
		}
		
		return coords;
	}
	
	/**
	 * The module's "coordsKey" names the story field holding a coordinate pair. An empty array
	 * comes back when there is no dictionary, no or an empty coordsKey, or the story lacks that
	 * field.
	 */
	public static double[] getCoordsForKey(Modules module, FeedStoryModel fsm){
		double[] coords;
		
		if(module.getGenericDictionary() == null || module.getGenericDictionary().get("coordsKey") == null){
			coords = new double[]{};
		}
		else{
			String coordsKey = module.getGenericDictionary().get("coordsKey").toString();
			if(coordsKey.length() < 1 || fsm.getData().get(coordsKey) == null){
				coords = new double[]{};
			}
			else{
				String coordsStr = fsm.getData().get(coordsKey).toString();
				coords = parseDoublePair(coordsStr);
			}
		}
		
		return coords;
	}
	
}
