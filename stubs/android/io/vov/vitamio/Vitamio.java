/*
 * Stand-in for the Vitamio player library (io.vov.vitamio), which no registry serves and which
 * carries native code. Playback is handed to Android's own android.media.MediaPlayer and
 * android.widget.VideoView, which need no initialisation, so the library always counts as ready.
 */
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {

	public Vitamio() {
	}

	public static boolean isInitialized(Context context) {
		return true;
	}
}
