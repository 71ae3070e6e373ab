/*
 * Adapts CacheOptions to a ChatHead: bitmaps are handed over through the ChatHead's runOnAttach,
 * and tags and positions are stored on it. It supplies no layout params, so evaluate turns off
 * overrideLayoutParams, and recycleSelf does nothing because these objects are not pooled.
 */
package com.FenteLio.best.voice.fx.funny.effects.cache;

import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.FenteLio.best.voice.fx.funny.effects.R;
import com.FenteLio.best.voice.fx.funny.effects.ui.ChatHead;

/** CacheOptions specifically for dealing with chatheads
 * 
 *
 */
public class CacheOptionsCH extends BitmapCache.CacheOptions {
	private ChatHead chatHead;
	
	public CacheOptionsCH(ChatHead chatHead, String string) {
		super(string);
		this.chatHead = chatHead;
	}
	
	public CacheOptionsCH(ChatHead chatHead, String string, int placeholder) {
		super(string);
		this.chatHead = chatHead;
		// Replaces the default placeholder; -1 shows nothing while loading.
		this.placeholder= placeholder;
	}
		
	@Override
	public void setBitmap(final Bitmap bm) {
		chatHead.runOnAttach(new Runnable() {
			@Override
			public void run() {
				chatHead.setBitmap(bm);
			}
		});
	}
	
	@Override
	public void setTag(int id, String tag) {
		chatHead.setTag(id, tag);
	}
	
	@Override
	public String getTag(int id) {
		return (String) chatHead.getTag(id);
	}
	
	@Override
	public void setImageResource(int id) {
		chatHead.setImageResource(id);
	}
	
	@Override
	public void setPosition(int position) {
		chatHead.setTag(R.id.ImageViewPosition, position);
	}
	
	@Override
	public boolean stillVisible(int position) {
		// Unboxes the position tag that evaluate stored through setPosition.
		return position==(Integer)chatHead.getTag(R.id.ImageViewPosition);
	}
	
	@Override
	public void recycleSelf() {
		//no action
	}

	@Override
	public ViewGroup.LayoutParams getLayoutParams() {
		// A null here makes evaluate clear overrideLayoutParams.
		return null;
	}
}
