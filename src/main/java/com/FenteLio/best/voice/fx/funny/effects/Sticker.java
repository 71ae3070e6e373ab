/*
 * Plain holder that StickerHandler fills from one JSON entry of the server's list, with no logic
 * of its own.
 */
package com.FenteLio.best.voice.fx.funny.effects;

/**
 * A voice sticker offered by the sticker server: its tile image, the first frame of its video,
 * the text it says until the user speaks, and whether it must be bought first.
 */
public class Sticker {
	public int id;
	public String thumbnail;
	public String firstFrame;
	public String cannedText;
	public boolean locked;
}
