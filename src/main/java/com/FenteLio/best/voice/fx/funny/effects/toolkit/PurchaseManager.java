/*
 * Owned skus live in a concurrent set that initIab fills from the store and each paid purchase
 * extends; isPurchased answers from that set alone. purchase does nothing until initIab has set
 * billing, and does nothing again after destroy.
 */
package com.FenteLio.best.voice.fx.funny.effects.toolkit;

import android.app.Activity;
import android.content.Intent;

import com.FenteLio.best.voice.fx.funny.effects.Sticker;
import com.android.vending.billing.StoreBilling;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-app purchases of locked stickers, one sku a sticker. Owned skus are read from the store when
 * the screen starts; a purchase that comes back paid sends Notify id 4 with its sku.
 */
public class PurchaseManager {
	private static final String SKU_PREFIX = "sticker_";
	private static final int PURCHASE_REQUEST_CODE = 10001;
	private static PurchaseManager instance;

	private StoreBilling billing;
	private final Set<String> owned = ConcurrentHashMap.newKeySet();

	public static synchronized PurchaseManager getInstance() {
		if (instance == null) {
			instance = new PurchaseManager();
		}
		return instance;
	}

	/**
	 * Example: sticker id 12 gives sticker_12, and skuToId turns sticker_12 back into 12. A sku
	 * whose rest after the prefix is not a number makes parseInt throw NumberFormatException.
	 */
	public static String getSku(Sticker sticker) {
		return SKU_PREFIX + sticker.id;
	}

	public static int skuToId(String sku) {
		return Integer.parseInt(sku.substring(SKU_PREFIX.length()));
	}

	public void initIab(Activity activity) {
		billing = new StoreBilling();
		owned.addAll(billing.getOwnedSkus());
	}

	public void destroy() {
		billing = null;
	}

	public boolean isPurchased(String sku) {
		return owned.contains(sku);
	}

	public void purchase(Activity activity, String sku) {
		if (billing == null) {
			return;
		}
		billing.purchase(sku, new StoreBilling.PurchaseListener() {
			@Override
			public void onPurchaseFinished(String sku, boolean paid) {
				if (paid) {
					// Added before the notify, so listeners of id 4 already see isPurchased return
					// true.
					owned.add(sku);
					Notify.Singleton().send(4, sku);
				}
			}
		});
	}

	/** True for the results of this manager's own purchase requests. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return requestCode == PURCHASE_REQUEST_CODE;
	}
}
