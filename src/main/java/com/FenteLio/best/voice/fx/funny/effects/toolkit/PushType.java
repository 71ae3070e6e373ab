/*
 * Integer codes, one to five, for the kinds of push notification.
 */
package com.FenteLio.best.voice.fx.funny.effects.toolkit;

public class PushType {
	public static final int NEW_COMMENT = 1;
	public static final int MESSAGE_VOTED_ON = 2;
	public static final int MESSAGE_DISABLED = 3;
	public static final int NEW_STICKER = 4;
	public static final int NEW_THREAD_COMMENT = 5;
}
