package com.taltador.android.qis.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import com.taltador.android.qis.CouponDetailsActivity;
import com.taltador.android.qis.R;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.qisNewsDetailAct;
import com.taltador.android.utils.Logger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * The app's end of the push channel. Started by the splash screen, it registers this phone with
 * the channel once and keeps the registration id in the preferences reg_preferences /
 * registration_id (ServerConfig.getMacAddress sends it as "mac").
 * The channel delivers a message by starting this service with ACTION_MESSAGE and the extras
 * "msgType" (NotifyHelper.TYPE_COUPON or TYPE_NEWS), "id" (coupon or news id) and "msg" (text):
 * the count of that type goes up, the screens are told, and a notification opens the coupon or
 * news detail.
 */
public class MessageReceivingService extends Service {

	private static final String TAG = MessageReceivingService.class.getSimpleName();

	public static final String ACTION_MESSAGE = "com.taltador.android.qis.push.MESSAGE";
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_MSG = "msg";
	public static final int NOTIFY_ID = 0x5150;
	private static final String CHANNEL_ID = "messages";

	@Override
	public void onCreate() {
		super.onCreate();
		register();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_MESSAGE.equals(intent.getAction())) {
			onMessage(intent);
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private SharedPreferences regPreferences() {
		return getSharedPreferences(getString(R.string.reg_preferences), Context.MODE_PRIVATE);
	}

	/**
	 * Registration talks to the channel, so it runs off the main thread.
	 */
	private void register() {
		if (regPreferences().getString(getString(R.string.registration_id), "").length() > 0) {
			return;
		}
		final Context context = getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String regId = GoogleCloudMessaging.getInstance(context).register(ServerConfig.PUSH_PROJECT_NUMBER);
					regPreferences().edit().putString(getString(R.string.registration_id), regId).commit();
					Logger.i(TAG, "Registered for messages");
				} catch (Exception e) {
					Logger.e(TAG, "Registration for messages failed", e);
				}
			}
		}).start();
	}

	private void onMessage(Intent intent) {
		String msgType = intent.getStringExtra(NotifyHelper.EXTRA_MSG_TYPE);
		String id = intent.getStringExtra(EXTRA_ID);
		String msg = intent.getStringExtra(EXTRA_MSG);
		Intent open;
		if (NotifyHelper.TYPE_COUPON.equals(msgType)) {
			NotifyHelper.COUPON_COUNT++;
			open = CouponDetailsActivity.createIntent(this, id, "push");
		} else if (NotifyHelper.TYPE_NEWS.equals(msgType)) {
			NotifyHelper.BULLETION_COUNT++;
			open = qisNewsDetailAct.createIntent(this, id, "push");
		} else {
			Logger.w(TAG, "Message of unknown type " + msgType);
			return;
		}
		NotifyHelper.sendNotify(this, msgType);
		NotifyHelper.refreshNotify();
		notify(msg, open);
	}

	@SuppressWarnings("deprecation")
	private void notify(String msg, Intent open) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null) {
			return;
		}
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent pending = PendingIntent.getActivity(this, 0, open, flags);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(R.drawable.icon).setContentTitle(getString(R.string.app_name))
				.setContentText(msg).setContentIntent(pending).setAutoCancel(true);
		nm.notify(NOTIFY_ID, builder.getNotification());
	}
}
