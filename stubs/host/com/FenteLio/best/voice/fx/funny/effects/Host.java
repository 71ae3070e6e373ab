/*
 * The host's part of running the app here, where Robolectric stands in for the phone: it starts
 * the stand-in server, tells the media player what the phone knows of raw/fail, launches the
 * launcher activity named by the manifest, runs the services that the app starts, and turns the
 * main thread's queue while background work finishes. The app's own classes do the rest.
 */
package com.FenteLio.best.voice.fx.funny.effects;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;

import com.FenteLio.best.voice.fx.funny.effects.util.TalkzAdvertisement;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stickerserver.StickerServer;

public class Host {
	private static final List<ActivityController<? extends Activity>> launched = new ArrayList<ActivityController<? extends Activity>>();

	public static StickerServer start() throws Exception {
		// Each start is a new process, which holds no sticker list or ad yet.
		for (Field field : new Field[] { StickerHandler.class.getDeclaredField("instance"), TalkzAdvertisement.class.getDeclaredField("cachedAd") }) {
			field.setAccessible(true);
			field.set(null, null);
		}
		// The graphics runtime loads on first use and must do so on the main thread.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + pkg + "/" + R.raw.fail), new ShadowMediaPlayer.MediaInfo(500, 0));
		return StickerServer.start();
	}

	/**
	 * Starts the activity that the manifest gives for intent, as the phone resolves it; a null
	 * intent is the launcher's.
	 */
	public static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
		return launch(intent, () -> true);
	}

	/**
	 * Launches as launch does, on a slow phone: onCreate lasts, the main thread turning nothing,
	 * until createLastsUntil holds through the app's other threads.
	 */
	public static ActivityController<? extends Activity> launch(Intent intent, BooleanSupplier createLastsUntil) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		if (intent == null) {
			intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		}
		String name = intent.getComponent() != null ? intent.getComponent().getClassName() : app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
		long end = System.currentTimeMillis() + 10000;
		while (!createLastsUntil.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		controller.start().postCreate(null).resume().visible().topActivityResumed(true);
		launched.add(controller);
		return controller;
	}

	/** Starts the activity that the app's last startActivity asked for. */
	public static ActivityController<? extends Activity> launchStarted() throws Exception {
		return launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Stops and destroys every activity launched so far, as leaving the app does. */
	public static void closeAll() {
		for (ActivityController<? extends Activity> controller : launched) {
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		launched.clear();
	}

	/** Runs the services that the app started, as the phone does. */
	public static void runStartedServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
			Robolectric.buildService(type, intent).create().startCommand(0, 1);
		}
	}

	/** Turns the main thread's queue, its clock keeping pace, until done holds; fails after ten seconds. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
