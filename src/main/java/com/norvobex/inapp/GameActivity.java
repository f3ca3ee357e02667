/*
 * Unity host activity that links the game to in-app billing, password links, cached purchase files
 * and memory queries, mostly through static methods that Unity calls. onCreate must run first: it
 * stores the instance in mActivity and mInstance, which several static helpers dereference, then
 * creates the BillingService, registers the purchase observer and checks billing support. A data
 * URI containing //new_pass= is parsed both at launch and in onNewIntent, and saved to the
 * passPrefs preferences. Purchases map a coin count to a product id and send a payload built from
 * the user id and count. GetInAppRequest and GetInAppSignature return the contents of two cache
 * files, which ClearResult deletes.
 */
package com.norvobex.inapp;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class GameActivity extends UnityPlayerActivity {

	/**
	 * Target for sendMessage; both names must be set through setResultDelegate or messages are
	 * dropped.
	 */
	private static String _callbackObject = null;
	private static String _callbackMethod = null;
	
	private static Activity mActivity;
	private static GameActivity mInstance;
	
	private static BillingService mBillingService;
	/**
	 * Written by the observer's onBillingSupported callback; false until that callback runs.
	 */
	public static boolean isBillingSupported = false;
	private HeroPurchaseObserver mHeroPurchaseObserver;
	
	/**
	 * Set true by ShroomsPurchase; the next onPause reads it and resets it.
	 */
	private static boolean inAppMode = false;
	private Handler mHandler;
	
	@Override
	protected void onNewIntent (Intent intent){
		if(intent != null) {
			Uri u = intent.getData();
			
			if(u != null) {
				String buf = u.toString();
				
				if(buf.contains("//new_pass=")) {
					String s_new = buf.substring(buf.lastIndexOf("//new_pass=") + 11);
					// Unlike onCreate, this path both saves the value and pushes it to the World
					// object.
					SavePass(s_new);
					UnityPlayer.UnitySendMessage("World", "OnGetNewPass", s_new);
				}	
			}
		}
	    
	    super.onNewIntent(intent);
	}
	
	private void SavePass(String newpass) {
		SharedPreferences prefs = getSharedPreferences("passPrefs", MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = prefs.edit();
		prefEdit.putString("new_pass", newpass);
		// commit writes synchronously, so the value is stored before Unity is notified in
		// onNewIntent.
		prefEdit.commit();
	}
	
	/**
	 * Overwrites the key with an empty string, the same value GetNewPass returns when the key is
	 * absent; needs onCreate to have set mActivity.
	 */
	public static void ClearNewPass() {
		SharedPreferences prefs = mActivity.getSharedPreferences("passPrefs", MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = prefs.edit();
		prefEdit.putString("new_pass", "");
		prefEdit.commit();
	}
	
	public static String GetNewPass() {
		SharedPreferences prefs = mActivity.getSharedPreferences("passPrefs", MODE_PRIVATE);
		return prefs.getString("new_pass", "");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Static references let Unity's static calls reach this activity; they stay null until
		// this point.
		mActivity = this;
		mInstance = this;
		
		mBillingService = new BillingService();
        mBillingService.setContext(getApplicationContext());
        
        mHandler = new Handler();
        
        mHeroPurchaseObserver = new HeroPurchaseObserver(mHandler);
        // Registered before checkBillingSupported is called, so the observer is in place when the
        // support result is reported.
        ResponseHandler.register(mHeroPurchaseObserver);
        
        mBillingService.checkBillingSupported();
        
        Uri u = getIntent().getData();
        if(u!=null) {
        	String buf = u.toString();
			
			// Same parsing as onNewIntent, but the value is only saved; the game can fetch it
			// through GetNewPass.
			if(buf.contains("//new_pass=")) {
				String s_new = buf.substring(buf.lastIndexOf("//new_pass=") + 11);
				SavePass(s_new);
			}
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBillingService.unbind();
	}

	public static GameActivity GetInstance() {
		return mInstance;
	}
	
	@Override
    protected void onPause() {
		if(inAppMode) {
			super.onResume();
        	inAppMode = false;
        }
        else 
        	super.onPause();
    }
	
	@Override
    public void onLowMemory() {
		Log.e("#####################", " @@@@@@@@@ >>>>> onLowMemory <<<<< @@@@@@@@@@@");
		UnityPlayer.UnitySendMessage("World", "OnLowMemory", "LowMemory");
        super.onLowMemory();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    }
    
    /**
     * Flags the coming pause as part of the purchase flow, then builds a payload such as
     * {user_id=42, money_count=5}.
     */
    public static boolean ShroomsPurchase(int money_count, String user_id)
	{
    	inAppMode = true;
		String dev = "{user_id=" + user_id + ", money_count=" + String.valueOf(money_count) + "}";
		return shrooms_buy(money_count, dev);
	}
    
    private static boolean shrooms_buy(int money_count, String dev) {	
		// Default product: any count not listed below, for example 7, is bought as shr_pack_01,
		// the same pack as a count of 1.
		String pack_name = "shr_pack_01";
		
		switch(money_count) {
			case 1:
				pack_name = "shr_pack_01";
				break;
			case 3:
				pack_name = "shr_pack_02";
				break;
			case 5:
				pack_name = "shr_pack_03";
				break;
			case 10:
				pack_name = "shr_pack_04";
				break;
			case 15:
				pack_name = "shr_pack_05";
				break;
			case 35:
				pack_name = "shr_pack_06";
				break;
			case 50:
				pack_name = "shr_pack_07";
				break;
			case 100:
				pack_name = "shr_pack_08";
				break;
			case 200:
				pack_name = "shr_pack_09";
				break;
		}
		
		// Returns whatever requestPurchase reports for the request.
		return mBillingService.requestPurchase(pack_name, dev);
    }
	
	public static void setResultDelegate(String objectName, String methodName)
	{
		_callbackObject = objectName;
		_callbackMethod = methodName;
	}
	
	/**
	 * Does nothing until setResultDelegate has supplied both names.
	 */
	public static void sendMessage(String msg)	{
		if (_callbackObject != null && _callbackMethod != null)
		{
			UnityPlayer.UnitySendMessage(_callbackObject, _callbackMethod, msg);
		}
	}
	
	/**
	 * Billing callbacks registered through ResponseHandler; it records billing support in
	 * isBillingSupported.
	 */
	private class HeroPurchaseObserver extends PurchaseObserver {
        public HeroPurchaseObserver(Handler handler) {
            super(mActivity, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
        	isBillingSupported = supported;
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
        	if(purchaseState == Consts.PurchaseState.PURCHASED) {
        	}
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
        	if (responseCode == Consts.ResponseCode.RESULT_OK) {
        	}
        	else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
        	}
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
            }
        }
    }
	
	public static void ClearResult() {
		// Both result files live in the app cache directory; a missing file is skipped.
		Activity _activity = UnityPlayer.currentActivity;
    	Context _context = _activity.getApplicationContext();
    	
		File root = _context.getCacheDir();		
		File sigfile = new File(root, "inpsig.prop");
		if(sigfile.exists())
			sigfile.delete();
		
		File reqfile = new File(root, "inpreq.prop");
		if(reqfile.exists())
			reqfile.delete();
	}
	
	/**
	 * Joins every line of inpreq.prop with the line breaks removed; returns an empty string if the
	 * file is missing, the cache directory is unreadable, or reading throws.
	 */
	public static String GetInAppRequest() {
		Activity _activity = UnityPlayer.currentActivity;
    	Context _context = _activity.getApplicationContext();
    	
		String rez = "";
		
		try {
		    File root = _context.getCacheDir();
		    
		    if (root.canRead()){
		        File reqfile = new File(root, "inpreq.prop");
		        if(reqfile.exists()) {
		        	FileInputStream fIn = new FileInputStream(reqfile);
		            BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
		            
		            String aDataRow = "";
		            String aBuffer = "";
		            
		            while ((aDataRow = myReader.readLine()) != null) {
		                aBuffer += aDataRow;
		            }
		            
		            rez = aBuffer;
		            myReader.close();
		        }
		        else
		        	rez = "";
		    }
		} catch (IOException e) {
		    Log.e("referral", "Could not write file " + e.getMessage());
		}
		
		return rez;
	}
	
	/**
	 * Same reading rules as GetInAppRequest, applied to inpsig.prop.
	 */
	public static String GetInAppSignature() {
		Activity _activity = UnityPlayer.currentActivity;
    	Context _context = _activity.getApplicationContext();
    	
		String rez = "";
		
		try {
		    File root = _context.getCacheDir();
		    
		    if (root.canRead()){	    	
		        File sigfile = new File(root, "inpsig.prop");
		        if(sigfile.exists()) {
		        	FileInputStream fIn = new FileInputStream(sigfile);
		            BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
		            
		            String aDataRow = "";
		            String aBuffer = "";
		            
		            while ((aDataRow = myReader.readLine()) != null) {
		                aBuffer += aDataRow;
		            }
		            
		            rez = aBuffer;
		            myReader.close();
		        }
		        else
		        	rez = "";
		    }
		} catch (IOException e) {
		    Log.e("referral", "Could not read file " + e.getMessage());
		}
		
		return rez;
	}
	
	/**
	 * Converts available bytes to whole megabytes by integer division, for example 1572864 bytes
	 * gives 1.
	 */
	public static long GetFreeMemory() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		
		ActivityManager activityManager = (ActivityManager) mInstance.getSystemService(ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		
		return (mi.availMem / 1048576L);
	}
	
	public static void LowMemory() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		
		ActivityManager activityManager = (ActivityManager) mInstance.getSystemService(ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		mi.lowMemory = true;
		
		System.gc();
	}
	
	public static void OpenMarket() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=com.norvobex.game"));
		mInstance.startActivity(intent);
	}
}
