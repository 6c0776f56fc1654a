package com.evrorex;

import com.evrorex.iCamViewer.R;
import com.evrorex.service.util.PreferenceUtils;
import com.evrorex.ui.framework.AppContext;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class ABFirebaseMessagingService extends FirebaseMessagingService {

    public static void registerPushToken() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the calling thread because fetching the token and registering it may
                // block; the method returns before registration finishes.
                String token = FirebaseInstanceId.getInstance().c();
                DeviceRegistrar.register(AppContext.getInstance().getContext(), "YOUR_GCM_SENDER_ID", token, "android");
            }
        }).start();
    }

    public static void unregisterPushToken() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Unregisters the current token from a background thread; any failure stays on
                // that thread and never reaches the caller.
                String token = FirebaseInstanceId.getInstance().c();
                DeviceRegistrar.unregister(AppContext.getInstance().getContext(), "YOUR_GCM_SENDER_ID", token, "android");
            }
        }).start();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Push defaults to enabled, so messages are dropped only when the setting has been turned
        // off.
        if (PreferenceUtils.getBoolean("com.evrorex.settings.enable_disable_push", true) == false)
            return;

        Map<String, String> data = remoteMessage.getData();
        // Falls back to the bundled message text when the payload has no alert; a present but null
        // alert would make hashCode below throw.
        String alert = getString(R.string.gcm_message);
        if (data.containsKey("alert"))
            alert = data.get("alert");
        String link = "";
        if (data.containsKey("link"))
            link = data.get("link");

        NotificationHelper.recordNotification(getApplicationContext(), alert, link);
        // The notification id comes from the alert text, so two messages with the same text
        // replace each other rather than stacking.
        NotificationHelper.showNotification(getApplicationContext(), alert, link, alert.hashCode());
    }
}
