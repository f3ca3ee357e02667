/*
 * Unity host activity that stores itself in a static field for GetActivity and logs the launch
 * intent's data URI when one is present.
 */
package com.norvobex.game;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class GameUnityPlayerActivity extends UnityPlayerActivity 
{
   /**
    * Set in onCreate; GetActivity returns null before that.
    */
   static Activity mActivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		mActivity = this;
		
		Uri u = getIntent().getData();
		if(u!=null)
			Log.d("############################","onCreate called!!!!!!!!!!!!!!! " + u.toString());
	}
	
	public static Activity GetActivity() {
		return mActivity;
	}
}
