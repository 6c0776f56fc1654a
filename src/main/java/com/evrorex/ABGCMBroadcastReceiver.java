/*
 * Each received push intent is pointed at GCMIntentService, extras intact, and started with a wake
 * lock held. The broadcast result is then set to RESULT_OK to mark the message as taken.
 */
package com.evrorex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and hands them to GCMIntentService, holding a wake lock until the
 * service calls completeWakefulIntent.
 */
public class ABGCMBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName service = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
		startWakefulService(context, intent.setComponent(service));
		setResultCode(android.app.Activity.RESULT_OK);
	}
}
