/*
 * Both track methods are static and write an info line under the ANALYTICS tag, the second as
 * "event: value". The singleton holds no state, and track needs no instance.
 */
package com.FenteLio.best.voice.fx.funny.effects.toolkit;

import android.util.Log;

/**
 * Records usage events. No analytics service is set up, so each event goes to the Android log;
 * nothing here needs a context, so the push service can track too.
 */
public class Analytics {
	private static final String TAG = "ANALYTICS";
	private static Analytics instance;

	public static synchronized Analytics getInstance() {
		if (instance == null) {
			instance = new Analytics();
		}
		return instance;
	}

	public static void track(String event) {
		Log.i(TAG, event);
	}

	public static void track(String event, String value) {
		Log.i(TAG, event + ": " + value);
	}
}
