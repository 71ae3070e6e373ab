/*
 * Stand-in for the app store's in-app billing service, which can't be had here. It owns nothing
 * and answers every purchase unpaid. Only a test's own call to markPaid makes a sku paid; no
 * start, setting or class of the app makes that call.
 */
package com.android.vending.billing;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StoreBilling {
	public interface PurchaseListener {
		void onPurchaseFinished(String sku, boolean paid);
	}

	private static final Set<String> paid = ConcurrentHashMap.newKeySet();

	/** For tests only: the store takes payment for sku from now on. */
	public static void markPaid(String sku) {
		paid.add(sku);
	}

	/** The skus the user owns: only those that markPaid named. */
	public Set<String> getOwnedSkus() {
		return new HashSet<String>(paid);
	}

	/** The store answers at once: paid only for a sku that markPaid named. */
	public void purchase(String sku, PurchaseListener listener) {
		listener.onPurchaseFinished(sku, paid.contains(sku));
	}
}
