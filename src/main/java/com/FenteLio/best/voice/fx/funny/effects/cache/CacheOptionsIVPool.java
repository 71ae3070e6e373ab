/*
 * Hands out reusable CacheOptionsIV objects from an ObjectPool of size 40. getObject fills in the
 * view and URL, and resetObject restores the defaults through reset.
 */
package com.FenteLio.best.voice.fx.funny.effects.cache;

import android.widget.ImageView;

import com.FenteLio.best.voice.fx.funny.effects.toolkit.ObjectPool;

public class CacheOptionsIVPool extends ObjectPool<CacheOptionsIV> {
	private static final int POOL_SIZE = 40;
	
	private static CacheOptionsIVPool instance;
	public CacheOptionsIVPool() {
		super(POOL_SIZE, CacheOptionsIV.class);
	}

	public static CacheOptionsIVPool getInstance() {
		if (instance==null) instance = new CacheOptionsIVPool();
		return instance;
	}
	
	public CacheOptionsIV getObject(ImageView imageView, String imageUrl) {
		// The object may be new or reused; the view and URL are set after it is taken, so no
		// earlier request's target remains.
		CacheOptionsIV obj = super.getObject();
		
		obj.imageView = imageView;
		obj.imageURL = imageUrl;
		
		return obj;
	}

	@Override
	protected CacheOptionsIV createObject() {
		return new CacheOptionsIV();
	}

	@Override
	protected CacheOptionsIV resetObject(CacheOptionsIV obj) {
		// reset also clears imageURL and imageView, so the object counts as recycled until it is
		// handed out again.
		obj.reset();
		return obj;
	}
}
