package com.evrorex.service.update;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

public class UpdateService extends IntentService {
	static public String URL_EXTRA = "url";
	public UpdateService() {
		super("UpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}

	@Override
	public void onCreate() {
		super.onCreate();

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

	}
}
