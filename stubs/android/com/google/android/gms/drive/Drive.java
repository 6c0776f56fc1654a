/*
 * Stand-in for Google Play services Drive (the Drive Android API is withdrawn and not served). Only the
 * members the app calls; files stay in this process (DriveFolder).
 */
package com.google.android.gms.drive;

public class Drive {
	public static final DriveApi DriveApi = new DriveApi();
}
