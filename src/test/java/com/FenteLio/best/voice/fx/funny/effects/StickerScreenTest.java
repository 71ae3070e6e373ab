package com.FenteLio.best.voice.fx.funny.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowVideoView;

import stickerserver.StickerServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

public class StickerScreenTest extends AppTest {

	@Test
	public void startShowsTheTilesAndSelectsTheFirstSticker() throws Exception {
		ActivityCreatePost activity = launchApp();

		assertSelected(activity, ROBOT_TILE);
		assertFalse(head(activity, PIRATE_TILE).isSelected());
		assertEquals("Beep boop, hello there", activity.textToSpeak);
		final ImageView stickerHead = (ImageView) activity.findViewById(R.id.stickerHead);
		Host.waitFor(() -> stickerHead.getDrawable() != null);
		// The head shows the first frame, which the server draws 200 px wide (size=200), while
		// thumbnails use the default 96.
		assertEquals(200, ((BitmapDrawable) stickerHead.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void pickingAStickerSelectsItAndPreviewsSpokenWordsInItsVoice() throws Exception {
		ActivityCreatePost activity = launchApp();
		tile(activity, PIRATE_TILE).performClick();
		assertSelected(activity, PIRATE_TILE);
		assertFalse(head(activity, ROBOT_TILE).isSelected());
		assertEquals("Arr, ahoy matey", activity.textToSpeak);
		// A pick sets the sticker's canned text but has not loaded a video yet.
		assertNull(shadowOf(video(activity)).getVideoPath());

		speak(activity, "good morning");
		waitForVideo(activity, "Pirate says \"good morning\"");
		tile(activity, ROBOT_TILE).performClick();
		// Switching stickers keeps the spoken words rather than loading the robot's canned text,
		// and renders them again in the new voice.
		assertEquals("good morning", activity.textToSpeak);
		waitForVideo(activity, "Robot says \"good morning\"");
	}

	@Test
	public void speechBecomesTheTextAndANoMatchPlaysTheFailureSound() throws Exception {
		ActivityCreatePost activity = launchApp();
		View mic = activity.findViewById(R.id.micButton);
		mic.performClick();
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		assertNotNull(shadowOf(recognizer).getLastRecognizerIntent());
		mic.performClick();
		// The second tap comes while the first recognition is pending; the state then reads 2, and
		// after a no-match that follows the end of speech it reads 0.
		assertEquals(2, activity.recogntitionState);

		result(recognizer, "hello there");
		assertEquals("hello there", activity.textToSpeak);
		waitForVideo(activity, "Robot says \"hello there\"");

		mic.performClick();
		recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		// Host.start registered raw/fail with Robolectric's media player shadow as 500 ms long,
		// which lets activity.mp reach these states. A no-match before onEndOfSpeech leaves it
		// PREPARED; the same error after onEndOfSpeech moves it to STARTED.
		shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(activity.mp).getState());
		shadowOf(recognizer).triggerOnEndOfSpeech();
		shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mp).getState());
		assertEquals(0, activity.recogntitionState);

		// A no-match after end of speech that comes while the screen is paused plays nothing.
		mic.performClick();
		recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		shadowOf(recognizer).triggerOnEndOfSpeech();
		controller.pause();
		shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		assertEquals(0, activity.recogntitionState);
		controller.resume();
	}

	@Test
	public void previewPlaysTheVideoAndEmptyTextIsRefused() throws Exception {
		ActivityCreatePost activity = launchApp();
		ImageView stickerHead = (ImageView) activity.findViewById(R.id.stickerHead);
		activity.findViewById(R.id.previewButton).performClick();
		waitForVideo(activity, "Robot says \"Beep boop, hello there\"");

		ShadowVideoView shadow = shadowOf(video(activity));
		// The shadow only records listeners, so the test calls onPrepared and onCompletion itself
		// to walk playback through. The head hides while the video plays and shows again when it
		// ends.
		shadow.getOnPreparedListener().onPrepared(null);
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		Host.waitFor(() -> stickerHead.getVisibility() == View.INVISIBLE);
		shadow.getOnCompletionListener().onCompletion(null);
		assertEquals(View.VISIBLE, stickerHead.getVisibility());

		// A blank result is refused with a toast, the same way as the download's empty check
		// below.
		speak(activity, " ");
		assertToast("Say something first");
	}

	@Test
	public void downloadSavesTheVideoAndOffersToShareIt() throws Exception {
		ActivityCreatePost activity = launchApp();
		activity.findViewById(R.id.downloadButton).performClick();
		assertToast("Sticker saved");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The started intent is a chooser that wraps the share intent in EXTRA_INTENT, and the
		// saved file's Uri rides in EXTRA_STREAM.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri saved = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// The saved file is the server's placeholder: the robot's name saying the canned text,
		// with the trailing newline that StickerServer.video writes.
		assertEquals("placeholder video: Robot says \"Beep boop, hello there\"\n", read(saved.getPath()));

		// An empty result leaves nothing to say, so the download is refused.
		speak(activity, "");
		activity.findViewById(R.id.downloadButton).performClick();
		assertToast("Say something first");
	}

	@Test
	public void theAdTileOpensItsLink() throws Exception {
		// The phone is offline at the first start, so the ad's download fails; a later start tries again.
		System.setProperty("http.proxyPort", "1");
		try {
			final Activity offline = Host.launch(null).get();
			// Waits for tile 4, then 300 ms more, so the ad's failed attempt is over before the
			// port is restored.
			Host.waitFor(() -> tile(offline, 4) != null);
			Thread.sleep(300);
		} finally {
			System.setProperty("http.proxyPort", String.valueOf(StickerServer.PORT));
		}
		Host.closeAll();
		ActivityCreatePost activity = launchApp();
		tile(activity, AD_TILE).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// This is the ad's url field from the server data, passed through unchanged in the
		// getTalkzad payload.
		assertEquals("http://ads.example:8810/more", view.getDataString());
	}

	@Test
	public void spokenTextAndStickerSurvivePauseAndResume() throws Exception {
		ActivityCreatePost activity = launchApp();
		tile(activity, PIRATE_TILE).performClick();
		speak(activity, "see you soon");
		controller.pause().stop();
		// Clearing the field while the screen is stopped proves that the resume restores the text
		// from saved state rather than keeping the old field.
		activity.textToSpeak = "";
		controller.start().resume();
		assertEquals("see you soon", activity.textToSpeak);
		assertSelected(activity, PIRATE_TILE);
	}

	@Test
	public void serverErrorsHideTheLoadingOverlayWithAToast() throws Exception {
		// Voice 99 is meant to match no sticker in the server data, so the video request gets
		// StickerServer's 404. The share must then show the error toast and hide the overlay
		// again.
		RuntimeEnvironment.getApplication().getSharedPreferences("ActivityCreatePost", Context.MODE_PRIVATE).edit()
				.putInt("voice", 99).putString("text", "gone").commit();
		ActivityCreatePost activity = launchApp();
		final View loading = activity.findViewById(R.id.loadingLayout);
		activity.findViewById(R.id.shareButton).performClick();
		// The overlay shows at the tap and is gone once the toast has come.
		assertEquals(View.VISIBLE, loading.getVisibility());
		assertToast("Error occurred");
		assertEquals(View.GONE, loading.getVisibility());

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the share ends in the no-internet toast and the overlay is
		// hidden again.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity.findViewById(R.id.shareButton).performClick();
		assertToast("Error no internet");
		assertEquals(View.GONE, loading.getVisibility());
	}

	static VideoView video(ActivityCreatePost activity) {
		return (VideoView) activity.findViewById(R.id.stickerVideo);
	}

	/** The recogniser hears words: tap the mic, then the results come. */
	static void speak(ActivityCreatePost activity, String words) {
		activity.findViewById(R.id.micButton).performClick();
		result(ShadowSpeechRecognizer.getLatestSpeechRecognizer(), words);
	}

	/**
	 * Builds the Bundle a recogniser hands to onResults: RESULTS_RECOGNITION as an ArrayList
	 * holding only these words.
	 */
	static void result(SpeechRecognizer recognizer, String words) {
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(words)));
		shadowOf(recognizer).triggerOnResults(results);
	}

	/** Waits until the video view is given the local video whose placeholder bytes say this. */
	static void waitForVideo(ActivityCreatePost activity, final String says) throws Exception {
		final ShadowVideoView shadow = shadowOf(video(activity));
		// read gives "" for a path not yet written, so the check fails and is polled again rather
		// than throwing.
		Host.waitFor(() -> shadow.getVideoPath() != null && read(shadow.getVideoPath()).contains(says));
	}

	static String read(String path) {
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}
}
