package com.FenteLio.best.voice.fx.funny.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import com.FenteLio.best.voice.fx.funny.effects.cache.BitmapCache;
import com.FenteLio.best.voice.fx.funny.effects.cache.CacheOptionsCH;
import com.FenteLio.best.voice.fx.funny.effects.cache.CacheOptionsIV;
import com.FenteLio.best.voice.fx.funny.effects.cache.CacheOptionsIVPool;
import com.FenteLio.best.voice.fx.funny.effects.toolkit.GlobalContext;
import com.FenteLio.best.voice.fx.funny.effects.toolkit.ThreadPool;
import com.FenteLio.best.voice.fx.funny.effects.ui.ChatHead;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LibraryTest extends AppTest {

	@Test
	public void aStickerThumbnailLoadsFromTheServerIntoItsChatHead() throws Exception {
		ActivityCreatePost activity = launchApp();
		final ChatHead pirate = head(activity, PIRATE_TILE);
		// The loaded thumbnail gives the drawn head's centre pixel a set colour. Clearing the
		// bitmap must turn that pixel opaque white.
		Host.waitFor(() -> centreColour(pirate) == 0xFFE53935);
		pirate.setBitmap(null);
		Host.waitFor(() -> centreColour(pirate) == 0xFFFFFFFF);
	}

	@Test
	public void requestsForOneImageShareOneLoadAndAFailedLoadIsTriedThreeTimes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		GlobalContext.setContext(app);
		final ChatHead first = new ChatHead(app), second = new ChatHead(app), broken = new ChatHead(app);
		final String url = app.getString(R.string.sticker_server) + "image?color=123456";
		BitmapCache.getInstance().loadBitmap(new CacheOptionsCH(first, url));
		BitmapCache.getInstance().loadBitmap(new CacheOptionsCH(second, url));
		// The tag the cache sets on a view is the URL followed by two boolean flags, as
		// CacheOptions prints them.
		final String key = url + "falsefalse";
		Host.waitFor(() -> key.equals(first.getTag(R.id.bitmapCacheSetUrl)) && key.equals(second.getTag(R.id.bitmapCacheSetUrl)));
		// Two loads of one URL made before either finishes reach the server only once.
		assertEquals(1, hits("/image?color=123456"));

		BitmapCache.getInstance().loadBitmap(new CacheOptionsCH(broken, app.getString(R.string.sticker_server) + "image?color=broken"));
		// A URL the server fails for is requested exactly three times. The 300 ms pause checks
		// that no fourth try follows, and the view then carries the launcher icon's tag.
		Host.waitFor(() -> hits("/image?color=broken") == 3);
		Thread.sleep(300);
		assertEquals(3, hits("/image?color=broken"));
		assertEquals("@" + R.mipmap.ic_launcher, broken.getTag(R.id.bitmapCacheSetUrl));

		// A failure is not remembered: loading the same URL into a new ImageView starts another
		// three tries, taking the count from 3 to 6.
		final String gone = app.getString(R.string.sticker_server) + "image?color=gone";
		BitmapCache.getInstance().loadBitmap(new ImageView(app), gone);
		Host.waitFor(() -> hits("/image?color=gone") == 3);
		Thread.sleep(300);
		BitmapCache.getInstance().loadBitmap(new ImageView(app), gone);
		Host.waitFor(() -> hits("/image?color=gone") == 6);
	}

	@Test
	public void aLoadQueuedBeforeALogoutIsDroppedAndALaterOneLoads() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		GlobalContext.setContext(app);
		// The test relies on these ten blocking jobs filling the pool, so the load below stays
		// queued until release.
		final CountDownLatch busy = new CountDownLatch(10);
		final CountDownLatch release = new CountDownLatch(1);
		for (int i = 0; i < 10; i++) {
			ThreadPool.getInstance().addJob(() -> {
				busy.countDown();
				await(release);
			}, ThreadPool.PRIORITY_HIGHEST);
		}
		assertTrue(busy.await(10, TimeUnit.SECONDS));
		final String url = app.getString(R.string.sticker_server) + "image?color=654321";
		final ChatHead before = new ChatHead(app), after = new ChatHead(app);
		BitmapCache.getInstance().loadBitmap(new CacheOptionsCH(before, url));
		// The 5 ms sleeps place the logout time after the load was queued and before the workers
		// free up.
		Thread.sleep(5);
		BitmapCache.getInstance().setLogoutTime();
		Thread.sleep(5);
		release.countDown();
		Thread.sleep(300);
		// The queued load was dropped without a request, and the before view got the launcher
		// icon's tag instead.
		assertEquals(0, hits("/image?color=654321"));

		// A load queued after the logout runs normally.
		BitmapCache.getInstance().loadBitmap(new CacheOptionsCH(after, url));
		final String key = url + "falsefalse";
		Host.waitFor(() -> key.equals(after.getTag(R.id.bitmapCacheSetUrl)));
		assertEquals("@" + R.mipmap.ic_launcher, before.getTag(R.id.bitmapCacheSetUrl));
	}

	@Test
	public void aJobHandedToAWorkerAsItGoesIdleStillRuns() throws Exception {
		// A hundred thousand tiny jobs make it likely that some arrive just as a worker finishes
		// its last one. All of them must run within 10 seconds.
		final CountDownLatch ran = new CountDownLatch(100000);
		for (int i = 0; i < 100000; i++) {
			ThreadPool.getInstance().addJob(ran::countDown, ThreadPool.PRIORITY_HIGHEST);
		}
		assertTrue("left " + ran.getCount(), ran.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void queuedJobsRunLowestPriorityFirstAndInOrderAmongEquals() throws Exception {
		ThreadPool pool = ThreadPool.getInstance();
		final CountDownLatch busy = new CountDownLatch(10);
		final CountDownLatch release = new CountDownLatch(1);
		final CountDownLatch releaseAll = new CountDownLatch(1);
		for (int i = 0; i < 10; i++) {
			// Only the first blocker is released early, which leaves one free worker, so the
			// queued jobs run one at a time in queue order.
			final CountDownLatch mine = i == 0 ? release : releaseAll;
			pool.addJob(() -> {
				busy.countDown();
				await(mine);
			}, ThreadPool.PRIORITY_HIGHEST);
		}
		assertTrue(busy.await(10, TimeUnit.SECONDS));

		final List<String> order = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch done = new CountDownLatch(4);
		// Queued as c(30), a1(10), b(20), a2(10). The lowest number runs first and equal numbers
		// keep their add order, giving a1, a2, b, c.
		for (String[] job : new String[][] { { "c", "30" }, { "a1", "10" }, { "b", "20" }, { "a2", "10" } }) {
			pool.addJob(() -> {
				order.add(job[0]);
				done.countDown();
			}, Integer.parseInt(job[1]));
		}
		release.countDown();
		try {
			assertTrue(done.await(10, TimeUnit.SECONDS));
			assertEquals(Arrays.asList("a1", "a2", "b", "c"), order);
		} finally {
			// Frees the other nine blockers even when an assertion fails, so later tests get their
			// workers back.
			releaseAll.countDown();
		}
	}

	@Test
	public void aRecycledCacheOptionComesBackReset() {
		CacheOptionsIVPool pool = new CacheOptionsIVPool();
		Application app = RuntimeEnvironment.getApplication();
		ImageView second = new ImageView(app);
		CacheOptionsIV options = pool.getObject(new ImageView(app), "http://localhost/a");
		options.width = 10;
		options.cropToCircle = true;
		options.priority = ThreadPool.PRIORITY_HIGHEST;
		// The URL followed by two flags; the second follows cropToCircle, so setting it makes the
		// text end in true.
		assertEquals("http://localhost/afalsetrue", options.toString());
		pool.putObject(options);

		CacheOptionsIV reused = pool.getObject(second, "http://localhost/b");
		// The pool hands back the same instance with the new view and URL set. Width, cropToCircle
		// and priority are back at 50, false and priority_DEFAULT.
		assertSame(options, reused);
		assertSame(second, reused.imageView);
		assertEquals(50, reused.width);
		assertFalse(reused.cropToCircle);
		assertEquals(BitmapCache.CacheOptions.priority_DEFAULT, reused.priority);
		assertEquals("http://localhost/bfalsefalse", reused.toString());
	}

	/**
	 * Counts exact request paths with their query string in the server's log, such as
	 * /image?color=gone.
	 */
	private int hits(String uri) {
		return Collections.frequency(server.log, uri);
	}

	/**
	 * Draws the view into an ARGB_8888 bitmap of its own size and reads the middle pixel. The view
	 * must be laid out, since createBitmap throws for a zero width or height.
	 */
	private static int centreColour(View view) {
		Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(picture));
		return picture.getPixel(view.getWidth() / 2, view.getHeight() / 2);
	}

	/**
	 * Waits at most 20 seconds and restores the interrupt flag, so a blocker left unreleased
	 * cannot hold a worker forever.
	 */
	private static void await(CountDownLatch latch) {
		try {
			latch.await(20, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
