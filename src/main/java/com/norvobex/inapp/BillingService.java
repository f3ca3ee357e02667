/*
 * Sends the game's in-app billing requests to the app store's billing service and routes the
 * store's later broadcasts back to the request that caused them. A public call such as
 * requestPurchase builds a BillingRequest and runs it: if the static connection mService is up,
 * the request goes out at once. Otherwise the service binds and parks the request in
 * mPendingRequests until onServiceConnected drains it. Requests that get a store request id wait
 * in mSentRequests until a RESPONSE_CODE broadcast reaches them through onStartCommand. Purchase
 * state changes are written to the cache directory, handed to ResponseHandler and then confirmed
 * to the store.
 */
package com.norvobex.inapp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the app store's in-app billing service (version 2 of its protocol). The game's activity makes one
 * to send its requests; Android starts it with the store's broadcasts, which BillingReceiver hands on.
 */
public class BillingService extends Service implements ServiceConnection {
	private static final String TAG = "BillingService";

	// One connection to the store for the whole app: the requests wait here until it is bound
	private static IMarketBillingService mService;
	/**
	 * Static and shared by every BillingService instance: runRequest fills it only while a bind is
	 * pending, and onServiceConnected empties it in order.
	 */
	private static final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	/**
	 * Maps the store's request id to the request that got it. onStartCommand removes the entry
	 * when the broadcast for that id arrives, so each request hears at most one code this way. It
	 * is static because that broadcast is handled by a service instance that Android starts.
	 */
	private static final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();
	/**
	 * Supplies the fresh random nonce put on every notification request.
	 */
	private static final SecureRandom NONCES = new SecureRandom();

	/**
	 * A subclass supplies run and may override responseCodeReceived to hear the outcome. The code
	 * can come straight from run, from runRequest when the bind is refused, from
	 * onServiceConnected when the send fails, or later from onStartCommand.
	 */
	abstract class BillingRequest {

		// Sends the request, binding to the store first when needed; false when the store can't be reached
		boolean runRequest() {
			if (runIfConnected())
				return true;
			// The request waits only when bindService accepted the bind, since only then will
			// onServiceConnected come to send it.
			if (bindToMarketBillingService()) {
				mPendingRequests.add(this);
				return true;
			}
			// When the bind is refused, the request hears RESULT_SERVICE_UNAVAILABLE at once.
			responseCodeReceived(Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
			return false;
		}

		boolean runIfConnected() {
			if (mService == null)
				return false;
			try {
				long requestId = run();
				// A negative id means run has already reported the outcome, so nothing waits for a
				// broadcast.
				if (requestId >= 0)
					mSentRequests.put(requestId, this);
				return true;
			} catch (RemoteException e) {
				Log.w(TAG, "the store went away " + e.getMessage());
				// Dropping the connection makes the next request bind again. Returning false lets
				// runRequest bind and queue this one.
				mService = null;
				return false;
			}
		}

		/**
		 * Every request bundle carries the method, protocol version 2 and this app's package name;
		 * subclasses add their own keys.
		 */
		Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, method);
			request.putInt(Consts.BILLING_REQUEST_API_VERSION, 2);
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
			return request;
		}

		// Returns the store's request id, whose response code comes later as a broadcast, or -1
		protected abstract long run() throws RemoteException;

		/**
		 * NotificationsRequest does not override this, so its codes go nowhere.
		 */
		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
		}
	}

	class CheckBillingSupported extends BillingRequest {
		@Override
		protected long run() throws RemoteException {
			// The store answers this method in the returned bundle, so the code is reported now
			// and -1 keeps the request out of mSentRequests.
			Bundle response = mService.sendBillingRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
			responseCodeReceived(Consts.ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)));
			return -1;
		}

		@Override
		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
			// Only RESULT_OK counts as supported; any other code, including
			// RESULT_SERVICE_UNAVAILABLE from a refused bind, reports false.
			ResponseHandler.checkBillingSupportedResponse(responseCode == Consts.ResponseCode.RESULT_OK);
		}
	}

	public class RequestPurchase extends BillingRequest {
		private final String mProductId;
		private final String mDeveloperPayload;

		RequestPurchase(String itemId, String developerPayload) {
			mProductId = itemId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			Bundle response = mService.sendBillingRequest(request);
			PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
			// With no purchase intent the store refused the request, so its code is reported now
			// and -1 stops it from waiting for a broadcast.
			if (pendingIntent == null) {
				responseCodeReceived(Consts.ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)));
				return -1;
			}
			// The buy page starts through the registered observer's activity; the final outcome
			// arrives later as a broadcast matched by the returned id.
			ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
			return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, -1);
		}

		@Override
		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	// The store's restore of earlier purchases: the game never asks for it
	public class RestoreTransactions {
	}

	// Asks for the purchase information of the store's notifications, or confirms them
	class NotificationsRequest extends BillingRequest {
		private final String mMethod;
		private final String[] mNotifyIds;

		NotificationsRequest(String method, String[] notifyIds) {
			mMethod = method;
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			// The same class serves GET_PURCHASE_INFORMATION and CONFIRM_NOTIFICATIONS, each with
			// a fresh nonce.
			Bundle request = makeRequestBundle(mMethod);
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			request.putLong(Consts.BILLING_REQUEST_NONCE, NONCES.nextLong());
			return mService.sendBillingRequest(request).getLong(Consts.BILLING_RESPONSE_REQUEST_ID, -1);
		}
	}

	/**
	 * Lets a BillingService made with new, outside Android's lifecycle, use a Context for
	 * getPackageName, bindService and getCacheDir. Call it once, before any request:
	 * ContextWrapper refuses a second base context.
	 */
	public void setContext(Context context) {
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
			// A missing request_id reads as -1, which matches no key because only ids of 0 or more
			// are stored.
			BillingRequest request = mSentRequests.remove(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1));
			// A missing code becomes RESULT_ERROR, and so does a number outside the enum, through
			// Consts.ResponseCode.valueOf.
			if (request != null)
				request.responseCodeReceived(Consts.ResponseCode.valueOf(intent.getIntExtra(Consts.INAPP_RESPONSE_CODE,
						Consts.ResponseCode.RESULT_ERROR.ordinal())));
		} else if (Consts.ACTION_NOTIFY.equals(action)) {
			// The notification id alone says nothing about the purchase, so its information is
			// asked for with a request of its own.
			new NotificationsRequest("GET_PURCHASE_INFORMATION",
					new String[] { intent.getStringExtra(Consts.NOTIFICATION_ID) }).runRequest();
		} else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA),
					intent.getStringExtra(Consts.INAPP_SIGNATURE));
		}
		return START_NOT_STICKY;
	}

	// The game hands the signed data and its signature to its server, which checks them: no key is kept here
	private void purchaseStateChanged(String signedData, String signature) {
		// Both strings are written before parsing, so the game can read them even when the JSON
		// fails. Each purchase overwrites the previous files.
		File root = getCacheDir();
		writeFile(new File(root, "inpreq.prop"), signedData);
		writeFile(new File(root, "inpsig.prop"), signature);

		ArrayList<String> notifyIds = new ArrayList<String>();
		try {
			// optJSONArray yields null when there are no orders, which the loop condition treats
			// as an empty list.
			JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				// A purchaseState outside the enum becomes CANCELED.
				ResponseHandler.purchaseResponse(Consts.PurchaseState.valueOf(order.getInt("purchaseState")),
						order.getString("productId"), order.optLong("purchaseTime"), order.optString("developerPayload"));
				if (order.has("notificationId"))
					notifyIds.add(order.getString("notificationId"));
			}
		} catch (JSONException e) {
			// A bad order stops the loop, but the ids gathered from earlier orders are still
			// confirmed below.
			Log.e(TAG, "Could not read the signed data " + e.getMessage());
		}
		// All ids go out in one CONFIRM_NOTIFICATIONS request; none is sent when no order had one.
		if (!notifyIds.isEmpty())
			new NotificationsRequest("CONFIRM_NOTIFICATIONS", notifyIds.toArray(new String[0])).runRequest();
	}

	private static void writeFile(File file, String text) {
		try {
			FileWriter writer = new FileWriter(file);
			writer.write(text);
			writer.close();
		} catch (IOException e) {
			Log.e(TAG, "Could not write file " + e.getMessage());
		}
	}

	/**
	 * Returns true when the request was sent or queued for the bind, and false only when the bind
	 * was refused, after the request heard RESULT_SERVICE_UNAVAILABLE.
	 */
	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	public boolean requestPurchase(String itemId, String developerPayload) {
		return new RequestPurchase(itemId, developerPayload).runRequest();
	}

	private boolean bindToMarketBillingService() {
		// Limiting the intent to the store's package means only that package's billing service can
		// answer the bind.
		Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
		return bindService(intent, this, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		BillingRequest request;
		// Sends every waiting request in queue order. One whose send fails hears
		// RESULT_SERVICE_UNAVAILABLE instead of being queued again.
		while ((request = mPendingRequests.poll()) != null) {
			if (!request.runIfConnected())
				request.responseCodeReceived(Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	/**
	 * unbindService throws IllegalArgumentException for a connection that isn't bound. Either way
	 * mService is cleared, so the next request binds again.
	 */
	public void unbind() {
		try {
			unbindService(this);
		} catch (IllegalArgumentException e) {
			// it was never bound: the store could not be reached
		}
		mService = null;
	}
}
