/*
 * A static holder that setContext fills; getContext returns null until then. StickerHandler and
 * HardCache read it on every call.
 */
package com.FenteLio.best.voice.fx.funny.effects.toolkit;

import android.content.Context;

/**
 * Holds the application context for code that has no view or activity at hand.
 */
public class GlobalContext {
	private static Context context;

	public static void setContext(Context context) {
		GlobalContext.context = context;
	}

	public static Context getContext() {
		return context;
	}
}
