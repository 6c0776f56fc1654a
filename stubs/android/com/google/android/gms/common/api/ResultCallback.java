/*
 * Stand-in for Google Play services (play-services-base; see ConnectionResult).
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
	void onResult(R result);
}
