/*
 * One-method callback interface; implementers decide what goToProVersion does.
 */
package com.FenteLio.best.voice.fx.funny.effects.util;

public interface RateLimitDialogCallback {

	public void goToProVersion();

}
