/*
 * Starts the app as a user does, with Robolectric standing in for the phone: the stand-in server,
 * then the manifest's launcher activity. It waits for the stickers, prints what the screen holds
 * and draws the screen to target/screen.png. Run: mvn -q test -Dtest=StartApp
 */
package com.FenteLio.best.voice.fx.funny.effects;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.FenteLio.best.voice.fx.funny.effects.ui.ChatHead;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Host.start();
		final Activity activity = Host.launch(null).get();
		Host.runStartedServices();
		final ViewGroup grid = (ViewGroup) activity.findViewById(R.id.stickerList);
		Host.waitFor(() -> !StickerHandler.Singleton().getStickers().isEmpty() && tiles(grid).size() > StickerHandler.Singleton().getStickers().size());
		final ImageView stickerHead = (ImageView) activity.findViewById(R.id.stickerHead);
		Host.waitFor(() -> stickerHead.getDrawable() != null);
		Thread.sleep(1000);
		Host.waitFor(() -> true);

		System.out.println("Screen: " + activity.getClass().getSimpleName());
		List<Sticker> stickers = StickerHandler.Singleton().getStickers();
		List<ChatHead> tiles = tiles(grid);
		// The grid holds the request tile, the ad tile when there is one, then the stickers.
		int extra = tiles.size() - stickers.size();
		for (ChatHead head : tiles) {
			int position = (Integer) ((View) head.getParent()).getTag();
			String what = position == 0 ? "request a sticker" : position < extra ? "ad" : "sticker " + stickers.get(position - extra).id + ": \"" + stickers.get(position - extra).cannedText + "\"";
			System.out.println("  tile " + position + ", " + what + (head.isSelected() ? "  (selected)" : "") + (head.getImageOverlay() != null ? "  (locked)" : ""));
		}
		System.out.println("Text to speak: \"" + ((ActivityCreatePost) activity).textToSpeak + "\"");

		View root = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture of the screen: target/screen.png");
	}

	private static List<ChatHead> tiles(View view) {
		List<ChatHead> found = new ArrayList<ChatHead>();
		if (view instanceof ChatHead && ((View) view.getParent()).getTag() instanceof Integer) {
			found.add((ChatHead) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(tiles(((ViewGroup) view).getChildAt(i)));
			}
		}
		return found;
	}
}
