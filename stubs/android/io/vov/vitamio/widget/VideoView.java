/*
 * Stand-in for Vitamio's io.vov.vitamio.widget.VideoView: Android's own android.widget.VideoView,
 * plus setters that take Vitamio's listener types and hand on Android's player events.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends android.widget.VideoView {

	private MediaPlayer.OnPreparedListener onPreparedListener;
	private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;

	public VideoView(Context context) {
		super(context);
		init();
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		super.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(android.media.MediaPlayer mp) {
				final MediaPlayer vmp = new MediaPlayer(mp);
				mp.setOnBufferingUpdateListener(new android.media.MediaPlayer.OnBufferingUpdateListener() {
					@Override
					public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) {
						vmp.setBuffering(percent < 100);
						if (onBufferingUpdateListener != null) {
							onBufferingUpdateListener.onBufferingUpdate(vmp, percent);
						}
					}
				});
				if (onPreparedListener != null) {
					onPreparedListener.onPrepared(vmp);
				}
			}
		});
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		onPreparedListener = listener;
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
		onBufferingUpdateListener = listener;
	}

	public void setOnErrorListener(final MediaPlayer.OnErrorListener listener) {
		super.setOnErrorListener(listener == null ? null : new android.media.MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
				// Each error gets a fresh wrapper, separate from the one passed to onPrepared and
				// with buffering false, whereas Vitamio hands its listeners the view's single
				// player.
				return listener.onError(new MediaPlayer(mp), what, extra);
			}
		});
	}
}
