/*
 * Stand-in for Google Play services (play-services-base is AndroidX-based and not usable with this
 * support-library app). Only the members the app calls.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
