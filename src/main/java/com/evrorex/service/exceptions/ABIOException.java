package com.evrorex.service.exceptions;

/**
 * A failure to read or write data, locally or over the network.
 */
public class ABIOException extends ABSystemException {

	private static final long serialVersionUID = 1L;

	public ABIOException(String message) {
		super(message);
	}

	public ABIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
