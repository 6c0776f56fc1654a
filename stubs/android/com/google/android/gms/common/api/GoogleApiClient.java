/*
 * Stand-in for Google Play services (play-services-base; see ConnectionResult). A client handle; the
 * app never builds one.
 */
package com.google.android.gms.common.api;

import android.os.Bundle;

public abstract class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}
}
