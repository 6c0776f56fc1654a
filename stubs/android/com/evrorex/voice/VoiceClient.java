/*
 * Plain stand-in for the voice chat service (the tree names no voice SDK). It keeps the session
 * state of one account and one joined channel; no audio is sent or received.
 */
package com.evrorex.voice;

public class VoiceClient {

	private String server;
	private String userName;
	private String channel;

	/** Signs the account in to the voice server; a blank server or user name is refused. */
	public boolean login(String server, String userName, String password) {
		if (server == null || server.trim().length() == 0 || userName == null || userName.trim().length() == 0) {
			return false;
		}
		this.server = server;
		this.userName = userName;
		return true;
	}

	/** Joins a channel; the account must be signed in. */
	public boolean join(String channel) {
		if (userName == null || channel == null || channel.trim().length() == 0) {
			return false;
		}
		this.channel = channel;
		return true;
	}

	public void leave() {
		channel = null;
	}

	public void logout() {
		leave();
		server = null;
		userName = null;
	}

	public String getServer() {
		return server;
	}

	public String getUserName() {
		return userName;
	}

	public String getChannel() {
		return channel;
	}

	public boolean isInChannel() {
		return channel != null;
	}
}
