/*
 * The same URL always names the same file whether or not it has been downloaded yet. exists only
 * checks for that file; getFile never creates it.
 */
package com.FenteLio.best.voice.fx.funny.effects.cache;

import com.FenteLio.best.voice.fx.funny.effects.toolkit.GlobalContext;
import com.FenteLio.best.voice.fx.funny.effects.toolkit.Toolkit;

import java.io.File;

/**
 * Downloaded files kept in the app's cache directory, each named by the md5 of its URL.
 */
public class HardCache {
	public static File getFile(String url) {
		return new File(GlobalContext.getContext().getCacheDir(), Toolkit.md5(url));
	}

	public static boolean exists(String url) {
		return getFile(url).exists();
	}
}
