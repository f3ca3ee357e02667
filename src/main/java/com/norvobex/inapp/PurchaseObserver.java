/*
 * Base for the game's listener of billing outcomes, which ResponseHandler calls from
 * BillingService. It starts the store's buy page from the activity given to the constructor and
 * posts purchase state changes through the given Handler. The abstract callbacks other than
 * onPurchaseStateChange run directly on the thread that called ResponseHandler.
 */
package com.norvobex.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

/** Hears what the app store answers: ResponseHandler hands each answer to the registered observer. */
public abstract class PurchaseObserver {
	private final Activity mActivity;
	/**
	 * Purchase state changes run on this Handler's thread, not on the caller's.
	 */
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	// The store's buy page is started from the game's activity
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			// The store's PendingIntent is sent through the activity with no extra flags; a
			// failure is only logged.
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e("PurchaseObserver", "Could not start the buy page " + e.getMessage());
		}
	}

	void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId,
			final int quantity, final long purchaseTime, final String developerPayload) {
		// The arguments are captured as finals so the Runnable can report them after the
		// broadcast's handling has returned.
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}
}
