/*
 * Builds and shows the dialog in one chain; the OK label comes from ConfigHelper.localize, and its
 * null listener means a tap only dismisses.
 */
package com.evrorex.ui.helper;

import android.app.AlertDialog;

import com.evrorex.ui.framework.BaseActivity;

/**
 * Simple message dialogs.
 */
public class AlertBuilder {

	/**
	 * Shows message with an OK button.
	 */
	public static void messageBox(BaseActivity baseActivity, String message) {
		new AlertDialog.Builder(baseActivity)
				.setMessage(message)
				.setPositiveButton(ConfigHelper.localize("button_ok_message"), null)
				.show();
	}
}
