/*
 * Lets callers swap a remote URL for its local path once HardCache holds the file, falling back to
 * the URL itself. It keeps no state of its own.
 */
package com.FenteLio.best.voice.fx.funny.effects.cache;

/**
 * Maps a URL to its downloaded copy where HardCache holds one.
 */
public class UrlCache {
	private static UrlCache instance;

	public static synchronized UrlCache getInstance() {
		if (instance == null) {
			instance = new UrlCache();
		}
		return instance;
	}

	/** The local file's path when HardCache holds url, else url itself. */
	public String createUrl(String url) {
		if (HardCache.exists(url)) {
			return HardCache.getFile(url).getAbsolutePath();
		}
		return url;
	}
}
