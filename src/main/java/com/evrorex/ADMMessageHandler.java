/*
 * Handles Amazon Device Messaging callbacks for push notifications. An incoming message's "alert"
 * and "link" extras are shown both in the app and as a system notification, but only when the
 * alert text is not blank. On registration the id is sent to the backend through ServerUtilities
 * on a background task and then saved to shared preferences. On unregistration the backend is told
 * on the calling thread, and readRegistrationId reads back the saved id.
 */
package com.evrorex;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.ui.framework.Session;

public class ADMMessageHandler extends ADMMessageHandlerBase {
	private static final String TAG = "ADMMessageHandler";
	private static final String ADM_REGISTRATION_ID = "ADM_REGISTRATION_ID";

	public static final String SENDER_ID = "YOUR_ADM_CLIENT_ID";
	public static final String AMAZON = "amazon";

	public ADMMessageHandler() {
		this(ADMMessageHandler.class.getName());
	}

	public ADMMessageHandler(String className) {
		super(className);
	}

	@Override
	protected void onMessage(final Intent intent) {
		Log.i(TAG, "Received message");

		// Both default to empty, but getStringExtra can still return null when the extra exists
		// with a non-String value, which is why the check below tests for null before trimming.
		String alertMessage = "";
		String appLink = "";
		if (intent.hasExtra("alert"))
			alertMessage = intent.getStringExtra("alert");

		if (intent.hasExtra("link"))
			appLink = intent.getStringExtra("link");

		if (alertMessage != null && alertMessage.trim().length() > 0) {
			final Context context = Session.getInstance().getApplicationContext();

			CommonUtilities.displayMessage(context, alertMessage, appLink);
			CommonUtilities.generateNotification(context, alertMessage, appLink);
		}
	}

	@Override
	protected void onRegistered(final String registrationId) {
		Log.i(TAG, "ADMMessageHandler:onRegistered");
		final Context context = Session.getInstance().getApplicationContext();

		Log.i(TAG, "Device registered: regId = " + registrationId);
		// ServerUtilities.register does network calls and sleeps between retries, so it runs in
		// doInBackground; its boolean result is ignored and the id is saved either way.
		new InlineAsyncTask() {
			@Override
			protected void onPostExecute(Object result) {
			}

			@Override
			protected Object doInBackground(Void... params) {
				ServerUtilities.register(context, SENDER_ID, registrationId, AMAZON);
				saveRegistrationId(registrationId);
				return registrationId;
			}
		}.execute();
	}

	@Override
	protected void onRegistrationError(final String errorId) {
		Log.e(TAG, "SampleADMMessageHandler:onRegistrationError " + errorId);
	}

	@Override
	protected void onUnregistered(final String registrationId) {
		Log.i(TAG, "Device unregistered");
		final Context context = Session.getInstance().getApplicationContext();

		CommonUtilities.displayMessage(context, getString(R.string.gcm_unregistered), "");
		// Unlike registration, this call runs directly on the callback's thread, with a single
		// attempt and no retries.
		ServerUtilities.unregister(context, SENDER_ID, registrationId, AMAZON);
	}

	public static void saveRegistrationId(String registrationId) {
		IOHelper.writeSharedPreferences(ADM_REGISTRATION_ID, registrationId);
	}

	public static String readRegistrationId() {
		// null is passed as the default, so the result is null when no id has been saved yet.
		return IOHelper.getSharedPreferences(ADM_REGISTRATION_ID, null);
	}

}
