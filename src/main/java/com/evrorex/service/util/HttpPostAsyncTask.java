package com.evrorex.service.util;

import android.util.Log;

import com.evrorex.service.config.BaseHttpAsyncTask;
import com.evrorex.service.exceptions.ABIOException;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ConfigHelper;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Posts the parameters as a form to the URL and hands the response text to
 * BaseActivity.callBack under the task's tag ("" when the post failed).
 */
public class HttpPostAsyncTask extends BaseHttpAsyncTask {
	private String url;
	private List<NameValuePair> params;
	private String tag;

	public HttpPostAsyncTask(BaseActivity baseActivity, String url, List<NameValuePair> params, String tag) {
		super(baseActivity);
		this.url = url;
		this.params = params;
		this.tag = tag;
	}

	@Override
	public String getStatusMessage() {
		return ConfigHelper.localize("loading_message");
	}

	@Override
	protected String doInBackground(Object... args) {
		try {
			return HttpClientHelper.getInstance().getDataAsStringPost(url, params);
		} catch (ABIOException e) {
			Log.e("HttpPostAsyncTask", e.getMessage(), e);
			return "";
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute();
		this.getBaseActivity().callBack(this.tag, Session.getInstance().getCurrentModule(), result, "");
	}
}
