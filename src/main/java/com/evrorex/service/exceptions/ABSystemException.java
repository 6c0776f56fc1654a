package com.evrorex.service.exceptions;

/**
 * A failure of the app's own services (config, packages, feeds) that callers report to the user.
 */
public class ABSystemException extends Exception {

	private static final long serialVersionUID = 1L;

	public ABSystemException(String message) {
		super(message);
	}

	public ABSystemException(String message, Throwable cause) {
		super(message, cause);
	}
}
