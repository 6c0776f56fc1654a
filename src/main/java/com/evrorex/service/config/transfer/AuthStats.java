/*
 * Maps the JSON answer of the sign-in and registration calls, with defaults so that a sparse
 * answer still reads as a failure with empty texts.
 */
package com.evrorex.service.config.transfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The answer of a sign-in or registration call: success flag, token, comma-separated roles,
 * a message and the server's error lists. Errors and both lists are never null.
 */
public class AuthStats implements Serializable {
	private static final long serialVersionUID = -2281536046153227412L;
	/**
	 * False by default, so an answer without a success field counts as failed.
	 */
	private boolean success = false;
	/**
	 * The strings start empty, but their setters store what they get, null included; only the
	 * error setters replace null.
	 */
	private String token = "";
	private String roles = "";
	private String message = "";
	private AuthErrors errors = new AuthErrors();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getRoles() {
		return roles;
	}

	public void setRoles(String roles) {
		this.roles = roles;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public AuthErrors getErrors() {
		return errors;
	}

	public void setErrors(AuthErrors errors) {
		// A null errors object, as from a JSON null, is swapped for an empty one.
		this.errors = errors == null ? new AuthErrors() : errors;
	}

	/**
	 * General error messages, and the errors about the user's fields.
	 */
	public static class AuthErrors implements Serializable {
		private static final long serialVersionUID = 6411720937751830270L;
		private List<String> messages = new ArrayList<String>();
		private List<String> user = new ArrayList<String>();

		public List<String> getMessages() {
			return messages;
		}

		public void setMessages(List<String> messages) {
			// Same null guard as setErrors: a null list becomes a new empty list, so callers can
			// iterate without a check.
			this.messages = messages == null ? new ArrayList<String>() : messages;
		}

		public List<String> getUser() {
			return user;
		}

		public void setUser(List<String> user) {
			this.user = user == null ? new ArrayList<String>() : user;
		}
	}
}
