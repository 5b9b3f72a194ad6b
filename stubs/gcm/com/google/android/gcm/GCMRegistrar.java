/*
 * Stand-in for the GCM client library's GCMRegistrar (no registry serves that library).
 * It also stands in for Google's push service: register() issues a registration id itself
 * and delivers it to the app's GCMIntentService as a registration intent.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {

	static final String PREFERENCES = "com.google.android.gcm";
	static final String REGISTRATION_ID = "regId";
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";

	private GCMRegistrar() { }

	/**
	 * The real library answers an empty id once the app's version code changes; this stub always
	 * returns the stored one.
	 */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
				.getString(REGISTRATION_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		intent.putExtra(EXTRA_REGISTRATION_ID, String.join(",", senderIds) + ":" + UUID.randomUUID());
		context.startService(intent);
	}
}
