/*
 * An eagerly created singleton owning the one VoiceClient, so all state about the current channel
 * lives in that client and the query methods only ask it.
 */
package com.evrorex.ui.helper;

import android.util.Log;

import com.evrorex.voice.VoiceClient;

/**
 * Joins and leaves voice chat channels through the voice client; one channel at a time.
 */
public class VivoxHelper {

	private static VivoxHelper instance = new VivoxHelper();

	private final VoiceClient voiceClient = new VoiceClient();

	private VivoxHelper() {

	}

	public static VivoxHelper getInstance() {
		return instance;
	}

	/**
	 * Signs in with the channel's account and joins the channel, leaving any other one first.
	 */
	public boolean join(String server, String userName, String password, String channel) {
		// Signing out first drops any earlier channel before the new sign-in.
		quit();
		if (!voiceClient.login(server, userName, password)) {
			Log.e("VivoxHelper", "Voice sign-in refused for " + userName);
			return false;
		}
		if (!voiceClient.join(channel)) {
			// A refused join signs out again before returning false.
			voiceClient.logout();
			return false;
		}
		return true;
	}

	public boolean isInChat() {
		return voiceClient.isInChannel();
	}

	public String getChannel() {
		return voiceClient.getChannel();
	}

	/**
	 * Leaves the channel and signs out.
	 */
	public void quit() {
		voiceClient.logout();
	}
}
