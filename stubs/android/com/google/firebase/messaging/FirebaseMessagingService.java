/*
 * Stand-in for Firebase Cloud Messaging's service (firebase-messaging is AndroidX-based and needs
 * the Firebase app; not usable with this app's support library). A message is delivered by
 * starting the service with an intent whose string extras are the data payload; an intent with
 * the extra "token" reports a new registration token instead.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public abstract class FirebaseMessagingService extends Service {
	public static final String EXTRA_TOKEN = "token";

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	public void onNewToken(String token) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle extras = intent == null ? null : intent.getExtras();
		if (extras != null && extras.containsKey(EXTRA_TOKEN)) {
			onNewToken(extras.getString(EXTRA_TOKEN));
		} else if (extras != null) {
			Map<String, String> data = new HashMap<String, String>();
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				if (value != null) {
					data.put(key, value.toString());
				}
			}
			// Runs on the main thread, as onStartCommand does, while the real service calls
			// onMessageReceived on a background thread.
			onMessageReceived(new RemoteMessage(data));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
