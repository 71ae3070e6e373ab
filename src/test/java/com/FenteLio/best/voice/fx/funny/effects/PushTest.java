package com.FenteLio.best.voice.fx.funny.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Button;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class PushTest extends AppTest {
	/**
	 * The link carried by the push's Open button; the test registers a browser for it so the view
	 * intent can resolve.
	 */
	private static final String LINK = "http://ads.example:8810/more";

	@Test
	public void startRegistersAndSendsThePushTokenOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		launchApp();
		Host.runStartedServices();
		// GCMBaseIntentService handles intents on IntentService's worker thread, so the stored id
		// appears some time later and is polled for rather than read at once.
		Host.waitFor(() -> !GCMRegistrar.getRegistrationId(app).isEmpty());
		final String token = GCMRegistrar.getRegistrationId(app);
		// Both the server log and the push_token_sent flag must show the send, so the second start
		// below can be checked against them.
		Host.waitFor(() -> tokenSends(token) == 1
				&& app.getSharedPreferences("talk_toolkitcom.voicechanger.pro.android", Context.MODE_PRIVATE).getBoolean("push_token_sent", false));

		Host.closeAll();
		launchApp();
		Host.runStartedServices();
		// A second start in the same process must find the id and flag already stored; the 300 ms
		// gives any second send time to reach the log before the count is checked.
		Thread.sleep(300);
		assertEquals(token, GCMRegistrar.getRegistrationId(app));
		assertEquals(1, tokenSends(token));
	}

	@Test
	public void aPushMessageShowsANotificationAndThenItsDialog() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A push that gives no button count shows its message alone.
		app.startService(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("message", "Hello"));
		Host.runStartedServices();
		// The first push has no buttons extra, and its notification's title is the message.
		Host.waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
		assertEquals("Hello", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

		app.startService(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("message", "New voices are here").putExtra("buttons", "3")
				.putExtra("button1", "{\"text\":\"Open\",\"url\":\"" + LINK + "\"}")
				.putExtra("button2", "{\"text\":\"Later\",\"dismiss\":\"1\"}")
				.putExtra("button3", "{\"text\":\"Thanks\"}"));
		Host.runStartedServices();
		Host.waitFor(() -> "New voices are here".equals(shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE)));

		Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Robolectric's package manager resolves an intent only to entries added to it, so this
		// gives the link's ACTION_VIEW intent an activity to resolve to.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(browse, browser);

		// The new process's onCreate outlasts the sticker list's load, as a slow phone's may.
		ActivityCreatePost activity = (ActivityCreatePost) Host.launch(null, () -> StickerHandler.Singleton().getSticker(1) != null).get();
		// The pending push's dialog must already be the latest dialog right after the launch.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New voices are here", shadowOf(dialog).getMessage());
		Host.waitFor(() -> tile(activity, 4) != null);
		// The three buttons map to negative, neutral and positive in the order given, as the Later
		// check and the link the negative one opens show.
		Button open = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		Button later = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Later", later.getText().toString());
		open.performClick();
		Host.waitFor(() -> !dialog.isShowing());
		assertEquals(LINK, shadowOf(activity).getNextStartedActivity().getDataString());
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> !dialog.isShowing());
		// getNextStartedActivity takes the intent off the queue, so this sees only what the
		// positive button started, which is nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());

		Host.closeAll();
		launchApp();
		// After a relaunch the latest dialog is still the same object, so a push that was already
		// shown does not bring up a new dialog.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	private int tokenSends(String token) {
		int sends = 0;
		for (String uri : server.log) {
			if (uri.startsWith("http://push.example/services/token/send?") && uri.contains("token=" + token)) {
				sends++;
			}
		}
		return sends;
	}
}
