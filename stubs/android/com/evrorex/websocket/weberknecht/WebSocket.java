/*
 * Stand-in for the WebSocket class of the weberknecht library, which the tree does not hold.
 * WebSocketClient only keeps a field of this type (its socket methods are stubs), so only the
 * connection state is here.
 */
package com.evrorex.websocket.weberknecht;

public class WebSocket {

	private boolean connected;

	public void connect() throws WebSocketException {
		// Only sets the flag here, with no network connection or handshake.
		connected = true;
	}

	public void close() throws WebSocketException {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}
}
