/*
 * Stand-in for Google Play services (play-services-base; see ConnectionResult). A result that is ready
 * at once and handed to the callback when it is set.
 */
package com.google.android.gms.common.api;

public class PendingResult<R> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public void setResultCallback(ResultCallback<? super R> callback) {
		// Calls back at once and synchronously, while the real PendingResult delivers the result
		// when it is ready.
		callback.onResult(result);
	}
}
