package com.evrorex.service.mediaplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.evrorex.R;
import com.evrorex.ui.framework.IntentFactory;

import java.util.ArrayList;

/**
 * Building this object posts or cancels the media notification as a side effect; getPosted gives
 * the posted notification, which is handed to startForeground under the same id.
 */
class MediaNotification extends Notification {

    static final int NOTIFICATION_ID = "mediaControls".hashCode();
    static final String CHANNEL_ID = "media_playback_channel";

    //The notification posted by the constructor, or null when it was cancelled.
    private Notification posted;

    Notification getPosted() {
        return posted;
    }

    MediaNotification(MediaPlaybackController mpc) {
        super();

        NotificationManager notificationManager = (NotificationManager) mpc
                .getSystemService(Context.NOTIFICATION_SERVICE);

        //If no notification manager is available then exit.
        if (notificationManager == null) {
            return;
        }

        //The channel must exist before a notification is posted on API 26+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getAppName(mpc), NotificationManager.IMPORTANCE_LOW));
        }

        NotificationCompat.Builder notification = buildNotification(mpc);

        //If there is nothing to show, cancel the notification.
        if( notification == null ) {
            // Same id as notify below, so a stopped player removes the posted notification.
            notificationManager.cancel(NOTIFICATION_ID);
            return;
        }

        //Add in a home intent so the app is launched when the notification is tapped.
        Intent homeIntent = IntentFactory.getDefaultIntent();
        //Make sure intent brings back the visible screen.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        //Add in the pending intent.
        notification.setContentIntent(PendingIntent.getActivity(mpc, 0, homeIntent, PendingIntent.FLAG_IMMUTABLE));
        // Add Large Icon
        notification.setLargeIcon(BitmapFactory.decodeResource(mpc.getResources(), R.drawable.icon));
        //Add Small Icon.
        notification.setSmallIcon(android.R.drawable.ic_dialog_info);
        //Build the notification.
        Notification notificationCompat = notification.build();
        //Set notification in perpetual state of pinned.
        notificationCompat.flags |= Notification.FLAG_ONGOING_EVENT;
        //Produce the notification.
        notificationManager.notify(NOTIFICATION_ID, notificationCompat);
        posted = notificationCompat;
    }

    /**
     * Using the action's hashCode as request code keeps one PendingIntent per action; with a
     * shared code the extras of one would overwrite another. The intent is immutable (API 31+).
     */
    private static PendingIntent createActionIntent(Context context, ACTIONS action) {
        Intent i = new Intent(context, MediaPlaybackController.class);
        i.putExtra("action", action.id);
        return PendingIntent.getService(context, action.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static NotificationCompat.Builder  buildNotification(MediaPlaybackController mpc) {
        //Create new mediaNotifications with a context and channel id.
        NotificationCompat.Builder mediaNotification = new NotificationCompat.Builder(mpc, CHANNEL_ID);
        //Set the app name.
        mediaNotification.setContentText(getAppName(mpc));
        //Set the title to the current title based on playlist/fallback.
        mediaNotification.setContentTitle(MediaPlaybackController.getTitle2());
        // Checks below run in order: an action is added before the STOPPED check, which then
        // discards the whole builder. The controls show on the lock screen.
        mediaNotification.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        //Create an array to hold the indexes of actions shown in compact view.
        ArrayList<Integer> showing = new ArrayList<>();

        //If playlist play first option is to rewind.
        if (MediaPlaybackController.hasPlaylist()) {
            //Add the action to rewind.
            mediaNotification.addAction(new NotificationCompat.Action(
                    android.R.drawable.ic_media_previous, "", createActionIntent(mpc, ACTIONS.REWIND)));
            //Add to active notifications.
            showing.add(showing.size());
        }

        //If we are currently playing the play button should be pause.
        if (MediaPlaybackController.getMediaState() == MediaPlaybackController.MediaState.PLAYING) {
            // Each added action is shown in the compact view, at its own index.
            mediaNotification.addAction(new NotificationCompat.Action(
                    android.R.drawable.ic_media_pause, "", createActionIntent(mpc, ACTIONS.PAUSE)));
            showing.add(showing.size());
        }

        //If we are paused then the button should be play.
        if (MediaPlaybackController.getMediaState() == MediaPlaybackController.MediaState.PAUSED) {
            mediaNotification.addAction(new NotificationCompat.Action(
                    android.R.drawable.ic_media_play, "", createActionIntent(mpc, ACTIONS.PLAY)));
            // PLAYING and PAUSED are exclusive, so at most one of these two actions is added.
            showing.add(showing.size());
        }

        //If audio is currently stopped don't show notification.
        if (MediaPlaybackController.getMediaState() == MediaPlaybackController.MediaState.STOPPED) {
            return null;
        }

        //If it is in a playlist add a skip button.
        if (MediaPlaybackController.hasPlaylist()) {
            mediaNotification.addAction(new NotificationCompat.Action(
                    android.R.drawable.ic_media_next, "", createActionIntent(mpc, ACTIONS.NEXT)));

            showing.add(showing.size());
        }

        // Example with a playlist while playing: showing is [0, 1, 2] for rewind, pause and next.
        int[] showingArr = org.apache.commons.lang3.ArrayUtils.toPrimitive(showing.toArray(new Integer[0]));

        android.support.v4.media.app.NotificationCompat.MediaStyle mediaStyle = new android.support.v4.media.app.NotificationCompat.MediaStyle();
        mediaStyle.setShowActionsInCompactView(showingArr);

        mediaNotification.setStyle(mediaStyle);

        return mediaNotification;
    }

    private static String getAppName(Context context) {
        ApplicationInfo appInfo  = context.getApplicationInfo();
        int labelRes = appInfo.labelRes;

        // A zero labelRes means the label is stored as text rather than as a resource.
        if (labelRes == 0) {
            return appInfo.nonLocalizedLabel.toString();
        } else {
            return context.getString(labelRes);
        }
    }

    //Actions for device audio controls.
    public enum ACTIONS {
        /**
         * Ids travel as the "action" extra; -1 is taken by onStartCommand as no action, so no id
         * may be -1.
         */
        PLAY(1),
        PAUSE(2),
        NEXT(3),
        REWIND(4),
        STOP(5);

        //Id sent with the intent to identify the action.
        public final int id;

        //Constructor for ACTIONS.
        ACTIONS(int id) {
            //Set id.
            this.id = id;
        }
    }
}
