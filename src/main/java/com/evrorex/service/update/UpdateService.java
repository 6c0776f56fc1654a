/*
 * Runs on the IntentService worker thread, one intent at a time, so the download stays off the
 * main thread and two runs never write the file together. Each run overwrites the single file
 * files/updates/update.apk and exposes it through a FileProvider whose authority is the package
 * name plus ".updates".
 */
package com.evrorex.service.update;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.evrorex.service.util.IOHelper;

import java.io.File;

/**
 * Downloads the app update file named by extra "url" into the app's files and hands it to the
 * package installer.
 */
public class UpdateService extends IntentService {
	static public String URL_EXTRA = "url";
	static public final String APK_MIME_TYPE = "application/vnd.android.package-archive";

	public UpdateService() {
		super("UpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing intent or a blank URL ends the run without downloading anything.
		String url = intent == null ? null : intent.getStringExtra(URL_EXTRA);
		if (url == null || url.trim().length() == 0) {
			return;
		}
		try {
			File dir = new File(getFilesDir(), "updates");
			dir.mkdirs();
			File apk = new File(dir, "update.apk");
			IOHelper.writeBytes(apk, IOHelper.download(url, null));

			Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".updates", apk);
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(uri, APK_MIME_TYPE);
			// NEW_TASK is required to start an activity from a service context, and the read grant
			// lets the installer open the private file through the content URI.
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(install);
		} catch (Exception e) {
			// Every failure is only logged with its URL, whether it comes from the download, from
			// getUriForFile when the provider paths do not cover the updates folder, or from
			// startActivity. The caller gets no signal.
			Log.e("UpdateService", "Cannot download the update from " + url, e);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

	}
}
