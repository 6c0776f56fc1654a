/*
 * Records a fixed number of camera frames as JPEG files. framesLeft is the whole recording state:
 * above zero means recording. startRecording sets it and creates a fresh folder named after the
 * start time. Each loaded page draws the web view to a bitmap on the UI thread, and saveFrame
 * writes it and counts down. The state listener is told on start, on stop and when the count
 * reaches zero. The counters are guarded by this object's lock, and the listener is called while
 * that lock is held.
 */
package com.evrorex.ui.builder.module.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.webkit.WebView;

import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.framework.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records camera frames: while recording, each loaded frame of the camera's web view is saved as
 * a JPEG under <external>/camera/<start time>/, until the asked number of frames is reached.
 */
public class ResourceLoader implements CameraWebViewClient.OnResourceLoaded {

	/**
	 * Told when recording starts and when it stops.
	 */
	public interface OnRecordingStateChange {
		void recordingStateChange(boolean isRecording);
	}

	private int framesLeft;
	/**
	 * Frame numbers start at 1 for each recording.
	 */
	private int frameNumber;
	private File recordingDir;
	private OnRecordingStateChange onRecordingStateChange;

	public ResourceLoader() {

	}

	public synchronized boolean isRecording() {
		return framesLeft > 0;
	}

	public synchronized void startRecording(int frames) {
		// Asking for 0 or fewer frames leaves recording off, and the listener is told false.
		framesLeft = frames;
		frameNumber = 0;
		String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
		// Each start gets its own folder, for example camera/20240101-120000 in the style of the
		// pattern above, so earlier recordings are not overwritten.
		recordingDir = new File(IOHelper.getExternalDirectory() + "camera/" + stamp);
		recordingDir.mkdirs();
		notifyState(framesLeft > 0);
	}

	public synchronized void stopRecording() {
		// The listener is told only when a recording was actually stopped.
		boolean wasRecording = framesLeft > 0;
		framesLeft = 0;
		if (wasRecording) {
			notifyState(false);
		}
	}

	public synchronized void setOnRecordingStateChange(OnRecordingStateChange onRecordingStateChange) {
		this.onRecordingStateChange = onRecordingStateChange;
	}

	private void notifyState(boolean recording) {
		if (onRecordingStateChange != null) {
			onRecordingStateChange.recordingStateChange(recording);
		}
	}

	/**
	 * Saves the web view's current frame when recording; the view is drawn on the UI thread.
	 */
	@Override
	public void loaded(final BaseActivity baseActivity, final WebView webView, String url) throws Exception {
		// This check is only an early exit. saveFrame checks again under the lock, because
		// recording may stop before the UI runnable runs.
		if (!isRecording()) {
			return;
		}
		baseActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A view that has not been laid out has no size to draw. The frame is skipped and
				// not counted.
				if (webView.getWidth() <= 0 || webView.getHeight() <= 0) {
					return;
				}
				Bitmap frame = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
				webView.draw(new Canvas(frame));
				saveFrame(frame);
				// The bitmap is freed right after it is written, since one is made for every
				// frame.
				frame.recycle();
			}
		});
	}

	synchronized File saveFrame(Bitmap frame) {
		if (framesLeft <= 0) {
			return null;
		}
		// Names are zero-padded to four digits (frame-0001.jpg), so they sort in order up to 9999.
		File file = new File(recordingDir, String.format(Locale.US, "frame-%04d.jpg", ++frameNumber));
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Frames are written as JPEG at quality 90.
			frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException ex) {
			Log.e("ResourceLoader", ex.getMessage(), ex);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignore) {
				}
			}
		}
		// The count goes down even when writing failed, so a failed frame still uses up one of the
		// frames asked for.
		framesLeft--;
		if (framesLeft == 0) {
			notifyState(false);
		}
		return file;
	}
}
