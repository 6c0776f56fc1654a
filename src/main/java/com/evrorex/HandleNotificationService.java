package com.evrorex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.ABActivity;
import com.evrorex.ui.SplashActivity;
import com.evrorex.ui.framework.Session;

public class HandleNotificationService extends Service {

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Intent openNotification = null;
		// Opens the main activity only when a user is logged in and the image registry is
		// populated; otherwise the splash screen rebuilds state first.
		if (Session.getInstance().isLoggedId() && ImageStatic.getInstance().getImageCount() != 0) {
			openNotification = new Intent(getApplicationContext(), ABActivity.class);
		}
		else {
			openNotification = new Intent(getApplicationContext(), SplashActivity.class);
		}
		
		
		// NEW_TASK is required because a Service has no activity task, and CLEAR_TOP with
		// SINGLE_TOP reuses an existing instance.
		openNotification.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// Assumes the starting intent carries extras; a null intent or missing extras throws here.
		openNotification.putExtra("link", intent.getExtras().getString("link"));
		
		startActivity(openNotification);
		
		// Not sticky, so the system will not restart the service to redeliver a notification tap.
		return Service.START_NOT_STICKY;
	}

}
