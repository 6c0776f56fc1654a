/*
 * A plain bean of ten strings and two flags describing one device's push registration, filled by
 * setters and read by getters. Every string starts null and both flags start false until set.
 */
package com.evrorex;

import java.io.Serializable;

/**
 * The body of a push registration sent to the push server (ServerUtilities).
 */
public class DeviceRegistration implements Serializable {
	/**
	 * A fixed value keeps serialized instances readable across compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	private String appCode;
	private String appID;
	private String deviceName;
	private String deviceOS;
	private String deviceType;
	private boolean enabled;
	/**
	 * Named packageName because package is a Java keyword; the getPackage and setPackage pair
	 * still forms a bean property named package.
	 */
	private String packageName;
	private String platform;
	private String registrationID;
	private String senderID;
	private boolean sandbox;
	private String locale;

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceOS() {
		return deviceOS;
	}

	public void setDeviceOS(String deviceOS) {
		this.deviceOS = deviceOS;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	/**
	 * Boolean properties use the is prefix, giving bean properties named enabled and sandbox.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getPackage() {
		return packageName;
	}

	public void setPackage(String packageName) {
		this.packageName = packageName;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getRegistrationID() {
		return registrationID;
	}

	public void setRegistrationID(String registrationID) {
		this.registrationID = registrationID;
	}

	public String getSenderID() {
		return senderID;
	}

	public void setSenderID(String senderID) {
		this.senderID = senderID;
	}

	public boolean isSandbox() {
		return sandbox;
	}

	public void setSandbox(boolean sandbox) {
		this.sandbox = sandbox;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}
}
