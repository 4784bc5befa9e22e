package com.taltador.android.qis.clockpush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Keeps the appointment reminders going: an alarm sends ClockPushBroadcast.intentName
 * ("SALON_PUSH_CLOCK") to ClockPushBroadcast every fifteen minutes, which then alerts the
 * appointments that start within the hour.
 */
public class ClockPushService extends Service {

	public static final long INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		schedule(this);
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static void schedule(Context context) {
		Intent alarm = new Intent(ClockPushBroadcast.intentName);
		alarm.setClass(context, ClockPushBroadcast.class);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, alarm, flags);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL, INTERVAL, pending);
	}
}
