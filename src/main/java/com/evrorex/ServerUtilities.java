/*
 * Reports this device's push registration to the app's backend. register builds a
 * DeviceRegistration from build info, app ids, sender, platform and an optional locale, then posts
 * it to "/push/register". It retries with a growing backoff, stores any "publicDeviceId" from the
 * JSON reply in Session and sets the static serverNotified flag. unregister posts the same record
 * with enabled set to false to "/push/unregister" once. Both report progress through
 * CommonUtilities.displayMessage, and post turns every request failure into IOException so each
 * caller has one failure path.
 */
package com.evrorex;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.Localization;
import com.evrorex.service.util.HttpClientHelper;
import com.evrorex.ui.framework.Session;

import java.io.IOException;
import java.util.Random;

import org.json.JSONObject;

public final class ServerUtilities {
	private static final String TAG = "PushRegistration";
	private static final int MAX_ATTEMPTS = 5;
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final Random RANDOM = new Random();
	/**
	 * Process-wide flag that only a successful register or setServerNotified sets; unregister does
	 * not clear it.
	 */
	private static boolean serverNotified = false;

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static boolean register(final Context context, final String senderID, final String regId, final String platform) {
		boolean registered = false;
		// A null or blank id returns false before any message is shown or request is made.
		if (regId == null || regId.trim().length() == 0) {
			return false;
		}
		Log.i(TAG, "registering device (regId = " + regId + ")");
		final Context appContext = Session.getInstance().getApplicationContext();
		String serverUrl = appContext.getString(R.string.global_api_base) + "/push/register";
		final String appCode = appContext.getString(R.string.server_app_id);
		// Register with the server, retrying a few times with an increasing backoff.
		long backoff = BACKOFF_MILLI_SECONDS + RANDOM.nextInt(1000);
		// Backoff starts at 2000 ms plus 0–999 random ms and doubles after each failed attempt,
		// e.g. 2500, 5000, 10000, 20000 ms across the four sleeps, with no sleep after the fifth
		// attempt.
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			Log.d(TAG, "Attempt #" + i + " to register");
			try {
				CommonUtilities.displayMessage(context,
						context.getString(R.string.server_registering, i, MAX_ATTEMPTS), "");

				DeviceRegistration registration = new DeviceRegistration();
				registration.setAppCode(appCode);
				registration.setAppID(ConfigService.getPackageAppId());
				registration.setDeviceName(Build.MODEL);
				registration.setDeviceOS(Build.VERSION.RELEASE);
				registration.setDeviceType(Build.MANUFACTURER + " " + Build.PRODUCT);
				registration.setEnabled(true);
				registration.setPackage(Session.getInstance().getApplicationContext().getPackageName());
				registration.setPlatform(platform);
				registration.setRegistrationID(regId);
				registration.setSenderID(senderID);
				registration.setSandbox(false);

				// The locale lookup has its own catch so that a failure only leaves the locale
				// unset instead of costing a registration attempt; an empty culture is also
				// skipped.
				try {
					Localization localization = ConfigService.getInstance()
							.getLocalization(context, false, null, null);

					if (localization != null
							&& localization.getCulture() != null
							&& localization.getCulture().length() > 0)
						registration.setLocale(localization.getCulture());
				} catch (Exception ex) {
					Log.d(TAG, "Failed to register device locale");
				}

				// A failed post throws IOException, which leads to the retry branch.
				String response = post(serverUrl, registration);
				// A null or empty reply still counts as success below; only a parseable JSON reply
				// with a non-empty "publicDeviceId" updates the Session id.
				if (response != null && !response.isEmpty()) {
					try {
						JSONObject responseObject = new JSONObject(response);

						if (responseObject.has("publicDeviceId")) {
							String deviceToken = responseObject.getString("publicDeviceId");

							if (deviceToken != null && !deviceToken.isEmpty()) {
								Session.getInstance().setPushRegId(deviceToken);
							}
						}
					}
					catch (Exception ex) {
						// an unreadable response leaves the stored device id unchanged
					}
				}

				// This point is reached only after the server answered.
				serverNotified = true;
				// Returning here ends the loop on the first attempt the server answers.
				registered = true;
				String message = context.getString(R.string.server_registered);
				CommonUtilities.displayMessage(context, message, "");
				return registered;
			} catch (IOException e) {
				Log.e(TAG, "Failed to register on attempt " + i, e);
				// After the last failed attempt there is no point in sleeping, so control drops to
				// the final error message.
				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {
					Log.d(TAG, "Sleeping for " + backoff + " ms before retry");
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					// Interrupted - stop retrying.
					Log.d(TAG,
							"Thread interrupted: abort remaining retries!");
					// Restores the interrupt status for the caller and returns false without
					// showing the failure message.
					Thread.currentThread().interrupt();
					return registered;
				}
				// increase backoff exponentially
				backoff *= 2;
			}
		}
		// Reached only when all MAX_ATTEMPTS posts threw IOException.
		String message = context.getString(R.string.server_register_error, MAX_ATTEMPTS);
		CommonUtilities.displayMessage(context, message, "");
		return registered;
	}

	/**
	 * Sends a single request without retries; the reply body is ignored, and a failure is shown
	 * with the exception's message.
	 */
	static void unregister(final Context context, final String senderID, final String regId, final String platform) {
		Log.i(TAG, "unregistering device (regId = " + regId + ")");
		final Context appContext = Session.getInstance().getApplicationContext();
		String serverUrl = appContext.getString(R.string.global_api_base) + "/push/unregister";

		final String appCode = appContext.getString(R.string.server_app_id);

		try {
			
			DeviceRegistration registration = new DeviceRegistration();
			registration.setAppCode(appCode);
			registration.setAppID(ConfigService.getPackageAppId());
			registration.setDeviceName(Build.MODEL);
			registration.setDeviceOS(Build.VERSION.RELEASE);
			registration.setDeviceType(Build.MANUFACTURER + " " + Build.PRODUCT);
			registration.setEnabled(false);
			registration.setPackage(Session.getInstance().getApplicationContext().getPackageName());
			registration.setPlatform(platform);
			registration.setRegistrationID(regId);
			registration.setSenderID(senderID);
			// Sandbox is true only when the package name is exactly "com.evrorex" in any case.
			// Registration always sends false.
			registration.setSandbox("com.evrorex".equalsIgnoreCase(Session.getInstance().getApplicationContext().getPackageName()));
			
			post(serverUrl, registration);
			String message = context.getString(R.string.server_unregistered);
			CommonUtilities.displayMessage(context, message, "");
		} catch (IOException e) {
			String message = context.getString(R.string.server_unregister_error,
					e.getMessage());
			CommonUtilities.displayMessage(context, message, "");
		}
	}

	/**
	 * Issue a POST request to the server.
	 * 
	 * @param endpoint
	 *            POST address.
	 * @param request
	 *            request parameters.
	 * @return the response body.
	 * @throws IOException if the request failed.
	 */
	private static String post(String endpoint, Object request) throws IOException {
		Log.v(TAG, "Calling " + endpoint);
		String response;

		try {
			response = HttpClientHelper.getInstance().post(endpoint, request);
			Log.d("register", response);
		} catch (Exception ex) {
			Log.e("register", ex.getMessage(), ex);
			// Wrapping every exception, including runtime ones from the HTTP helper, is what lets
			// register's IOException branch drive its retries.
			throw new IOException(ex.getMessage(), ex);
		}

		return response;
	}

	/**
	 * Lets other code check whether a registration reached the server during this process.
	 */
	public static boolean isServerNotified() {
		return serverNotified;
	}
	
	/**
	 * Allows the flag to be reset so that a later check treats the server as not yet notified.
	 */
	public static void setServerNotified(boolean serverNotified) {
		ServerUtilities.serverNotified = serverNotified;
	}
}
