/*
 * Handles the alarm broadcast scheduled by TianjiPushService.setAlarm. Any broadcast starts the
 * push service. For the alarm action, it waits until the stored fire time, then arms the next
 * alarm DELAY_TIME from then, so the service keeps being started periodically.
 */
package com.jaltalor.sdk.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Date;

public class DReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		// The service is started before the action is checked, so any intent delivered here starts
		// it.
		Intent i = new Intent(context, TianjiPushService.class);
		context.startService(i);
		if (intent != null
				&& intent.getAction().equals(
						TianjiPushService.DRECEIVER_ACTION)) {
			// 重新设置下次的闹钟时间
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			long fireTime = sharedPreferences.getLong(
					TianjiPushService.UPDATE_TIME_KEY, new Date().getTime());
			long t = 0;
			// setAlarm fires WAIT_TIME (60000 ms) before the stored time, so t is normally about
			// 60000; if the stored time has already passed, t stays 0 and the next alarm is armed
			// at once.
			if (fireTime - new Date().getTime() > 0) {
				t = fireTime - new Date().getTime();
			}
			try {
				// The no-argument Handler binds to the calling thread's looper, here the main
				// thread running onReceive, so run() executes there after t ms.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						TianjiPushService.setAlarm(context, new Date()
								.getTime() + TianjiPushService.DELAY_TIME);
					}

				}, t);

			} catch (Exception e) {
				Log.e(DReceiver.class.getSimpleName(), "----error-----");
			}
		}
	}
}
