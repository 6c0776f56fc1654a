/*
 * Process-wide holder for voice channel state. One eagerly created instance, returned by
 * getInstance, keeps a token, the voice module, a flag for established channels, a voice info
 * action string and a map of channels keyed by string. Callers share that state through its
 * getters and setters.
 */
package com.evrorex.websocket;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.util.CompactMap;
import com.evrorex.websocket.transfer.VivoxChannel;
import com.evrorex.websocket.weberknecht.WebSocket;
import com.evrorex.websocket.weberknecht.WebSocketException;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebSocketClient {

	private static final int CONNECTION_TIMEOUT = 15000;
	private static final int SOCKET_TIMEOUT = 30000;
	private static final int NUMBER_CONNECTIONS = 10;
	
	/**
	 * Created when the class loads, so getInstance never returns null and every caller gets the
	 * same object.
	 */
	private static WebSocketClient client = new WebSocketClient();
		
	private WebSocket websocket = null;

	/**
	 * Starts as an empty string rather than null.
	 */
	private String token = "";
	
	private Modules voiceModule;

	/**
	 * Starts false and changes only through setEstablishedChannels.
	 */
	private boolean establishedChannels = false;
	
	private String voiceInfoAction = "";
	
	/**
	 * One map created with the instance; getChannelList returns this same object, so changes one
	 * caller makes are seen by every other caller.
	 */
	private CompactMap<String, VivoxChannel> channelList = new CompactMap<String, VivoxChannel>();
	
	/**
	 * Private, so the static instance is the only one.
	 */
	private WebSocketClient() {
		
	}

	public String getToken() {
		return token;
	}

	public static WebSocketClient getInstance() {
		return client;
	}
	
	public boolean isSocketEnabled() {
		return false;
	}
	
	public boolean connect(String url, List<NameValuePair> params) {
		return false;
	}
	
	private void handleMessage(String message) {
		
	}

	public void initVoice(Modules voiceModule) {
	
	}
	
	private void initSocket(String hostname) {
		
	}
			
	public void send(String text) {
		
	}
	
	public void closeSocket() throws WebSocketException {
		
	}
	
	private String getTicketUrl(String url, List<NameValuePair> params) throws ParseException, IOException {
		return "";
	}
	
	private String getTicket(String url) throws ParseException, IOException {		
		return "";
	}
	
	private DefaultHttpClient getClient() {
		return null;
	}
	
	@Override
	protected void finalize() throws Throwable {
		
	}

	public Modules getVoiceModule() {
		return voiceModule;
	}

	public CompactMap<String, VivoxChannel> getChannelList() {
		return channelList;
	}

	public boolean isEstablishedChannels() {
		return establishedChannels;
	}

	public void setEstablishedChannels(boolean channelsEstablished) {
		this.establishedChannels = channelsEstablished;
	}

	public String getVoiceInfoAction() {
		return voiceInfoAction;
	}

	public void setVoiceInfoAction(String voiceInfoAction) {
		this.voiceInfoAction = voiceInfoAction;
	}
}
