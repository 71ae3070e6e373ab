/*
 * Covers both ways a sticker video reaches the messenger app. The first test installs a
 * PackageInfo for its package and registers MessengerVersions as its provider, so the app finds a
 * client that answers. It then taps share and checks the send intent. The second test launches the
 * app with a reply intent and checks that the video comes back as the activity result, with no new
 * activity started.
 */
package com.FenteLio.best.voice.fx.funny.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class MessengerShareTest extends AppTest {
	/**
	 * The exact content both tests expect in the shared or returned file.
	 */
	private static final String VIDEO = "placeholder video: Robot says \"Beep boop, hello there\"\n";

	@Test
	public void shareSendsTheVideoToMessenger() throws Exception {
		PackageInfo messenger = new PackageInfo();
		messenger.packageName = "com.facebook.orca";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(messenger);
		Robolectric.setupContentProvider(MessengerVersions.class, "com.facebook.orca.provider.MessengerPlatformProvider");

		ActivityCreatePost activity = launchApp();
		final View loading = activity.findViewById(R.id.loadingLayout);
		activity.findViewById(R.id.shareButton).performClick();
		// The loading overlay shows at once on the tap and hides once the video is ready.
		assertEquals(View.VISIBLE, loading.getVisibility());
		Host.waitFor(() -> loading.getVisibility() == View.GONE);

		ShadowActivity.IntentForResult send = shadowOf(activity).getNextStartedActivityForResult();
		// The send goes through startActivityForResult with request code 1 and carries the file
		// Uri as EXTRA_STREAM.
		assertEquals(1, send.requestCode);
		assertEquals(Intent.ACTION_SEND, send.intent.getAction());
		assertEquals("video/mp4", send.intent.getType());
		Uri video = send.intent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(VIDEO, StickerScreenTest.read(video.getPath()));
	}

	@Test
	public void aReplyFromMessengerGoesBackToIt() throws Exception {
		// The applink extras mark the launch as a reply in thread-1. The intent's category ends in
		// the same number that MessengerVersions reports.
		Bundle extras = new Bundle();
		extras.putBoolean("com.facebook.orca.extra.IS_REPLY", true);
		extras.putString("com.facebook.orca.extra.THREAD_TOKEN", "thread-1");
		Bundle appLink = new Bundle();
		appLink.putBundle("extras", extras);
		Intent intent = new Intent(Intent.ACTION_PICK).addCategory("com.facebook.orca.category.PLATFORM_THREAD_20150314")
				.setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("al_applink_data", appLink);

		final ActivityCreatePost activity = launchApp(intent);
		activity.findViewById(R.id.shareButton).performClick();
		Host.waitFor(() -> activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(VIDEO, StickerScreenTest.read(shadowOf(activity).getResultIntent().getData().getPath()));
		// In reply mode the video returns through setResult and finish, and no share activity
		// starts.
		assertTrue(shadowOf(activity).getNextStartedActivity() == null);
	}

	/** Messenger's answer to the SDK's question of which protocol versions it speaks. */
	public static class MessengerVersions extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "version" });
			// A single row holding the one version number the test client answers with.
			cursor.addRow(new Object[] { 20150314 });
			return cursor;
		}

		/**
		 * Only query matters to the tests; the other operations return empty answers.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
