/*
 * Unit checks of Toolkit's text helpers (name cleaning, phone sanitising, relative times and MD5)
 * and of RateLimitDialog's message and buttons.
 */
package com.FenteLio.best.voice.fx.funny.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.FenteLio.best.voice.fx.funny.effects.toolkit.Toolkit;
import com.FenteLio.best.voice.fx.funny.effects.ui.RateLimitDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import java.util.concurrent.atomic.AtomicBoolean;

public class ToolkitTest extends AppTest {

	@Test
	public void textHelpersCleanNamesNumbersAndAges() {
		// Runs of spaces and commas become one dash, so "  a  b, c " gives a-b-c with no dash at
		// either end.
		assertEquals("a-b-c", Toolkit.cleanName("  a  b, c "));
		StringBuilder builder = new StringBuilder("old");
		// Only digits survive, with the plus, spaces, brackets and dash dropped; the builder's old
		// content does not appear in the result.
		assertEquals("15550102000", Toolkit.sanitizePhoneNumber(builder, "+1 (555) 010-2000"));
		assertNull(Toolkit.sanitizePhoneNumber(builder, null));
		long now = System.currentTimeMillis();
		// Ninety minutes ago floors to 1h, 23 h 1 s ago to 23h, and eight days ago to 1w.
		assertEquals("1h", Toolkit.timeToString(now - 90 * 60 * 1000L));
		assertEquals("23h", Toolkit.timeToString(now - 23 * 60 * 60 * 1000L - 1000));
		assertEquals("1w", Toolkit.timeToString(now - 8 * 24 * 60 * 60 * 1000L));
		// A time 5 s in the future still gives 1s.
		assertEquals("1s", Toolkit.timeToString(now + 5000));
		// The MD5 of empty input as lower-case hex; the String and byte[] overloads agree.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Toolkit.md5(""));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Toolkit.md5(new byte[0]));
	}

	@Test
	public void theRateLimitDialogNamesTheLimitAndOffersTheUpgrade() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final AtomicBoolean upgrade = new AtomicBoolean(false);
		AlertDialog dialog = new RateLimitDialog(activity, R.string.lite_diag_title, R.string.lite_diag_message, () -> upgrade.set(true), 5).show();
		// The limit 5 is formatted into the message string resource.
		assertEquals("The free version makes 5 stickers an hour. Get the full version for more?", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.waitFor(() -> !dialog.isShowing());
		// The negative button dismisses without calling the upgrade callback, while the positive
		// one calls it.
		assertFalse(upgrade.get());
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> upgrade.get());
	}
}
