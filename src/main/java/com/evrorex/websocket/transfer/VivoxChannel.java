/*
 * An immutable value: every field is final and set once by the constructor, with getters only. Its
 * server, user name and password match the first three arguments of VivoxHelper.join.
 */
package com.evrorex.websocket.transfer;

/**
 * One voice chat channel: its address and the account (server, user name, password) that joins
 * it.
 */
public class VivoxChannel {

	private final String channelUrl;
	private final String title;
	private final String server;
	private final String userName;
	private final String password;

	public VivoxChannel(String channelUrl, String title, String server, String userName, String password) {
		this.channelUrl = channelUrl;
		this.title = title;
		this.server = server;
		this.userName = userName;
		this.password = password;
	}

	public String getChannelUrl() {
		return channelUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getServer() {
		return server;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
