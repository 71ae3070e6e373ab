/*
 * Keeps one shared copy of the server's sticker list and turns a sticker id plus a text into a
 * video URL. getStickers returns the held list at once and starts at most one background reload,
 * guarded by the loading flag. A reload replaces the whole list, so readers iterate a snapshot.
 * The two create methods and downloadSticker all go through fetchVideo. It checks connectivity,
 * reuses a cached file when one exists, and otherwise downloads through a temporary part file that
 * is renamed into place.
 */
package com.FenteLio.best.voice.fx.funny.effects;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.FenteLio.best.voice.fx.funny.effects.cache.HardCache;
import com.FenteLio.best.voice.fx.funny.effects.cache.UrlStringCache;
import com.FenteLio.best.voice.fx.funny.effects.toolkit.GlobalContext;
import com.FenteLio.best.voice.fx.funny.effects.toolkit.Notify;
import com.FenteLio.best.voice.fx.funny.effects.toolkit.TalkzPacketKeys;
import com.FenteLio.best.voice.fx.funny.effects.toolkit.ThreadPool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The stickers of the sticker server, and the videos it makes of a sticker saying a text. Server
 * work runs on ThreadPool and reports through Notify: 0 list changed, 3 error, 5 preview URL with
 * its request timestamp, 6 downloaded video, 7 no connection, and the id the caller gives for a
 * video to share.
 */
public class StickerHandler {
	/**
	 * Read with optBoolean, so an entry without this key counts as unlocked.
	 */
	private static final String LOCKED = "locked";
	private static StickerHandler instance;

	/**
	 * Only ever replaced whole by loadStickers, never changed in place here, so a caller iterating
	 * an earlier Vector keeps a consistent list.
	 */
	private volatile Vector<Sticker> stickers = new Vector<Sticker>();
	/**
	 * Raw body of the last list parsed; an identical body skips parsing and Notify id 0. It is
	 * null until the first successful load, so the first body always counts as changed.
	 */
	private String stickersBody;
	/**
	 * True while a reload job is queued or running, so repeated getStickers calls add no second
	 * job. The job's finally clears it even when loadStickers throws.
	 */
	private final AtomicBoolean loading = new AtomicBoolean(false);

	public static synchronized StickerHandler Singleton() {
		if (instance == null) {
			instance = new StickerHandler();
		}
		return instance;
	}

	/**
	 * The stickers known now. Each call also reloads the list in the background, and Notify id 0
	 * follows, on the main thread, only when the server's list differs from the one held.
	 */
	public Vector<Sticker> getStickers() {
		if (loading.compareAndSet(false, true)) {
			ThreadPool.getInstance().addJob(new Runnable() {
				@Override
				public void run() {
					try {
						loadStickers();
					} finally {
						loading.set(false);
					}
				}
			}, ThreadPool.PRIORITY_TIER_1);
		}
		// Returns before the reload finishes, so the first call gets the empty Vector created with
		// the handler.
		return stickers;
	}

	/** Returns null for an id the list does not hold. */
	public Sticker getSticker(int id) {
		// Linear scan of the current snapshot; if the server lists an id twice, the first match
		// wins.
		for (Sticker sticker : stickers) {
			if (sticker.id == id) {
				return sticker;
			}
		}
		return null;
	}

	/** Fetches the video, then sends Notify id 5 with its URL and the request's timestamp. */
	public void createStickerUrl(final int id, final String text, final long timestamp) {
		ThreadPool.getInstance().addJob(new Runnable() {
			@Override
			public void run() {
				// The URL is both the request and the HardCache key, so once the fetch succeeds
				// UrlCache.createUrl maps it to the local file.
				String url = videoUrl(id, text);
				// Nothing is sent on failure here, because fetchVideo has already reported id 3 or
				// 7.
				if (fetchVideo(url) != null) {
					// The timestamp goes back as text, so the receiver can tell which request this
					// answer belongs to.
					Notify.Singleton().send(5, new String[] { url, Long.toString(timestamp) });
				}
			}
		}, ThreadPool.PRIORITY_HIGHEST);
	}

	/** Fetches the video and sends its local file Uri under notifyId. */
	public void createSticker(final int notifyId, final int id, final String text) {
		ThreadPool.getInstance().addJob(new Runnable() {
			@Override
			public void run() {
				File video = fetchVideo(videoUrl(id, text));
				if (video != null) {
					// The Uri points at the HardCache file itself.
					Notify.Singleton().send(notifyId, Uri.fromFile(video));
				}
			}
		}, ThreadPool.PRIORITY_HIGHEST);
	}

	/** Saves the video among the user's movies and sends Notify id 6 with the saved file's Uri. */
	public void downloadSticker(final int id, final String text) {
		ThreadPool.getInstance().addJob(new Runnable() {
			@Override
			public void run() {
				File video = fetchVideo(videoUrl(id, text));
				if (video == null) {
					return;
				}
				File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
				// Joins the sticker id and the current millis, so saving the same sticker twice
				// gives two files, e.g. sticker_7_1000.mp4 and sticker_7_2000.mp4.
				File saved = new File(dir, "sticker_" + id + "_" + System.currentTimeMillis() + ".mp4");
				try {
					// The result of mkdirs is ignored. If the directory can't be made, the
					// FileOutputStream in copy throws and id 3 is sent.
					dir.mkdirs();
					copy(new FileInputStream(video), saved);
					Notify.Singleton().send(6, Uri.fromFile(saved));
				} catch (IOException e) {
					Notify.Singleton().send(3, null);
				}
			}
		}, ThreadPool.PRIORITY_HIGHEST);
	}

	private void loadStickers() {
		String url = server() + "stickers";
		// Checked before any request, so an offline device gets id 7 rather than the id 3 of the
		// IOException path.
		if (!isConnected()) {
			Notify.Singleton().send(7, null);
			return;
		}
		try {
			// The cached body is dropped first so that downloadUrl goes to the server. Without
			// this, every reload would get back the first body and never see a change.
			UrlStringCache.getInstance().clear(url);
			String body = UrlStringCache.getInstance().downloadUrl(url);
			if (body.equals(stickersBody)) {
				return;
			}
			// A missing key or a body that is not an object throws JSONException and sends id 3,
			// leaving the held list and body as they were.
			JSONArray list = new JSONObject(body).getJSONArray(TalkzPacketKeys.STICKERS);
			Vector<Sticker> loaded = new Vector<Sticker>();
			for (int i = 0; i < list.length(); i++) {
				JSONObject json = list.getJSONObject(i);
				Sticker sticker = new Sticker();
				sticker.id = json.getInt(TalkzPacketKeys.ID);
				sticker.thumbnail = json.getString(TalkzPacketKeys.THUMBNAIL);
				sticker.firstFrame = json.getString(TalkzPacketKeys.FIRST_FRAME);
				sticker.cannedText = json.getString(TalkzPacketKeys.TEXT);
				sticker.locked = json.optBoolean(LOCKED, false);
				loaded.add(sticker);
			}
			// Both fields change only after every entry has parsed, so one bad entry keeps the old
			// list in place.
			stickers = loaded;
			stickersBody = body;
			// Sent from the main thread, so that it reaches the screen whose launch asked for the list.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Notify.Singleton().send(0, null);
				}
			});
		} catch (IOException e) {
			// Covers failed connections and HTTP error statuses alike.
			Notify.Singleton().send(3, null);
		} catch (JSONException e) {
			Notify.Singleton().send(3, null);
		}
	}

	/**
	 * The video of the sticker saying text, downloaded once into HardCache. On failure it reports
	 * Notify id 3 or 7 and returns null.
	 */
	private File fetchVideo(String url) {
		if (!isConnected()) {
			Notify.Singleton().send(7, null);
			return null;
		}
		// The cache name is the md5 of the full URL including the text, so each id and text pair
		// has its own file.
		File file = HardCache.getFile(url);
		if (file.exists()) {
			return file;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				// Each fetch has its own part file; a fetch of the same video may finish first.
				File part = File.createTempFile(file.getName(), ".part", file.getParentFile());
				try {
					copy(connection.getInputStream(), part);
					// If the rename fails but the file now exists, another fetch of the same URL
					// finished first, and its file is used.
					if (part.renameTo(file) || file.exists()) {
						return file;
					}
				} finally {
					// Runs on both paths. After a successful rename the part path no longer
					// exists; after a failure the partial download is removed.
					part.delete();
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// an HTTP error status or a failed connection
		}
		// Reached after an IOException, or when the rename failed and no file exists.
		Notify.Singleton().send(3, null);
		return null;
	}

	/**
	 * Closes both streams however the loop ends, so callers must not use in afterwards.
	 */
	private static void copy(InputStream in, File to) throws IOException {
		OutputStream out = new FileOutputStream(to);
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Example: id 7 and text "hi there" give the server string plus sticker?ID=7&TEXT=hi+there,
	 * with the key names taken from TalkzPacketKeys.
	 */
	private static String videoUrl(int id, String text) {
		try {
			return server() + "sticker?" + TalkzPacketKeys.ID + "=" + id + "&" + TalkzPacketKeys.TEXT + "=" + URLEncoder.encode(text, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Read from the string resource through GlobalContext on every call, so
	 * GlobalContext.setContext must have run first.
	 */
	private static String server() {
		return GlobalContext.getContext().getString(R.string.sticker_server);
	}

	/**
	 * A null active network means there is no connection at all.
	 */
	private static boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) GlobalContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
