/*
 * Handles GCM push events for the app. onMessage reads a message and up to three button labels
 * from the intent extras and passes them to TalkzToolkit.setPushDialog. It then posts a system
 * notification and records an analytics event. Tapping the notification opens ActivityCreatePost
 * above its parent stack. onRegistered saves the new registration token and then sends it. Errors
 * and unregistration are ignored.
 */
package com.FenteLio.best.voice.fx.funny.lite;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.FenteLio.best.voice.fx.funny.effects.ActivityCreatePost;
import com.FenteLio.best.voice.fx.funny.effects.R;
import com.FenteLio.best.voice.fx.funny.effects.toolkit.Analytics;
import com.FenteLio.best.voice.fx.funny.effects.toolkit.TalkzToolkit;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * With a fixed id, each new push replaces the previous notification instead of adding another.
	 */
	private static final int NOTIFICATION_ID = 99;

	@Override
	protected void onError(Context context, String errorId) {

	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		String numButtonsStr = intent.getStringExtra("buttons");
		// A push with no button count, or one that is not a number, shows its message alone.
		int numButtons = 0;
		try {
			numButtons = Integer.parseInt(numButtonsStr);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		String button1Str = null;
		String button2Str = null;
		String button3Str = null;

		// Labels are read cumulatively: a count of 2 reads button1 and button2 and leaves button3
		// null. A count above 3 still reads only three labels, but setPushDialog receives the
		// count unchanged.
		if (numButtons >= 1) {
			button1Str = intent.getStringExtra("button1");
		}

		if (numButtons >= 2) {
			button2Str = intent.getStringExtra("button2");
		}

		if (numButtons >= 3) {
			button3Str = intent.getStringExtra("button3");
		}
		TalkzToolkit.setPushDialog(context,message,numButtons,button1Str,button2Str,button3Str);
		showPush(context, message);
		Analytics.track("push_noti_shown");
	}

	@SuppressWarnings("deprecation")
	private void showPush(Context context, String message) {
		// The notification uses the system's default lights, vibration and sound together.
		int defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND;

		Resources res = context.getResources();
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
		.setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher))
		.setSmallIcon(R.mipmap.notification_icon)
		.setContentTitle(message)
		.setAutoCancel(true)
		.setDefaults(defaults);

		Intent resultIntent = new Intent(context, ActivityCreatePost.class);


		// Building the parent stack means Back from the opened activity goes to its declared
		// parent instead of leaving the app.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

		stackBuilder.addParentStack(ActivityCreatePost.class);

		stackBuilder.addNextIntent(resultIntent);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across pushes and
		// updates it each time instead of creating new ones.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		NotificationManager mNotificationMangager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationMangager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// The token is saved before the send call.
		TalkzToolkit.savePushToken(context, registrationId);
		TalkzToolkit.sendPushToken(context);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {

	}

	@Override
	protected String[] getSenderIds(Context context) {
		// Registration uses this single sender id.
		return new String[] {SENDER_ID};
	}
}
