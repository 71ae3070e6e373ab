/*
 * Runs the screen where the user picks a voice sticker from a grid, speaks a line through the
 * platform SpeechRecognizer, previews the rendered video, then downloads it or shares it to
 * Messenger. Requests go out through the StickerHandler singleton, and results come back as
 * numbered events on the Notify listener, which hands view work to the UI thread. The selected
 * sticker id, the text to speak and the canned flag are shared by the grid, the mic, the preview
 * and the share paths, and they are saved to activity preferences on pause and read back on
 * resume. The listener is only registered between onStart and onStop, and the failure sound player
 * only exists between onResume and onPause.
 */
package com.FenteLio.best.voice.fx.funny.effects;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.FenteLio.best.voice.fx.funny.effects.cache.BitmapCache;
import com.FenteLio.best.voice.fx.funny.effects.cache.CacheOptionsCH;
import com.FenteLio.best.voice.fx.funny.effects.cache.CacheOptionsIV;
import com.FenteLio.best.voice.fx.funny.effects.cache.CacheOptionsIVPool;
import com.FenteLio.best.voice.fx.funny.effects.cache.UrlCache;
import com.FenteLio.best.voice.fx.funny.effects.toolkit.Analytics;
import com.FenteLio.best.voice.fx.funny.effects.toolkit.GlobalContext;
import com.FenteLio.best.voice.fx.funny.effects.toolkit.Notify;
import com.FenteLio.best.voice.fx.funny.effects.toolkit.PurchaseManager;
import com.FenteLio.best.voice.fx.funny.effects.toolkit.SharedPrefs;
import com.FenteLio.best.voice.fx.funny.effects.toolkit.TalkzToolkit;
import com.FenteLio.best.voice.fx.funny.effects.toolkit.ThreadPool;
import com.FenteLio.best.voice.fx.funny.effects.ui.ChatHead;
import com.FenteLio.best.voice.fx.funny.effects.ui.CircleAnimation;
import com.FenteLio.best.voice.fx.funny.effects.ui.RateLimitDialog;
import com.FenteLio.best.voice.fx.funny.effects.util.RateLimitDialogCallback;
import com.FenteLio.best.voice.fx.funny.effects.util.TalkzAdvertisement;
import com.FenteLio.best.voice.fx.funny.effects.util.TalkzAdvertisementCallback;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Vector;

public class ActivityCreatePost extends Activity {
	static final String TAG = "DEBUG";
	/**
	 * Set by playVideo and consumed by the first onPrepared after it, so only a prepare that
	 * follows a preview request starts playback on its own.
	 */
	private boolean canPlay = false;
	/**
	 * True while textToSpeak holds the selected sticker's canned text rather than recognized
	 * speech; saveVoiceText stores empty text in that case, and shouldAutoPlayVideo refuses to
	 * autoplay.
	 */
	private boolean isCanned = true;
	private static final String EXTRA_PROTOCOL_VERSION = "com.facebook.orca.extra.PROTOCOL_VERSION";
	private static final String EXTRA_APP_ID = "com.facebook.orca.extra.APPLICATION_ID";
	private static final String EXTRA_IS_COMPOSE = "com.facebook.orca.extra.IS_COMPOSE";
	private static final String EXTRA_IS_REPLY = "com.facebook.orca.extra.IS_REPLY";
	private static final String EXTRA_THREAD_TOKEN = "com.facebook.orca.extra.THREAD_TOKEN";
	private static final int FACEBOOK_REQUEST_CODE = 1;
	private static final int PROTOCOL_VERSION = 20150314;
	private static final int STATE_IDLE = 0;
	private static final int STATE_RECORDING = 1;
	private static final int POST_MAX_LENGTH = 140;
	private static final int END_OF_SPEECH_ERROR_TIME = 250;
	private static String APP_ID;
	private static final int STATE_PROCESSING = 2;
	private static final int IDLE = 0;
	private static final int LOADING = 1;
	private static final int PLAYING = 2;
	/**
	 * One hour in milliseconds: 1000 * 60 * 60 = 3,600,000, used both as the counter reset window
	 * and as the alarm delay.
	 */
	private static final int LITE_VERSION_RESET_INTERVAL = 1000 * 60 * 60;
	private static final int LITE_VERSION_MAX_REQUESTS = 5;
	/**
	 * Negative ids mark synthetic grid cells, the request cell and the ad cell; getView and
	 * OnStickerClick branch on them instead of looking the id up in StickerHandler.
	 */
	private static final int REQUEST_STICKER_ID = -2;
	private static final int AD_STICKER_ID = -3;

	/** Facebook stuff */
	private boolean isCompose;
	private boolean isReply;
	private String threadToken;
	MediaPlayer mp;

	/** UI Stuff */
	private StickyGridHeadersGridView stickerList;
	/**
	 * Zero means nothing is selected; restoreVoiceText skips the update for 0, and
	 * refreshStickerList replaces any value of 0 or less with the first sticker's id.
	 */
	private int currentlySelected;
	private StickerAdapter adapter;
	private View micButton;
	private View downloadButton;
	private View previewButton;
	private ImageView stickerHead;
	private View shareButton;
	private VideoView stickerVideo;
	private ProgressBar stickerLoading;
	private CircleAnimation circleAnimation;

	SpeechRecognizer sr;
	String textToSpeak = "";

	private RelativeLayout loadingUI;
	private TalkzAdvertisement adToDisplay;
	private RateLimitDialogCallback rateLimitCallback;

	/**
	 * True while the share overlay is showing; OnStickerClick ignores taps until hideLoadingUI
	 * clears it.
	 */
	boolean loadingEh;
	/**
	 * Moves IDLE to RECORDING on the mic tap, RECORDING to PROCESSING on a second tap or at end of
	 * speech, and back to IDLE on results, on errors or on a third tap.
	 */
	int recogntitionState = STATE_IDLE;
	/**
	 * Time of the latest mic start; it is sent along with each preview request and compared
	 * against the stamp in event 5 so older preview URLs are dropped.
	 */
	long lastRequestTimestamp = 0;

	public void ActivityCreatePost() {
		APP_ID = getResources().getString(R.string.facebook_app_id);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_createpost);

		// The failure sound player created in onResume is built from this stored context.
		GlobalContext.setContext(getApplicationContext());
		/* Get the analytics going. */
		Analytics.getInstance();

		loadingEh = false;
		this.currentlySelected = 0;

		// Must follow setContentView, because linkUI looks up every view from the inflated layout.
		this.linkUI();

		TalkzToolkit.registerForPush(this);

		if (TalkzToolkit.shouldShowPushDialog(this)) {
			TalkzToolkit.showPushDialog(this);
		}
		loadAd();
	}

	/**
	 * GetAdToDisplay returns whatever ad it has right away, which may be null, and may call back
	 * later; the callback posts through stickerList so the adapter refresh runs on the UI thread.
	 * The ad cell itself is only inserted by refreshStickerList, when adToDisplay is non-null at
	 * that moment.
	 */
	private void loadAd() {
		this.adToDisplay = TalkzAdvertisement.GetAdToDisplay(new TalkzAdvertisementCallback() {

			@Override
			public void downloadComplete(TalkzAdvertisement adInstance) {
				if (adInstance != null) {
					adToDisplay = adInstance;
					stickerList.post(new Runnable() {
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
				}

			}
		});
	}

	private void checkFacebookReply() {
		checkFacebookReply(null);
	}

	/**
	 * Reads the app-link bundle that arrives when Messenger opens this screen; the compose and
	 * reply flags decide how shareToFacebook hands the video back. With no bundle the earlier
	 * flags and thread token stay as they were.
	 */
	private void checkFacebookReply(Intent intent) {
		Intent fbIntent = (intent == null ? getIntent() : intent);
		Bundle bundle = fbIntent.getBundleExtra("al_applink_data");

		if (bundle != null) {
			Bundle extras = bundle.getBundle("extras");
			this.isCompose = extras.getBoolean(EXTRA_IS_COMPOSE, false);
			this.isReply = extras.getBoolean(EXTRA_IS_REPLY, false);
			this.threadToken = extras.getString(EXTRA_THREAD_TOKEN);
		}
	}

	/**
	 * Looks up the views and attaches their listeners; the adapter must be set before
	 * refreshStickerList, which clears and refills it.
	 */
	private void linkUI() {

		// Downloads
		this.downloadButton = findViewById(R.id.downloadButton);
		this.downloadButton.setOnClickListener(new OnDownloadClick());

		this.shareButton = findViewById(R.id.shareButton);
		this.shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptToPost();
			}
		});

		// Previews
		this.loadingUI = (RelativeLayout) findViewById(R.id.loadingLayout);

		this.stickerHead = (ImageView) findViewById(R.id.stickerHead);
		this.stickerVideo = (VideoView) findViewById(R.id.stickerVideo);
		this.stickerLoading = (ProgressBar) findViewById(R.id.stickerLoading);

		// micbutton
		this.micButton = findViewById(R.id.micButton);
		this.micButton.setOnClickListener(this.micButtonClick);

		this.circleAnimation = (CircleAnimation) findViewById(R.id.circleAnimation);
		this.circleAnimation.setColor(getResources().getColor(R.color.mic_color));

		// previewButton button
		this.previewButton = findViewById(R.id.previewButton);
		this.previewButton.setOnClickListener(new PlayVideoListener());

		stickerVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// Playback starts only when a preview was asked for; canPlay is reset right after,
				// so a later prepare on the same view does not restart the video.
				if (canPlay) {
					stickerVideo.start();
					// The head image and spinner stay visible for 300 ms after start, and then
					// setVideoState(PLAYING) hides both.
					stickerVideo.postDelayed(new Runnable() {

						@Override
						public void run() {
							setVideoState(PLAYING);

						}
					}, 300);
					canPlay = false;
				}
			}
		});

		stickerVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// Shows the still head again once the preview ends.
				setVideoState(IDLE);
			}
		});

		this.stickerList = (StickyGridHeadersGridView) findViewById(R.id.stickerList);
		this.adapter = new StickerAdapter(getApplicationContext(), 0);
		this.stickerList.setAdapter(this.adapter);
		this.refreshStickerList();
	}

	/**
	 * IDLE shows the still head, LOADING adds the spinner, and PLAYING hides both so the video
	 * shows through.
	 */
	private void setVideoState(int state) {
		switch (state) {
		case IDLE:
			this.stickerHead.setVisibility(View.VISIBLE);
			this.stickerLoading.setVisibility(View.INVISIBLE);
			break;
		case LOADING:
			this.stickerHead.setVisibility(View.VISIBLE);
			this.stickerLoading.setVisibility(View.VISIBLE);
			break;
		case PLAYING:
			this.stickerHead.setVisibility(View.INVISIBLE);
			this.stickerLoading.setVisibility(View.INVISIBLE);

		}
	}

	/**
	 * Rebuilds the grid in a fixed order: request cell, ad cell if one is loaded, then the
	 * stickers. For example, with an ad and three stickers, position 0 is the request cell, 1 is
	 * the ad and 2 to 4 are stickers.
	 */
	private void refreshStickerList() {
		Vector<Sticker> stickers = StickerHandler.Singleton().getStickers();
		// Any ad this fetches after returning only shows up on the next refresh.
		loadAd();

		if (stickers.size() > 0) {
			// Falls back to the first sticker when nothing valid is selected, then updates the
			// head and text without autoplay.
			if (this.currentlySelected <= 0) {
				this.currentlySelected = stickers.get(0).id;
			}
			this.updateSelectedSticker(false);
		}

		Sticker sticker = new Sticker();
		sticker.id = REQUEST_STICKER_ID;

		adapter.clear();
		adapter.add(sticker);

		if (adToDisplay != null) {
			Sticker adSticker = new Sticker();
			adSticker.id = AD_STICKER_ID;
			adSticker.thumbnail = adToDisplay.thumbnail;
			adSticker.locked = false;
			adapter.add(adSticker);
		}

		adapter.myAddAll(stickers);
	}

	/**
	 * Asks StickerHandler to build the shareable video for the selected voice and text; the
	 * finished video arrives as event 2, which hides the overlay and shares to Messenger, while
	 * events 3 and 7 hide the overlay and show an error.
	 */
	private void attemptToPost() {
		String message = this.textToSpeak;
		StickerHandler.Singleton().createSticker(2, this.currentlySelected, message);
		showLoadingUI();
		Analytics.track("Send", "" + currentlySelected);
	}

	private void showLoadingUI() {
		this.loadingUI.setVisibility(View.VISIBLE);
		loadingEh = true;
	}

	/**
	 * Posted through the overlay view so it can be called from the listener's thread; the flag is
	 * cleared in the same runnable that hides the overlay.
	 */
	private void hideLoadingUI() {
		this.loadingUI.post(new Runnable() {
			@Override
			public void run() {
				loadingEh = false;
				ActivityCreatePost.this.loadingUI.setVisibility(View.GONE);
			}
		});
	}

	private void shareToFacebook(Uri uri, String mimeType) {
		ShareToMessengerParams shareToMessengerParams = ShareToMessengerParams.newBuilder(uri, mimeType).build();

		// When this screen was opened from a Messenger compose or reply, the video is returned to
		// that flow; otherwise Messenger is launched with FACEBOOK_REQUEST_CODE.
		if (isCompose || isReply) {
			MessengerUtils.finishShareToMessenger(this, shareToMessengerParams);
		} else {
			MessengerUtils.shareToMessenger(this, FACEBOOK_REQUEST_CODE, shareToMessengerParams);
		}
	}

	/**
	 * Offers an ACTION_SEND chooser for the downloaded MP4; with a null uri nothing is shown.
	 */
	private void displayShareDialog(Uri uri) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("video/mp4");
		if (uri != null) {
			sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(sharingIntent, "Share"));
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Purchase helper and event listener are set up here and torn down in onStop, so Notify
		// events sent while the screen is stopped are not received.
		PurchaseManager.getInstance().initIab(this);
		Notify.Singleton().addListener(this.msgListener);
	}

	@Override
	public void onResume() {
		super.onResume();

		AppEventsLogger.activateApp(this);

		checkFacebookReply();

		loadAd();

		// Passing true keeps the restored selection from autoplaying on resume.
		restoreVoiceText(true);
		
		// onPause releases and nulls this player, so a new one is created on each resume.
		if(mp == null)
		{
		this.mp = MediaPlayer.create(GlobalContext.getContext(), R.raw.fail);
		}

	}

	@Override
	public void onNewIntent(Intent intent) {
		checkFacebookReply(intent);
	}

	@Override
	public void onPause() {
		super.onPause();

		AppEventsLogger.deactivateApp(this);

		// Saves the selection and spoken text before the player is released, so restoreVoiceText
		// can bring them back on the next resume.
		this.saveVoiceText();
		this.mp.release();
		this.mp = null;
	}

	@Override
	public void onStop() {
		super.onStop();

		Notify.Singleton().removeListener(this.msgListener);
		PurchaseManager.getInstance().destroy();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (sr != null) {
			sr.destroy();
		}
	}

	/**
	 * Dispatches StickerHandler events by id; view work goes through runOnUiThread, and
	 * hideLoadingUI posts its own work to the UI thread.
	 */
	private Notify.Listener msgListener = new Notify.Listener() {
		@Override
		public void notify(int id, final Object data) {
			switch (id) {
			case 0: // sticker list changed
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshStickerList();
					}
				});
				break;

			case 1: // preview video ready
				if (data instanceof Uri) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Uri uri = (Uri) data;
							stickerVideo.setVideoURI(uri);
						}
					});
				}
				break;

			case 2: // sticker video ready to share
				if (data instanceof Uri) {
					hideLoadingUI();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Uri uri = (Uri) data;
							shareToFacebook(uri, "video/mp4");
						}
					});
				}
				break;

			case 4: // purchase complete
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						int id = PurchaseManager.skuToId((String) data);
						setCurrentSticker(id);
						adapter.notifyDataSetChanged();
						stickerList.invalidate();
					}
				});
				break;

			case 5: // preview url with request timestamp
				if (data instanceof String[]) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// data is a two-element array of URL and request timestamp; for
							// example, if the mic was last tapped at 2000, a reply stamped 1500
							// belongs to an older request and is ignored.
							String url = ((String[]) data)[0];
							String timstamp = ((String[]) data)[1];
							long timestamp = Long.parseLong(timstamp);
							if (timestamp < lastRequestTimestamp) {
								return;
							}
							url = UrlCache.getInstance().createUrl(url);
                            stickerVideo.setVideoPath(url);
						}
					});
				}
				break;

			case 6: // download complete
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ActivityCreatePost.this, R.string.download_done, Toast.LENGTH_SHORT).show();
						// A Uri payload also opens the share chooser; without one only the toast
						// is shown.
						if (data != null) {
							if (data != null && data instanceof Uri) {
								displayShareDialog((Uri) data);
							}
						}
					}
				});
				hideLoadingUI();
				break;

			case 3: // error
				hideLoadingUI();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ActivityCreatePost.this, "Error occurred", Toast.LENGTH_SHORT).show();
					}
				});
				break;

			case 7: // no internet
				hideLoadingUI();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ActivityCreatePost.this, "Error no internet", Toast.LENGTH_SHORT).show();
					}
				});
				break;

			// Any unrecognized event still hides the overlay, so the screen does not stay blocked.
			default:
				hideLoadingUI();
				break;
			}
		}
	};

	/**
	 * Canned text is saved as empty, so on restore updateSelectedSticker fills in that sticker's
	 * canned text again instead of keeping another sticker's line.
	 */
	private void saveVoiceText() {
		SharedPreferences pref = this.getPreferences(MODE_PRIVATE);

		String text = this.textToSpeak.trim();
		if (this.isCanned) {
			text = "";
		}

		pref.edit().putInt("voice", this.currentlySelected).putString("text", text).apply();
	}

	/**
	 * Overwrites both the text and the selection from preferences, with "" and 0 as defaults;
	 * isCanned is left as it was.
	 */
	private void restoreVoiceText(boolean cannedOkay) {
		SharedPreferences pref = this.getPreferences(MODE_PRIVATE);

		this.textToSpeak = pref.getString("text", "");
		this.currentlySelected = pref.getInt("voice", 0);

		if (this.currentlySelected != 0) {
			updateSelectedSticker(cannedOkay);
		}
	}

	public void dismissKeyboard() {
	}

	/**
	 * Loads the sticker's first frame into the head image through pooled cache options with
	 * placeholder -1, fills in canned text when the current text is blank or canned, shows the
	 * IDLE state and previews only when shouldAutoPlayVideo agrees.
	 */
	private void updateSelectedSticker(boolean cannedOkay) {
		Sticker sticker = StickerHandler.Singleton().getSticker(this.currentlySelected);
		if (sticker != null) {

			CacheOptionsIV ch = CacheOptionsIVPool.getInstance().getObject(this.stickerHead, sticker.firstFrame);
			ch.placeholder = -1;
			BitmapCache.getInstance().loadBitmap(ch);

			// if default text
			String input = this.textToSpeak.trim();
			if (input.isEmpty() || this.isCanned) {
				this.textToSpeak = sticker.cannedText;
				this.isCanned = true;
			}
		}

		this.setVideoState(IDLE);

		if (shouldAutoPlayVideo(cannedOkay)) {
			this.playVideo();
		}
	}

	/**
	 * Applies the same canned-text fill, then returns true only for recognized speech when
	 * cannedOkay is false. For example, after a spoken line sets isCanned to false, tapping
	 * another sticker calls this with false and previews the same words in the new voice.
	 */
	private boolean shouldAutoPlayVideo(boolean cannedOkay) {
		Sticker sticker = StickerHandler.Singleton().getSticker(this.currentlySelected);
		if (sticker != null) {

			// if default text
			String input = this.textToSpeak.trim();
			if (input.isEmpty() || this.isCanned) {
				this.textToSpeak = sticker.cannedText;
				this.isCanned = true;
			}
		}

		return !this.isCanned && !cannedOkay;
	}

	private void setCurrentSticker(Sticker sticker) {
		setCurrentSticker(sticker.id);
	}

	private void setCurrentSticker(int sticker) {
		if ("pro".equals("lite")) {
			if (currentlySelected != sticker && shouldAutoPlayVideo(false)) {
				if (!liteVersionCanMakeSticker()) {
					scheduleNotificationDialog();

					rateLimitCallback = new RateLimitDialogCallback() {

						@Override
						public void goToProVersion() {
							Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.FenteLio.best.voice.fx.funny.effects");
							Intent getProIntent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(getProIntent);
						}
					};

					RateLimitDialog dialog = new RateLimitDialog(this, R.string.lite_diag_title, R.string.lite_diag_message, rateLimitCallback, LITE_VERSION_MAX_REQUESTS);
					dialog.show();
					return;
				} else {
					liteVersionIncreamentCounter();
				}
			}

		}
		// The selection changes only after the check above lets it through; updateSelectedSticker
		// then refreshes the head and may autoplay.
		this.currentlySelected = sticker;
		updateSelectedSticker(false);
	}

	/**
	 * Runs at most once per hour: it records the current time, then sets an RTC_WAKEUP alarm one
	 * hour ahead that broadcasts the notification action. Request code 100 with
	 * FLAG_UPDATE_CURRENT reuses the same pending intent each time.
	 */
	private void scheduleNotificationDialog() {
		long lastNtificationTime = SharedPrefs.getLocalNotificationRequestTime();
		if (System.currentTimeMillis() - lastNtificationTime > LITE_VERSION_RESET_INTERVAL) {
			// we want to set an alarm for rate limited users.
			SharedPrefs.setLocalNotificationRequestTime(System.currentTimeMillis());

			AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Intent notificationIntent = new Intent("android.media.action.DISPLAY_NOTIFICATION");
			notificationIntent.addCategory("android.intent.category.DEFAULT");
			PendingIntent broadcast = PendingIntent.getBroadcast(this, 100, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MILLISECOND, LITE_VERSION_RESET_INTERVAL);
			alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), broadcast);
		}
	}

	/**
	 * Allows a request while fewer than five are counted; at five, it resets the counter if the
	 * first request is over an hour old. For example, with five requests starting at minute 0, a
	 * request at minute 30 is refused and one at minute 61 resets the counter and is allowed.
	 */
	private boolean liteVersionCanMakeSticker() {
		boolean canMakeSticker = true;
		if (SharedPrefs.getCounter() >= LITE_VERSION_MAX_REQUESTS) {
			if (System.currentTimeMillis() - SharedPrefs.getFirstRequestTime() > LITE_VERSION_RESET_INTERVAL) {
				SharedPrefs.resetCounter();
			} else {

				canMakeSticker = false;
			}
		}

		return canMakeSticker;
	}

	private void liteVersionIncreamentCounter() {
		if ("pro".equals("lite")) {
			SharedPrefs.incrementCounter();
		}
	}

	/**
	 * Feeds the grid from an ArrayAdapter with a single empty category, so every cell falls under
	 * one header, and it draws a lock overlay on locked stickers that are not yet purchased.
	 */
	public class StickerAdapter extends ArrayAdapter<Sticker> implements StickyGridHeadersSimpleAdapter {

		ArrayList<String> headers = new ArrayList<String>();
		Category[] categories;
		OnStickerClick onStickerClick = new OnStickerClick();
		Bitmap lockImage;

		public StickerAdapter(Context context, int resource) {
			super(context, resource, new ArrayList<Sticker>());
			this.setStickerCategories(new Category[] { new Category("") });
			this.buildHeaderIds();
			// lockImage stays null until this background decode finishes; getView skips the
			// overlay until then, and the posted refresh redraws the cells once it is ready.
			ThreadPool.getInstance().addJob(new Runnable() {

				@Override
				public void run() {
					lockImage = BitmapFactory.decodeResource(getResources(), R.mipmap.lock);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							StickerAdapter.this.notifyDataSetChanged();
						}
					});

				}
			}, ThreadPool.PRIORITY_HIGHEST);
		}

		/**
		 * ArrayAdapter.addAll(Collection) exists only from Honeycomb on, so older devices add the
		 * items one at a time.
		 */
		public void myAddAll(Collection<Sticker> items) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				for (Sticker s : items) {
					this.add(s);
				}
			} else {
				this.addAll(items);
			}
		}

		public void setStickerCategories(Category[] cat) {
			this.categories = cat;
		}

		private void buildHeaderIds() {
			this.headers.clear();
			this.headers.add("");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			Sticker voice = this.getItem(position);
			// The click listener is attached only when a cell is first inflated; recycled cells
			// keep theirs, and resetView clears a lock overlay left over from an earlier item.
			if (convertView == null) {
				convertView = this.buildView();
				convertView.setOnClickListener(this.onStickerClick);
			} else {
				this.resetView(convertView);
			}
			// OnStickerClick reads this position tag to find the tapped item.
			convertView.setTag(position);
			convertView.setVisibility(View.VISIBLE);

			ChatHead head = (ChatHead) convertView.findViewById(R.id.chatHead);
			// The ad cell uses the normal thumbnail path, and since it is never locked it gets no
			// overlay; only the request cell uses the fixed button image.
			if (voice.id != REQUEST_STICKER_ID) {
				CacheOptionsCH ch = new CacheOptionsCH(head, voice.thumbnail);
				BitmapCache.getInstance().loadBitmap(ch);

				String sku = PurchaseManager.getSku(voice);
				if (voice.locked && !PurchaseManager.getInstance().isPurchased(sku) && this.lockImage != null) {
					head.setImageOverlay(lockImage);
				}

				if (voice.id == currentlySelected) {
					head.setSelected(true);
				} else {
					head.setSelected(false);
				}
			} else {
				head.setSelected(false);
				head.setImageResource(R.mipmap.request_sticker_btn);
			}

			return convertView;
		}

		/**
		 * Header ids are rebuilt before every refresh so they match the data.
		 */
		@Override
		public void notifyDataSetChanged() {
			this.buildHeaderIds();
			super.notifyDataSetChanged();
		}

		private View buildView() {
			return this.inflate(R.layout.listview_voice);
		}

		private View inflate(int resId) {
			return ((LayoutInflater) ActivityCreatePost.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(resId, null);
		}

		@Override
		@SuppressLint("NewApi")
		public void addAll(Sticker... items) {
			for (Sticker s : items) {
				this.add(s);
			}
		}

		private void resetView(View convertView) {
			ChatHead head = (ChatHead) convertView.findViewById(R.id.chatHead);
			head.setImageOverlay(null);
		}

		/**
		 * Walks back from a category whose title is hidden to the nearest earlier visible one, or
		 * returns -1 when none exists; with the single hidden category built here, position 0
		 * gives -1.
		 */
		private long getIdOfCategory(int pos) {
			if (pos == -1) {
				return -1;
			} else if (this.categories[pos].isTitleHidden()) {
				return this.getIdOfCategory(pos - 1);
			} else {
				return pos;
			}
		}

		@Override
		public long getHeaderId(int position) {
			String header = null;
			if (header == null) {
				header = "";
			}

			for (int i = 0; i < this.categories.length; i++) {
				if (this.categories[i].category.equals(header)) {
					return this.getIdOfCategory(i);
				}
			}

			return this.headers.indexOf(header);
		}

		/**
		 * Hides the header view when its category resolves to -1, which is the case for the single
		 * empty category built here.
		 */
		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = this.inflate(R.layout.listview_voice);
			}

			convertView.setVisibility(View.VISIBLE);
			String header = "";
			for (int i = 0; i < this.categories.length; i++) {
				if (this.categories[i].category.equals(header)) {
					if (this.getIdOfCategory(i) == -1) {
						convertView.setVisibility(View.GONE);
					}
				}
			}

			return convertView;
		}
	}

	private class Category {
		public int showLabel;
		public String category;

		public Category(String name) {
			this.category = name;
		}

		public boolean isTitleHidden() {
			// Always true, so every category title is treated as hidden.
			return true;
		}
	}

	public class OnStickerClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The position comes from the tag that getView set on the recycled cell.
			int position = (Integer) v.getTag();

			if (loadingEh) {
				return;
			}

			Sticker sticker = ActivityCreatePost.this.adapter.getItem(position);
			if (sticker.id == REQUEST_STICKER_ID) {
				Intent intent = new Intent(ActivityCreatePost.this, ActivityRequestSticker.class);
				ActivityCreatePost.this.startActivity(intent);
				return;
			} else if (sticker.id == AD_STICKER_ID) {
				if (ActivityCreatePost.this.adToDisplay.actionLink != null && ActivityCreatePost.this.adToDisplay.actionLink.length() > 0) {
					Analytics.track("Ad Clicked", ActivityCreatePost.this.adToDisplay.title);
					Uri uri = Uri.parse(ActivityCreatePost.this.adToDisplay.actionLink);
					Intent getProIntent = new Intent(Intent.ACTION_VIEW, uri);
					ActivityCreatePost.this.startActivity(getProIntent);
				}
			} else {
				String sku = PurchaseManager.getSku(sticker);
				// A locked sticker that is not yet bought starts the purchase flow instead; on
				// success event 4 maps the SKU back to an id and selects it.
				if (sticker.locked && !PurchaseManager.getInstance().isPurchased(sku)) {
					PurchaseManager.getInstance().purchase(ActivityCreatePost.this, sku);
					return;
				} else {
					ActivityCreatePost.this.setCurrentSticker(sticker);
				}
			}

			// Redraws the cells so the selection ring follows the new choice.
			ActivityCreatePost.this.stickerList.invalidateViews();

		}
	}

	private class OnDownloadClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Blank text is refused with a toast; otherwise the result arrives as event 6, which
			// shows a toast and opens the share chooser.
			String message = ActivityCreatePost.this.textToSpeak.trim();

			if (message.isEmpty()) {
				Toast.makeText(ActivityCreatePost.this, R.string.no_text, Toast.LENGTH_SHORT).show();
			} else {
				StickerHandler.Singleton().downloadSticker(ActivityCreatePost.this.currentlySelected, message);
				Analytics.track("Download", "" + currentlySelected);
			}
		}
	}

	private View.OnClickListener micButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The first tap throws away any earlier recognizer and creates a fresh one for this
			// session.
			if (recogntitionState == STATE_IDLE) {
				if (sr != null) {
					sr.destroy();
					sr = null;
				}
				if ("pro".equals("lite") && !liteVersionCanMakeSticker()) {
					// rate limit alert
					scheduleNotificationDialog();

					rateLimitCallback = new RateLimitDialogCallback() {

						@Override
						public void goToProVersion() {
							Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.FenteLio.best.voice.fx.funny.effects");
							Intent getProIntent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(getProIntent);
						}
					};

					RateLimitDialog dialog = new RateLimitDialog(ActivityCreatePost.this, R.string.lite_diag_title, R.string.lite_diag_message, rateLimitCallback, LITE_VERSION_MAX_REQUESTS);
					dialog.show();
				} else {
					// Stamped before listening starts, so preview replies from earlier requests
					// are dropped in event 5.
					lastRequestTimestamp = System.currentTimeMillis();
					sr = SpeechRecognizer.createSpeechRecognizer(getApplicationContext());
					sr.setRecognitionListener(listener);
					recogntitionState = STATE_RECORDING;
					Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					// Free-form model with at least one second of input and up to five hypotheses;
					// onResults uses only the first.
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "voice.recognition.test");
					intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 1000);
					intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
					sr.startListening(intent);
				}
			} else {
				// A second tap stops listening and waits for results; a tap while processing
				// cancels and returns to IDLE.
				if (sr != null && recogntitionState == STATE_RECORDING) {
					sr.stopListening();
					recogntitionState = STATE_PROCESSING;

				} else {
					sr.cancel();
					recogntitionState = STATE_IDLE;
				}

			}

		}
	};

	RecognitionListener listener = new RecognitionListener() {
		private boolean speaking;
		private boolean hitEndOfSpeech;
		long startTime;

		@Override
		public void onReadyForSpeech(Bundle params) {
			hitEndOfSpeech = false;
			Log.d(TAG, "onReadyForSpeech");
		}

		@Override
		public void onBeginningOfSpeech() {
			hitEndOfSpeech = false;
			speaking = true;
			Log.d(TAG, "onBeginningOfSpeech");
			startTime = System.currentTimeMillis();
		}

		@Override
		public void onRmsChanged(float rmsdB) {
			if (speaking) {
				// Scales the RMS level down by ten for the ring; for example, -8 dB gives a size
				// of 0.8.
				circleAnimation.setSize(Math.abs(rmsdB) / 10.0f);
			}
			Log.d(TAG, "onRmsChanged: " + rmsdB);
		}

		@Override
		public void onBufferReceived(byte[] buffer) {
			Log.d(TAG, "onBufferReceived");
		}

		@Override
		public void onEndOfSpeech() {
			// Marks end of speech so onError can tell a failed recognition from an early error;
			// the ring shrinks back to zero.
			hitEndOfSpeech = true;
			recogntitionState = STATE_PROCESSING;
			speaking = false;
			circleAnimation.setSize(0);
			Log.d(TAG, "onEndofSpeech");

			if (System.currentTimeMillis() - startTime <= END_OF_SPEECH_ERROR_TIME) {
				// Spoke for 250ms or less
			}
		}

		@Override
		public void onError(int error) {
			// Client and no-match errors reset state and play the failure sound only after end of
			// speech; before that they leave the state as it is, while any other error resets at
			// once without a sound.
			if ((error == SpeechRecognizer.ERROR_CLIENT || error == SpeechRecognizer.ERROR_NO_MATCH)) {
				if (hitEndOfSpeech) {
					recogntitionState = STATE_IDLE;
					speaking = false;
					hitEndOfSpeech = false;
					playFailureSound();
				}
			} else {
				recogntitionState = STATE_IDLE;
				speaking = false;
			}
			Log.d(TAG, "error " + error);
		}

		private void playFailureSound() {
			// The player is released while the screen is paused.
			if (mp != null) {
				mp.start();
			}
		}

		@Override
		public void onResults(Bundle results) {
			// The best hypothesis becomes the text, it is no longer canned, and a preview starts
			// in the current voice.
			recogntitionState = STATE_IDLE;
			Log.d(TAG, "onResults " + results);
			ArrayList<String> data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			if (data.size() > 0) {
				textToSpeak = data.get(0);
				isCanned = false;
				liteVersionIncreamentCounter();
				playVideo();
			} else
				Log.d(TAG, "ERROR");
		}

		@Override
		public void onPartialResults(Bundle partialResults) {
			Log.d(TAG, "onPartialResults");
		}

		@Override
		public void onEvent(int eventType, Bundle params) {
			Log.d(TAG, "onEvent " + eventType);
		}
	};

	/**
	 * Handles the preview button; when allowed it counts the request and calls playVideo.
	 */
	public class PlayVideoListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if ("pro".equals("lite") && !liteVersionCanMakeSticker()) {
				// rate limit alert
				scheduleNotificationDialog();

				rateLimitCallback = new RateLimitDialogCallback() {

					@Override
					public void goToProVersion() {
						Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.FenteLio.best.voice.fx.funny.effects");
						Intent getProIntent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(getProIntent);
					}
				};

				RateLimitDialog dialog = new RateLimitDialog(ActivityCreatePost.this, R.string.lite_diag_title, R.string.lite_diag_message, rateLimitCallback, LITE_VERSION_MAX_REQUESTS);
				dialog.show();
			} else {
				liteVersionIncreamentCounter();
				playVideo();
			}
		}
	}

	/**
	 * Arms canPlay, then asks StickerHandler for a preview URL stamped with lastRequestTimestamp;
	 * the reply arrives as event 5, and onPrepared starts playback. Blank text only shows a toast.
	 */
	private void playVideo() {
		this.canPlay = true;
		String message = textToSpeak.trim();

		if (message.isEmpty()) {
			Toast.makeText(this, R.string.no_text, Toast.LENGTH_SHORT).show();
		} else {
			StickerHandler.Singleton().createStickerUrl(this.currentlySelected, message, lastRequestTimestamp); // then play video
			setVideoState(LOADING);
			Analytics.track("Preview", "" + currentlySelected);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Purchase results are handled by PurchaseManager first; anything it does not claim goes
		// to the default handling.
		if (PurchaseManager.getInstance().handleActivityResult(requestCode, resultCode, data)) {

			// Pass on the activity result to the helper for handling
		} else {

			// Activity result not handled by helper, so pass it on to super
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
