/*
 * Runs the network request off the main thread. A tap reads the field and checks it, then queues
 * sendRequest on a ThreadPool worker at the highest priority. The worker's boolean result comes
 * back to the main thread through runOnUiThread, which shows the toast and may close the screen.
 */
package com.FenteLio.best.voice.fx.funny.effects;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.FenteLio.best.voice.fx.funny.effects.toolkit.TalkzPacketKeys;
import com.FenteLio.best.voice.fx.funny.effects.toolkit.ThreadPool;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Lets the user ask the sticker server for a new voice sticker by name. The screen closes once
 * the server answers OK and stays open after a failure.
 */
public class ActivityRequestSticker extends Activity {
	private EditText nameField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_request_sticker);

		this.nameField = (EditText) findViewById(R.id.requestName);
		findViewById(R.id.requestSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed, so a name made only of spaces counts as empty and gets the no_text
				// toast instead of a request.
				final String name = nameField.getText().toString().trim();
				if (name.isEmpty()) {
					Toast.makeText(ActivityRequestSticker.this, R.string.no_text, Toast.LENGTH_SHORT).show();
					return;
				}
				// The network call cannot run on the main thread. The name is captured as a final
				// local, so the worker sends the text as it was at the tap.
				ThreadPool.getInstance().addJob(new Runnable() {
					@Override
					public void run() {
						final boolean sent = sendRequest(name);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ActivityRequestSticker.this, sent ? R.string.request_done : R.string.request_failed, Toast.LENGTH_SHORT).show();
								if (sent) {
									finish();
								}
							}
						});
					}
				}, ThreadPool.PRIORITY_HIGHEST);
			}
		});
	}

	/**
	 * Posts one form field, NAME=URL-encoded name, to the server string with "request" appended.
	 * Returns true only when the first read gets exactly the two bytes OK. Any exception gives
	 * false, including the one getInputStream throws for an HTTP error status.
	 */
	private boolean sendRequest(String name) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(getString(R.string.sticker_server) + "request").openConnection();
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write((TalkzPacketKeys.NAME + "=" + URLEncoder.encode(name, "UTF-8")).getBytes("UTF-8"));
			out.close();
			InputStream in = connection.getInputStream();
			byte[] reply = new byte[2];
			int read = in.read(reply);
			in.close();
			connection.disconnect();
			return read == 2 && new String(reply, "UTF-8").equals("OK");
		} catch (Exception e) {
			return false;
		}
	}
}
