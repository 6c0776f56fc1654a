/*
 * Connects Firebase Cloud Messaging to the app's push server and its notifications. The static
 * register and unregister methods and onNewToken each pass a token to ServerUtilities on a new
 * thread. Each call uses the session's application context, the GCMIntentService sender id and the
 * platform constant. An incoming message is checked against the push setting. Its alert text and
 * link then go both to an in-app display and to a system notification.
 */
package com.evrorex;

import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.framework.Session;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class ABFirebaseMessagingService extends FirebaseMessagingService {

    public static void registerPushToken() {
        // A new thread per call keeps the token lookup and the server call off the caller's
        // thread. Nothing orders these threads, so overlapping register and unregister calls may
        // reach the server in either order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = FirebaseInstanceId.getInstance().getToken();
                ServerUtilities.register(Session.getInstance().getApplicationContext(), GCMIntentService.SENDER_ID, token, GCMIntentService.ANDROID);
            }
        }).start();
    }

    public static void unregisterPushToken() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = FirebaseInstanceId.getInstance().getToken();
                ServerUtilities.unregister(Session.getInstance().getApplicationContext(), GCMIntentService.SENDER_ID, token, GCMIntentService.ANDROID);
            }
        }).start();
    }

    /**
     * A new token replaces the registered one on the push server.
     */
    @Override
    public void onNewToken(final String token) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServerUtilities.register(Session.getInstance().getApplicationContext(), GCMIntentService.SENDER_ID, token, GCMIntentService.ANDROID);
            }
        }).start();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Push defaults to enabled, so messages are dropped only when the setting has been turned
        // off (the settings switch writes "true" or "false").
        if ("false".equalsIgnoreCase(IOHelper.getSharedPreferences("com.evrorex.settings.enable_disable_push", "true")))
            return;

        Map<String, String> data = remoteMessage.getData();
        // The alert falls back to the gcm_message string and the link falls back to an empty
        // string. A key that is present wins, even when its value is null.
        String alert = getString(R.string.gcm_message);
        if (data.containsKey("alert"))
            alert = data.get("alert");
        String link = "";
        if (data.containsKey("link"))
            link = data.get("link");

        CommonUtilities.displayMessage(getApplicationContext(), alert, link);
        CommonUtilities.generateNotification(getApplicationContext(), alert, link);
    }
}
