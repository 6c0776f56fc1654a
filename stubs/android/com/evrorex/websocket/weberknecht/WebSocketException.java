/*
 * Stand-in for the weberknecht library's checked WebSocketException (WebSocketClient.closeSocket
 * declares it).
 */
package com.evrorex.websocket.weberknecht;

public class WebSocketException extends Exception {

	private static final long serialVersionUID = 1L;

	public WebSocketException(String message) {
		super(message);
	}
}
