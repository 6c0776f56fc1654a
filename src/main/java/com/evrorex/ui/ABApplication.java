/*
 * Keeps process-wide state in static fields and gives screens one place to reach orientation,
 * screen size, module paddings and audio. onCreate stores the instance and passes itself to
 * Session as its context; the static getters that read resources rely on that having run. Story
 * audio calls pass straight to MediaPlaybackController, while interface cues get throwaway players
 * of their own.
 */
package com.evrorex.ui;

import android.app.Application;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.mediaplayer.MediaPlaybackController;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;

/**
 * The app's process: hands its context to Session at start and holds the state that outlives a
 * screen (the home activity, the launch interstitial flag, the link waiting for the home screen).
 */
public class ABApplication extends Application {

	/**
	 * Set in onCreate; isLandscape, isPortrait and getScreenSize read it, so they need the
	 * application to be created first.
	 */
	private static ABApplication instance;
	private static BaseActivity mainActivity;
	private static boolean showInterstitial = false;
	/**
	 * Starts empty rather than null.
	 */
	private static String pendingLink = "";

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		Session.getInstance().setApplicationContext(this);
	}

	public static ABApplication getInstance() {
		return instance;
	}

	public static BaseActivity getMainActivity() {
		return mainActivity;
	}

	/** The home activity registers itself here when it is created. */
	public static void setMainActivity(BaseActivity activity) {
		mainActivity = activity;
	}

	public static boolean isShowInterstitial() {
		return showInterstitial;
	}

	public static void setShowInterstitial(boolean show) {
		showInterstitial = show;
	}

	public static String getPendingLink() {
		return pendingLink;
	}

	public static void setPendingLink(String link) {
		pendingLink = link;
	}

	public static boolean isLandscape() {
		return instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isPortrait() {
		return instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * The diagonal of the screen in inches.
	 */
	public static double getScreenSize() {
		DisplayMetrics metrics = instance.getResources().getDisplayMetrics();
		// Pixels over dots per inch on each axis, then the hypotenuse: 1080 x 1920 pixels at 420
		// dpi give about 2.57 by 4.57 inches, a 5.24 inch diagonal.
		double width = metrics.widthPixels / metrics.xdpi;
		double height = metrics.heightPixels / metrics.ydpi;
		return Math.sqrt(width * width + height * height);
	}

	/**
	 * The side paddings of a module's content on wide screens, from its genericDictionary
	 * "leftPadding" and "rightPadding": x is the left one, y the right one.
	 */
	public static Point getPaddings(Modules module) {
		int left = 0;
		int right = 0;
		if (module != null && module.getGenericDictionary() != null) {
			// Concatenation turns any stored value, number or string, into text for stringToInt
			// with fallback 0; the Point serves as a pair, not a position.
			left = ConvertHelper.stringToInt("" + module.getGenericDictionary().get("leftPadding"), 0);
			right = ConvertHelper.stringToInt("" + module.getGenericDictionary().get("rightPadding"), 0);
		}
		return new Point(left, right);
	}

	/**
	 * Plays a short interface sound (cue such as "UI_MENU_BACK") from the package-audio waves,
	 * looked up by its name or its name plus ".wav"; an unknown cue plays nothing.
	 */
	public void playContextMedia(String cue) {
		// The bare cue name is tried before the name with ".wav".
		String path = ImageStatic.getInstance().getStaticWave(cue);
		if (path == null) {
			path = ImageStatic.getInstance().getStaticWave(cue + ".wav");
		}
		if (path == null) {
			return;
		}
		try {
			// Each cue gets its own player, released by its completion listener, so cues may
			// overlap with each other and with story audio. prepare() blocks the calling thread
			// while the file is read.
			MediaPlayer cuePlayer = new MediaPlayer();
			cuePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			cuePlayer.setDataSource(path);
			cuePlayer.prepare();
			cuePlayer.start();
		} catch (Exception ex) {
			Log.e("playContextMedia", "Cannot play " + cue + ": " + ex.getMessage());
		}
	}

	/** True while the story audio player is playing. */
	public boolean isMediaPlaying() {
		return MediaPlaybackController.getMediaState() == MediaPlaybackController.MediaState.PLAYING;
	}

	public void pauseMedia() {
		MediaPlaybackController.pause();
	}

	/** Plays the url, or resumes it when it is the one loaded; pauses when playing. */
	public void playPauseMedia(String url) {
		MediaPlaybackController.togglePlayPause(url);
	}

	public void stopMedia() {
		MediaPlaybackController.stopPlayback();
	}

	/**
	 * Sets the one listener told of each change of the player's state (with the player); the
	 * last resumed screen's listener replaces the earlier one.
	 */
	public void addMediaPlaybackListener(MediaPlayer.OnCompletionListener listener) {
		MediaPlaybackController.setStateListener(listener);
	}

	/** Keeps the home screen from sleeping while audio plays. */
	public void updateSleepFunction(boolean playing) {
		// Does nothing until a home activity has registered.
		if (mainActivity != null) {
			if (playing) {
				mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}
}
