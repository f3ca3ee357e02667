/*
 * Stores the "referrer" string extra from an incoming broadcast through
 * GameNotification.setReferral. A null intent, a missing extra or a null value is ignored.
 */
package com.norvobex.ntf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RefReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent)
	  {	
	    if(intent != null){
	        if (intent.hasExtra("referrer"))
	        {
	          String refstr = intent.getStringExtra("referrer");	          
	          if(refstr != null){
	        	  GameNotification.setReferral(refstr);
	          }
	        }
	    }
	  }
}
