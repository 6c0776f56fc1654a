package com.evrorex;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends IntentService {
	private static final String TAG = "GCMIntentService";

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String GCM_URL = "https://push-api.example";
	public static final String ANDROID = "android";

	public GCMIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// An empty bundle skips every branch but still falls through to release the wake lock.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type; only regular messages
			 * are handled, all other types are ignored.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				// ignored
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				// ignored
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				Log.i(TAG, "Received message");

				// Starts from a localized default text, so a message without an "alert" extra
				// still shows a notification. The ADM handler does not do this.
				String alertMessage = getString(R.string.gcm_message);
				String appLink = "";

				if (intent.hasExtra("alert"))
					alertMessage = intent.getStringExtra("alert");
				
				
				if (intent.hasExtra("link"))
					appLink = intent.getStringExtra("link");
				
				CommonUtilities.displayMessage(getApplicationContext(), alertMessage, appLink);
				// Both the in-app message and the status-bar notification get the same text and
				// link.
				CommonUtilities.generateNotification(getApplicationContext(), alertMessage, appLink);
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		ABGCMBroadcastReceiver.completeWakefulIntent(intent);
	}
}
