/*
 * Shows a video on a detail screen in two steps: routeTo puts the URL into a detail request, and
 * build later reads it back from the request. build stops the application's other media, shows the
 * video layout, and only then calls play. play looks up the views of that layout, wires the
 * loading and error status, and hands the URI to the Vitamio VideoView.
 */
package com.evrorex.ui.builder.module;

import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;

import com.evrorex.ABConstants;
import com.evrorex.R;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.CompactMap;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.VideoView;

/**
 * Plays a video full screen. routeTo sends a request that carries the video URL as the extra
 * "videoUri"; RequestProcessor and ModuleBuilder then call build, which plays it.
 */
public class VideoDetailBuilder {

	private static VideoDetailBuilder instance = new VideoDetailBuilder();

	private VideoDetailBuilder() {

	}

	public static VideoDetailBuilder getInstance() {
		return instance;
	}

	/**
	 * Requests the video screen for the given module and video URL.
	 */
	public void routeTo(BaseActivity baseActivity, Modules module, String videoUrl) {
		CompactMap<String, String> extras = new CompactMap<String, String>();
		// The URL travels as an extra of the request under ABConstants.VIDEO_URI, which build
		// reads back through requestInfo.getVideoUri().
		extras.put(ABConstants.VIDEO_URI, videoUrl);
		// The detail location is what makes RequestProcessor come back to build, not a list
		// screen.
		RequestInfo requestInfo = new RequestInfo(module, SLNavigationLocation.detail, extras);
		RequestProcessor.getInstance().request(baseActivity, requestInfo);
	}

	/**
	 * Shows the video layout, as a detail screen where the action bar is holo, and starts the
	 * request's video; other media stops first.
	 */
	public void build(final BaseActivity baseActivity, RequestInfo requestInfo) throws ABSystemException {
		// The URI is read into a final local so the Runnable below can use it after build has
		// returned.
		final String videoUri = requestInfo.getVideoUri();
		((ABApplication) baseActivity.getApplication()).stopMedia();

		// play finds its views with findViewById, so it relies on R.layout.video_detail being in
		// place when this Runnable runs.
		ActionBarBuilder.getInstance().showDetailLayout(baseActivity, requestInfo, R.layout.video_detail, new Runnable() {
			@Override
			public void run() {
				play(baseActivity, videoUri);
			}
		});
	}

	/**
	 * Starts the video in the video layout shown.
	 */
	void play(BaseActivity baseActivity, final String videoUri) {
		final VideoView videoView = (VideoView) baseActivity.findViewById(R.id.videoview);
		final TextView status = (TextView) baseActivity.findViewById(R.id.video_status);
		// The status stays visible until the player reports prepared or error.
		status.setText("Loading...");
		status.setVisibility(View.VISIBLE);

		videoView.setMediaController(new MediaController(baseActivity));
		// Playback starts only once the player is prepared; the status is hidden at that moment.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				status.setVisibility(View.GONE);
				videoView.start();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
				Log.e("VideoDetailBuilder", "Cannot play " + videoUri + " (" + what + "," + extra + ")");
				status.setText("This video cannot be played.");
				status.setVisibility(View.VISIBLE);
				// Returning true reports the error as handled by this listener, which leaves the
				// message on screen.
				return true;
			}
		});
		// Both listeners are set before the URI, so they are in place for the callbacks of this
		// load.
		videoView.setVideoURI(Uri.parse(videoUri));
		videoView.requestFocus();
	}
}
