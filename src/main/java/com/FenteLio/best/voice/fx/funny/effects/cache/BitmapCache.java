/*
 * Loads images into views from a memory LRU cache, a disk cache, files in the app cache directory
 * or the network, and hands them over through CacheOptions adapters. loadBitmap evaluates the
 * options and applies a memory hit at once. On a miss it shows a placeholder and files the request
 * under its key in pendingRequests, and only the first request for a key queues a Job on the
 * shared ThreadPool. The Job fetches, resizes, shapes and caches the bitmap, and its setBitmap
 * either retries through dropAndRestart or serves and recycles every waiter for the key. Requests
 * evaluated before setLogoutTime are dropped rather than served.
 */
package com.FenteLio.best.voice.fx.funny.effects.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.FenteLio.best.voice.fx.funny.effects.R;
import com.FenteLio.best.voice.fx.funny.effects.toolkit.GlobalContext;
import com.FenteLio.best.voice.fx.funny.effects.toolkit.ThreadPool;
import com.FenteLio.best.voice.fx.funny.effects.toolkit.Toolkit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One shared instance, created lazily by getInstance, since the constructor is private.
 */
public class BitmapCache {
	protected static final String TAG = "BITMAP_CACHE";
	
	public static final String LOCAL_IMAGE = "LOCAL:unknownAvatar";
	
	/**
	 * Passed to BitmapLruCache as its size limit, shared by loaded bitmaps and circle-cropped
	 * placeholders.
	 */
	private static final int CACHE_SIZE = 5*1024 * 1024;
	private static final Bitmap.Config BITMAP_FORMAT = Bitmap.Config.ARGB_8888;
	/**
	 * Matches ARGB_8888 and is used by resizeBitmap to estimate memory, so a 100x100 target needs
	 * 40,000 bytes free.
	 */
	private static final byte BYTES_PER_PIXEL = 4;
	/**
	 * The first Job runs with attempt 0 and failures retry with 1 and then 2, so a key is tried at
	 * most three times before waiters are released with no bitmap.
	 */
	private static final int MAX_LOAD_ATTEMPTS = 2;
	private static final int UNKNOWN = 0;
	/**
	 * Doubles as a sentinel: evaluate turns on setSize whenever width or height differs from 50.
	 */
	private static final int DEFAULT_SIZE = 50;
	/**
	 * With more than this many waiters the key's list leaves the map, so the next request starts a
	 * fresh job.
	 */
	private static final int MAX_PENDING = 10;
	/** The loading screen image shown while we wait for slow loads.*/
	private static final int PLACEHOLDER = R.mipmap.ic_launcher;
	
	/**
	 * Source of the positions evaluate assigns, read only through the synchronized getUniqueId.
	 */
	private static int id=0;
	private static BitmapCache instance;

	protected boolean mPauseWork = false;
	/**
	 * Any request whose evalTime is earlier than this is abandoned by Job.run and downloadBitmap.
	 */
	protected long logoutTime = 0;
	public void setLogoutTime(){
		logoutTime = System.currentTimeMillis();
	}
	public void setPauseWork(boolean val){
		mPauseWork=val;
	}
	
	/** List of requests that are pending, for when multiple loads of the
	 * same request key are fired at the same time.
	 */
	private ConcurrentHashMap<String, Vector<CacheOptions>> pendingRequests;
	private BitmapLruCache cache;
		
	private BitmapCache() {
		cache = new BitmapLruCache(CACHE_SIZE);
		pendingRequests = new ConcurrentHashMap<String, Vector<CacheOptions>>();
	}

	/**
	 * Gets a bitmap for an imageView, for this one the cache chooses large-heap/subsample
	 */
	public void loadBitmap(ImageView imageView, String url) {
		// Pooled object; recycleSelf returns it to the pool once the request ends.
		CacheOptionsIV options = CacheOptionsIVPool.getInstance().getObject(imageView, url);
		
		// Both flags are true only below API 15. evaluate turns a false allowSubSample back to
		// true and raises allocLimit to 0.9.
		options.allowGb=Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
		options.allowSubSample=Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
		
		loadBitmap(options);
	}
	
	public void loadBitmap(ImageView imageView, String url, boolean cropToCircle) {
		CacheOptionsIV options = CacheOptionsIVPool.getInstance().getObject(imageView, url);
		// Unlike the two-argument overload, allowSubSample keeps its default of true.
		options.allowGb = false;
		options.cropToCircle = cropToCircle;
		
		loadBitmap(options);
	}
	
	
	
	/**
	 * Loads a bitmap resized to the given size in dips
	 * @param imageView
	 * @param url
	 * @param width
	 * @param height
	 */
	public void loadBitmap(ImageView imageView, String url, int width, int height) {
		CacheOptionsIV options = CacheOptionsIVPool.getInstance().getObject(imageView, url);
		
		options.allowGb=false;
		options.allowSubSample=false;
		// These are dips; evaluate converts them to pixels, and any value other than 50 would also
		// set setSize.
		options.width = width;
		options.height = height;
		options.setSize = true;
		options.dimensInDips = true;
		
		loadBitmap(options);
	}
	
	public void loadBitmap(final CacheOptions options) {
		// A missing URL leaves the view showing whatever it had and only returns the options.
		if (options.imageURL==null || options.imageURL.isEmpty()) {
			options.recycleSelf();
			return;
		}
		
		// Must come before the first toString call, because the key caches width and height and
		// evaluate converts them to pixels.
		options.evaluate();
		
		// The local marker never loads anything: it shows a custom placeholder, or nothing when
		// the placeholder is the default, since setImage ignores id 0.
		if(options.imageURL.equals(BitmapCache.LOCAL_IMAGE)) {
			if (options.placeholder!=PLACEHOLDER) 
				setImage(options.placeholder, options);
			else
				setImage(0, options);
			options.recycleSelf();
			return;
		}
		
		// Check memory cache
		Bitmap bm = getFromSoftCache(options);
		if(bm!=null) {
			setImage(bm, options);
			options.recycleSelf();
		} else {
			// A placeholder of -1 means the view keeps its current image while loading.
			if (options.placeholder!=-1) setImage(options.placeholder, options);
			
			// Waiters are registered before the job is queued so the job finds them. Only the
			// first request for a key queues a job. The lock keeps a job from ending its key
			// between the check and the add.
			synchronized (pendingRequests) {
				// Every request joins the waiter list; only a request for a key not yet pending
				// also queues the Job.
				if (!isNewJob(options)) {
					addJobToPending(options);
				} else {
					addJobToPending(options);
					// The Job carries the first request's options, and that request's priority
					// orders it in the pool.
					ThreadPool.getInstance().addJob(new Job(options, 0), options.priority);
				}
			}
		}
	}
	
	private boolean isNewJob(CacheOptions options) {
		// The key is toString, so requests with the same URL, size, rounding and crop share one
		// Job.
		return !pendingRequests.containsKey(options.toString());
	}
	
	private void addJobToPending(CacheOptions options) {
		Vector<CacheOptions> newOptions = pendingRequests.get(options.toString());
		if (newOptions==null) {
			newOptions=new Vector<CacheOptions>();
			pendingRequests.put(options.toString(), newOptions);
		}
		newOptions.add(options);
		// For example, the eleventh waiter makes the size 11, which exceeds 10, so the list is
		// removed.
		if (newOptions.size()>MAX_PENDING) {
			pendingRequests.remove(options.toString());
		}
	}
	
	/**
	 * Drops the key from pendingRequests once its waiter list is empty.
	 */
	private void removeJobFromPending(CacheOptions options) {
		Vector<CacheOptions> newOptions = pendingRequests.get(options.toString());
		if (newOptions!=null) {
			newOptions.remove(newOptions);
			if (newOptions.size()==0) {
				pendingRequests.remove(options.toString());
			}
		}
	}
	
	/**
	 * If the key is no longer in the map, because of the MAX_PENDING cap or a logout, no retry is
	 * queued.
	 */
	private void dropAndRestart(CacheOptions options, int attemptCount) {
		Vector<CacheOptions> newOptions = pendingRequests.get(options.toString());
		
		if(newOptions!=null) {
			newOptions.remove(newOptions);
			if (newOptions.size()==0) {
				pendingRequests.remove(options.toString());
			} else {
				// The retry runs with the first remaining waiter's options and the incremented
				// attempt count.
				ThreadPool.getInstance().addJob(new Job(pendingRequests.get(options.toString()).get(0), attemptCount), options.priority);
			}
		}
	}
	
	private boolean checkImageIsSame(CacheOptions options) {
		String current = options.getTag(R.id.bitmapCacheSetUrl);
		if (current!=null) {
			return current.equals(options.toString());
		} else {
			return false;
		}
		
	}
	
	/**
	 * set the tag of an imageview to make it different from those in the placeholder state
	 */
	private void setImageTag(CacheOptions options) {
		options.setTag(R.id.bitmapCacheSetUrl, options.toString());
	}
	
	/** Sample size used when decoding; currently always 1 */
	private int calculateMemSampleSize(File tempFile, CacheOptions options) {
		return 1;
	}
	
	private void setImageTag(int rid, CacheOptions options) {
		// The "@" prefix keeps resource tags distinct from URL keys.
		options.setTag(R.id.bitmapCacheSetUrl, "@" + rid);
	}
	
	/**
	 * Set the imageView to bitmap state
	 * @param bm
	 * @param options
	 */
	private void setImage(final Bitmap bm, final CacheOptions options) {
		if (bm!=null) {
			// overrideLayoutParams stays true only if evaluate found layout params on the target.
			if (options.overrideLayoutParams) {
				// getFinalSize fills a zero side from the aspect ratio, so a 200x100 bitmap with
				// height 100 gives width 200.
				if (options.width==0 || options.height==0) {
					Point newSize = getFinalSize(new Point(bm.getWidth(), bm.getHeight()), options);
					options.width = newSize.x; options.height = newSize.y;
				}
				
				options.layoutParams.width = options.width;
				options.layoutParams.height = options.height;
			}
			
			setImageTag(options);
			options.setBitmap(bm);
		}
	}
	
	/**
	 * An id of 0 means no image, so neither the view nor its tag changes.
	 */
	private void setImage(int id, CacheOptions options) {
		if(id!=0) {
			if (options.overrideLayoutParams) {
				if (options.zeroIsWrap) {
					// With zeroIsWrap an unknown side becomes WRAP_CONTENT; otherwise it copies
					// the other side, so 0x80 becomes 80x80.
					options.layoutParams.height = (options.height!=UNKNOWN)?options.height:ViewGroup.LayoutParams.WRAP_CONTENT;
					options.layoutParams.width = (options.width!=UNKNOWN)?options.width:ViewGroup.LayoutParams.WRAP_CONTENT;
				} else {
					options.layoutParams.height = (options.height!=UNKNOWN)?options.height:options.width;
					options.layoutParams.width = (options.width!=UNKNOWN)?options.width:options.height;
				}
			}
			
			if (options.cropToCircle) {
				// Circle placeholders share the LRU under getPString, so each is decoded and
				// cropped only while it is missing from the cache.
				Bitmap cp = cache.get(options.getPString());
				if (cp==null) {
					cp = Toolkit.getCircleBitmap(BitmapFactory.decodeResource(GlobalContext.getContext().getResources(), id));
					cache.put(options.getPString(), cp);
				}
				options.setBitmap(cp);
			} else {
				options.setImageResource(id);
			}
			setImageTag(id, options);
		}
	}

	public static BitmapCache getInstance() {
		if (instance==null) {
			instance = new BitmapCache();
		}
		return instance;
	}
	
	
	private static float getPX(float dip) {
		// On a display with density 2, 50 dip gives 100 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, GlobalContext.getContext().getApplicationContext().getResources().getDisplayMetrics());
	}
	
	
	private Bitmap getFromSoftCache(CacheOptions options) {
		// With softCache off the memory cache is skipped for reads here and for writes in the Job.
		if (!options.softCache) return null;
		
		return cache.get(options.toString());
	}
	
	private Bitmap getFromFile(File file, CacheOptions options) {
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inPreferredConfig = BITMAP_FORMAT;
		if (options.allowSubSample) {
			bmOptions.inSampleSize = calculateMemSampleSize(file, options);
		}
		
		try {
			return BitmapFactory.decodeFile(file.getAbsolutePath());
		} catch (Exception e) {
			// An exception is reported the same way as a failed decode, as null, which the Job
			// treats as a miss.
			return null;
		}
	}
	
	private Bitmap getFromHardCache(CacheOptions options) {
		File temp = HardCache.getFile(options.imageURL);
		return getFromFile(temp, options);
	}
	
	private Bitmap getFromFlash(CacheOptions options) {
		Context context = GlobalContext.getContext().getApplicationContext();
		
		// A URL without an http prefix names a file inside the app cache directory.
		File temp = new File(context.getCacheDir(), options.imageURL);
		return getFromFile(temp, options);
	}
	
	private Bitmap roundCorners(Bitmap bm) {
		return Toolkit.getRoundedCornerBitmap(bm);
	}
	
	private Point getFinalSize(Point size, CacheOptions options) {
		// A zero side is derived from the other and written back into options. For example, height
		// 100 and a 300x150 image give width 200.
		if (options.width==0) {
			options.width = (int)((float)size.x/size.y * options.height);
		} else if (options.height==0) {
			options.height = (int)((float)size.y/size.x * options.width);
		}
		
		// Without maxSize the target always wins; with maxSize a smaller image keeps its size, so
		// 150x120 against a 200x200 target stays 150x120.
		if (!options.maxSize || (options.maxSize && (size.x>options.width || size.y>options.height))) { 
			size = new Point(options.width, options.height);
		}
		
		return size;
	}
	
	private Bitmap resizeBitmap(Bitmap pic, CacheOptions options) { 
		int width = pic.getWidth();
		int height = pic.getHeight();
		
		Point newSize =	getFinalSize(new Point(width, height), options);
		
		if (width!=newSize.x || height!=newSize.y) {
			// The collector runs only when free memory looks short, and a null result still counts
			// as a failed load, so setBitmap retries.
			if (Runtime.getRuntime().freeMemory()<newSize.x*newSize.y*BYTES_PER_PIXEL) {
				System.gc();
			}
			if (Runtime.getRuntime().freeMemory()>newSize.x*newSize.y*BYTES_PER_PIXEL) {
				pic = Bitmap.createScaledBitmap(pic, newSize.x, newSize.y, false);
			} else {
				pic = null;
			}
		}
		
		return pic;
	}
	
	private void putSoftCache(Bitmap bm, CacheOptions options) {
		// skip options that have already been recycled
		if (!options.isRecycled()) {
			cache.put(options.toString(), bm);
		}
	}
	
	private Bitmap downloadBitmap(CacheOptions options) throws MalformedURLException, IOException {
		Bitmap bm;
		
		// Check cache
		if(HardCache.exists(options.imageURL)) {
			bm = getFromHardCache(options);
			if(bm!=null)
				return bm;
		}
		
		File temp = HardCache.getFile(options.imageURL);
		URL url = new URL(options.imageURL);
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		
		int response = connection.getResponseCode();
		// Follows 301 and 302 by replacing imageURL with the Location header. The key was already
		// cached by toString, so waiters still match the original URL.
		if(response==HttpURLConnection.HTTP_MOVED_PERM || response==HttpURLConnection.HTTP_MOVED_TEMP) {
			// Handle redirects
			options.imageURL = connection.getHeaderField("Location");
			connection.disconnect();
			return downloadBitmap(options);
		}
		
		// The body is copied to the disk file in 1024-byte chunks, and both streams and the
		// connection close in finally blocks even if a read fails.
		FileOutputStream output=new FileOutputStream(temp);
		try {
			InputStream in = connection.getInputStream();
			try {
				byte[] buf=new byte[1024];
				int len = in.read(buf);
				int total=len;
				while(len>0) {
					output.write(buf,0,len);
					len = in.read(buf);
					total+=len;
				}
			} finally {
				in.close();
			}
		} finally {
			output.close();
			connection.disconnect();
		}
		
		// If a logout happened during the download, the file stays on disk but nothing is
		// returned.
		if(options.evalTime < logoutTime){
			return null;
		}
		
		// The result is decoded from the file just written, so the disk copy and the returned
		// bitmap match.
		return getFromHardCache(options);
	}

	// Decode image in background.
	private class Job implements Runnable {
		CacheOptions options;
		int attemptCount;
		/**
		 * Kept as a field so setBitmap still gets the last value reached, possibly null, when a
		 * later stage throws.
		 */
		Bitmap bitmap;

		public Job(CacheOptions options, int attemptCount) {
			this.options = options;
			this.attemptCount = attemptCount;
		}

		@Override
		public void run() {
			try {
				// Returning here skips setBitmap, so waiters are neither updated nor released; the
				// key is dropped so that a later request starts a new job.
				if(options.evalTime < logoutTime){
					synchronized (pendingRequests) {
						pendingRequests.remove(options.toString());
					}
					return;
				}
				
				String loc = options.imageURL;

				// Non-http URLs come from the app cache directory; with ignoreHardCache the stream
				// is decoded directly and never written to disk.
				if (!loc.startsWith("http")) {
					bitmap = getFromFlash(options);
				} else if (options.ignoreHardCache) {
					URL url = new URL(options.imageURL);
					InputStream content = (InputStream) url.getContent();
					bitmap = BitmapFactory.decodeStream(content);
					content.close();

				} else {
					if (HardCache.exists(loc)) {
						bitmap = getFromHardCache(options);
					}
					// not in the hard cache, or it could not be decoded
					if (bitmap == null) {
						if (loc.startsWith("http")) {
							bitmap = downloadBitmap(options);
						} else {
							Context context = GlobalContext.getContext().getApplicationContext();
							bitmap = BitmapFactory.decodeFile(new File(context.getCacheDir(), options.imageURL).getAbsolutePath());
						}
						// This path returns without setBitmap, so there is no retry, and the key
						// is dropped so that new requests can start again.
						if (bitmap == null) {
							synchronized (pendingRequests) {
								pendingRequests.remove(options.toString());
							}
							return;
						}
					}
				}
				
				// Shapes are applied in order: resize, then rounded corners, then the circle crop
				// sized by options.height. evaluate clears roundCorners when cropToCircle is set.
				if (options.setSize && bitmap!=null) {
					bitmap = resizeBitmap(bitmap, options);
				}
				if (options.roundCorners && bitmap!=null) {
					bitmap = roundCorners(bitmap);
				}
				if (options.cropToCircle && bitmap!=null) {
					bitmap = Toolkit.getCircleBitmap(bitmap, options.height);
				}

				// The bitmap is stored after all transforms, so a later memory hit in loadBitmap
				// already has the final shape.
				if (options.softCache && bitmap!=null) {
					putSoftCache(bitmap, options);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			setBitmap(bitmap);
		}

		public void setBitmap(Bitmap bitmap) {
			// After the last attempt the waiters, this job's options among them, are released
			// below with no bitmap.
			if (bitmap == null) {
				// Retries happen only for a null bitmap and only while attempts remain.
				if (attemptCount < MAX_LOAD_ATTEMPTS) {
					dropAndRestart(options, ++attemptCount);
					return;
				}
			}
			
			String requestsKey = options.toString(); 
			// Requests for the key wait while its waiters are served and the key ends.
			synchronized (pendingRequests) {
				Vector<CacheOptions> requests = pendingRequests.get(requestsKey);
				// When the key has already left the map, only this Job's own options are recycled.
				if (requests == null) {
					removeJobFromPending(options);
					options.recycleSelf();
					
					return;
				}
				
				for (CacheOptions pOption : requests) {
					// check to make sure the view hasn't been repurposed since the
					// request has been made
					
					if(pOption.stillVisible(pOption.position)){
						if(pOption.isRecycled()) continue;
						setImage(bitmap, pOption);
					}
					// Every waiter is recycled, whether or not it was shown.
					pOption.recycleSelf();
				}
				pendingRequests.remove(requestsKey);
			}
		}
	}


	/**
	 * Synchronized so that concurrent evaluate calls get distinct positions.
	 */
	private static synchronized int getUniqueId() {
		return id++;
	}


	/**
	 * Extending classes can abstract differing methods of getting/setting images to imageView, TextView Drawables etc
	 *
	 */
	public static abstract class CacheOptions {
		/*	Defaults	*/
		private static final boolean softCache_DEFAULT = true;
		private static final boolean IGNORE_HARDCACHE_DEFAULT = false;
		private static final boolean setSize_DEFAULT = false;
		private static final boolean maxSize_DEFAULT = false;			//i.e. <= size
		private static final boolean dimensInDips_DEFUALT = true;
		private static final boolean roundCorners_DEFUALT = false;
		private static final boolean overrideLayoutParams_DEFUALT = false;
		private static final boolean allowSubSample_DEFAULT = true;
		private static final float allocLimit_DEFUALT = 0.5f;
		private static final boolean allowGb_DEFUALT = false;
		private static final boolean zeroIsWrap_DEFAULT = false;
		private static final boolean cropToCircle_DEFAULT = false;
		public static final int priority_DEFAULT = ThreadPool.PRIORITY_TIER_2;
		
		
		/*	Properties	*/
		public boolean softCache = softCache_DEFAULT;
		public boolean ignoreHardCache = IGNORE_HARDCACHE_DEFAULT;
		public boolean setSize = setSize_DEFAULT;
		public boolean maxSize = maxSize_DEFAULT;
		public boolean dimensInDips = dimensInDips_DEFUALT;
		/**
		 * Dips by default; 50 is the sentinel that evaluate tests against.
		 */
		public int width = DEFAULT_SIZE;
		public int height = DEFAULT_SIZE;
		public boolean roundCorners = roundCorners_DEFUALT;
		/** Take any existing layout params and override their width and height */
		public boolean overrideLayoutParams = overrideLayoutParams_DEFUALT;
		/**
		 * -1 suppresses the loading placeholder in loadBitmap.
		 */
		public int placeholder = PLACEHOLDER;
		public boolean allowSubSample = allowSubSample_DEFAULT;
		/** Fraction of free memory to use */
		public float allocLimit = allocLimit_DEFUALT;	
		public boolean allowGb = allowGb_DEFUALT;
		public boolean cropToCircle = cropToCircle_DEFAULT;
		public boolean zeroIsWrap = zeroIsWrap_DEFAULT;
		public int priority = priority_DEFAULT;
		
		protected ViewGroup.LayoutParams layoutParams;
		/**
		 * Set by evaluate and compared with the view's tag in stillVisible.
		 */
		protected int position;
		protected long evalTime;
		/**
		 * Cached on the first toString and cleared only by reset.
		 */
		private String requestKey = null;
		
		public String imageURL;
		
		protected CacheOptions() {}
		
		public CacheOptions(String imageURL) {
			this.imageURL = imageURL;
		}
		
		protected void evaluate() {
			evalTime = System.currentTimeMillis();
			// For example, a width of 80 with the default height sets setSize, so the size joins
			// the key.
			if (maxSize || width!=DEFAULT_SIZE || height!=DEFAULT_SIZE) setSize = true;
			// A 0x0 request falls back to 50x50 before the dip conversion.
			if (width==0 && height==0) {
				width = DEFAULT_SIZE;
				height = DEFAULT_SIZE;
			}
			if (dimensInDips) {
				// The cast truncates, so 1.5 density turns 25 dip into 37 px.
				width = (int)BitmapCache.getPX(width);
				height = (int)BitmapCache.getPX(height);
			}
			layoutParams = getLayoutParams();
			// Without layout params, setImage never tries to resize them.
			if (layoutParams==null) overrideLayoutParams = false;
			if (!allowSubSample) {
				allocLimit = 0.9f;
				allowSubSample = true;
			}
			
			if (cropToCircle) roundCorners = false;
			
			// Each evaluate takes a new position, and setPosition stamps it on the view so later
			// requests supersede earlier ones.
			position = BitmapCache.getUniqueId();
			setPosition(position);
		}
		
		/**
		 * reset nulls imageURL, so an object that went back to the pool reads as recycled.
		 */
		protected boolean isRecycled() {
			return imageURL==null;
		}
		
		/**
		 * Used for lookups in cache, can be overriden by classes using for different purposr
		 * e.g. for setting textview backgrounds which can be lots of different image URL or resource ids.
		 */
		@Override
		public String toString() {
			// For example, "a.png" with setSize, 100x100 and no maxSize, rounding or crop gives
			// "a.png100x100falsefalsefalse"; without setSize it gives "a.pngfalsefalse".
			if (requestKey==null) {
				// A recycled object returns a fixed key and caches nothing.
				if (imageURL==null) return "DEADBEEF";
				/** Keep this very very fast! */
				requestKey = imageURL + ((setSize)?(width+"x"+height+maxSize):"") +
						roundCorners + cropToCircle;
			}
			return requestKey;
		}
		
		public String getPString() {
			// Key for circle-cropped placeholders, such as "@" plus the id plus "true".
			return "@"+placeholder+cropToCircle;
		}
		
		public abstract void setBitmap(Bitmap bm);
		
		public abstract void setTag(int id, String tag);
		
		public abstract String getTag(int id);
		
		/** the id to set the imageResource to. This will usually be imageView.setImageResource(id) but may not always be */
		public abstract void setImageResource(int id);
		
		public abstract void setPosition(int position);
		
		public abstract boolean stillVisible(int position);
		
		public abstract void recycleSelf();
		
		/** should return the imageView LayoutParams or equivalent */
		public abstract ViewGroup.LayoutParams getLayoutParams();
		
		/**
		 * Restores every default and clears URL, layout params, position (to -1) and the cached
		 * key, so isRecycled becomes true.
		 */
		public void reset() {
			softCache = softCache_DEFAULT;
			ignoreHardCache = IGNORE_HARDCACHE_DEFAULT;
			setSize = setSize_DEFAULT;
			maxSize = maxSize_DEFAULT;
			dimensInDips = dimensInDips_DEFUALT;
			width = DEFAULT_SIZE;
			height = DEFAULT_SIZE;
			roundCorners = roundCorners_DEFUALT;
			overrideLayoutParams = overrideLayoutParams_DEFUALT;
			placeholder = PLACEHOLDER;
			allowSubSample = allowSubSample_DEFAULT;
			allocLimit = allocLimit_DEFUALT;
			allowGb = allowGb_DEFUALT;
			cropToCircle = cropToCircle_DEFAULT;
			zeroIsWrap = zeroIsWrap_DEFAULT;
			priority = priority_DEFAULT;
			
			imageURL = null;
			layoutParams = null;
			position = -1;
			
			requestKey = null;
		}
	}
}
