/*
 * Builds implicit intents whose action is the configured app id followed by a fixed suffix, so an
 * app id of a.b gives the action "a.b.mapActivity" from getMapActivity. The app id is read from
 * ConfigService on every call, and each call returns a new Intent.
 */
package com.evrorex.ui.framework;

import android.content.Intent;

import com.evrorex.service.config.ConfigService;

public class IntentFactory {

	public static Intent getDefaultIntent() {
		final String appId = ConfigService.getAppId();

		return new Intent(appId + ".evroRexDefault");
	}
	
	public static Intent getWebViewIntent() {
		final String appId = ConfigService.getAppId();

		return new Intent(appId + ".webPageActivity");
	}
	
	public static Intent getMapActivity() {
		final String appId = ConfigService.getAppId();

		return new Intent(appId + ".mapActivity");
	}
	
	public static Intent getNotepadActivity() {
		final String appId = ConfigService.getAppId();

		return new Intent(appId + ".notepadActivity");
	}

	public static Intent getAuthActivity() {
		final String appId = ConfigService.getAppId();

		return new Intent(appId + ".authActivity");
	}
	
	public static Intent getIntroActivity() {
		final String appId = ConfigService.getAppId();

		return new Intent(appId + ".introActivity");
	}

}
