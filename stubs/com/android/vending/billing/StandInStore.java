// Stand-in for the app store's billing service (the store is not rebuilt here). It answers the requests it gets and
// sends the broadcasts that the store would. It answers unpaid: a purchase ends as cancelled by the user, unless a
// test's own call to setBuyerPays says the buyer paid; then it notifies, answers the purchase information with
// signed data, signed with a key made at run time, and takes the confirmation.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInStore extends IMarketBillingService.Stub {
	private static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_DEVELOPER_ERROR = 5;
	private static final String BILLING = "com.android.vending.billing.";

	private final Context context;
	private final KeyPair keys;
	private boolean buyerPays;
	private long lastRequestId;
	private final Map<String, JSONObject> notified = new HashMap<String, JSONObject>();
	private final List<String> confirmed = new ArrayList<String>();

	public StandInStore(Context context) throws GeneralSecurityException {
		this.context = context;
		this.keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	public void setBuyerPays(boolean pays) {
		buyerPays = pays;
	}

	/** The key that the game's server would check the signature with. */
	public PublicKey getPublicKey() {
		return keys.getPublic();
	}

	/** The notification ids that the app confirmed. */
	public List<String> getConfirmed() {
		return confirmed;
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		String app = request.getString("PACKAGE_NAME");
		long requestId = ++lastRequestId;
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", RESULT_OK);
		response.putLong("REQUEST_ID", requestId);
		try {
			if ("CHECK_BILLING_SUPPORTED".equals(method)) {
				response.remove("REQUEST_ID");
			} else if ("REQUEST_PURCHASE".equals(method)) {
				Intent buyPage = new Intent(BILLING + "BUY").putExtra("ITEM_ID", request.getString("ITEM_ID"));
				response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(context, (int) requestId, buyPage, 0));
				respond(app, requestId, buyerPays ? RESULT_OK : RESULT_USER_CANCELED);
				if (buyerPays) {
					String notificationId = "notify-" + requestId;
					notified.put(notificationId, new JSONObject()
							.put("notificationId", notificationId)
							.put("orderId", "order-" + requestId)
							.put("packageName", app)
							.put("productId", request.getString("ITEM_ID"))
							.put("purchaseTime", System.currentTimeMillis())
							.put("purchaseState", 0)
							.put("developerPayload", request.getString("DEVELOPER_PAYLOAD")));
					send(new Intent(BILLING + "IN_APP_NOTIFY").putExtra("notification_id", notificationId), app);
				}
			} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
				JSONArray orders = new JSONArray();
				for (String id : request.getStringArray("NOTIFY_IDS"))
					if (notified.containsKey(id))
						orders.put(notified.get(id));
				String signedData = new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", orders).toString();
				Signature signer = Signature.getInstance("SHA1withRSA");
				signer.initSign(keys.getPrivate());
				signer.update(signedData.getBytes("UTF-8"));
				respond(app, requestId, RESULT_OK);
				send(new Intent(BILLING + "PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", signedData)
						.putExtra("inapp_signature", Base64.getEncoder().encodeToString(signer.sign())), app);
			} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
				for (String id : request.getStringArray("NOTIFY_IDS"))
					if (notified.remove(id) != null)
						confirmed.add(id);
				respond(app, requestId, RESULT_OK);
			} else {
				response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			}
		} catch (JSONException | GeneralSecurityException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return response;
	}

	private void respond(String app, long requestId, int responseCode) {
		send(new Intent(BILLING + "RESPONSE_CODE").putExtra("request_id", requestId).putExtra("response_code", responseCode), app);
	}

	private void send(Intent broadcast, String app) {
		context.sendBroadcast(broadcast.setPackage(app));
	}
}
