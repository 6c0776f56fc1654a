/*
 * Stand-in for Vitamio's io.vov.vitamio.MediaPlayer: a view of Android's own
 * android.media.MediaPlayer with Vitamio's listener types. Only the members the app calls.
 */
package io.vov.vitamio;

public class MediaPlayer {

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayer mp, int percent);
	}

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	private final android.media.MediaPlayer player;
	private boolean buffering;

	public MediaPlayer(android.media.MediaPlayer player) {
		this.player = player;
	}

	public void setBuffering(boolean buffering) {
		this.buffering = buffering;
	}

	/** True while the stream has not buffered to the end (less than 100 %). */
	public boolean isBuffering() {
		return buffering;
	}

	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}
}
