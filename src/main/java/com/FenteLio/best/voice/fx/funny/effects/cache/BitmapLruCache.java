/*
 * An LruCache whose size measure is each bitmap's byte count, so maxBytes bounds the memory held
 * and the least recently used bitmaps are evicted first.
 */
package com.FenteLio.best.voice.fx.funny.effects.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of bitmaps whose capacity counts their bytes.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> {
	public BitmapLruCache(int maxBytes) {
		super(maxBytes);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		return value.getByteCount();
	}
}
