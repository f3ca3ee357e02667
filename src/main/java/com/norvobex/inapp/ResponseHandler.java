/*
 * Keeps one registered PurchaseObserver in a static field and forwards each billing outcome to it.
 * While none is registered, outcomes are dropped. Every method is synchronized on the class, so
 * register can't interleave with a forward.
 */
package com.norvobex.inapp;

import android.app.PendingIntent;
import android.content.Intent;

/** Hands what BillingService hears from the app store to the registered PurchaseObserver. */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		// A later register replaces the earlier observer; passing null stops delivery.
		sPurchaseObserver = observer;
	}

	static synchronized void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseObserver != null)
			sPurchaseObserver.onBillingSupported(supported);
	}

	static synchronized void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		if (sPurchaseObserver != null)
			sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
	}

	static synchronized void responseCodeReceived(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null)
			sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
	}

	// Version 2 of the store's protocol sells one item an order
	static synchronized void purchaseResponse(Consts.PurchaseState purchaseState, String productId,
			long purchaseTime, String developerPayload) {
		if (sPurchaseObserver != null)
			sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
	}
}
