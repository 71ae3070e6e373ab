/*
 * Keeps a usage counter and two timestamps in one private preferences file, which is reopened
 * through the global context on every call. Incrementing the counter from zero also stamps the
 * first-request time, so the two values are linked. Resetting the counter leaves that time in
 * place until the next increment from zero overwrites it. Getters return 0 when nothing is stored.
 * Writes use apply, which updates memory at once and saves to disk in the background.
 */
package com.FenteLio.best.voice.fx.funny.effects.toolkit;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {
	private static final String PREF_NAME = "celeb_voice_change_shared";
	private static final String COUNTER = "counter";
	private static final String FIRST_REQUEST = "firstRequest";
	private static final String LOCAL_NOTIFICATION = "localNotification";

	public static void incrementCounter() {
		SharedPreferences sharedPref = GlobalContext.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		int count = sharedPref.getInt(COUNTER, 0);
		sharedPref.edit().putInt(COUNTER, count + 1).apply();
		// count is the value before this call: on fresh data it reads 0, stores 1 and records now;
		// the next call reads 1, stores 2 and keeps the time.
		if (count == 0) {
			setFirstRequestTime(System.currentTimeMillis());
		}
	}
	public static void resetCounter() {
		SharedPreferences sharedPref = GlobalContext.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		sharedPref.edit().putInt(COUNTER, 0).apply();
	}
	public static int getCounter() {
		SharedPreferences sharedPref = GlobalContext.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return sharedPref.getInt(COUNTER, 0);
	}

	public static void setFirstRequestTime(long time) {
		SharedPreferences sharedPref = GlobalContext.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		sharedPref.edit().putLong(FIRST_REQUEST, time).apply();
	}
	public static long getFirstRequestTime() {
		SharedPreferences sharedPref = GlobalContext.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return sharedPref.getLong(FIRST_REQUEST, 0);
	}

	public static void setLocalNotificationRequestTime(long time) {
		SharedPreferences sharedPref = GlobalContext.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		sharedPref.edit().putLong(LOCAL_NOTIFICATION, time).apply();
	}

	public static long getLocalNotificationRequestTime() {
		SharedPreferences sharedPref = GlobalContext.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return sharedPref.getLong(LOCAL_NOTIFICATION, 0);
	}
}
