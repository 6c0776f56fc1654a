/*
 * Stand-in for Amazon Device Messaging's handler base class (the ADM SDK is not served). Only the
 * members the app uses. The intent the service is started with is handed to one callback: extra
 * "registration_id" -> onRegistered, "unregistered" -> onUnregistered, "error" ->
 * onRegistrationError, anything else -> onMessage (the extras are the message payload).
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";

	public ADMMessageHandlerBase(String className) {
		super(className);
	}

	protected abstract void onMessage(Intent intent);

	protected abstract void onRegistrationError(String errorId);

	protected abstract void onRegistered(String registrationId);

	protected abstract void onUnregistered(String registrationId);

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		if (intent.hasExtra(EXTRA_REGISTRATION_ID)) {
			onRegistered(intent.getStringExtra(EXTRA_REGISTRATION_ID));
		} else if (intent.hasExtra(EXTRA_UNREGISTERED)) {
			onUnregistered(intent.getStringExtra(EXTRA_UNREGISTERED));
		} else if (intent.hasExtra(EXTRA_ERROR)) {
			onRegistrationError(intent.getStringExtra(EXTRA_ERROR));
		} else {
			onMessage(intent);
		}
	}
}
