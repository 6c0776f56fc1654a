/*
 * displayMessage shows a message as a toast on the main thread. generateNotification first creates
 * the channel on Android O and later. It then posts a notification whose tap starts
 * HandleNotificationService with the link as the "link" extra. The message's hash code is both the
 * notification id and the PendingIntent request code, so a repeat of the same text reuses both.
 */
package com.evrorex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

/**
 * Shows push messages: in the app as a short message, and in the status bar as a notification
 * whose tap opens the app on the message's link (HandleNotificationService).
 */
public final class CommonUtilities {
	private static final String TAG = "CommonUtilities";
	public static final String CHANNEL_ID = "messages";

	private CommonUtilities() {
	}

	/**
	 * Shows the message in the app; callable from any thread.
	 */
	public static void displayMessage(final Context context, final String message, final String link) {
		Log.i(TAG, message);
		// Null or blank messages are only logged; nothing is shown.
		if (context == null || message == null || message.trim().length() == 0) {
			return;
		}
		// Toast needs a thread with a looper, so the work is posted to the main looper whatever
		// thread calls this.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Posts a notification with the message; messages with the same text replace each other.
	 */
	public static void generateNotification(Context context, String message, String link) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist from API 26 on; creating a channel id that already exists does not add a
		// second channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		// message must be non-null here; equal texts give equal ids, and different texts can
		// rarely share one.
		int id = message.hashCode();
		Intent tap = new Intent(context, HandleNotificationService.class);
		tap.putExtra("link", link == null ? "" : link);
		// FLAG_UPDATE_CURRENT lets a repeat with the same request code replace the stored link
		// extra; FLAG_IMMUTABLE, available from API 23, stops receivers from altering the intent.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent pendingIntent = PendingIntent.getService(context, id, tap, flags);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
		notificationManager.notify(id, builder.build());
	}
}
