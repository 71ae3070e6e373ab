/*
 * Adapts CacheOptions to an ImageView, and CacheOptionsIVPool reuses these objects. Results reach
 * the view on a later turn through runOnAttach or View.post. The object may be reset and reused
 * before then, so setBitmap captures the view and bitmap first.
 */
package com.FenteLio.best.voice.fx.funny.effects.cache;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.FenteLio.best.voice.fx.funny.effects.R;
import com.FenteLio.best.voice.fx.funny.effects.ui.RunOnAttach;

public class CacheOptionsIV extends BitmapCache.CacheOptions {
	public ImageView imageView;
	
	protected CacheOptionsIV() {}
	
	public CacheOptionsIV(ImageView imageView, String imageURL) {
		super(imageURL);
		this.imageView = imageView;
	}
	
	@Override
	public void reset() {
		super.reset();
		imageView = null;
	}
	
	@Override
	public void setBitmap(Bitmap bm) {
		// Copied because recycleSelf can reset imageView to null before the runnable runs.
		final ImageView iv = imageView;
		final Bitmap bitmap = bm;
		
		Runnable run = new Runnable() {
			@Override
			public void run() {
				iv.setImageBitmap(bitmap);
			}
		};
		
		// Views implementing RunOnAttach get the runnable through runOnAttach; other views get it
		// through View.post, which runs it on the UI thread.
		if (imageView instanceof RunOnAttach) {
			((RunOnAttach)imageView).runOnAttach(run);
		} else {
			imageView.post(run);
		}
	}
	
	@Override
	public void setTag(int id, String tag) {
		imageView.setTag(id, tag);
	}
	
	@Override
	public String getTag(int id) {
		return (String) imageView.getTag(id);
	}
	
	@Override
	public void setImageResource(int id) {
		imageView.setImageResource(id);
	}
	
	@Override
	public void setPosition(int position) {
		if (imageView!=null) imageView.setTag(R.id.ImageViewPosition, position);
	}
	
	@Override
	public boolean stillVisible(int position) {
		// A detached object never counts as visible.
		if (imageView!=null) return position==(Integer)imageView.getTag(R.id.ImageViewPosition);
		return false;
	}
	
	@Override
	public void recycleSelf() {
		// Guards against returning the same object twice, because the pool's reset nulls imageURL.
		if (!isRecycled()) {
			// release back to the options pool
			CacheOptionsIVPool.getInstance().putObject(this);
		}
	}

	@Override
	public ViewGroup.LayoutParams getLayoutParams() {
		if(imageView==null) return null;
		return imageView.getLayoutParams();
	}
}
