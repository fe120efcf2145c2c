package com.elderex.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * A BroadcastReceiver that listens for system BOOT command and tries to restart ElderexService
 */
public class ElderexBootReceiver extends BroadcastReceiver {
	
	/* 
	 * (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// From API 23 the restart goes through JobScheduler. Older versions start the service with
		// the restart action, which onStartCommand handles.
		if (Build.VERSION.SDK_INT >= 23) {
			ElderexService.scheduleImmediateJob(context);
		} else {
			Intent service = new Intent(context, ElderexService.class);
			service.setAction(ElderexService.ACTION_RESTART_SERVICE);
			context.startService(service);
		}
	}
}
