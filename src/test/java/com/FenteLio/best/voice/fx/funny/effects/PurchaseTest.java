package com.FenteLio.best.voice.fx.funny.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.android.vending.billing.StoreBilling;

import org.junit.Test;

public class PurchaseTest extends AppTest {

	@Test
	public void aLockedStickerStaysLockedUntilItsPurchaseIsPaid() throws Exception {
		final ActivityCreatePost activity = launchApp();
		Host.waitFor(() -> head(activity, OPERA_TILE).getImageOverlay() != null);

		tile(activity, OPERA_TILE).performClick();
		// One 20 ms turn of the main queue lets any work the tap posted run before the asserts.
		Host.waitFor(() -> true);
		assertNotNull(head(activity, OPERA_TILE).getImageOverlay());
		assertFalse(head(activity, OPERA_TILE).isSelected());
		assertSelected(activity, ROBOT_TILE);

		StoreBilling.markPaid("sticker_3");
		tile(activity, OPERA_TILE).performClick();
		assertSelected(activity, OPERA_TILE);
		Host.waitFor(() -> head(activity, OPERA_TILE).getImageOverlay() == null);
		assertEquals("La la la la", activity.textToSpeak);
	}
}
