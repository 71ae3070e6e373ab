/*
 * Keeps one body per URL in a ConcurrentHashMap. downloadUrl fills it lazily and clear empties it
 * one URL at a time. StickerHandler clears its list URL before each reload to force a fresh
 * download.
 */
package com.FenteLio.best.voice.fx.funny.effects.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Text bodies of downloaded URLs, kept in memory until cleared.
 */
public class UrlStringCache {
	private static UrlStringCache instance;
	private final ConcurrentHashMap<String, String> bodies = new ConcurrentHashMap<String, String>();

	public static synchronized UrlStringCache getInstance() {
		if (instance == null) {
			instance = new UrlStringCache();
		}
		return instance;
	}

	/** The cached body, or else the body downloaded now; an HTTP error throws. */
	public String downloadUrl(String url) throws IOException {
		// A failed download throws before put, so errors are not cached and the next call tries
		// again.
		String body = bodies.get(url);
		if (body == null) {
			body = download(url);
			bodies.put(url, body);
		}
		return body;
	}

	public void clear(String url) {
		bodies.remove(url);
	}

	/**
	 * Reads the whole body into memory and decodes it as UTF-8. getInputStream throws for an HTTP
	 * error status, and the finally disconnects on every path.
	 */
	private static String download(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
