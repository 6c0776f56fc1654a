/*
 * Routes from a launch screen either to the intro activity or to the default home activity. Each
 * route finishes the current activity before starting the next, and forwards an optional incoming
 * URI as the "INTENT_URI" extra. The "tutorial" preference records that the app has gone home at
 * least once.
 */
package com.evrorex.ui.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.IntentFactory;
import com.evrorex.ui.framework.Session;

public class HomeRouter {

	private static final String TUTORIAL = "tutorial";
	
	public static void routeToHome(final Activity activity, final Uri intentUri) {
		// Marks the tutorial as seen, so later routeToInterstitial calls go straight home. The
		// first configured module becomes current when any exist.
		IOHelper.writeSharedPreferences(TUTORIAL, "tutorial-displayed");
		if (Session.getInstance().getConfig().getModules() != null && Session.getInstance().getConfig().getModules().size() > 0) {
			Session.getInstance().setCurrentModule((Modules) Session.getInstance().getConfig().getModules().get(0));
		}
		ABApplication.setShowInterstitial(true);
		final Intent intent = IntentFactory.getDefaultIntent();
		if (intentUri != null) {
			intent.putExtra("INTENT_URI", intentUri.toString());
		}
		activity.finish();
		activity.startActivity(intent);
	}
	
	/**
	 * Shows the intro only when all of these hold: the tutorial preference is unset, the config
	 * has tutorials, the settings name a non-blank "launchTutorial" id, and findTutorial finds it.
	 * Otherwise it goes home. Unlike routeToTutorial, no "tutorial_id" extra is set here.
	 */
	public static void routeToInterstitial(final Activity activity, final Uri intentUri) {
		final String seenIt = IOHelper.getSharedPreferences(TUTORIAL, "");
		
		String tutorialId = "";
		if (Session.getInstance().getConfig().getSettings().getGenericDictionary() != null) { 
			if (Session.getInstance().getConfig().getSettings().getGenericDictionary().get("launchTutorial") != null) {
				tutorialId = (String) Session.getInstance().getConfig().getSettings().getGenericDictionary().get("launchTutorial");
			}
		}
		
		if ("".equalsIgnoreCase(seenIt) && Session.getInstance().getConfig().getTutorials() != null && (tutorialId != null && tutorialId.trim().length() > 0) && Session.getInstance().getConfig().findTutorial(tutorialId) != null) {
			ABApplication.setShowInterstitial(true);
			final Intent intent = IntentFactory.getIntroActivity();
			if (intentUri != null) {
				intent.putExtra("INTENT_URI", intentUri.toString());
			}
			activity.finish();
			activity.startActivity(intent);
		} else {
			routeToHome(activity, intentUri);
		}
	}
	
	/**
	 * Opens the intro with the given id as the "tutorial_id" extra; no URI is forwarded.
	 */
	public static void routeToTutorial(final BaseActivity activity, final String finalAction, final String tutorialId) {
		ABApplication.setShowInterstitial(true);
		final Intent intent = IntentFactory.getIntroActivity();
		intent.putExtra("tutorial_id", tutorialId);
		activity.finish();
		activity.startActivity(intent);
	}
	
}
