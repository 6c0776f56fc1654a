/*
 * Stores one cookie's fields as a plain bean, so they can be saved and rebuilt between runs.
 */
package com.evrorex.service.config.transfer;

import java.io.Serializable;

/**
 * A cookie as kept in shared preferences between runs (CookieHelper).
 */
public class CookieInfo implements Serializable {
	/**
	 * Fixed, so a saved cookie stays readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = -4785040410347447205L;
	private String name;
	private String value;
	private String domain;
	private String path;
	/**
	 * A new object is therefore a non-secure session cookie until the setters say otherwise.
	 */
	private long expiry = 0;
	private boolean secure = false;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/** Milliseconds since the epoch; 0 for a session cookie. */
	public long getExpiry() {
		return expiry;
	}

	public void setExpiry(long expiry) {
		this.expiry = expiry;
	}

	public boolean isSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}
}
