package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the client of Google Cloud Messaging, the platform's push channel, which this
 * build cannot reach. register gives a registration id made on the phone (a random UUID, kept
 * for the install, prefixed "standin-"); nothing goes over the network and no message ever
 * arrives through it. A test delivers a message the way the channel's receiver would: by
 * starting com.taltador.android.qis.push.MessageReceivingService with its ACTION_MESSAGE.
 */
public class GoogleCloudMessaging {

	private static final String PREFS = "gcm_standin";
	private static final String KEY_REG_ID = "regId";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public synchronized String register(String... senderIds) throws IOException {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String regId = sp.getString(KEY_REG_ID, "");
		if (regId.length() == 0) {
			regId = "standin-" + UUID.randomUUID().toString();
			sp.edit().putString(KEY_REG_ID, regId).commit();
		}
		return regId;
	}
}
