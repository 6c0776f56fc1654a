/*
 * Builds a sign-in, registration or password-reset form at runtime from the config's auth actions
 * and posts it. onCreate picks the mode from the "authmode" request extra, defaulting to login;
 * showMode rebuilds the whole screen for a mode and is called again by the links to the other
 * modes, so switching needs no new activity. submit disables the button and hands the values to
 * AuthAsyncTask; showLoginPrompt re-enables it after a failure.
 */
package com.evrorex.ui.auth;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.AuthAction;
import com.evrorex.service.config.transfer.AuthFieldSettings;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.util.AuthAsyncTask;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ConfigHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The sign-in screen (action "<appId>.authActivity"). The extra "requestInfo" names the mode
 * ("login", "registration", "forgotPassword") and the action to run after a successful sign-in.
 * The form is built from the config's auth action of that mode; it is sent by AuthAsyncTask and
 * the answer is handled by BaseActivity.loginOrRegister.
 */
public class AuthActivity extends BaseActivity {

	private AuthAction authAction;
	private List<EditText> inputs = new ArrayList<EditText>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth_activity);
		String mode = AuthHelper.AUTH_MODE_LOGIN;
		if (getIntent() != null && getIntent().getExtras() != null) {
			RequestInfo requestInfo = (RequestInfo) getIntent().getExtras().getSerializable("requestInfo");
			if (requestInfo != null && requestInfo.getExtras() != null && !ConvertHelper.isEmpty(requestInfo.getExtras().get("authmode"))) {
				mode = requestInfo.getExtras().get("authmode");
			}
		}
		showMode(mode);
	}

	/**
	 * Builds the form of the given mode. A mode the config does not name closes the screen.
	 */
	public void showMode(String mode) {
		Settings settings = Session.getInstance().getConfig().getSettings();
		// A missing auth section or an unknown mode leaves authAction null and closes the screen,
		// which also clears the auth-shown flag through finish.
		authAction = settings.getAuthActionSettings() == null ? null : settings.getAuthActionSettings().getAuthActions().get(mode);
		if (authAction == null) {
			finish();
			return;
		}
		setAuthMode(mode);

		((TextView) findViewById(R.id.auth_title)).setText(ConfigHelper.localize(authAction.getTitle()));
		((TextView) findViewById(R.id.auth_message)).setText(ConfigHelper.localize(authAction.getMessage()));
		ImageView background = (ImageView) findViewById(R.id.auth_background);
		Bitmap bitmap = ConvertHelper.isEmpty(authAction.getBackgroundImage()) ? null
				: ImageStatic.getInstance().getImage(authAction.getBackgroundImage().replace("cache://", "").replace("support://", ""), this);
		background.setImageBitmap(bitmap);

		LinearLayout fields = (LinearLayout) findViewById(R.id.auth_fields);
		// Old inputs are removed first so switching modes never keeps fields of the previous form.
		fields.removeAllViews();
		inputs.clear();
		for (AuthFieldSettings field : authAction.getFields()) {
			EditText input = new EditText(this);
			input.setHint(ConfigHelper.localize(field.getTitle()));
			if ("password".equalsIgnoreCase(field.getType())) {
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			} else if ("email".equalsIgnoreCase(field.getType())) {
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			} else {
				input.setInputType(InputType.TYPE_CLASS_TEXT);
			}
			// A hidden field keeps its text and is still sent on submit.
			if ("hidden".equalsIgnoreCase(field.getType())) {
				input.setVisibility(View.GONE);
			}
			// A remembered value wins over the config default only when it decrypts to non-empty
			// text.
			String remembered = field.isRemember() ? AuthHelper.decryptDefaultAuthValue(field) : "";
			input.setText(ConvertHelper.isEmpty(remembered) ? field.getValue() : remembered);
			// The field settings travel on the view's tag so submit can read the form name and
			// remember flag.
			input.setTag(field);
			fields.addView(input);
			inputs.add(input);
		}

		Button submit = (Button) findViewById(R.id.auth_submit);
		// Without a title the button shows the localized "alert_ok" text.
		submit.setText(ConfigHelper.localize(ConvertHelper.isEmpty(authAction.getTitle()) ? "alert_ok" : authAction.getTitle()));
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		bindModeLink(R.id.auth_register, AuthHelper.AUTH_MODE_REGISTER, mode);
		bindModeLink(R.id.auth_forgot_password, AuthHelper.AUTH_MODE_FORGOT_PASSWORD, mode);
		bindModeLink(R.id.auth_login, AuthHelper.AUTH_MODE_LOGIN, mode);
		submit.setEnabled(true);
	}

	private void bindModeLink(int id, final String linkMode, String currentMode) {
		Button link = (Button) findViewById(id);
		// getAuthActionSettings is non-null here because showMode returns earlier when it is null.
		AuthAction linked = Session.getInstance().getConfig().getSettings().getAuthActionSettings().getAuthActions().get(linkMode);
		// The link to the current mode, or to a mode the config lacks, is hidden.
		if (linked == null || linkMode.equals(currentMode)) {
			link.setVisibility(View.GONE);
		} else {
			link.setVisibility(View.VISIBLE);
			link.setText(ConfigHelper.localize(linked.getTitle()));
			link.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMode(linkMode);
				}
			});
		}
	}

	/**
	 * Sends the form: remembered fields are stored first, then AuthAsyncTask posts the values
	 * under their form names.
	 */
	public void submit() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (EditText input : inputs) {
			AuthFieldSettings field = (AuthFieldSettings) input.getTag();
			String value = input.getText().toString();
			if (field.isRemember()) {
				// Remembered values are stored before the request, so they are kept even if
				// sign-in fails.
				AuthHelper.encryptDefaultAuthValue(field.getFormName(), value);
			}
			params.add(new BasicNameValuePair(field.getFormName(), value));
		}
		// The button stays off until showLoginPrompt or a new showMode turns it on, blocking a
		// second send.
		findViewById(R.id.auth_submit).setEnabled(false);
		new AuthAsyncTask(this, authAction, params, BaseActivity.TAG_LOGIN_REGISTER).execute();
	}

	/**
	 * Shows the form again, ready for input (after a failed sign-in).
	 */
	public void showLoginPrompt() {
		findViewById(R.id.auth_submit).setEnabled(true);
		for (EditText input : inputs) {
			// Only inputs typed as passwords are cleared; other fields keep their text for the
			// retry.
			if (input.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
				input.setText("");
			}
		}
	}

	@Override
	public void finish() {
		AuthHelper.setAuthShown(false);
		super.finish();
	}
}
