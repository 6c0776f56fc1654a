/*
 * Keeps one shared helper for Google Play Services work: uploading a JPEG, from a file path or a
 * bitmap, to the Drive root folder, checking that Play Services is usable on the device, and
 * storing a registration ID. Both uploads do nothing while no GoogleApiClient is held; otherwise
 * they request new Drive contents asynchronously and write the bytes inside the result callback,
 * so the upload finishes after the call returns. The registration ID lives in the app's default
 * shared preferences beside the app version code it was saved under, so storeRegistrationId and
 * getRegistrationId must agree on the same two keys.
 */
package com.evrorex.service.play;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evrorex.service.config.ConfigService;
import com.evrorex.ui.framework.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class GooglePlayHelper {
    /**
     * Created eagerly when the class loads, so the constructor's ConfigService.getAppId call runs
     * at that moment.
     */
    private static GooglePlayHelper instance = new GooglePlayHelper();
    /**
     * Read by both upload methods and passed to every Drive call; while it is null each upload
     * returns at once without any request.
     */
    private GoogleApiClient mGoogleApiClient = null;
    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code handed to the error dialog in checkPlayServices, so the host activity's
     * onActivityResult can recognise the dialog's result.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final boolean ENABLED = false;
    public static final int RESOLVE_CONNECTION_REQUEST_CODE = 1;
    //First integer available to resumeConnecting & startResolutionForResult during onActivityResult
    public static final int NEXT_AVAILABLE_REQUEST_CODE = 2;
    private boolean abandoned = false;

    /**
     * Private so that getInstance is the only way to reach the helper.
     */
    private GooglePlayHelper() {
        if (!ConfigService.getAppId().equalsIgnoreCase("ICAM3941")) {
        }
    }

    public static GooglePlayHelper getInstance() {
        return instance;
    }

    public void connect() {
    }

    public void disconnect() {
    }

    public void abandon() {
        abandoned = true;
    }

    /**
     * Copies the file at fileName into new Drive contents, creates it in the Drive root folder
     * with the given title and a JPEG MIME type, then deletes the local file.
     */
    public void uploadFile(final String fileName, final String title) {
        if (mGoogleApiClient == null) return;

        Drive.DriveApi.newDriveContents(mGoogleApiClient)
                .setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                    @Override
                    public void onResult(DriveApi.DriveContentsResult result) {
                        // A failed contents request ends the callback silently: nothing is
                        // written, nothing is logged and the local file is kept.
                        if (result.getStatus().isSuccess()) {
                            MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
                                    .setMimeType("image/jpeg")
                                    .setTitle(title)
                                    .build();

                            DriveFolder rootFolder = Drive.DriveApi.getRootFolder(mGoogleApiClient);

                            OutputStream outputStream = null;
                            try {
                                outputStream = result.getDriveContents().getOutputStream();
                                FileInputStream fis = new FileInputStream(fileName);
                                try {
                                    // Copies in 4096-byte chunks until read returns -1; a
                                    // 10000-byte file is written as 4096, 4096 and 1808 bytes
                                    // before the loop breaks.
                                    byte[] b = new byte[4096];
                                    while (true) {
                                        int i = fis.read(b);
                                        if (i >= 0) {
                                            outputStream.write(b, 0, i);
                                        } else {
                                            break;
                                        }
                                    }
                                    // The Drive file is created only after the whole local file
                                    // has been copied, so a read error skips creation.
                                    rootFolder.createFile(mGoogleApiClient, metadataChangeSet, result.getDriveContents());
                                } catch (IOException e) {
                                    Log.e("uploadFile", "Cannot upload: " + e.getMessage(), e);
                                } finally {
                                    // Runs after success and after a read error alike, so the
                                    // local file is deleted in both cases; if flush or close
                                    // throws, the error is swallowed and the delete is skipped.
                                    try {
                                        outputStream.flush();
                                        outputStream.close();
                                        new File(fileName).delete();
                                    } catch (IOException e) {
                                    }
                                }
                            } catch (FileNotFoundException e) {
                                // A missing local file lands here before the inner block starts,
                                // so no Drive file is created and nothing is deleted.
                                Log.e("uploadFile", e.getMessage(), e);
                            }
                        }
                    }
                });
    }

    /**
     * Compresses the bitmap straight into new Drive contents and creates it in the root folder
     * with the given title; no local file is read or deleted.
     */
    public void uploadFile(final Bitmap bitmap, final String title) {
        if (mGoogleApiClient == null) return;

        Drive.DriveApi.newDriveContents(mGoogleApiClient)
                .setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                    @Override
                    public void onResult(DriveApi.DriveContentsResult result) {
                        if (result.getStatus().isSuccess()) {
                            MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
                                    .setMimeType("image/jpeg")
                                    .setTitle(title)
                                    .build();

                            DriveFolder rootFolder = Drive.DriveApi.getRootFolder(mGoogleApiClient);

                            OutputStream outputStream = null;
                            try {
                                outputStream = result.getDriveContents().getOutputStream();
                                try {
                                    // Quality 100 is the highest JPEG quality; any exception from
                                    // compressing or creating the file is logged and the stream is
                                    // still flushed and closed.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                    rootFolder.createFile(mGoogleApiClient, metadataChangeSet, result.getDriveContents());
                                } catch (Exception e) {
                                    Log.e("uploadFile", "Cannot upload: " + e.getMessage(), e);
                                } finally {
                                    try {
                                        outputStream.flush();
                                        outputStream.close();
                                    } catch (IOException e) {
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("uploadFile", e.getMessage(), e);
                            }
                        }
                    }
                });
    }

    /**
     * Returns true only when Play Services reports SUCCESS; a user-recoverable error shows the
     * platform's error dialog with request code 9000 and returns false, and any other error is
     * logged and returns false.
     */
    public boolean checkPlayServices(Activity host) {
        boolean result = false;

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(host);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, host, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.e("checkPlayServices", "This device is not supported.");
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Returns an empty string when no ID is stored, when the stored ID is blank, or when it was
     * saved under another version code; an ID saved under version 12 is dropped once the app
     * reports 13.
     */
    public String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId == null || registrationId.trim().length() == 0) {
            Log.i("GooglePlay", "Registration not found.");
            return "";
        }
        // A stored registration ID is discarded once the app version changes.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i("GooglePlay", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Uses the default shared preferences of the Session's application context, not the context
     * passed to the public methods.
     */
    private SharedPreferences getGcmPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(Session.getInstance().getApplicationContext());
    }

    /**
     * Reads the versionCode of this app's own package; a NameNotFoundException is rethrown
     * unchecked, so callers get no fallback value.
     */
    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Saves the ID together with the current version code and writes them synchronously with
     * commit, so a following getRegistrationId under the same version returns regId.
     */
    public void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences();
        int appVersion = getAppVersion(context);
        Log.e("GooglePlay", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
}
