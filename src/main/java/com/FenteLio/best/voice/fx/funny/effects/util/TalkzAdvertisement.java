/*
 * Keeps a single ad in static fields and fills it through a background download the first time one
 * is asked for. GetAdToDisplay returns cachedAd at once if set; otherwise it stores the caller's
 * callback and queues downloadRunnable, with isDownloading keeping the queue to one job. The
 * runnable downloads the ad JSON and hands it to parseResponse. parseResponse builds the ad,
 * stores it in cachedAd, tracks it and notifies the stored callback. All state is static and
 * shared by every caller.
 */
package com.FenteLio.best.voice.fx.funny.effects.util;

import com.FenteLio.best.voice.fx.funny.effects.cache.UrlStringCache;
import com.FenteLio.best.voice.fx.funny.effects.toolkit.Analytics;
import com.FenteLio.best.voice.fx.funny.effects.toolkit.ThreadPool;

import org.json.JSONObject;

/**
 * Class that downloads a JSON and parses it into an advertisement object
 */
public class TalkzAdvertisement {

	private static boolean isDownloading;

	private static TalkzAdvertisement cachedAd;

	private static TalkzAdvertisementCallback callbackInstance;

	public String title;
	public String actionLink;
	public String thumbnail;
	public String text;

	/**
	 * Returns the ad to show the app.
	 * 
	 * If a fresh ad is not in memory, it is async downloaded and delivered in a callback.
	 * @param callback notified when the async download is complete
	 * @return the cached ad, or null if it is not downloaded yet
	 */
	public static TalkzAdvertisement GetAdToDisplay(TalkzAdvertisementCallback callback) {
		TalkzAdvertisement ad = null;
		if (cachedAd != null) {
			ad = cachedAd;
		}
		else {
			// Only the latest caller's callback is kept, so an earlier caller still waiting on the
			// same download is replaced and never notified.
			callbackInstance = callback;
			downloadAdAsync();
		}

		return ad;
	}

	/**
	 * Adds a runnable that downloads an ad through async jobs.
	 */
	private static void downloadAdAsync() {

		// Two calls made before the job finishes queue only one download, and only the second
		// caller's callback receives the result.
		if (!isDownloading) {
			isDownloading = true;
			ThreadPool.getInstance().addJob(downloadRunnable, ThreadPool.PRIORITY_TIER_2);
		}
	}

	private static Runnable downloadRunnable = new Runnable() {

		public void run() {

			try {
				String AD_URL;
				// The two literals differ, so the second URL is always the one chosen.
				if ("pro".equals("lite")) {
					AD_URL = "http://ads.example:8810//api/v2/getTalkzad?package=com.talkz.celebvoicechangerlite.android";
				}
				else {
					AD_URL =  "http://ads.example:8810//api/v2/getTalkzad?package=com.talkz.celebvoicechanger.android";
				}

				UrlStringCache.getInstance().clear(AD_URL);

				String resp = UrlStringCache.getInstance().downloadUrl(AD_URL);

				TalkzAdvertisement.parseResponse(resp);
			}
			catch (Exception ex) {
				// A failed download lets the next GetAdToDisplay try again.
				isDownloading = false;
			}
		}
	};

	/**
	 * Parses the ad download from the server
	 * @param response the JSON returned by the server
	 */
	private static void parseResponse(String response) {

		TalkzAdvertisement ad = new TalkzAdvertisement();
		try {
			// The body must carry a "payload" string that is itself JSON text, so it is parsed
			// twice; if payload is missing, an exception skips every step below and leaves
			// cachedAd unchanged.
			JSONObject object = new JSONObject(response);
			String payload = object.getString("payload");
			JSONObject payloadObject = new JSONObject(payload);

			// Each field is optional; an absent key leaves that field null.
			if (payloadObject.has("title"))
				ad.title = payloadObject.getString("title");

			if (payloadObject.has("url"))
				ad.actionLink = payloadObject.getString("url");

			if (payloadObject.has("image"))
				ad.thumbnail = payloadObject.getString("image");

			if (payloadObject.has("text"))
				ad.text = payloadObject.getString("text");

			// The ad is cached before tracking and the callback, so later GetAdToDisplay calls
			// return it even if those steps throw.
			cachedAd = ad;

			if (ad.title != null) {
				Analytics.track("Ad Downloaded", ad.title);
			}
			else {
				Analytics.track("Ad Downloaded", "");
			}

			// The callback is not cleared after delivery; it stays stored until a later uncached
			// call replaces it.
			if (callbackInstance != null)
				callbackInstance.downloadComplete(cachedAd);

		} catch (Exception e) {
			System.currentTimeMillis();
		}

		// This line runs after success and after a parse failure alike, so a bad response also
		// lets the next uncached call retry.
		isDownloading = false;
	}
}
