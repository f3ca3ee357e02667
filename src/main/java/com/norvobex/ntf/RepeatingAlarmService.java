/*
 * On each broadcast, stops GameService and then starts it again with the same explicit intent,
 * restarting it.
 */
package com.norvobex.ntf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RepeatingAlarmService extends BroadcastReceiver{	
	
	
	@Override
	public void onReceive(Context ctx, Intent intent) {

		Intent i = new Intent().setClassName(ctx, GameService.class.getName());
		ctx.stopService(i);
		ctx.startService(i);
	}
}
