/*
 * Routes incoming broadcasts: the alarm action makes CalendarUtil look up the stored calendar
 * alerts and show any that are due, and every other action makes sure ClockPushService is running.
 * The service is started only when SystemUtils reports that it is not already running, so repeated
 * broadcasts do not start it again.
 */
package com.taltador.android.qis.clockpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taltador.android.qis.util.CalendarUtil;
import com.taltador.android.utils.Logger;
import com.taltador.android.utils.SystemUtils;

public class ClockPushBroadcast extends BroadcastReceiver
{

	public static final String intentName = "SALON_PUSH_CLOCK";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Any other action, including a null action, goes to the else branch, because equals on
		// the constant returns false for null.
		if (intentName.equals(action))
		{
			handerAlarms(context, intent);
		} else
		{

			startService(context.getApplicationContext());
		}

	}

	private void startService(Context context)
	{
		boolean isRuning = SystemUtils.isServiceRunning(context, ClockPushService.class.getName());
		Logger.d("PushBroadcast", "isRuning=" + isRuning);
		if (!isRuning)
		{
			Intent clockService = new Intent(context, ClockPushService.class);
			context.startService(clockService);
		}
	}

	/**
	 * 对于定闹钟的操作
	 * 1、检测对应的闹钟提醒、如果有弹出提醒
	 * 
	 * @param context
	 */
	private void handerAlarms(Context context, Intent intent)
	{
		
		CalendarUtil.queryAndAlert(context);
	}

}
