/*
 * Drives two prompts and push-token handling, all stored in one private preferences file named by
 * TALKZ_TOOLKIT. The first prompt links to the market page of the package in TALKZ_PACKAGE_NAME.
 * It is shown only while that package is absent, and at most once per DIALOG_TIMEOUT after
 * setTryLater. The second is a push-delivered dialog: setPushDialog stores its text and button
 * JSON with a timestamp, shouldShowPushDialog compares that stamp with the last-shown time, and
 * showPushDialog parses the buttons, records the showing and opens a PushDialog. savePushToken
 * stores a registration id and clears the sent flag, and sendPushToken uploads it on a background
 * thread until the upload succeeds.
 */
package com.FenteLio.best.voice.fx.funny.effects.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.google.android.gcm.GCMRegistrar;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkzToolkit {
	/**
	 * One dialog button decoded from stored JSON; only parseButton creates it, and dismiss stays
	 * false unless the JSON sets it.
	 */
	public static class ParsedButton {
		public String text;
		public String url;
		public boolean dismiss = false;

		private ParsedButton() {}
	}
	private static final String TALKZ_PACKAGE_NAME = "com.FenteLio.best.voice.fx.funny.effects";
	private static final String DIALOG_LAST_SEEN = "dialog_last_seen";
	private static final String PUSH_DIALOG_LAST_SEEN = "push_dialog_last_seen";
	private static final String PUSH_TOKEN_SENT = "push_token_sent";
	private static final String PUSH_TOKEN = "push_token";
	private static final String MESSAGE = "message";
	private static final String BUTTONS = "buttons";
	private static final String BUTTON1 = "button1";
	private static final String BUTTON2 = "button2";
	private static final String BUTTON3 = "button3";
	private static final String PUSH_TIME = "push_time";
	/**
	 * Computed in int: 1000*60*60*24*3 = 259,200,000 ms, which is below Integer.MAX_VALUE, so
	 * nothing overflows before widening to long.
	 */
	private static final long DIALOG_TIMEOUT = 1000*60*60*24*3; // 3 days
	private static final String TALKZ_TOOLKIT = "talk_toolkit" + getAppIdForPush();
	public static void pushToTalkz(Context context) {
		Uri uri = Uri.parse("market://details?id=" + TALKZ_PACKAGE_NAME);
		Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
		// When no activity resolves the market intent, the call does nothing.
		if (context.getPackageManager().queryIntentActivities(rateAppIntent, 0).size() > 0) {
			context.startActivity(rateAppIntent);
		}
	}
	public static boolean talkzInstalled(Context context) {
		boolean installed = true;
		PackageManager packageManager = context.getPackageManager();
		// getPackageInfo throws NameNotFoundException when the package is absent, which is the
		// only path that reports false.
		try {
			packageManager.getPackageInfo(TALKZ_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}
	public static void setTryLater(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(TALKZ_TOOLKIT, Context.MODE_PRIVATE);
		sharedPref.edit().putLong(DIALOG_LAST_SEEN, System.currentTimeMillis()).commit();
	}
	public static boolean shouldShowDialog(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(TALKZ_TOOLKIT, Context.MODE_PRIVATE);
		// With no stored time the sum is 0 + 259,200,000, earlier than any current clock, so the
		// prompt shows at once; after setTryLater at time T it stays hidden until T plus three
		// days.
		return !talkzInstalled(context) && sharedPref.getLong(DIALOG_LAST_SEEN, 0) + DIALOG_TIMEOUT < System.currentTimeMillis();
	}

	public static void setPushDialog(Context context, String message, int buttons, String button1, String button2, String button3) {
		SharedPreferences sharedPref = context.getSharedPreferences(TALKZ_TOOLKIT, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putString(MESSAGE, message);
		edit.putInt(BUTTONS, buttons);
		edit.putString(BUTTON1, button1);
		edit.putString(BUTTON2, button2);
		edit.putString(BUTTON3, button3);
		// Stamping PUSH_TIME with now makes shouldShowPushDialog true until showPushDialog records
		// a later seen time.
		edit.putLong(PUSH_TIME, System.currentTimeMillis());
		edit.commit();
	}
	public static boolean shouldShowPushDialog(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(TALKZ_TOOLKIT, Context.MODE_PRIVATE);
		// Both values default to 0, so with nothing stored 0 < 0 is false and no dialog shows.
		return sharedPref.getLong(PUSH_DIALOG_LAST_SEEN, 0) < sharedPref.getLong(PUSH_TIME, 0);
	}
	public static void showPushDialog(Activity act) {
		SharedPreferences sharedPref = act.getSharedPreferences(TALKZ_TOOLKIT, Context.MODE_PRIVATE);
		String message = sharedPref.getString(MESSAGE, "");
		int buttons = sharedPref.getInt(BUTTONS, 0);
		String button1Json = sharedPref.getString(BUTTON1, "");
		String button2Json = sharedPref.getString(BUTTON2, "");
		String button3Json = sharedPref.getString(BUTTON3, "");
		ParsedButton parsedButton1 = null;
		ParsedButton parsedButton2 = null;
		ParsedButton parsedButton3 = null;
		// Only the first `buttons` entries are parsed: with buttons = 2, button1 and button2 are
		// read and button3 stays null. A parse failure also leaves a null, and PushDialog then
		// drops that button and every one after it.
		if (buttons >= 1) {
			try {
				parsedButton1 = parseButton(button1Json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (buttons >= 2) {
			try {
				parsedButton2 = parseButton(button2Json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (buttons >= 3) {
			try {
				parsedButton3 = parseButton(button3Json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The showing is recorded before the dialog opens, so the same push is not offered again
		// even if the dialog is closed without a choice.
		sharedPref.edit().putLong(PUSH_DIALOG_LAST_SEEN, System.currentTimeMillis()).apply();
		new PushDialog(act, message, parsedButton1, parsedButton2, parsedButton3).show();
	}

	private static ParsedButton parseButton(String buttonJson) throws JSONException {
		JSONObject json = new JSONObject(buttonJson);
		ParsedButton ret = new ParsedButton();
		// getString throws JSONException when "text" is missing, which leaves the whole button
		// null in showPushDialog.
		ret.text = json.getString("text");
		if (json.has("url")) {
			ret.url = json.getString("url");
		}
		if (json.has("dismiss")) {
			// Only the exact string "1" sets dismiss; any other value leaves it false.
			ret.dismiss = json.getString("dismiss").equals("1");
		}
		return ret;
	}

	public static void registerForPush(final Context context) {
		try {
			// checkDevice and checkManifest throw on an unsupported device or manifest; the catch
			// below swallows any Throwable, so such failures only print a line.
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
			String registrationId = GCMRegistrar.getRegistrationId(context);
			// An empty id means no registration is stored yet, so registration is started;
			// otherwise the stored token is uploaded.
			if (registrationId.equals("")) {
				GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
			} else {
				sendPushToken(context);
			}
		} catch (Throwable e) {
			System.out.println("Error");
		}
	}
	public static void sendPushToken(final Context context) {
		final SharedPreferences sharedPref = context.getSharedPreferences(TALKZ_TOOLKIT, Context.MODE_PRIVATE);
		boolean sent = sharedPref.getBoolean(PUSH_TOKEN_SENT, false);
		// The sent flag stops repeat uploads of one token; it stays false after any failure, so a
		// later call tries again.
		if (!sent) {
			final String token = sharedPref.getString(PUSH_TOKEN, "");
			new Thread(new Runnable() {
				public void run() {
					String url = "http://push.example/services/token/send?appid=" + getAppIdForPush() + "&token=" + token + "&platform=2&platformversion=" + Build.VERSION.SDK_INT;
					try {
						URLConnection conn = new URL(url).openConnection();
						conn.connect();
						InputStream in = (InputStream) conn.getContent();
						try {
							// Only the first two response bytes are read, and the flag is set only
							// when they decode to "OK".
							byte[] data = new byte[2];
							in.read(data);
							String result = new String(data);
							if (result.equals("OK")) {
								sharedPref.edit().putBoolean(PUSH_TOKEN_SENT, true).apply();
							}
						} finally {
							in.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	/**
	 * The returned id is used both in the preferences file name and as the appid query parameter
	 * of the upload.
	 */
	private static String getAppIdForPush() {
		if ("pro".equals("lite")) {
			return "com.voicechanger.lite.android";
		} else {
			return "com.voicechanger.pro.android";
		}
	}
	public static void savePushToken(Context context, String registrationId) {
		SharedPreferences sharedPref = context.getSharedPreferences(TALKZ_TOOLKIT, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putString(PUSH_TOKEN, registrationId);
		// Clearing the flag makes the next sendPushToken upload this new id.
		edit.putBoolean(PUSH_TOKEN_SENT, false);
		edit.apply();
	}


}
