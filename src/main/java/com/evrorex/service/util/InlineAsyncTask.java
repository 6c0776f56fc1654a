/*
 * Lets a task be written as an anonymous subclass that supplies only doInBackground.
 */
package com.evrorex.service.util;

import android.os.AsyncTask;

/**
 * A background task written inline: the work in doInBackground, the result handed to
 * onPostExecute on the UI thread. Started with execute().
 */
public abstract class InlineAsyncTask extends AsyncTask<Void, Object, Object> {

	@Override
	protected abstract Object doInBackground(Void... params);

	/**
	 * Does nothing by default, so a subclass overrides it only when it needs the result.
	 */
	@Override
	protected void onPostExecute(Object result) {
	}
}
