/*
 * Builds a two-button alert whose message has "[NUMBER]" replaced by numberOfTries. The "yes"
 * button calls goToProVersion on the callback and the "no" button dismisses the dialog. Each click
 * sends an analytics event first.
 */
package com.FenteLio.best.voice.fx.funny.effects.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.FenteLio.best.voice.fx.funny.effects.R;
import com.FenteLio.best.voice.fx.funny.effects.toolkit.Analytics;
import com.FenteLio.best.voice.fx.funny.effects.toolkit.Toolkit;
import com.FenteLio.best.voice.fx.funny.effects.util.RateLimitDialogCallback;

public class RateLimitDialog extends AlertDialog.Builder {

    RateLimitDialogCallback callback;

    public RateLimitDialog(Activity context, int title, int message, RateLimitDialogCallback callback, int numberOfTries) {
        super(context);
        setTitle(title);

        String text = context.getString(message);
        text = text.replace("[NUMBER]", "" + numberOfTries);

        setMessage(text);

        this.callback = callback;

        // Both branches attach the same two listeners; only the order of the calls differs.
        if (Toolkit.hasIceCreamSandwich()) {
            setNegativeButton(R.string.lite_diag_no, new OnButtonClick(true));
            setPositiveButton(R.string.lite_diag_yes, new OnButtonClick(false));
        } else {
            setPositiveButton(R.string.lite_diag_yes, new OnButtonClick(false));
            setNegativeButton(R.string.lite_diag_no, new OnButtonClick(true));
        }
    }

    private class OnButtonClick implements DialogInterface.OnClickListener {

        /**
         * True for the "no" button, which dismisses the dialog; false for "yes", which hands
         * control to the callback.
         */
        boolean isDismiss;

        public OnButtonClick(boolean dismiss) {
            isDismiss = dismiss;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (isDismiss) {
                Analytics.track("Upgrade Diag", "no");
                dialog.dismiss();
            } else {
                Analytics.track("Upgrade Diag", "yes");
                callback.goToProVersion();
            }
        }
    }


}
