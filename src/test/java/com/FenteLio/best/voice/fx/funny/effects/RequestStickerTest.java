package com.FenteLio.best.voice.fx.funny.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;

public class RequestStickerTest extends AppTest {

	@Test
	public void theRequestTileSendsTheNameToTheServer() throws Exception {
		ActivityCreatePost activity = launchApp();
		tile(activity, REQUEST_TILE).performClick();
		// launchStarted builds whatever activity the tile's startActivity asked for, so the
		// instanceof check is what proves where the tile leads.
		final Activity request = Host.launchStarted().get();
		assertTrue(request instanceof ActivityRequestSticker);

		((EditText) request.findViewById(R.id.requestName)).setText("Space Captain");
		request.findViewById(R.id.requestSend).performClick();
		Host.waitFor(() -> request.isFinishing());
		assertToast("Thanks, your request is sent");
		assertTrue(server.requests.contains("Space Captain"));
	}

	@Test
	public void anEmptyNameIsRefused() throws Exception {
		ActivityCreatePost activity = launchApp();
		tile(activity, REQUEST_TILE).performClick();
		Activity request = Host.launchStarted().get();
		int sent = server.requests.size();

		((EditText) request.findViewById(R.id.requestName)).setText("   ");
		request.findViewById(R.id.requestSend).performClick();
		assertToast("Say something first");
		// Waits 200 ms so that a late finish or send would show before the asserts.
		Thread.sleep(200);
		assertFalse(request.isFinishing());
		assertEquals(sent, server.requests.size());
	}
}
