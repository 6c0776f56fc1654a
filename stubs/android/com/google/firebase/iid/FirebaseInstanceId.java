/*
 * Stand-in for Firebase's instance id (the registration token of this install; not served for
 * this app's support library). Only the members the app calls. The token is made once per
 * process; no Firebase service is reached.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();
	/**
	 * A new token each process, whereas a real token persists across restarts.
	 */
	private final String token = UUID.randomUUID().toString();

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public String getToken() {
		return token;
	}
}
