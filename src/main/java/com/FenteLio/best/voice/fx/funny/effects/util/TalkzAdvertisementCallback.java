/*
 * Listener that GetAdToDisplay stores and parseResponse calls after a downloaded ad is parsed and
 * cached.
 */
package com.FenteLio.best.voice.fx.funny.effects.util;

public interface TalkzAdvertisementCallback {

	/**
	 * When an ad download was started, this is called when download is complete
	 * @param ad the downloaded ad
	 */
	public void downloadComplete(TalkzAdvertisement ad);
}
