/*
 * Fetches, caches and applies the app's content-package configuration, then localizes UI strings.
 * getPackageConfig keeps the package list as JSON in shared preferences under "PACKAGE_CONFIG" and
 * reloads it from the network when the cache is empty or a reload is forced. loadPackagedResources
 * drives a full load: it refreshes session config and localization, registers images already on
 * disk, and decides whether every package must be reloaded. It then hands each package by name to
 * a loader and records its version, locale and URL in preferences once that load succeeds.
 * isPackageUpdateAvailable compares those stored values with the current package list to decide
 * which packages to download again. localize resolves a key first from Android string resources
 * and then from session localization values, with the latter taking precedence.
 */
package com.evrorex.ui.helper;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.evrorex.R;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.ContentPackage;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.PackageConfig;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.ImageInfo;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.service.util.ParserHelper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.framework.SessionConfigHelper;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ConfigHelper {

	public static final String LOCALE_LANGUAGE = "locale_language";
	public static final String UPDATE_OPT_OUT = "updateOptOut";
	
	/**
	 * Reads only the cached JSON and never touches the network, so callers must handle a null
	 * result.
	 */
	public static PackageConfig getCachedPackageConfig() {
		PackageConfig packageConfig = null;
		final String packageDats = IOHelper.getSharedPreferences("PACKAGE_CONFIG", "");
		try {
    		packageConfig = ParserHelper.getObjectMapper().readValue(packageDats, new TypeReference<PackageConfig>() {});
		} catch (Exception e) {
			// a missing or unparseable cache yields null
		}
		return packageConfig;
	}
	
	/**
	 * Reads the cache first and goes to the network only when the cache has no packages or
	 * forceLoad is set; a successful network result overwrites the cache.
	 */
	public static PackageConfig getPackageConfig(final Context context, final boolean forceLoad) {
		// The app id is appended directly to the base URL string, followed by the device type and
		// the current language code such as "de".
		final String packageConfigUrl = context.getString(R.string.global_api_url) + ConfigService.getPackageAppId() + "&device=android&locale=" + Locale.getDefault().getLanguage();
		PackageConfig packageConfig = null;
		try {
			final String packageDats = IOHelper.getSharedPreferences("PACKAGE_CONFIG", "");
    		packageConfig = ParserHelper.getObjectMapper().readValue(packageDats, new TypeReference<PackageConfig>() {});
    	} catch (final Exception e) {
    		Log.e("getPackageConfig", e.getMessage());
    	}
		// A missing package list also triggers the network load.
		if (packageConfig == null || packageConfig.getPackages() == null || packageConfig.getPackages().size() == 0 || forceLoad) {
	    	try {
		    	// If loadUrl throws, the value read from the cache above is kept, so a failed
		    	// forced refresh falls back to the cached config or to null.
		    	packageConfig = IOHelper.loadUrl(packageConfigUrl, PackageConfig.class);
		    	// Re-serialized with the same mapper that reads the cache, so the next cached read
		    	// parses what was just stored.
		    	final String data = ParserHelper.getObjectMapper().writeValueAsString(packageConfig);
		    	IOHelper.writeSharedPreferences("PACKAGE_CONFIG", data);
	    	} catch (final Exception e) {
	    		Log.e("getPackageConfig", e.getMessage(), e);
	    	}
    	}
		return packageConfig;
	}
	
	public static enum ConfigStatus {
		NO_UPDATE, UPDATE_AVAILABLE, UPDATE_NECESSARY
	}
	
	/**
	 * Always forces a network reload of the package config, which also rewrites the cache. A
	 * locale change is found by comparing the device language with the stored LOCALE_LANGUAGE,
	 * which defaults to "en". This method only reads that preference; loadPackagedResources writes
	 * it. It returns either NO_UPDATE or UPDATE_AVAILABLE.
	 */
	public static ConfigStatus isUpdateAvailable(final Context context) {
		boolean localeUpdate = false;
		boolean packageUpdateAvailable;
		final String localeLanguage = IOHelper.getSharedPreferences(LOCALE_LANGUAGE, "en");
		if (!Locale.getDefault().getLanguage().equalsIgnoreCase(localeLanguage)) {
			localeUpdate = true;
		}
		final PackageConfig packageConfig = getPackageConfig(context, true);
		if (localeUpdate || (packageConfig != null && packageConfig.getPackages() != null && packageConfig.getPackages().size() != 0)) {
			// a changed locale without a package list still refreshes the localization below
			for (final ContentPackage pack : packageConfig == null ? new ArrayList<ContentPackage>() : packageConfig.getPackages()) {
				// Only packages flagged load 1 are checked. For example, a stored version "3"
				// against package version 4 reports an update, and so does a stored locale that
				// differs from the package's. A stored version of 0 counts as never loaded.
				if (pack.getLoad() == 1) {
					final String packageversion = "packagever_" + pack.getName();
					final String packagelocale = "packagelocale_" + pack.getName();
					final int ver = ConvertHelper.stringToInt(IOHelper.getSharedPreferences(packageversion, ""), 0);
					final String locale = IOHelper.getSharedPreferences(packagelocale, "");
					// A locale change makes the first load-1 package report an update, so the
					// localization refresh below runs only when no load-1 package exists.
					packageUpdateAvailable = localeUpdate || (ver == 0 || (ver < pack.getVersion()) || !locale.equals(pack.getLocale()));
					if (packageUpdateAvailable) {
						return ConfigStatus.UPDATE_AVAILABLE;
					}
				}
			}
			if (localeUpdate) {
				try {
					SessionConfigHelper.updateLocalization(context, false, null, null);
				} catch (final ABSystemException e) {
					// localization stays as it was
				}
			}
			return ConfigStatus.NO_UPDATE;
		}
		return ConfigStatus.NO_UPDATE;
	}
	
	/**
	 * A null delegate is allowed; status messages are then dropped.
	 */
	private static void updateStatus(final NotificationDelegate notificationDelegate, final String message) {
		if (notificationDelegate != null) {
			notificationDelegate.notify(message);
		}
	}
	
	/**
	 * Returns true when a full reload of every package was done and false when only flagged or
	 * outdated packages were checked. Throws ABSystemException when no package config can be
	 * obtained from the cache or the network.
	 */
	public static boolean loadPackagedResources(final Context context, final NotificationDelegate notificationDelegate, final boolean force) throws ABSystemException {
		final Map<String, ContentPackage> map = new CompactMap<String, ContentPackage>();
		int percentage = 0;
		
		// get the package configuration
		final PackageConfig packageConfig = getPackageConfig(context, force);
		// Runs before the null check, so the session config is refreshed even when the package
		// config fails to load.
		SessionConfigHelper.updateConfig(context, false, null, null);
		
		if (packageConfig == null) {
			throw new ABSystemException(ConfigHelper.localize("cannot_load_package_config_message"));
		}
		
		updateStatus(notificationDelegate, ConfigHelper.localize("splash_status_loading_message"));
		
		SessionConfigHelper.updateLocalization(context, false, null, null);

		// check for directory containing images
		final File externalDirectory = new File(IOHelper.getExternalDirectory());
		// Images already in the external directory are registered before any download. An empty
		// result here also forces a full reload further down.
		final ArrayList<ImageInfo> files = new ArrayList<ImageInfo>();
		IOHelper.getExternalImages("", externalDirectory, files);
		if (files != null && files.size() > 0) {
			ImageStatic.getInstance().addImages(context, files, true, true);
		}
		
		// Used when no package is named "locale" in any case; if several match, the last one wins.
		String locale = "en_US";
		for (final ContentPackage pack : packageConfig.getPackages()) {
			// The map is keyed by name, so a later package with the same name replaces an earlier
			// one.
			map.put(pack.getName(), pack);
			if ("locale".equalsIgnoreCase(pack.getName())) {
				locale = pack.getLocale();
			}
		}
		Session.getInstance().setLocale(locale);
		
		updateStatus(notificationDelegate, ConfigHelper.localize("splash_status_loading_configuration_message"));
		
		ConfigHelper.ConfigStatus status = ConfigHelper.ConfigStatus.NO_UPDATE;
		// Asked only on a forced load, and it fetches the package config from the network once
		// more.
		if (force) {
			status = ConfigHelper.isUpdateAvailable(context);
		}
		
		boolean forceReload = force || files.size() == 0 || !Session.getInstance().isConfigAlreadyLoaded() || (ImageStatic.getInstance().getImageCount() == 0) || Session.getInstance().isErrorLoadingConfig() || status == ConfigHelper.ConfigStatus.UPDATE_NECESSARY || status == ConfigHelper.ConfigStatus.UPDATE_AVAILABLE;
		
		// The stored language is read before it is overwritten with the current one, so the
		// comparison sees the previous run. For example, stored "en" and device "fr" forces a
		// reload and stores "fr" for the next run.
		final String localeLanguage = IOHelper.getSharedPreferences(LOCALE_LANGUAGE, "en");
		IOHelper.writeSharedPreferences(LOCALE_LANGUAGE, Locale.getDefault().getLanguage());
		if (!Locale.getDefault().getLanguage().equalsIgnoreCase(localeLanguage)) {
			forceReload = true;
		}
		
		// Any package URL that lacks "appid=" plus the current app id forces a reload of
		// everything.
		for (final ContentPackage pack : map.values()) {
			if (!pack.getUrl().contains("appid=" + ConfigService.getPackageAppId())) {
				forceReload = true;
				break;
			}
		}
		if (forceReload) {
			// The cache is cleared and the config re-fetched. New packages replace map entries
			// with the same name, while entries found only in the older list stay in the map.
			ConfigService.getInstance().clearCache();
			final PackageConfig packageConfigNew = getPackageConfig(context, true);
			for (final ContentPackage pack : packageConfigNew.getPackages()) {
				map.put(pack.getName(), pack);
				if ("locale".equalsIgnoreCase(pack.getName())) {
					locale = pack.getLocale();
				}
			}	
			Session.getInstance().setLocale(locale);
			SessionConfigHelper.updateConfig(context, true, null, null);
		}
		
		// Passed as the force flag to every package load, so on a full reload each package
		// downloads regardless of its stored version.
		final boolean firstTime = forceReload;
		
		// Progress reports from the loaders are ignored.
		final ProgressListener progressListener = new ProgressListener() {
			@Override
			public void progressUpdate(int progress) {
			}
		};
		
		String message = ConfigHelper.localize("loading_packaged_data_message");
		updateStatus(notificationDelegate, message);
		int index = 1;
		for (final ContentPackage pack : map.values()) {
			if (pack.getLoad() == 1 || firstTime) {
				// index counts every map entry, including skipped ones. With 4 packages, the third
				// gives round(300 / 4) = 75%.
				percentage = Math.round((float) (index * 100) / (float) (map.values().size()));
				message = ConfigHelper.localize("loading_packaged_data_message") + " (" + percentage + "%)";
				updateStatus(notificationDelegate, message);
				loadConfigPackage(context, map, pack.getName(), firstTime, progressListener);
			}
			index = index + 1;
		}
		message = ConfigHelper.localize("splash_status_loading_configuration_message");
		updateStatus(notificationDelegate, message);
		SessionConfigHelper.updateConfig(context, false, null, null);
		message = ConfigHelper.localize("splash_status_loaded_message");
		updateStatus(notificationDelegate, message);
		Session.getInstance().setPackagesLoaded(true);
		
		return firstTime;
	}
	
	/**
	 * Returns false for an unknown package name. Otherwise it returns true when the stored version
	 * is 0 or lower than the package's, or when the stored locale or stored URL differs. The URL
	 * preference key is built from the URL itself, so any URL not recorded before counts as
	 * changed.
	 */
	public static boolean isPackageUpdateAvailable(final Context context, final Map<String, ContentPackage> map, final String packageName) {
		boolean result = false;
		final ContentPackage pack = map.get(packageName);
		if (pack != null) {
			final String packageversion = "packagever_" + pack.getName();
			final String packagelocale = "packagelocale_" + pack.getName();
			final String packageurl = "packageurl_" + pack.getUrl();
			final int ver = ConvertHelper.stringToInt(IOHelper.getSharedPreferences(packageversion, ""), 0);
			final String locale = IOHelper.getSharedPreferences(packagelocale, "");
			final String url = IOHelper.getSharedPreferences(packageurl, "");
			
			if (ver == 0 || (ver < pack.getVersion()) || !locale.equals(pack.getLocale()) || !url.equals(pack.getUrl())) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Dispatches on the package name. Every check ignores case except the contains("package-map")
	 * test, which is case-sensitive. The order matters: "package-map-thumbs" is caught by the
	 * graphics branch before the "package-" prefix branch. Exceptions are logged and swallowed, so
	 * one failing package does not stop the others.
	 */
	public static void loadConfigPackage(final Context context, final Map<String, ContentPackage> map, final String packageName, final boolean force, final ProgressListener progressListener) throws ABSystemException {
		final ContentPackage pack = map.get(packageName);
		if (pack != null) {
			final String packageversion = "packagever_" + pack.getName();
			final String packagelocale = "packagelocale_" + pack.getName();
			final String packageurl = "packageurl_" + pack.getUrl();
			try {
				final boolean updateAvailable = ConfigHelper.isPackageUpdateAvailable(context, map, packageName);
				if (updateAvailable || force) {
					if ("config".equalsIgnoreCase(packageName)) {
						loadConfig(context, pack, progressListener);
					} else if ("graphics".equalsIgnoreCase(packageName) || "package-map-thumbs".equalsIgnoreCase(packageName)) {
						loadGraphics(context, pack, progressListener);						
					} else if (packageName.toLowerCase().indexOf("package-") == 0) {
						if ("package-audio".equalsIgnoreCase(packageName)) {
							loadWaves(context, pack, progressListener);
						} else if (packageName.contains("package-map")) {
							// Map packages with load 0 are fetched as dynamic assets. Any other
							// map package is fetched as images into the cache directory instead of
							// the external directory.
							if (pack.getLoad() == 0) {
								loadMap(context, pack, progressListener);
							} else {
								loadGraphics(context, pack, IOHelper.getCacheDirectory(), progressListener);
							}
						} else {
							loadGraphics(context, pack, progressListener);
						}
					} else if ("assets".equalsIgnoreCase(packageName)) {
						loadAssets(context, pack, progressListener);
					} else if ("locale".equalsIgnoreCase(packageName)) {
						loadLocale(context, pack, progressListener);
					} else {
						loadGraphics(context, pack, progressListener);
					}
					// Reached only when the loader returned normally, so a failed package keeps
					// its old values and is retried on the next check.
					IOHelper.writeSharedPreferences(packageversion, ""+pack.getVersion());
					IOHelper.writeSharedPreferences(packagelocale, ""+pack.getLocale());
					IOHelper.writeSharedPreferences(packageurl, ""+pack.getUrl());
				}
			} catch (final Exception e) {
				Log.e("PackageLoader", "Cannot load package [" + packageName + "]: " + e.getMessage(), e);
			}
		}
	}
	
	private static void loadLocale(final Context context, final ContentPackage pack, final ProgressListener progressListener) throws ABSystemException {
		SessionConfigHelper.updateLocalization(context, true, pack.getUrl(), progressListener);
	}
	
	/**
	 * Fetches into the external directory and registers the results as waves rather than images.
	 */
	private static void loadWaves(final Context context, final ContentPackage pack, final ProgressListener progressListener) throws ABSystemException {
		final ArrayList<ImageInfo> files = ConfigService.getInstance().getImages(context, pack.getUrl(), IOHelper.getExternalDirectory(), progressListener);
		if (files != null) {
			ImageStatic.getInstance().addWaves(context, files);
		}
	}

	/**
	 * Registers assets with flags true, false, while loadGraphics passes false, true.
	 */
	private static void loadAssets(final Context context, final ContentPackage pack, final ProgressListener progressListener) throws ABSystemException {
		final ArrayList<ImageInfo> files = ConfigService.getInstance().getDynamicAssets(context, pack.getUrl(), progressListener);
		if (files != null) {
			ImageStatic.getInstance().addImages(context, files, true, false);
			Log.e("loadAssets", "Successfully loaded " + files.size() + " assets.");
		} else {
			Log.e("loadAssets", "Cannot load an assets package.");
		}
	}

	private static void loadGraphics(final Context context, final ContentPackage pack, final ProgressListener progressListener) throws ABSystemException {
		loadGraphics(context, pack, IOHelper.getExternalDirectory(), progressListener);
	}
	
	/**
	 * The path parameter lets map packages go to the cache directory while other graphics go to
	 * the external directory.
	 */
	private static void loadGraphics(final Context context, final ContentPackage pack, final String path, final ProgressListener progressListener) throws ABSystemException {
		final ArrayList<ImageInfo> files = ConfigService.getInstance().getImages(context, pack.getUrl(), path, progressListener);
		if (files != null) {
			ImageStatic.getInstance().addImages(context, files, false, true);
		}
	}
	
	/**
	 * The returned list is discarded, so nothing is registered with ImageStatic here.
	 */
	private static void loadMap(final Context context, final ContentPackage pack, final ProgressListener progressListener) throws ABSystemException {
		ConfigService.getInstance().getDynamicAssets(context, pack.getUrl(), progressListener);
	}
	
	private static void loadConfig(final Context context, final ContentPackage pack, final ProgressListener progressListener) throws ABSystemException {
		SessionConfigHelper.updateConfig(context, true, pack.getUrl(), progressListener);
	}
	
	/**
	 * Rewrites tab titles and subheadings in place and recurses into submodules. It does nothing
	 * when the session has no localization values, and a null title or subheading becomes "".
	 */
	public static void localizeViaConfig(final List<Modules> modules) {
		if (Session.getInstance().getLocalization().getValues().size() > 0) {
			for (final Modules module : modules) {
				String tabTitle = module.getTabTitle();
				String subHeading = module.getSubHeading();
				tabTitle = localizeViaMustache(tabTitle);
				subHeading = localizeViaMustache(subHeading);
				module.setTabTitle(tabTitle);
				module.setSubHeading(subHeading);
				localizeViaConfig(module.getSubModules());
			}
		}
	}
	
	/**
	 * A null input becomes "", and a template failure returns the input unchanged.
	 */
	public static String localizeViaMustache(String content) {
		if (content == null) {
			content = "";
		} else {
			try {
				content = TemplateParser.getInstance().parse(content, Session.getInstance().getLocalization().getValues());
			} catch (final Exception e) {
				// eat this error. Content will just be returned raw.
			}
		}
		return content;
	}
	
	/**
	 * Tries the template first. If that yields a blank string or the input unchanged, it looks up
	 * "ANDROID_" plus the key in the session values. For example, "ok_button" with no template
	 * markers is looked up as "ANDROID_ok_button".
	 */
	private static String localizeViaConfig(String itemName) {
		String result = itemName;	
		if (result != null && result.trim().length() != 0) {
			try {
				
				String lookup = localizeViaMustache(itemName);
				
				if ((lookup == null || lookup.trim().length() == 0 || lookup.equals(itemName)) && Session.getInstance().getLocalization().getValues().containsKey("ANDROID_" + itemName)) {
					lookup = Session.getInstance().getLocalization().getValues().get("ANDROID_" + itemName);
				}
				result = lookup;
			} catch (final Exception e) {
				// the item stays unlocalized
			}
		}
		
		return result;
	}
	
	/**
	 * Looks up the app string resource named "ANDROID_" plus the key. When none exists,
	 * getIdentifier returns 0 and getString throws, and the catch leaves the key itself as the
	 * result.
	 */
	private static String localizeViaBundle(String itemName) {
		String result = itemName;
		if (result != null && result.trim().length() != 0) {
			try {
				final Resources res = Session.getInstance().getApplicationContext().getResources();
				String pkgName = Session.getInstance().getApplicationContext().getPackageName();
				int stringResource = res.getIdentifier(pkgName + ":string/ANDROID_" + itemName, null, null);
				result = res.getString(stringResource);
			} catch (final Exception e) {
				// we got here because the key must not be found.
			}
		}
		
		return result;
	}
	
	/**
	 * A null or blank key gives "". A non-blank session value wins over a non-blank string
	 * resource, and the key itself is the last fallback. The HTML ellipsis entity becomes "..."
	 * and an escaped apostrophe becomes a plain one. For example, a resource value
	 * "Loading&#8230;" with no session entry gives "Loading...".
	 */
	public static String localize(String itemName) {
		String result = "";
		
		if (itemName != null && itemName.trim().length() != 0) {
			String bundleTerm = localizeViaBundle(itemName);
			String configTerm = localizeViaConfig(itemName);
			String useThis = itemName;
			if (bundleTerm != null && bundleTerm.trim().length() > 0 && !bundleTerm.equals(itemName)) {
				useThis = bundleTerm;
			}
			if (configTerm != null && configTerm.trim().length() > 0 && !configTerm.equals(itemName)) {
				useThis = configTerm;
			}
			if (useThis == null) {
				useThis = "";
			}
			useThis = useThis.replace("&#8230;", "...");
			useThis = useThis.replace("\\'", "'");
			result = useThis;
		}
		
		return result;
		
	}
	
}
