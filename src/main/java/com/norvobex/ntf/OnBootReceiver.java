/*
 * Starts GameService on any broadcast it receives, but only when no session is flagged active and
 * the stored prefs show either the service enabled or a timer other than -1.
 */
package com.norvobex.ntf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class OnBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if(!GameService.SESSION_IS_ACTIVE){
			SharedPreferences prefs = context.getSharedPreferences("NotificationPrefs",Context.MODE_PRIVATE);
			if(prefs.getBoolean("isEnableService", false) || prefs.getInt("timer", -1) != -1){			
				  Intent serviceLauncher = new Intent(context, GameService.class);
				  context.startService(serviceLauncher);
			}
		}
	}

}
