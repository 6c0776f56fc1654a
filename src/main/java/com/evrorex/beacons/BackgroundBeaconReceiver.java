/*
 * Starts BackgroundBeaconService for any broadcast it receives, whatever the action. Any failure
 * is logged instead of rethrown, so the receiver never crashes the app.
 */
package com.evrorex.beacons;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BackgroundBeaconReceiver extends BroadcastReceiver {
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Intent backgroundService = new Intent(context, BackgroundBeaconService.class);
            // If the service is already running, startService still calls its onStartCommand,
            // which restarts scanning.
            context.startService(backgroundService);
        } catch (RuntimeException ex) {
            // e.g. a background service start refused on API 26+
            Log.e("BackgroundBeaconReceiver", "Cannot start beacon scanning: " + ex.getMessage());
        } catch (Exception ex) {
            Log.e("BackgroundBeaconReceiver", "Expirenced a terrible error " + ex.getMessage());
        }
    }
}
