package com.norvobex.inapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the app store's billing broadcasts and hands each, with its extras, to BillingService. */
public class BillingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setClass(context, BillingService.class));
	}
}
