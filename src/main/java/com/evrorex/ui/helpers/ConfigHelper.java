package com.evrorex.ui.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Pair;

import com.evrorex.iCamViewer.R;
import com.evrorex.service.config.transfer.ContentPackage;
import com.evrorex.service.config.transfer.EncryptedPayload;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.PackageConfig;
import com.evrorex.service.util.BitmapCache;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.DataItem;
import com.evrorex.service.util.ErrorLogger;
import com.evrorex.service.util.JsonMapper;
import com.evrorex.service.util.MeatloafUtil;
import com.evrorex.service.util.PreferenceUtils;
import com.evrorex.service.util.StringUtils;
import com.evrorex.service.util.TemplateEngine;
import com.evrorex.ui.listeners.ProgressListener;
import com.evrorex.ui.listeners.StatusListener;
import com.evrorex.ui.framework.AppContext;
import com.evrorex.platform.device.DeviceInfo;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Loads content packages at startup, checks package versions and fills the bitmap cache and the
 * stored preferences.
 */
public class ConfigHelper
{
	/**
	 * Loads the packages flagged for loading at startup.
	 * @return The resolved refresh flag and a flag that is true when loading did not complete.
	 */
	public static Pair<Boolean, Boolean> loadAllPackages(final StatusListener listener, boolean forceRefresh)
	{
		// Set return valiues.
        Boolean status = true;
        Boolean loaded = false;
		
		// Get the cached config.
		PackageConfig packageConfig = getPackageConfig(true);
		if(packageConfig != null)
		{
			// Report a status to the splash screen.
			reportSplashStatus(listener, localize("splash_status_loading_message"));
			
			// The items found in assets and storage decide whether the cache starts empty, which
			// forces a full refresh below.
			ArrayList<DataItem> dataItems = new ArrayList<DataItem>();
	        
	        // Load data from assets into bitmap cache.
	        PreferenceUtils.loadAssets(AppContext.get().getContext(), dataItems);
	        PreferenceUtils.loadFiles("", new File(PreferenceUtils.getStoragePath()), dataItems);
	        if(dataItems.size() > 0)
	        {
	        	BitmapCache.getInstance().store(dataItems, true);
	        }
	        
	    	// Run through the list of packages and add to a map.
	    	CompactMap<String, ContentPackage> packageMap = new CompactMap<String, ContentPackage>();
	    	// The default stays in place unless a package named "locale" supplies another.
	    	String locale = "en_US";
	    	for(ContentPackage pack : packageConfig.getPackages())
	    	{
	    		packageMap.put(pack.getName(), pack);
	    		
	            // Get the locale from the locale package.
				if ("locale".equalsIgnoreCase(pack.getName()))
				{
					locale = pack.getLocale();
				}
	    	}
			
	        // Set the active locale.
	        AppContext.get().setLocale(locale);
	        
	        // Report a status to the splash screen.
	        reportSplashStatus(listener, localize("splash_status_loading_configuration_message"));
	        
	        // Get the saved locale.
	        String savedLocale = LocaleStore.getSavedLocale(AppContext.get().getContext());
	        
	        // See if we should force load all packages and update.
			if (forceRefresh || dataItems.size() == 0 || (!AppContext.get().isInitialized()) || (BitmapCache.getInstance().count() == 0) ||(AppContext.get().isLocaleDirty() == true) || !(Locale.getDefault().toString().equalsIgnoreCase(savedLocale)))
			{
			    forceRefresh = true;
			}

		    // Loop through packages. If any package doesn't refer to the same app ID then
		    // we need to forcibly refresh.
            for (ContentPackage pack : packageMap.values())
            {
                // Check the url.
                if(!pack.getUrl().contains("appid=" + AppContext.get().getApp().getSettings().getAppId()))
                {
                    forceRefresh = true;
                    break;
                }
            }
			
			// Run through the list of packages again and add to the map.
            for(ContentPackage pack : packageConfig.getPackages())
            {
                packageMap.put(pack.getName(), pack);
                
                // Get the locale from the locale package.
                if ("locale".equalsIgnoreCase(pack.getName()))
                {
                    locale = pack.getLocale();
                }
            }
            
            // Set the active locale.
            AppContext.get().setLocale(locale);			
		    
            // Report a status to the splash screen.
            reportSplashStatus(listener, localize("loading_packaged_data_message"));
            
            // The latch counts every package; skipped ones count down at once, and loaded ones
            // count down through the callback.
            final CountDownLatch latch = new CountDownLatch(packageMap.values().size());
            // The flag is copied into a final local so the worker threads can read it.
            final boolean forceNow = forceRefresh;
            // With 3 packages each step is 33, so progress reads 99% at the end; with no packages
            // this divides by zero and rounds to Integer.MAX_VALUE.
            final int progressStep = Math.round(100f / packageMap.values().size());
            PackageLoadCallback callback = new PackageLoadCallback()
            {
                Boolean done = false;
                int progress = 0;
                
                /**
                 * {@inheritDoc}
                 */
                @Override
                public void setStatus(String status)
                {
                    // Worker threads call this at the same time, and progress is updated without
                    // synchronization.
                    progress += progressStep;
                    reportSplashStatus(listener, localize("loading_packaged_data_message") + " (" + progress + "%)");
                    
                    latch.countDown();
                }
                
                /**
                 * {@inheritDoc}
                 */
                @Override
                public boolean isDone()
                {
                    return done;
                }
            };
            
            // Run through and launch threads for packages we need to update.
            for(final ContentPackage pack : packageMap.values())
            {
            	// Skip packages that do not apply.
            	if(pack.getLoad() != 1)
            	{
            		latch.countDown();
            		continue;
            	}
            	
            	// Launch a thread.
            	(new Thread(new Runnable()
            	{
            		/**
                     * Starts executing the active part of the class' code. This method is
                     * called when a thread is started that has been created with a class which
                     * implements {@code Runnable}.
                     */
                    @Override
                    public void run()
                    {
                    	// Load the package.
                    	ConfigHelper.updatePackageAndNotify(packageMap, pack.getName(), forceNow, new ProgressListener()
						{
                            @Override
                            public void onProgress(int percent)
							{
								
							}
						}, callback);
                    }
            	})).start();
            }
            
            // Wait for all to finish.
            try
            {
            	// Blocks the caller until every package has reported, so this must not run on the
            	// UI thread.
            	latch.await();
            }
            catch (InterruptedException e)
            {
            	String info = " Interrupted = " + e.getMessage();
			}

            // Resolve status;
            if(!callback.isDone())
            {
                // Update status.
                reportSplashStatus(listener, localize("splash_status_loaded_message"));
                        
                // Set loaded...
                AppContext.get().setLoaded(true);
                
                // Loading completed.
                status = loaded;
            }
		}
        
        // Return the status for further processing.
        return new Pair<Boolean, Boolean>(forceRefresh, status);
	}
	
	interface PackageLoadCallback extends StatusListener
	{
	    /**
	     * Flag indicating if we are done.
	     */
	    boolean isDone();
	}
	
	/**
	 * Returns the package config, from the cache or the service.
	 * @return The package config, or null if none could be loaded.
	 */
	public static PackageConfig getPackageConfig(boolean useCache)
	{
		PackageConfig packageConfig = null;
		String returnValue = null;
		
		// Return the cached value if available.
		if(!useCache && (AppContext.get().getCachedConfig()!= null))
		{
			return AppContext.get().getCachedConfig();
		}
		
		// Build the service url.
		Context context = AppContext.get().getContext();
		String configUrl = context.getString(R.string.global_api_base) + "/package/GetCrypticListOfPackages?appId=" + DeviceInfo.getAppId()
		    + "&device=android&locale=" + Locale.getDefault().getLanguage();
		try
		{
			// Get the package config.
			String encoredJson = PreferenceUtils.getString("PACKAGE_CONFIG", "");
			// An empty stored string fails to parse and ends up logged here, which leaves the
			// config null.
			packageConfig = (PackageConfig)JsonMapper.getInstance().readValue(encoredJson,new TypeReference<PackageConfig>(){});
		}
		catch (IOException ex)
		{
			String info = " Package encountered an exception | ERROR :" + ex.getMessage();
        	Log.e(ConfigHelper.class.getName(), info);
		}
		
		// Connect to the service and pull down the payload.
		if (packageConfig == null || packageConfig.getPackages() == null || packageConfig.getPackages().size() == 0 || useCache)
		{
			// Grab the config from the server.
			EncryptedPayload encryptedPayload = PreferenceUtils.fetchObject(configUrl, EncryptedPayload.class);
			
			// Configure json reader.
			try
			{
				// A null payload throws a NullPointerException, which is caught below; the config
				// then keeps its earlier value.
				returnValue = MeatloafUtil.decrypt(encryptedPayload.getPayload(), false);
				packageConfig = JsonMapper.getInstance().readValue(returnValue, new TypeReference<PackageConfig>() {});
				PreferenceUtils.putString("PACKAGE_CONFIG", JsonMapper.getInstance().writeValueAsString(packageConfig));
			}
			catch (NullPointerException e)
			{
				Log.e("getPackageConfig",e.getMessage(), e);
			}
			catch (IOException e)
			{
				Log.e("getPackageConfig",e.getMessage(), e);
			}
			catch (MeatloafUtil.NotMeatloafException ex)
			{
				Log.e("getPackageConfig", ex.getMessage(), ex);
			}
			
			// Store the config.
			AppContext.get().setCachedConfig(packageConfig);
		}
		
		// Return the config.
    	return packageConfig;
	}
	
	/**
	 * Checks whether any startup package has an update.
	 * @return The configuration status.
	 */
	public static ConfigStatus getConfigStatus()
	{
		String savedLocale = LocaleStore.getSavedLocale(AppContext.get().getContext());
		boolean localeHasChanged = !(Locale.getDefault().toString().equalsIgnoreCase(savedLocale));
		PackageConfig packageConfig = getPackageConfig(true);

		// If we have no data, there is no packages. Return unavailable flag.
		if ((!localeHasChanged) && (packageConfig == null || packageConfig.getPackages() == null || packageConfig.getPackages().size() == 0))
		{
			return ConfigStatus.NO_UPDATE;
		}
		else
		{
			// Loop through options
			for (final ContentPackage pack : (packageConfig == null || packageConfig.getPackages() == null) ? new ArrayList<ContentPackage>() : packageConfig.getPackages())
			{
				boolean isOutDated = false;

				// Skip packages with another load type.
				if (pack.getLoad() != 1)
				{
					continue;
				}

				// Get the package keys.
				String pkeyVersion = "packagever_" + pack.getName();
				String pkeyLocale = "packagelocale_" + pack.getName();

				// Parse the version.
				int oldVersion = StringUtils.parseInt(PreferenceUtils.getString(pkeyVersion, ""), 0);
				String oldLocale = PreferenceUtils.getString(pkeyLocale, "");
				
				// See if we have an update.
				if (localeHasChanged || (oldVersion == 0) || (oldVersion < pack.getVersion()) || (!oldLocale.equals(pack.getLocale())))
				{
					isOutDated = true;
				}
				
				// See if out of date and exit if so.
				if (isOutDated)
				{
					return ConfigStatus.UPDATE_AVAILABLE;
				}
			}
			
			// See if we need to refresh.
			if(localeHasChanged)
			{
			    // A locale change with every package current still triggers a refresh of the
			    // configuration.
			    PackageDownloader.refresh(false, null, null);
			}
		}
		
		// Return flag that no updates are available.
		return ConfigStatus.NO_UPDATE;
	}
	
	public static String getApiBase(Context context)
	{
		return context.getResources().getString(R.string.global_api_base);
	}

    public static String localize(String key)
    {
        if (key == null || key.trim().length() == 0)
        {
            return "";
        }

        // Try retrieving value from our string table,
        String androidString = resolveStringResource(key);

        String apiString = getLocalizedString(key);

        // If we have an "android" string and it's not empty use it,
        // otherwise use the key.
        String val = (androidString == null || androidString.trim().length() <= 0 || androidString.equals(key)) ? key : androidString;
        
        // If we have an "api" string and it's not empty use it,
        // otherwise keep the value above.
        val = (apiString == null || apiString.trim().length() <= 0 || apiString.equals(key)) ? val : apiString;

        // Normalizes the ellipsis entity and escaped apostrophes that resource strings may
        // contain.
        return val.replace("&#8230;", "...").replace("\\'", "'");
    }
    
    /**
     * Downloads a package and stores its items in memory.
     * @param pack The package.
     * @param handler The progress listener.
     */
	private static void loadPackageData(ContentPackage pack, ProgressListener handler)
	{
		// Get the data items.
		ArrayList<DataItem> dataItems = DeviceInfo.getDownloader().download(pack.getUrl(), handler);		
		if(dataItems != null)
		{
			// Save into memory store.
			BitmapCache.getInstance().store(dataItems, true);
		}
	}
	
	/**
	 * Updates a package.
	 * @param packageMap The package map.
	 * @param packageName The name of the package.
	 * @param force Whether to update even if the package is current.
	 * @param handler The progress listener.
	 */
	public static void updatePackage(Map<String, ContentPackage> packageMap, String packageName, boolean force, ProgressListener handler)
	{
		// Get the package info.
		ContentPackage pack = packageMap.get(packageName);
		if(pack != null)
		{
			// Get the package keys.
			String pkeyVersion = "packagever_" + pack.getName();
			String pkeyLocale = "packagelocale_" + pack.getName();
			// The url key is built from the url itself, not from the name, matching
			// isPackageOutdated.
			String pkeyUrl = "packageurl_" + pack.getUrl();
			
			// Get the loaded flag.
			boolean outOfDate = isPackageOutdated(packageMap, packageName) || force;
			
			// Process packages and mkae sure the data is accounted for.
			switch(packageName)
			{
			case "package-map":
				if(outOfDate)
				{
					// For package-map, load type 0 downloads without storing to disk.
					if(pack.getLoad() == 0)
					{
						fetchPackage(pack, handler);
					}
					else
					{
						loadPackageToStorage(pack, handler);
					}
				}
				break;
				
			case "package-map-thumbs":
			case "graphics":
				if(outOfDate)
				{
					loadPackageToStorage(pack, handler);
				}
				break;
				
			case "locale":
				if(outOfDate)
				{
					loadConfigPackage(pack, handler);
				}
				break;
				
				
			case "assets":
				if(outOfDate)
				{
					loadPackageData(pack, handler);
				}
				break;
				
			case "package-audio":
				if(outOfDate)
				{
					loadAudioPackage(pack, handler);
				}
				break;
				
			case "config":
				if(outOfDate)
				{
					PackageDownloader.download(true, pack.getUrl(), handler);
				}
				break;
				
			default:
				if(outOfDate)
				{
					loadPackageToStorage(pack, handler);
				}
				break;
			}
			
			// Store the new values if old ones are out-of-date.
			if(outOfDate)
			{
				PreferenceUtils.putString(pkeyVersion, "" + pack.getVersion());
				PreferenceUtils.putString(pkeyLocale, "" + pack.getLocale());
				PreferenceUtils.putString(pkeyUrl, "" + pack.getUrl());
			}
		}
	}
	
	/**
	 * Loads the packages with load type 3.
	 * @param listener The status listener.
	 * @return True if loading did not complete.
	 */
	public static boolean loadPackagedData(final StatusListener listener)
	{
		// Run through the list of packages and add to a map.
		PackageConfig packageConfig = getPackageConfig(false);
    	// getPackageConfig(false) may return null, in which case no packages are loaded.
    	CompactMap<String, ContentPackage> packageMap = new CompactMap<String, ContentPackage>();
    	for(ContentPackage pack : (packageConfig == null) ? new ArrayList<ContentPackage>() : packageConfig.getPackages())
    	{
    		// Only include packages with load type 3.
    		if(pack.getLoad() != 3)
    		{
    			continue;
    		}
    		packageMap.put(pack.getName(), pack);
    	}
    	
        // With no type-3 packages the latch is zero and the step rounds from infinity.
        final int progressStep = Math.round(100f / packageMap.values().size());
        final CountDownLatch latch = new CountDownLatch(packageMap.values().size());
        PackageLoadCallback callback = new PackageLoadCallback()
        {
            Boolean done = false;
            int progress = 0;

            /**
             * {@inheritDoc}
             */
            @Override
            public void setStatus(String status)
            {
                progress += progressStep;
                listener.setStatus(localize("loading_packaged_data_message") + " (" + progress + "%)");
                
                latch.countDown();
            }
            
            /**
             * {@inheritDoc}
             */
            @Override
            public boolean isDone()
            {
                return done;
            }
        };
        
        // Run through and launch threads for packages we need to update.
        for(final ContentPackage pack : packageMap.values())
        {
        	// Launch a thread.
        	(new Thread(new Runnable()
        	{
        		/**
                 * Starts executing the active part of the class' code. This method is
                 * called when a thread is started that has been created with a class which
                 * implements {@code Runnable}.
                 */
                @Override
                public void run()
                {
                	// Load the package.
                	ConfigHelper.updatePackageAndNotify(packageMap, pack.getName(), false, new ProgressListener()
					{
                        @Override
                        public void onProgress(int percent)
						{
							
						}
					}, callback);
                }
        	})).start();
        }
        
        // Wait for all to finish.
        try
        {
        	latch.await();
        }
        catch (InterruptedException e)
        {
        	String info = e.getMessage();
        	info += ":" + Thread.getAllStackTraces();
		}

        // Resolve status;
        if(!callback.isDone())
        {
            // Update status.
            reportSplashStatus(listener, localize("splash_status_loaded_message"));
                    
            // No failure.
    		return false;
        }
        else
        {
        	// Failed.
        	return true;
        }
	}
	
	/**
	 * Checks to see if a package is out of date.
	 * @param packageMap
	 * @param packageName
	 * @return
	 */
	private static boolean isPackageOutdated(Map<String, ContentPackage> packageMap, String packageName)
	{
		// Get the package info.
		ContentPackage pack = packageMap.get(packageName);
		boolean outOfDate = false;
		if(pack != null)
		{
			// Get the package keys.
			String pkeyVersion = "packagever_" + pack.getName();
			String pkeyLocale = "packagelocale_" + pack.getName();
			String pkeyUrl = "packageurl_" + pack.getUrl();
			
			// Parse the version.
			int oldVersion = StringUtils.parseInt(PreferenceUtils.getString(pkeyVersion, ""), 0);
			String oldLocale = PreferenceUtils.getString(pkeyLocale, "");
			String urlStored = PreferenceUtils.getString(pkeyUrl, "");
			
			// See if we need to update.
			if ((oldVersion == 0) || (oldVersion < pack.getVersion()) || (!oldLocale.equals(pack.getLocale())) || (!urlStored.equals(pack.getUrl())))
			{
				outOfDate = true;
			}
		}

		// Return the loaded flag.
		return outOfDate;
	}
	
	/**
	 * Attempts to resolve a string resource.
	 * @param key
	 * @return
	 */
	private static String resolveStringResource(String key)
	{
		if(key == null || key.trim().length() == 0)
		{
			return key;
		}
		
        // Try retrieving value from our string table,
        String androidString = key;
        
        // Retrieve string with base name.
        try
        {
            Resources res = AppContext.get().getContext().getResources();
            // getIdentifier returns 0 when no resource exists, and getString(0) throws, which is
            // caught and logged.
            int resId = res.getIdentifier(AppContext.get().getContext().getPackageName() + ":string/" + androidString, null, null);
            androidString = res.getString(resId);
        }
        catch(Exception ex)
        {
            // Log error.
            ErrorLogger.log(ex);
        }
        
        // Try retrieving value from our string table with PREFIX.
        try
        {
            Resources res = AppContext.get().getContext().getResources();
            // An "ANDROID_" prefixed resource wins over the plain one; the prefix is added to the
            // resolved value, not to the original key.
            int resId = res.getIdentifier(AppContext.get().getContext().getPackageName() + ":string/ANDROID_" + androidString, null, null);
            return res.getString(resId);
        }
        catch(Exception ex)
        {
            // Log error.
            ErrorLogger.log(ex);
            return androidString;
        }
	}
	
    /**
     * Loads a package to the storage location.
     * @param pack The package.
     */
    private static void loadPackageToStorage(ContentPackage pack, ProgressListener handler)
    {
    	// Load the package to storage.
    	loadPackageDataForPath(pack, PreferenceUtils.getStoragePath(), handler);
    }
    
    /**
     * Updates a package and reports its name to the callback.
     * @param packageMap The package map.
     * @param packageName The name of the package.
     * @param force Whether to update even if the package is current.
     * @param handler The progress listener.
     * @param callback The callback notified when the package is done.
     */
    private static void updatePackageAndNotify(Map<String, ContentPackage> packageMap, String packageName, boolean force, ProgressListener handler, PackageLoadCallback callback)
    {
    	// The callback runs whether or not updatePackage returns normally, so the latch is
    	// always counted down.
    	try
    	{
    		updatePackage(packageMap, packageName, force, handler);
    	}
    	finally
    	{
    		callback.setStatus(packageName);
    	}
    }
    
    /**
     * Loads a package data to specific storage path.
     * @param pack The package.
     * @param path The path.
     */
    private static void loadPackageDataForPath(ContentPackage pack, String path, ProgressListener handler)
    {
		// Get the data items.
		ArrayList<DataItem> dataItems = DeviceInfo.getDownloader().download(pack.getUrl(), path, handler);		
		if(dataItems != null)
		{
			// Save into memory store.
			BitmapCache.getInstance().store(dataItems, false);
		}
    }
	
	/**
	 * Reports a status if a listener is set.
	 * @param listener
	 * @param status
	 */
	private static void reportSplashStatus(StatusListener listener, String status)
	{
		if(listener != null)
		{
			listener.setStatus(status);
		}
	}
	
	/**
     * Recursively localizes menu options.
     * 
     * @param modules The list of modules.
     */
    static void localizeModules(List<Module> modules)
    {
        // No strings to process.
        if (AppContext.get().getStrings().getValues().size() <= 0)
        {
            return;
        }

        // Now localize the tops.
        for (Module module : modules)
        {
            // Get the properties we need to localize.
            String tabTitle = module.getTabTitle();
            String subHeading = module.getSubHeading();

            // Localize.
            tabTitle = translate(tabTitle);
            subHeading = translate(subHeading);

            // Save the values.
            module.setTabTitle(tabTitle);
            module.setSubHeading(subHeading);

            // Process modules.
            ConfigHelper.localizeModules(module.getSubModules());
        }
    }
	
	/**
	 * Loads an audio package to the storage location.
	 * @param pack The package.
	 * @param handler The progress listener.
	 */
	private static void loadAudioPackage(ContentPackage pack, ProgressListener handler)
	{
		// Get a handle to items.
		ArrayList<DataItem> items = DeviceInfo.getDownloader().download(pack.getUrl(), PreferenceUtils.getStoragePath(), handler);
		if(items != null)
		{
			BitmapCache.getInstance().store(items);
		}
	}
	
	/**
	 * Loads a configuration package
	 * @param pack The package.
	 * @param handler The progress listener.
	 */
	private static void loadConfigPackage(ContentPackage pack, ProgressListener handler)
	{
		PackageDownloader.refresh(true, pack.getUrl(), handler);
	}
	
	/**
	 * Downloads a package without storing its items.
	 * @param pack The package.
	 * @param handler The progress listener.
	 */
	private static void fetchPackage(ContentPackage pack, ProgressListener handler)
	{
		DeviceInfo.getDownloader().download(pack.getUrl(), handler);
	}
	
	/**
	 * Looks up a localized string for a key.
	 * @param key The key.
	 * @return The localized value.
	 */
	private static String getLocalizedString(String key)
	{
		if(key == null || key.trim().length() == 0)
		{
			return key;
		}
		
		// Run through the list of the current module and localize all that might apply.
		String value = translate(key);
		
		// Check for some basics we might use.
		if((value == null || value.trim().length() == 0 || value.equals(key)) &&
                AppContext.get().getStrings().getValues().containsKey("ANDROID_" + key))
		{
			value = (String) AppContext.get().getStrings().getValues().get("ANDROID_" + key);
		}
		
		// Return the value.
		return value;
	}
	
	/**
	 * Translates a key.
	 * @param key The key.
	 * @return A value from the active context.
	 */
	public static String translate(String key)
	{
	    // Null becomes an empty string rather than passing through the template engine.
	    if (key == null)
	    {
	        return "";
	    }
	    
		return TemplateEngine.getInstance().render(key, AppContext.get().getStrings().getValues());
	}
	
	/**
	 * Get the current status of configuration files and assets found locally.
	 */
	public enum ConfigStatus
	{
		NO_UPDATE,
		UPDATE_AVAILABLE,
		UPDATE_NECESSARY
	}
}
