/*
 * Maps the config's settings object as plain stored fields with no logic. Structured fields
 * default to empty collections or new objects, and every other field defaults to null. Consumers
 * read the switches, identifiers and colours through the getters and must supply their own
 * fallback when a value is absent.
 */
package com.evrorex.service.config.transfer;

import com.evrorex.service.util.CompactMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The config's "settings" object: app-wide switches, colours ("#rrggbb" strings) and the free-form
 * genericDictionary and extraSettings.
 */
public class Settings implements Serializable {

	/**
	 * Fixed at 1, so serialized settings stay readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty; the setter stores null as given.
	 */
	private List<SplashScreens> splashScreens = new ArrayList<SplashScreens>();
	/**
	 * The Boolean wrappers in this class are null when the config leaves the key out, which
	 * differs from false. Unboxing a null one into a boolean throws NullPointerException, so
	 * callers must check for null first.
	 */
	private Boolean requiresAuth;
	/**
	 * Both free-form maps are typed as CompactMap rather than Map, so a replacement passed to
	 * their setters must be a CompactMap too.
	 */
	private CompactMap<String, Object> genericDictionary = new CompactMap<String, Object>();
	private CompactMap<String, Object> extraSettings = new CompactMap<String, Object>();
	/**
	 * A default instance, so getAuthActionSettings returns null only after the setter is given
	 * null.
	 */
	private AuthActionSettings authActionSettings = new AuthActionSettings();
	/**
	 * Looking up an id that has no button set returns null, as the Map contract says; the default
	 * map is empty.
	 */
	private Map<String, ButtonSet> buttonSettings = new CompactMap<String, ButtonSet>();
	private Boolean authEnabled;
	private Boolean enableGlobalBackground;
	private Boolean androidHideTabTitle;
	private Boolean disablePurgingAuthFormOnLogout;
	private String authPasscode;
	/**
	 * Identifiers are kept as strings, and no format is checked here.
	 */
	private String appCode;
	private String appId;
	private String externalAppId;
	/**
	 * Colours for the logo bar, tab bar and heading, each paired with its text colour. Each is
	 * null when the config leaves it out, so callers need a fallback.
	 */
	private String logoBarColor;
	private String logoBarTextColor;
	private String tabBarColor;
	private String tabBarTextColor;
	private String headingColor;
	private String headingTextColor;
	/**
	 * Shell colours come in pairs of fill and text colour: normal, selected and tab.
	 */
	private String shellBackgroundColor;
	private String shellSelectedBackgroundColor;
	private String shellTextColor;
	private String shellSelectedTextColor;
	private String shellTabColor;
	private String shellTabTextColor;

	public List<SplashScreens> getSplashScreens() {
		return splashScreens;
	}

	public void setSplashScreens(List<SplashScreens> splashScreens) {
		this.splashScreens = splashScreens;
	}

	public Boolean getRequiresAuth() {
		return requiresAuth;
	}

	public void setRequiresAuth(Boolean requiresAuth) {
		this.requiresAuth = requiresAuth;
	}

	public CompactMap<String, Object> getGenericDictionary() {
		return genericDictionary;
	}

	public void setGenericDictionary(CompactMap<String, Object> genericDictionary) {
		this.genericDictionary = genericDictionary;
	}

	public CompactMap<String, Object> getExtraSettings() {
		return extraSettings;
	}

	public void setExtraSettings(CompactMap<String, Object> extraSettings) {
		this.extraSettings = extraSettings;
	}

	public AuthActionSettings getAuthActionSettings() {
		return authActionSettings;
	}

	public void setAuthActionSettings(AuthActionSettings authActionSettings) {
		this.authActionSettings = authActionSettings;
	}

	public Map<String, ButtonSet> getButtonSettings() {
		return buttonSettings;
	}

	public void setButtonSettings(Map<String, ButtonSet> buttonSettings) {
		this.buttonSettings = buttonSettings;
	}

	public Boolean getAuthEnabled() {
		return authEnabled;
	}

	public void setAuthEnabled(Boolean authEnabled) {
		this.authEnabled = authEnabled;
	}

	/**
	 * Unlike the other Boolean getters, this one uses the is prefix while still returning a
	 * wrapper, so it can return null.
	 */
	public Boolean isEnableGlobalBackground() {
		return enableGlobalBackground;
	}

	public void setEnableGlobalBackground(Boolean enableGlobalBackground) {
		this.enableGlobalBackground = enableGlobalBackground;
	}

	public Boolean getAndroidHideTabTitle() {
		return androidHideTabTitle;
	}

	public void setAndroidHideTabTitle(Boolean androidHideTabTitle) {
		this.androidHideTabTitle = androidHideTabTitle;
	}

	public Boolean getDisablePurgingAuthFormOnLogout() {
		return disablePurgingAuthFormOnLogout;
	}

	public void setDisablePurgingAuthFormOnLogout(Boolean disablePurgingAuthFormOnLogout) {
		this.disablePurgingAuthFormOnLogout = disablePurgingAuthFormOnLogout;
	}

	public String getAuthPasscode() {
		return authPasscode;
	}

	public void setAuthPasscode(String authPasscode) {
		this.authPasscode = authPasscode;
	}

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getExternalAppId() {
		return externalAppId;
	}

	public void setExternalAppId(String externalAppId) {
		this.externalAppId = externalAppId;
	}

	public String getLogoBarColor() {
		return logoBarColor;
	}

	public void setLogoBarColor(String logoBarColor) {
		this.logoBarColor = logoBarColor;
	}

	public String getLogoBarTextColor() {
		return logoBarTextColor;
	}

	public void setLogoBarTextColor(String logoBarTextColor) {
		this.logoBarTextColor = logoBarTextColor;
	}

	public String getTabBarColor() {
		return tabBarColor;
	}

	public void setTabBarColor(String tabBarColor) {
		this.tabBarColor = tabBarColor;
	}

	public String getTabBarTextColor() {
		return tabBarTextColor;
	}

	public void setTabBarTextColor(String tabBarTextColor) {
		this.tabBarTextColor = tabBarTextColor;
	}

	public String getHeadingColor() {
		return headingColor;
	}

	public void setHeadingColor(String headingColor) {
		this.headingColor = headingColor;
	}

	public String getHeadingTextColor() {
		return headingTextColor;
	}

	public void setHeadingTextColor(String headingTextColor) {
		this.headingTextColor = headingTextColor;
	}

	public String getShellBackgroundColor() {
		return shellBackgroundColor;
	}

	public void setShellBackgroundColor(String shellBackgroundColor) {
		this.shellBackgroundColor = shellBackgroundColor;
	}

	public String getShellSelectedBackgroundColor() {
		return shellSelectedBackgroundColor;
	}

	public void setShellSelectedBackgroundColor(String shellSelectedBackgroundColor) {
		this.shellSelectedBackgroundColor = shellSelectedBackgroundColor;
	}

	public String getShellTextColor() {
		return shellTextColor;
	}

	public void setShellTextColor(String shellTextColor) {
		this.shellTextColor = shellTextColor;
	}

	public String getShellSelectedTextColor() {
		return shellSelectedTextColor;
	}

	public void setShellSelectedTextColor(String shellSelectedTextColor) {
		this.shellSelectedTextColor = shellSelectedTextColor;
	}

	public String getShellTabColor() {
		return shellTabColor;
	}

	public void setShellTabColor(String shellTabColor) {
		this.shellTabColor = shellTabColor;
	}

	public String getShellTabTextColor() {
		return shellTabTextColor;
	}

	public void setShellTabTextColor(String shellTabTextColor) {
		this.shellTabTextColor = shellTabTextColor;
	}
}
