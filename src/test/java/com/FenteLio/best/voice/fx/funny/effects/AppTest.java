/*
 * Base for the app's Robolectric tests. Before each test Host starts the server and keeps it in
 * server; after each test every opened screen is closed. Subclasses open ActivityCreatePost
 * through launchApp, find grid tiles by their Integer tag, and poll with Host.waitFor for toasts
 * and selection.
 */
package com.FenteLio.best.voice.fx.funny.effects;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.FenteLio.best.voice.fx.funny.effects.ui.ChatHead;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stickerserver.StickerServer;

/** Runs each test against the stand-in server, with the host's part done by Host. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
	/** Tiles: the request tile, the ad tile, then the stickers of stickers.json. */
	static final int REQUEST_TILE = 0, AD_TILE = 1, ROBOT_TILE = 2, PIRATE_TILE = 3, OPERA_TILE = 4;

	StickerServer server;

	@Before
	public void startHost() throws Exception {
		server = Host.start();
	}

	@After
	public void leaveApp() {
		Host.closeAll();
	}

	ActivityController<? extends Activity> controller;

	/**
	 * Starts the app from its launcher and waits until every tile shows. The ad tile joins when the
	 * screen opens after the ad has loaded, so the screen is reopened until it shows, as a user does.
	 */
	ActivityCreatePost launchApp() throws Exception {
		return launchApp(null);
	}

	/** Starts the app as intent asks, and waits as launchApp does. */
	ActivityCreatePost launchApp(Intent intent) throws Exception {
		// Each open waits for the tile at position 4. It returns once a tile at position 5 also
		// shows, or on the 20th open whatever is shown.
		for (int opened = 1; ; opened++) {
			controller = Host.launch(intent);
			final ActivityCreatePost activity = (ActivityCreatePost) controller.get();
			Host.waitFor(() -> tile(activity, 4) != null);
			if (tile(activity, 5) != null || opened == 20) {
				return activity;
			}
			// The pause and closeAll give the ad time to load before the screen opens again.
			Thread.sleep(100);
			Host.closeAll();
		}
	}

	/** The view of the grid's tile at position, or null while it is not shown. */
	static View tile(Activity activity, int position) {
		return find(activity.findViewById(R.id.stickerList), position);
	}

	/**
	 * Throws NullPointerException while the tile is not shown, so call it after launchApp or a
	 * waitFor.
	 */
	static ChatHead head(Activity activity, int position) {
		return (ChatHead) tile(activity, position).findViewById(R.id.chatHead);
	}

	/**
	 * Depth-first search for the first view whose tag equals position as an Integer and that has a
	 * click listener. A view with the same tag but no listener is passed over.
	 */
	private static View find(View view, int position) {
		if (Integer.valueOf(position).equals(view.getTag()) && view.hasOnClickListeners()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), position);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Waits until the latest toast says text. */
	static void assertToast(final String text) throws InterruptedException {
		Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits until the grid has redrawn the tile at position as the one selected. */
	static void assertSelected(final Activity activity, final int position) throws InterruptedException {
		Host.waitFor(() -> head(activity, position).isSelected());
	}
}
