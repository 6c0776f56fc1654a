/*
 * Stand-in for Firebase Cloud Messaging's message (firebase-messaging is AndroidX-based and
 * needs the Firebase app; not usable with this app's support library). Only the members the app
 * calls: the data payload.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	private final Map<String, String> data;

	public RemoteMessage(Map<String, String> data) {
		this.data = data == null ? new HashMap<String, String>() : data;
	}

	public Map<String, String> getData() {
		return data;
	}
}
