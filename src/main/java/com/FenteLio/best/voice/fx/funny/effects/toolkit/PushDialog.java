/*
 * Builds an alert dialog from a stored push message with up to three parsed buttons, and calls
 * Analytics.track with a seen event when it is built. Each button gets its own listener that
 * tracks which button was pressed, then either dismisses the dialog or opens the button's URL in
 * an app that can view it.
 */
package com.FenteLio.best.voice.fx.funny.effects.toolkit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class PushDialog extends AlertDialog.Builder {
	Activity act;
	public PushDialog(Activity act, String message, TalkzToolkit.ParsedButton button1, TalkzToolkit.ParsedButton button2, TalkzToolkit.ParsedButton button3) {
		super(act);
		Analytics.track("push_dialog_seen");
		this.act = act;
		setMessage(message);
		// Buttons are nested: button2 is added only when button1 exists, and button3 only when
		// button2 does, so a null earlier button hides every later one.
		if (button1 != null) {
			// Android 4.0 reversed the on-screen order of positive and negative buttons, so the
			// roles swap by version to keep button1 on the left and button3 on the right.
			if (Toolkit.hasIceCreamSandwich()) {
				setNegativeButton(button1.text, new OnButtonClick(button1, 1));
			} else {
				setPositiveButton(button1.text, new OnButtonClick(button1, 1));
			}
			if (button2 != null) {
				setNeutralButton(button2.text, new OnButtonClick(button2, 2));
				if (button3 != null) {
					if (Toolkit.hasIceCreamSandwich()) {
						setPositiveButton(button3.text, new OnButtonClick(button3, 3));
					} else {
						setNegativeButton(button3.text, new OnButtonClick(button3, 3));
					}
				}
			}
		}
	}
	private class OnButtonClick implements DialogInterface.OnClickListener {
		TalkzToolkit.ParsedButton data;
		int buttonNum;
		public OnButtonClick(TalkzToolkit.ParsedButton data, int buttonNum) {
			this.data = data;
			this.buttonNum = buttonNum;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Analytics.track("push_button_" + buttonNum + "_clicked");
			// Dismiss takes precedence over a URL; a button with neither does nothing here.
			if (data.dismiss) {
				dialog.dismiss();
			} else if (data.url != null) {
				Uri uri = Uri.parse(data.url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// The intent is started only when some activity resolves it, which avoids
				// ActivityNotFoundException.
				if (act.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
					act.startActivity(intent);
				}
			}
		}
	}
}
