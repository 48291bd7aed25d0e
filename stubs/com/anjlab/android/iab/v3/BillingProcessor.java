/*
 * Stand-in for the in-app billing client; the billing service is not rebuilt here.
 * There is no store, so it answers unpaid: purchase() grants nothing and reports a
 * billing error to the handler. Only a test's own call of onProductPurchased reports a purchase.
 */
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class BillingProcessor {

	/** The store's response code for "billing unavailable". */
	private static final int BILLING_UNAVAILABLE = 3;

	public interface IBillingHandler {
		void onProductPurchased(String productId, TransactionDetails details);
		void onPurchaseHistoryRestored();
		void onBillingError(int errorCode, Throwable error);
		void onBillingInitialized();
	}

	private IBillingHandler handler;

	public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
		this.handler = handler;
	}

	public boolean purchase(Activity activity, String productId) {
		if (handler != null)
			handler.onBillingError(BILLING_UNAVAILABLE, new IllegalStateException("No store to buy " + productId + " from"));
		return false;
	}

	/** No purchase flow is ever started, so no result is ever this processor's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void release() {
		handler = null;
	}
}
