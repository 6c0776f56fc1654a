package com.evrorex.service.mediaplayer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.IBinder;

import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.NotificationHelper;
import com.evrorex.ui.playbackBar.PlaybackBarController;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * All state is static and shared; the service instance only hosts the foreground notification.
 */
public class MediaPlaybackController extends Service {
    //Current media state.
    private static MediaState mediaState = MediaState.STOPPED;

    //Currently playing URL.
    private static String currentUrl;

    //State of the media .
    public enum MediaState {
        PLAYING, PAUSED, STOPPED
    }

    //State of audio speed.
    public enum SpeedState {
        NORMAL, FAST
    }

    //Stories currently being played by player.
    private static ArrayList<FeedStoryModel> stories;

    //Playlist of story identifiers.
    private static ArrayList<String> playlistIds;

    //Actual audio player instance.
    private static MediaPlayer player = new MediaPlayer();

    //This instance of the media player.
    private static MediaPlaybackController instance;

    //Current position in the playlist.
    private static int currentIndex = -1;

    //True from prepareAsync until the player is prepared; start is only valid after that.
    private static boolean preparing = false;

    //Speed state of audio, always starts normal.
    private static SpeedState speedState = SpeedState.NORMAL;

    //Title used when no playlist is active.
    private static String fallbackTitle = "";

    //Static function to set index is necessary.
    private static void syncIndex() {
        //If playlist exists and currentIndex hasn't been set and find it.
        if (hasPlaylist() && currentIndex == -1) {
            //Sync current index right now.
            currentIndex = findCurrentIndex();
        }
    }

    //If playlist is set get users spot in playlist.
    private static int findCurrentIndex() {
        //Start at first slot.
        int idx = 0;
        //Track if you found the current URL.
        boolean found = false;

        //Loop over the playlist.
        for (String id : playlistIds) {
            //If the url is the same as current url.
            if (id.equals(currentUrl)) {
                //set found as true and break.
                found = true;
                // Compares identifiers to currentUrl, so playlist ids must be the same strings
                // passed as URLs.
                break;
            }
            //Move onto the next spot in the playlist.
            idx++;
        }

        //If you found currentUrl return idx else -1.
        return found ? idx : -1;
    }

    //Grab the instance of the MediaPlaybackController.
    public static MediaPlaybackController getInstance() {
        //If the instance hasn't been created create instance.
        if (instance == null) {
            //Set the instance as a new Media playback controller.
            instance = new MediaPlaybackController();
        }
        //Return instance.
        return instance;
    }

    //Set the new stories.
    private static void setStories(ArrayList<FeedStoryModel> newStories) {
        //Set static stories to the newStories.
        stories = newStories;
        //Set currentIndex to -1 to signify needing to resync index.
        currentIndex = -1;
        //Reset the playlistIds to new list.
        playlistIds = new ArrayList<>();

        //Loop each new story.
        for (FeedStoryModel story : stories) {
            //Add the story's audio link to the playlist; the entries are played as URLs.
            Object link = story.getData() != null ? story.getData().get("link") : null;
            if (link instanceof java.util.Map) {
                link = ((java.util.Map) link).get("value");
            }
            playlistIds.add(link != null ? link.toString() : story.getIdentifier());
        }
    }

    //Check if playlist is active.
    public static boolean hasPlaylist() {
        //Return if playlistIds is not null.
        return playlistIds != null;
    }

    //Set playlist with the stories to be added and currentUrl.
    public static void playPlaylist(ArrayList<FeedStoryModel> newStories, String url) {
        //setStories() will set up the playlistIds
        setStories(newStories);
        //play currentURL.
        playSource(url);
    }

    //Static function handle playing of audio.
    public static void playSource(String url) {
        //If no url set return else if url is not currently playing handle play.
        if (url == null || url.equals(currentUrl) || url.trim().length() <= 0) {
            //Resume current audio.
            play();
        } else { //start a new audio player.
            //Prepare MediaPlayer to handle new audio.
            prepareSource(url);
        }
    }

    //Public way to handle going back.
    public static boolean playPrevious() {
        //Sync index to ensure accuracy.
        syncIndex();
        //If there is a playlist and not at beginning.
        if (hasPlaylist() && currentIndex - 1 >= 0) {
            //Move to the previous spot on the playlist.
            currentIndex--;
            //Begin audio.
            playSource(playlistIds.get(currentIndex));
            //Return true no error.
            return true;
        } else {
            //remind user they are at the beginning with a toast.
            NotificationHelper.shortToast("At beginning of playlist");
            //Return false, error.
            return false;
        }
    }

    //Actual method to reset the MediaPlayer and play new source.
    private static void prepareSource(String url) {
        // Determine media player is playing.
        if (player.isPlaying()) {
            //If so stop section.
            player.stop();
        }

        //Reset the audio player.
        player.reset();
        preparing = false;
        //Set looping to false.
        player.setLooping(false);

        // The URL is decoded before use, so an encoded URL plays while currentUrl keeps the
        // encoded form for comparison.
        try {//Try and set the data source section.
            //Set the DataSource as the audio to play.
            player.setDataSource(URLDecoder.decode(url, "UTF-8"));
        } catch (IOException ex) {//Probably not a real url was given for audio.
            //Create new audio player to eliminate a crash, with the same listeners.
            player = new MediaPlayer();
            attachListeners();
            return;
        }

        //OS stream type for audio playback.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        //Prepare the media player async.
        player.prepareAsync();
        preparing = true;
        //Set currentUrl.
        currentUrl = url;
        //Sync index to make sure all indexes are matching up.
        syncIndex();
        //Alert user stuff is happening.
        NotificationHelper.shortToast("Buffering...");
    }

    //Set the onPreparedListener to play audio on buffered,
    // has to have if to be handled async.
    private static MediaPlayer.OnPreparedListener onPrepared = new MediaPlayer.OnPreparedListener() {
        // Plays as soon as preparation finishes, whatever the user did meanwhile.
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            preparing = false;
            //call static method for player to handle it.
            play();
            //Alert user stuff is happening.
            NotificationHelper.shortToast("Playing audio...");
        }
    };

    //Set the onComplete Listener.
    private static MediaPlayer.OnCompletionListener onComplete = new MediaPlayer.OnCompletionListener() {
        // At the end of a playlist, or with none, playNext fails and playback stops.
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            //If there is another item in the playlist go to it.
            if (!playNext()) {
                //Else stop audio player.
                stopPlayback();
            }
        }
    };

    //Set the onError listener.
    private static MediaPlayer.OnErrorListener onError = new MediaPlayer.OnErrorListener() {
        // Returning false makes MediaPlayer also call the completion listener, which may then
        // advance the playlist.
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int code, int extra) {
            //If there is no playlist stop playback.
            if (!hasPlaylist()) {
                //Call explicit stop.
                stopPlayback();
            }
            //Return false.
            return false;
        }
    };

    //Listener told of every change of the media state (ABApplication.addMediaPlaybackListener).
    private static MediaPlayer.OnCompletionListener stateListener;

    //Attach the listeners to the player.
    static {
        attachListeners();
    }

    private static void attachListeners() {
        player.setOnErrorListener(onError);
        player.setOnPreparedListener(onPrepared);
        player.setOnCompletionListener(onComplete);
    }

    //Set the one listener told of state changes; a later one replaces it.
    public static void setStateListener(MediaPlayer.OnCompletionListener listener) {
        stateListener = listener;
    }

    //Refresh the playback bar and tell the state listener.
    private static void stateChanged() {
        PlaybackBarController.refreshButtons();
        if (stateListener != null) {
            stateListener.onCompletion(player);
        }
    }

    //Return the current speed state.
    public static SpeedState getSpeedState() {
        return speedState;
    }

    //Handle public forward movement in playlist.
    public static boolean playNext() {
        //Sync index to ensure everything is matching up on both sides.
        syncIndex();
        //If it is a playlist and it has room for an additional item.
        if (hasPlaylist() && currentIndex + 1 < playlistIds.size()) {
            //Index the index marker.
            currentIndex++;
            //Play the new source.
            playSource(playlistIds.get(currentIndex));
            //Return true no error.
            return true;
        } else {
            //Alert user that they are at the end of playlist.
            NotificationHelper.shortToast("At end of playlist");
            //Return false error.
            return false;
        }
    }

    //Return the current story title if a playlist is active, else the fallback title.
    public static String getTitle2() {
        //Sync index, since a playlist started with the loaded URL has not matched it yet.
        syncIndex();
        //If stories exists, playlist are available and the current URL is in it.
        if (hasPlaylist() && !stories.isEmpty() && currentIndex >= 0) {
            //Return the title.
            return stories.get(currentIndex).getTitle();
        } else {
            //Return the fallback title.
            return fallbackTitle;
        }
    }

    //Toggle the audio playing state of the audio.
    public static void togglePlayPause(String url) {
        //If a player is playing.
        if (player.isPlaying()) {
            //Call pause method.
            pause();
        } else {
            //Start playing a valid source.
            playSource(url);
        }
    }

    //Handle Apps speed state.
    private static void applySpeed() {
        //Check if device supports faster playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Setting params on a player not yet prepared throws IllegalStateException; play calls
            // this again after start.
            try {
                //Create playback variable to set play speed.
                PlaybackParams playbackParams = player.getPlaybackParams();
                //If speedstate is normal
                float speedModifier = speedState == SpeedState.NORMAL ? 1f : 1.5f;
                //Faster playback.
                playbackParams.setSpeed(speedModifier);
                //Apply speed.
                player.setPlaybackParams(playbackParams);
            } catch (IllegalStateException ignore) {
                //Player is not in a state that accepts playback params; ignore.
            }
        } else {
            //Play audio at 1x.
            speedState = SpeedState.NORMAL;
            //Alert user that they don;t support faster audio.
            NotificationHelper.shortToast("Your device doesn't support faster playback");
        }
    }

    //Public way to toggle and validate speed.
    public static void toggleSpeed() {
        //Flip the current Speed State.
        speedState = speedState == SpeedState.NORMAL ? SpeedState.FAST : SpeedState.NORMAL;
        //Call apply to actually alter the speed on phone according to speedState change; a non-zero
        //speed starts a paused player, so while not playing, play applies it.
        if (mediaState == MediaState.PLAYING) {
            applySpeed();
        }
        //Refresh the buttons in the playbackBar.
        PlaybackBarController.refreshButtons();
    }
    //Return the current mediaState.
    public static MediaState getMediaState() {
        return mediaState;
    }
    //Public way to handle pause.
    public static void pause() {
        //If nothing is loaded, stop.
        if (currentUrl == null) {
            // With nothing loaded, pause falls back to a full stop and reset.
            stopPlayback();
            return;
        }
        if (player.isPlaying()) {
            //Call media player's pause method.
            player.pause();
        }
        //Set the state as paused.
        mediaState = MediaState.PAUSED;
        //Refresh the buttons in playbackBar.
        stateChanged();
    }

    //Public way to handle play.
    public static void play() {
        //If nothing is loaded, stop.
        if( currentUrl == null ) {
            stopPlayback();
            return;
        }
        // State becomes PLAYING even if the player is still preparing; start only runs on a
        // prepared player, and onPrepared starts one that is still preparing.
        if (!preparing && !player.isPlaying()) {
            //Start player.
            player.start();
        }
        //State as playing.
        mediaState = MediaState.PLAYING;
        //Refresh the buttons in playbackBar.
        stateChanged();
        //Reset the state to match the button that is seen.
        applySpeed();
        //call create foreground service to allow for background processes.
        startPlaybackService();
    }

    //Handle actually stopping playback.
    public static void stopPlayback() {
        //If Mediaplayer is playing.
        if (player.isPlaying()) {
            //Stop it in its tracks.
            player.stop();
        }
        //Call reset.
        player.reset();
        preparing = false;
        //State is stopped playing.
        mediaState = MediaState.STOPPED;
        //Refresh the buttons in the playbackBar.
        stateChanged();
        //Reset the currentUrl, playlist, stories, title, and currentIndex.
        currentUrl = null;
        // Clearing playlistIds ends playlist mode for hasPlaylist and the notification.
        playlistIds = null;
        stories = null;
        fallbackTitle = "";
        currentIndex = -1;
        //Remove the notification and end the service, if the system has created it.
        if (instance != null) {
            new MediaNotification(instance);
            instance.stopForeground(true);
            instance.stopSelf();
        }
    }

    //Handle destruction of MPC.
    @Override
    protected void finalize() throws Throwable {
        //Only the live instance owns the shared playback; one that getInstance or an earlier
        //service left behind is replaced and must not stop it.
        if (instance == this) {
            //Call stopPlayback.
            stopPlayback();
            //Call killing of foreground service.
            stopSelf();
        }
        //Call to super.finalize to complete tasks.
        super.finalize();
    }

    //Singleton. No ability to bind
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service is only started, never bound.
        return null;
    }

    //Create Service.
    @Override
    public void onCreate() {
        //Start super.onCreate.
        super.onCreate();
        //Set the instance as the created service.
        instance = this;
    }

    /**
     * A null intent, which a system restart can pass, throws on getIntExtra.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Check for an action given by notification.
        if (intent.getIntExtra("action", -1) != -1) {
            //Get the action.
            int notifAction = intent.getIntExtra("action", -1);

            //Handle pause/play and stop playback.
            if (notifAction == MediaNotification.ACTIONS.PAUSE.id) {
                pause();
            }

            if (notifAction == MediaNotification.ACTIONS.PLAY.id) {
                play();
            }

            if (notifAction == MediaNotification.ACTIONS.STOP.id) {
                stopPlayback();
            }

            if (notifAction == MediaNotification.ACTIONS.NEXT.id) {
                playNext();
            }

            if (notifAction == MediaNotification.ACTIONS.REWIND.id) {
                playPrevious();
            }
        }

        // call startForeground with the posted notification, or leave the foreground when none.
        MediaNotification mediaNotification = new MediaNotification(this);
        if (mediaNotification.getPosted() != null) {
            startForeground(MediaNotification.NOTIFICATION_ID, mediaNotification.getPosted());
        } else {
            stopForeground(true);
        }
        //Do not restart the service if it gets killed.
        return Service.START_NOT_STICKY;
    }

    //Called on task removal from Recents.
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        //Stop playback.
        stopPlayback();
    }

    //Start Foreground Service.
    public static void startPlaybackService() {
        //Context required to play background audio.
        Context context = Session.getInstance().getApplicationContext();
        //Start the foreground service context application context.
        context.getApplicationContext()
                .startService(new Intent(context, MediaPlaybackController.class));
    }
}
