/*
 * Stand-in for the GCM client library's GCMBaseIntentService (no registry serves that library):
 * it stores a delivered registration id before calling onRegistered, and hands a received
 * message to onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		// Registration always succeeds here; the real library checks error and unregistered
		// extras, calling onError or onUnregistered instead.
		if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
			String id = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			context.getSharedPreferences(GCMRegistrar.PREFERENCES, Context.MODE_PRIVATE).edit()
					.putString(GCMRegistrar.REGISTRATION_ID, id).commit();
			onRegistered(context, id);
		} else if (GCMRegistrar.ACTION_MESSAGE.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}

	protected abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);
}
