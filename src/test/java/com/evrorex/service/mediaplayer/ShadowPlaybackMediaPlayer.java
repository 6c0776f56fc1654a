package com.evrorex.service.mediaplayer;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Robolectric's player answers getPlaybackParams with null, where a device's player gives its
 * params, and a device's player starts when a paused one is given a non-zero speed; registered for
 * all tests (robolectric.properties), since the app's player is static.
 */
@Implements(MediaPlayer.class)
public class ShadowPlaybackMediaPlayer extends ShadowMediaPlayer {

	private PlaybackParams params = new PlaybackParams();

	@Implementation
	protected PlaybackParams getPlaybackParams() {
		return params;
	}

	@Implementation
	protected void setPlaybackParams(PlaybackParams params) {
		this.params = params;
		if (params.getSpeed() != 0f && getState() == State.PAUSED) {
			setState(State.STARTED);
		}
	}
}
