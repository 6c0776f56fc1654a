/*
 * Each click builds a fresh password field and dialog. Only OK runs checkPasscode; Cancel just
 * closes the dialog. checkPasscode compares the entry exactly, case-sensitive, with the configured
 * value, so a config without a passcode (null) rejects every entry. On a match the passcode is
 * stored before the role check, so it stays remembered even when the module is then refused.
 */
package com.evrorex.ui.builder.module;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.NotificationHelper;

/**
 * The local passcode gate: asks for the passcode the config sets (settings.authPasscode). The
 * right one is remembered (pref "AuthPasscode") and the module opens, unless a signed-in user lacks
 * its roles; a wrong one shows the bad-credentials message.
 */
public class FeedAuthOnClickListener implements View.OnClickListener {

	private BaseActivity baseActivity;
	private Modules module;

	public FeedAuthOnClickListener(BaseActivity baseActivity, Modules module) {
		this.baseActivity = baseActivity;
		this.module = module;
	}

	@Override
	public void onClick(View view) {
		final EditText input = new EditText(baseActivity);
		// Text input with the password variation masks the typed characters.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(baseActivity)
			.setMessage(ConfigHelper.localize("please_log_in_message"))
			.setView(input)
			.setPositiveButton(ConfigHelper.localize("alert_ok"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					checkPasscode(input.getText().toString());
				}
			})
			.setNegativeButton(ConfigHelper.localize("button_cancel_message"), null)
			.show();
	}

	public void checkPasscode(String passcode) {
		String expected = Session.getInstance().getConfig().getSettings().getAuthPasscode();
		// expected is tested first so a null configured passcode never reaches equals. An empty
		// entry matches only an identical empty configured value.
		if (expected != null && expected.equals(passcode)) {
			IOHelper.writeSharedPreferences("AuthPasscode", passcode);
			// A user who is not signed in opens the module. A signed-in user must also pass
			// isAuthorized.
			if (AuthHelper.isLoggedIn() && !AuthHelper.isAuthorized(module)) {
				NotificationHelper.longToast(ConfigHelper.localize("insufficient_access_level_message"));
			} else {
				// Opens the module through RequestProcessor, with unknown as the navigation
				// location.
				RequestProcessor.getInstance().request(baseActivity, new RequestInfo(module, SLNavigationLocation.unknown));
			}
		} else {
			NotificationHelper.longToast(ConfigHelper.localize("bad_credentials_message"));
		}
	}
}
