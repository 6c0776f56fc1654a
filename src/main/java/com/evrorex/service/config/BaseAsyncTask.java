/*
 * Wraps AsyncTask with the progress handling for feed loads. onPreExecute may open a blocking
 * dialog on the UI thread, and the no-argument onPostExecute closes it and notifies the listener.
 * AsyncTask never calls that method itself, so a subclass must call it at the end of its own
 * onPostExecute(result).
 */
package com.evrorex.service.config;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.helper.ConfigHelper;

/**
 * A background task that loads a feed. Without an end-progress listener it shows a progress
 * dialog with getStatusMessage() while it runs; with one, the screen shows its own progress and
 * the listener is told when the task is done.
 */
public abstract class BaseAsyncTask extends AsyncTask<Object, Integer, FeedInfo> {

	private BaseActivity baseActivity;
	private OnEndProgressCallBackListener endProgressCallBackListener;
	private ProgressDialog progressDialog;

	public BaseAsyncTask(BaseActivity baseActivity, OnEndProgressCallBackListener endProgressCallBackListener) {
		this.baseActivity = baseActivity;
		this.endProgressCallBackListener = endProgressCallBackListener;
	}

	@Override
	protected void onPreExecute() {
		// The dialog appears only when there is no listener and the message is non-empty.
		if (this.endProgressCallBackListener == null && !ConvertHelper.isEmpty(getStatusMessage())) {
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
	 * Ends the progress: the dialog goes and the listener, if any, is told.
	 */
	protected void onPostExecute() {
		dismissProgress();
		if (this.endProgressCallBackListener != null) {
			this.endProgressCallBackListener.onProgressEnd();
		}
	}

	/**
	 * Setting the field to null after dismissing turns repeat calls into no-ops, and a failing
	 * dismiss is ignored.
	 */
	public void dismissProgress() {
		if (this.progressDialog != null) {
			try {
				this.progressDialog.dismiss();
			} catch (Throwable t) {
			}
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
