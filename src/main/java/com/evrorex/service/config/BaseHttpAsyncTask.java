/*
 * Handles the progress dialog the same way as BaseAsyncTask, for tasks that return response text
 * and take no listener. onPreExecute opens a non-cancellable dialog when the message is non-empty.
 * The no-argument onPostExecute, which AsyncTask does not call on its own, closes it.
 */
package com.evrorex.service.config;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.helper.ConfigHelper;

/**
 * A background HTTP call whose result is the response text. While it runs, a progress dialog
 * shows getStatusMessage(); subclasses end it with the no-argument onPostExecute().
 */
public abstract class BaseHttpAsyncTask extends AsyncTask<Object, Integer, String> {

	private BaseActivity baseActivity;
	private ProgressDialog progressDialog;

	public BaseHttpAsyncTask(BaseActivity baseActivity) {
		this.baseActivity = baseActivity;
	}

	@Override
	protected void onPreExecute() {
		if (!ConvertHelper.isEmpty(getStatusMessage())) {
			try {
				this.progressDialog = new ProgressDialog(this.baseActivity);
				this.progressDialog.setMessage(getStatusMessage());
				this.progressDialog.setCancelable(false);
				this.progressDialog.setIndeterminate(true);
				this.progressDialog.show();
			} catch (Throwable t) {
				this.progressDialog = null;
			}
		}
	}

	/**
	 * Ends the progress dialog.
	 */
	protected void onPostExecute() {
		if (this.progressDialog != null) {
			try {
				this.progressDialog.dismiss();
			} catch (Throwable t) {
			}
			// Nulling the field makes a second call a no-op.
			this.progressDialog = null;
		}
	}

	public BaseActivity getBaseActivity() {
		return baseActivity;
	}

	public String getStatusMessage() {
		return ConfigHelper.localize("loading_message");
	}
}
