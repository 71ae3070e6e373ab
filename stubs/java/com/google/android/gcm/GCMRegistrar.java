/*
 * Stand-in for the GCM client library's registrar, which is not served. There is no push service
 * to ask, so register makes a new registration id and hands it to the app's push service, the
 * way the real service's answer arrives; the id is kept for getRegistrationId.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Push needs API level 8 or later. */
	public static void checkDevice(Context context) {
		// The GCM library also requires the Google services framework package here; this stub
		// checks only the API level.
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8");
		}
	}

	/** The app must declare a service that takes push registration and message intents. */
	public static void checkManifest(Context context) {
		for (String action : new String[] { ACTION_REGISTRATION, ACTION_MESSAGE }) {
			Intent intent = new Intent(action).setPackage(context.getPackageName());
			if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
				throw new IllegalStateException("No service declared for " + action);
			}
		}
	}

	/** The stored registration id, or "" when there is none. */
	public static String getRegistrationId(Context context) {
		// The GCM library returns "" after the app's version changes; this stub keeps the id.
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		Intent answer = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
		answer.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		context.startService(answer);
	}

	static void setRegistrationId(Context context, String registrationId) {
		preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
