/*
 * Builds ACTION_SEND intents and opens them through a chooser. A text share takes its subject,
 * body and link from the module template's share options, rendered over the story data. An
 * attachment share first downloads the story's detail URL to a fixed path under the external
 * folder, then hands it over as a FileProvider content URI. startShare logs the start and
 * remembers its label in static state, and intentCompleted or intentCancelled later logs the
 * outcome with that same label.
 */
package com.evrorex.service.util;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.SLTemplateOptionsModel;
import com.evrorex.ui.builder.module.FileDownloadAsyncTask;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;

import java.io.File;
import java.util.Map;

/**
 * Shares the current story (text through the template's share options, or a downloaded document
 * as an attachment) through a chooser, and keeps the downloaded documents that are handed to other
 * apps through the app's FileProvider (authority "<package>.updates", the one UpdateService uses).
 */
public class ShareHelper {
	public static final String FILE_PROVIDER_SUFFIX = ".updates";
	private static final String DOWNLOADS = "downloads/";
	/**
	 * Static and shared by all instances: the completed or cancelled event always carries the
	 * label of the most recent share, whichever instance started it.
	 */
	private static String lastShared = "";

	private BaseActivity baseActivity;
	private Modules module;
	private boolean shareModule;

	/**
	 * @param shareModule true shares the module itself (its title and feed URL) rather than the
	 *            current story
	 */
	public ShareHelper(BaseActivity baseActivity, Modules module, boolean shareModule) {
		this.baseActivity = baseActivity;
		// A null module falls back to the session's current module.
		this.module = module != null ? module : Session.getInstance().getCurrentModule();
		this.shareModule = shareModule;
	}

	/**
	 * Text share: subject and body from the template's shareAndroidSubject / shareAndroidBody and
	 * shareLink, rendered with the story's data; the story's title and web URL when they are not set.
	 */
	public void doShare() {
		FeedStoryModel story = shareModule ? null : Session.getInstance().getCurrentStory();
		String subject;
		String body;
		// With no story (or when sharing the module), the tab title becomes the subject and the
		// feed URL the body. If there is no module either, nothing is shared.
		if (story == null) {
			if (module == null) {
				return;
			}
			subject = module.getTabTitle();
			body = module.getFeedUrl();
		} else {
			Map<String, Object> data = story.getData();
			SLTemplateOptionsModel options = getOptions();
			// Missing options leave subject, body and link as "", so every fallback below applies.
			subject = options != null ? render(options.getShareAndroidSubject(), data) : "";
			body = options != null ? render(options.getShareAndroidBody(), data) : "";
			String link = options != null ? render(options.getShareLink(), data) : "";
			if (ConvertHelper.isEmpty(subject)) {
				subject = story.getTitle();
			}
			if (ConvertHelper.isEmpty(link)) {
				link = story.getDetailWebUrl();
			}
			if (ConvertHelper.isEmpty(body)) {
				body = subject;
			}
			if (!ConvertHelper.isEmpty(link) && (body == null || !body.contains(link))) {
				body = ConvertHelper.isEmpty(body) ? link : body + "\n" + link;
			}
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		startShare(baseActivity, intent, subject);
	}

	/**
	 * Downloads the story's document (its detail web URL) and shares the file as an attachment.
	 */
	public void doShareAttachment(final BaseActivity baseActivity, Modules module, final FeedStoryModel story, final String extension) {
		// A story without a detail URL shares nothing.
		if (story == null || ConvertHelper.isEmpty(story.getDetailWebUrl())) {
			return;
		}
		final String url = story.getDetailWebUrl();
		new FileDownloadAsyncTask(baseActivity, url, extension, new OnEndProgressCallBackListener() {
			public void onProgressEnd() {
				String path = getDownloadedPath(baseActivity, url, extension);
				// The file is checked again after the download; nothing is shared if it is missing
				// or empty.
				if (fileExistsAndCurrent(path)) {
					Uri uri = getFileProviderPath(baseActivity, url, extension);
					// substring(1) drops the dot, so ".pdf" is looked up as "pdf". An unknown
					// extension gives null and falls back to octet-stream.
					String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(normalizeExtension(extension).substring(1));
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType(mimeType != null ? mimeType : "application/octet-stream");
					intent.putExtra(Intent.EXTRA_SUBJECT, story.getTitle());
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					// The read-grant flag covers URIs in the intent's data and clip data, so the
					// stream URI is also placed in the clip data.
					intent.setClipData(ClipData.newUri(baseActivity.getContentResolver(), "", uri));
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startShare(baseActivity, intent, story.getTitle());
				}
			}
		}).execute();
	}

	private static void startShare(BaseActivity baseActivity, Intent intent, String label) {
		// A null label is stored as "" so the later analytics events get a non-null value.
		lastShared = label != null ? label : "";
		AnalyticsHelper.logEvent(baseActivity, AnalyticsHelper.AnalyticEventCategory.Share, AnalyticsHelper.AnalyticEventAction.Initiated, lastShared);
		baseActivity.startActivityForResult(Intent.createChooser(intent, "Send using"), BaseActivity.IntentRequestCode.ShareArticle);
	}

	private SLTemplateOptionsModel getOptions() {
		if (module == null) {
			return null;
		}
		// The template is looked up by the module's template id; a missing template gives null
		// options.
		SLTemplateModel template = Session.getInstance().getConfig().getTemplates().get(module.getTemplateId());
		return template != null ? template.getOptions() : null;
	}

	private static String render(String template, Map<String, Object> data) {
		// An empty template gives "" without calling the parser.
		if (ConvertHelper.isEmpty(template)) {
			return "";
		}
		return TemplateParser.getInstance().parse(template, data);
	}

	/**
	 * For example, "pdf" becomes ".pdf", ".pdf" stays as it is, and null or empty becomes ".dat".
	 */
	private static String normalizeExtension(String extension) {
		if (ConvertHelper.isEmpty(extension)) {
			return ".dat";
		}
		return extension.startsWith(".") ? extension : "." + extension;
	}

	public static void intentCompleted(BaseActivity baseActivity) {
		AnalyticsHelper.logEvent(baseActivity, AnalyticsHelper.AnalyticEventCategory.Share, "Completed", lastShared);
	}

	public static void intentCancelled(BaseActivity baseActivity) {
		AnalyticsHelper.logEvent(baseActivity, AnalyticsHelper.AnalyticEventCategory.Share, "Cancelled", lastShared);
	}

	/**
	 * Where a document is kept: cache:// and support:// URLs name a file of the external folder,
	 * any other URL is downloaded to downloads/<md5 of the URL><extension> there.
	 */
	public static String getDownloadedPath(Context context, String url, String extension) {
		if (url.startsWith("cache://") || url.startsWith("support://")) {
			String docPath = url.replace("cache://", "").replace("support://", "");
			if (docPath.contains("?")) {
				docPath = docPath.substring(0, docPath.indexOf("?"));
			}
			return IOHelper.getExternalDirectory() + docPath;
		}
		// The same URL and extension always give the same file name, so a later share finds the
		// earlier download.
		return IOHelper.getExternalDirectory() + DOWNLOADS + IOHelper.md5(url) + normalizeExtension(extension);
	}

	public static boolean fileExistsAndCurrent(String path) {
		if (path == null) {
			return false;
		}
		File file = new File(path);
		// "Current" means only a regular file with more than zero bytes; its age is not checked.
		return file.isFile() && file.length() > 0;
	}

	/**
	 * The content URI other apps can read the downloaded document through.
	 */
	public static Uri getFileProviderPath(Context context, String url, String extension) {
		File file = new File(getDownloadedPath(context, url, extension));
		// The authority must match a FileProvider declared by the app, and the file must lie under
		// one of its configured paths, or getUriForFile throws IllegalArgumentException.
		return FileProvider.getUriForFile(context, context.getPackageName() + FILE_PROVIDER_SUFFIX, file);
	}
}
