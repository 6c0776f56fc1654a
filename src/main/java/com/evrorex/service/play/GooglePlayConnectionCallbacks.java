/*
 * Receives Google API client connection callbacks and writes only a debug log line under one tag
 * when the client connects or its connection is suspended; the owning helper passed in is kept in
 * a field.
 */
package com.evrorex.service.play;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

class GooglePlayConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
    final GooglePlayHelper playHelper;

    GooglePlayConnectionCallbacks(GooglePlayHelper parent) {
        playHelper = parent;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("ConnectionCallbacks", "Connected.");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d("ConnectionCallbacks", "Disconnected.");
    }
}
