/*
 * Serves config, localization, feeds and zip packages from the server, keeping a local copy in the
 * cache folder. load and getFeed both download through download, which wraps an IOException as
 * ABIOException, and write the bytes to a file in the cache folder. Later calls read that file
 * when no url is given or the feed is still fresh. Feeds go through StoryParser and get their feed
 * id and type set; offloaded ones are stored in CrudeJsonParser's store, which getFeedStory later
 * reads back. clearCache empties the whole cache folder, while its two-argument form drops one
 * feed.
 */
package com.evrorex.service.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.evrorex.BuildConfig;
import com.evrorex.R;
import com.evrorex.service.config.transfer.Config;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.enums.SLFeedFormat;
import com.evrorex.service.config.transfer.Localization;
import com.evrorex.service.exceptions.ABIOException;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.ImageInfo;
import com.evrorex.service.util.ParserHelper;
import com.evrorex.service.util.parser.CrudeJsonParser;
import com.evrorex.service.util.parser.StoryParser;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ProgressListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Fetches the app's content from its server and keeps the last copy: the config and localization
 * packages (JSON, stored in the cache folder and read from there when no url is given) and the
 * archive packages (zip files unpacked into a folder, each file handed back as an ImageInfo named
 * by its path in the archive).
 */
public class ConfigService {

	/** Feed title, module type and story type of the character row. */
	public static final String CHAR = "character";

	private static final String CONFIG_FILE = "config.json";
	private static final String LOCALIZATION_FILE = "localization.json";

	/**
	 * A single instance, created eagerly.
	 */
	private static final ConfigService instance = new ConfigService();

	public static ConfigService getInstance() {
		return instance;
	}

	/** Prefix of every implicit intent action the manifest declares. */
	public static String getAppId() {
		return BuildConfig.APPLICATION_ID;
	}

	/** The id the server knows this app's packages by. */
	public static String getPackageAppId() {
		return BuildConfig.APPLICATION_ID;
	}

	public static String getAppVersion() {
		Context context = Session.getInstance().getApplicationContext();
		try {
			// An unknown package name gives an empty version.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getSvnVer() {
		return Session.getInstance().getApplicationContext().getString(R.string.svn_revision);
	}

	public static String getFullVersion() {
		// Joins the version name and the revision resource with a dot; with no version name, the
		// result begins with the dot.
		return getAppVersion() + "." + getSvnVer();
	}

	/**
	 * Downloads the config from url when one is given; returns the stored config, or an empty one
	 * when none was ever stored.
	 */
	public Config getConfiguration(Context context, boolean changed, String url, ProgressListener listener) throws ABSystemException {
		return load(CONFIG_FILE, url, listener, Config.class, new Config());
	}

	/**
	 * Downloads the localization from url when one is given; returns the stored one, or an empty one
	 * when none was ever stored.
	 */
	public Localization getLocalization(Context context, boolean changed, String url, ProgressListener listener) throws ABSystemException {
		return load(LOCALIZATION_FILE, url, listener, Localization.class, new Localization());
	}

	private <T> T load(String fileName, String url, ProgressListener listener, Class<T> type, T none) throws ABSystemException {
		File file = new File(IOHelper.getCacheDirectory(), fileName);
		if (url != null) {
			byte[] data = download(url, listener);
			try {
				// Parsing before writing means a download that does not parse as the type throws
				// and never replaces the stored copy.
				ParserHelper.getObjectMapper().readValue(data, type);
				IOHelper.writeBytes(file, data);
			} catch (IOException e) {
				throw new ABSystemException("Cannot read " + url + ": " + e.getMessage(), e);
			}
		}
		// With no url and nothing stored, callers get the empty default object rather than an
		// error.
		if (!file.exists()) {
			return none;
		}
		try {
			// Always rereads the file, so the returned object comes from what was stored,
			// including a copy just written.
			return ParserHelper.getObjectMapper().readValue(file, type);
		} catch (IOException e) {
			throw new ABIOException("Cannot read " + file + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Downloads the archive at url and unpacks it into targetDir.
	 */
	public ArrayList<ImageInfo> getImages(Context context, String url, String targetDir, ProgressListener listener) throws ABSystemException {
		// The whole archive is held in memory before it is unpacked.
		return unpack(download(url, listener), new File(targetDir));
	}

	/**
	 * Downloads the assets archive at url and unpacks it into the external folder, where the pages,
	 * documents and map data it holds are read from.
	 */
	public ArrayList<ImageInfo> getDynamicAssets(Context context, String url, ProgressListener listener) throws ABSystemException {
		return getImages(context, url, IOHelper.getExternalDirectory(), listener);
	}

	/**
	 * Forgets every downloaded copy kept in the cache folder (config, localization, feeds).
	 */
	public void clearCache() {
		// false keeps the cache folder itself and removes only what is inside it.
		delete(new File(IOHelper.getCacheDirectory()), false);
	}

	/**
	 * A feed's stories, parsed in its format from the story list at elementPath. The downloaded
	 * document is kept in the cache folder for cacheSettings' seconds; forceRefresh (or no cached
	 * copy, or an expired one) downloads it again, and a failed download falls back to the kept
	 * copy. An offloaded feed is also stored in CrudeJsonParser's store.
	 */
	public FeedInfo getFeed(Context context, String url, String cacheId, SLFeedFormat format, CacheSettings cacheSettings, boolean forceRefresh, String elementPath, SLFeedModel feed) throws ABSystemException {
		// A blank url fails at once, before any cache lookup.
		if (url == null || url.trim().length() == 0) {
			throw new ABSystemException("No feed url");
		}
		File file = getFeedCacheFile(url, cacheSettings);
		// No cache settings give a lifetime of 0, so the kept copy is never fresh and every call
		// downloads.
		int cacheTime = (cacheSettings == null) ? 0 : cacheSettings.getCacheTimeSeconds();
		// Multiplying by a long keeps the millisecond value out of int overflow; e.g. 300 seconds
		// makes a file written less than 300000 ms ago fresh.
		boolean fresh = file.exists() && (System.currentTimeMillis() - file.lastModified()) < cacheTime * 1000L;
		byte[] data = null;
		if (fresh && !forceRefresh) {
			try {
				// A read failure is treated as having no cached copy and falls through to the
				// download.
				data = IOHelper.readBytes(file);
			} catch (IOException e) {
				data = null;
			}
		}
		if (data == null) {
			// A successful download replaces the kept copy before it is parsed.
			try {
				data = download(url, null);
				IOHelper.writeBytes(file, data);
			} catch (Exception e) {
				// Any failure, of the download or of the write, falls back to the kept copy, even
				// when it has expired or forceRefresh was set; the error is thrown, as
				// ABSystemException, only when no copy exists.
				if (!file.exists()) {
					throw (e instanceof ABSystemException) ? (ABSystemException) e : new ABSystemException(e.getMessage(), e);
				}
				try {
					data = IOHelper.readBytes(file);
				} catch (IOException e2) {
					throw new ABIOException("Cannot read " + file + ": " + e2.getMessage(), e2);
				}
			}
		}
		FeedInfo feedInfo = StoryParser.parseFeed(data, format, elementPath);
		// A passed feed model wins; otherwise the config's feed with this cache id is used, and
		// with neither the stories keep their parsed type.
		SLFeedModel configFeed = (feed != null) ? feed : Session.getInstance().getConfig().getFeeds().get(cacheId);
		for (FeedStoryModel story : feedInfo.getStories()) {
			// The feed id set here is what getFeedStory later uses to find the feed.
			story.setFeedId(cacheId);
			if (configFeed != null) {
				story.setType(configFeed.getContentTypeString());
			}
		}
		if (configFeed != null && configFeed.isOffloaded()) {
			CrudeJsonParser.DatabaseHelper.getInstance().store(configFeed, feedInfo);
		}
		return feedInfo;
	}

	/**
	 * The full story behind a list row: for an offloaded feed its stored data is merged in.
	 */
	public FeedStoryModel getFeedStory(BaseActivity baseActivity, FeedStoryModel story, int pos, Modules module) throws ABSystemException {
		if (story == null) {
			throw new ABSystemException("No story at " + pos);
		}
		// Stories without a feed id fall back to the module's cache id.
		SLFeedModel feed = Session.getInstance().getConfig().getFeeds().get((story.getFeedId() != null) ? story.getFeedId() : module.getCacheId());
		if (feed != null && feed.isOffloaded() && story.getIdentifier() != null) {
			Map<String, Object> data = CrudeJsonParser.DatabaseHelper.getInstance().lookup(feed, story.getIdentifier());
			// Merges the stored fields into the story's own data map and skips the merge when
			// lookup hands back that same map; a field in both takes the stored value.
			if (data != null && data != story.getData()) {
				story.getData().putAll(data);
			}
		}
		// The index is set on every call, whether the feed is offloaded or not.
		story.setIndex(pos);
		return story;
	}

	/**
	 * Forgets the kept copy of one feed, so that the next getFeed downloads it.
	 */
	public void clearCache(String url, CacheSettings cacheSettings) {
		if (url != null) {
			// Deletes the file that getFeed would use for the same url and cache id; a missing
			// file causes no error.
			getFeedCacheFile(url, cacheSettings).delete();
		}
	}

	/**
	 * Forgets the kept copy of the feed of the module with this route id, so that the route
	 * loads it again (used on logout).
	 */
	public void invalidateRoute(String routeId) {
		Modules module = (routeId == null || routeId.trim().length() == 0) ? null : Session.getInstance().getModuleByRouteId(routeId.trim());
		if (module != null && module.getFeedUrl() != null) {
			// Builds cache settings from the module's cache id so that getFeedCacheFile derives
			// the same file name as a getFeed call with this url and cache id.
			clearCache(module.getFeedUrl(), new CacheSettings(module.getCacheId(), module.getCacheTime()));
		}
	}

	private static File getFeedCacheFile(String url, CacheSettings cacheSettings) {
		String cacheId = (cacheSettings == null || cacheSettings.getCacheId() == null) ? "" : cacheSettings.getCacheId();
		// Keys the file by an MD5 of the cache id, "|" and the url, so one url under two cache ids
		// gets two files; missing settings or a missing id count as an empty id.
		return new File(IOHelper.getCacheDirectory(), "feeds/" + IOHelper.md5(cacheId + "|" + url) + ".feed");
	}

	private static void delete(File file, boolean self) {
		// listFiles gives null for a plain file or an unreadable folder, which stops the recursion
		// there.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child, true);
			}
		}
		if (self) {
			file.delete();
		}
	}

	private static byte[] download(String url, ProgressListener listener) throws ABIOException {
		try {
			return IOHelper.download(url, listener);
		} catch (IOException e) {
			throw new ABIOException("Cannot load " + url + ": " + e.getMessage(), e);
		}
	}

	private static ArrayList<ImageInfo> unpack(byte[] archive, File targetDir) throws ABSystemException {
		ArrayList<ImageInfo> files = new ArrayList<ImageInfo>();
		try {
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive));
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				// Folder entries are skipped; only files are written and returned.
				if (entry.isDirectory()) {
					continue;
				}
				File file = new File(targetDir, entry.getName());
				// The canonical path must lie under targetDir plus a separator, so an entry name
				// with ".." or an absolute path that leaves the folder stops the unpack; files
				// already written stay.
				if (!file.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
					throw new IOException("Entry outside target folder: " + entry.getName());
				}
				// Each entry is read whole into memory, in 8 KB chunks, before it is written.
				byte[] buffer = new byte[8192];
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int read;
				while ((read = zip.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				IOHelper.writeBytes(file, out.toByteArray());
				// The ImageInfo name is the entry's path inside the archive, e.g.
				// "pages/home.html", and the path is its absolute location on disk.
				files.add(new ImageInfo(entry.getName(), file.getAbsolutePath()));
			}
			zip.close();
		} catch (IOException e) {
			throw new ABSystemException("Cannot unpack package: " + e.getMessage(), e);
		}
		Log.i("ConfigService", "Unpacked " + files.size() + " files into " + targetDir);
		return files;
	}
}
