/*
 * Static entry points called from Unity code that act on the activity in
 * UnityPlayer.currentActivity. The service controls write flags, credentials, a timer and a pid
 * into the private "NotificationPrefs" store, then start or stop GameService. OnBootReceiver reads
 * "isEnableService" and "timer" from the same store. The query helpers count the handlers for mail
 * and SMS intents, check whether the app is on external storage, and return the launch URI. The
 * referral helpers keep a string in agref.txt at the external storage root. _activity and _context
 * are overwritten on each call that uses them, so those calls need a current Unity activity.
 */
package com.norvobex.ntf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class GameNotification {
	
	private static Activity _activity = null;
	private static Context _context = null;

	/**
	 * Same as the full overload with whithInit false.
	 */
	public static void startService(String base_url,String device_id, int pid, String login, String pass){
		startService(base_url, device_id, false, pid, login, pass);
	}
	
	public static void startService(String base_url,String device_id, boolean whithInit, int pid, String login, String pass)
	{
		_activity = UnityPlayer.currentActivity;
		
		GameService.ResetParams();
		
		_context = _activity.getApplicationContext();
		SharedPreferences prefs = _context.getSharedPreferences("NotificationPrefs",Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = prefs.edit();
		prefEdit.putBoolean("isEnableService", true);
		prefEdit.putBoolean("StartServiceWhithInit", whithInit);
		prefEdit.putString("base_url", base_url);
		prefEdit.putString("device_id", device_id);
		prefEdit.putString("login", login);
		prefEdit.putString("pass", pass);
		// Timer -1 is the value OnBootReceiver treats as unset, but with isEnableService true the
		// service is still relaunched by that receiver.
		prefEdit.putInt("timer", -1);
		
		prefEdit.putInt("app_pid", pid);
		
		// commit() writes synchronously, so every value above is stored before startService sends
		// its intent.
		prefEdit.commit();		
		
		 _context.startService(new Intent( _context,GameService.class));		
	}
	
	public static void stopService(int pid){
		
		_activity = UnityPlayer.currentActivity;
		
		GameService.ResetParams();
		
		_context = _activity.getApplicationContext();
		SharedPreferences prefs = _context.getSharedPreferences("NotificationPrefs",Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = prefs.edit();
		// After this commit both of OnBootReceiver's conditions are false (flag false, timer -1),
		// so it will not relaunch the service.
		prefEdit.putBoolean("isEnableService", false);
		prefEdit.putInt("timer", -1);
		
		prefEdit.putInt("app_pid", pid);

		
		prefEdit.commit();
		
		_context.stopService(new Intent(_context,GameService.class));			
	}

	/**
	 * The static field serves the running process, and the "hs_game" entry keeps the value after
	 * the process ends.
	 */
	public static void setSessionHS(String hs)
	{
		GameService.SESSION_HS_GAME = hs;
		
		_context = UnityPlayer.currentActivity.getApplicationContext();
		SharedPreferences prefs = _context.getSharedPreferences("NotificationPrefs",Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = prefs.edit();
		prefEdit.putString("hs_game", hs);
				
		prefEdit.commit();		
	}

	/**
	 * Mirrors setSessionHS: a static copy for this process and a persisted copy under "inc_game".
	 */
	public static void setPacketInc(int inc){
		GameService.SESSION_INC = inc;
		_context = UnityPlayer.currentActivity.getApplicationContext();
		SharedPreferences prefs = _context.getSharedPreferences("NotificationPrefs",Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = prefs.edit();
		prefEdit.putInt("inc_game", inc);
				
		prefEdit.commit();		
	}
		
	public static void setFocus( boolean isEnableNotification, int pid)
	{
		// Works as a toggle on GameService._activity. A call while it is null stores the activity,
		// writes timer 10 (which alone makes OnBootReceiver relaunch the service) and starts the
		// service. The next call only clears the field and leaves the stored timer as it was.
		if(GameService._activity == null)
        {
        	GameService._activity = UnityPlayer.currentActivity;
			
			_context = UnityPlayer.currentActivity.getApplicationContext();
			SharedPreferences prefs = _context.getSharedPreferences("NotificationPrefs",Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEdit = prefs.edit();
						
			prefEdit.putInt("timer", 10);
			
			prefEdit.putInt("app_pid", pid);
			
			prefEdit.commit();

			
			 _context.startService(new Intent( _context,GameService.class));

        }else{
        	GameService._activity = null;
        }			
	}
	
	/**
	 * Resets the timer to -1 and records the pid without starting or stopping the service.
	 */
	public static void setPid(int pid)
	{	
		_context = UnityPlayer.currentActivity.getApplicationContext();
		SharedPreferences prefs = _context.getSharedPreferences("NotificationPrefs",Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = prefs.edit();
		prefEdit.putInt("timer", -1);
		
		prefEdit.putInt("app_pid", pid);
		
		prefEdit.commit();	
	}

	public static String getActiveNotification(){
		String rez = "";
		
		 _activity = UnityPlayer.currentActivity;
		 _context = _activity.getApplicationContext();
		
		 SharedPreferences prefs = _context.getSharedPreferences("NotificationPrefs",Context.MODE_PRIVATE);
		 // The stored value is returned once and then blanked, so a second call returns "". A
		 // missing key also yields "".
		 if(prefs.contains("ActiveNotification")){
			rez = prefs.getString("ActiveNotification", "");
			SharedPreferences.Editor prefEdit = prefs.edit();
			prefEdit.putString("ActiveNotification", "");
			prefEdit.commit();
		 }

		 NotificationManager nm = (NotificationManager) _context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		 // Runs on every call, whether or not a value was stored, and removes all of this app's
		 // notifications.
		 nm.cancelAll();
		
		return rez; 
	}

	public static int getMailClients(){

		_activity = UnityPlayer.currentActivity;

		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setData(Uri.parse("mailto:xxxxxxxxxxxxxxxxxxxxxxxxxxx")); 
		intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		PackageManager pm = _activity.getPackageManager();
		// With flags 0 this counts every activity that can view the mailto URI, so 0 means no mail
		// app is installed.
		List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);		
		
		return apps.size();
	}
	
	public static int checkSMSEnable() {	
		_activity = UnityPlayer.currentActivity;
		
	    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
	    intent.setData(Uri.parse("smsto:xxxxxxxxxxxxxxxxxxxxxxxxxxx"));
	    intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		PackageManager pm = _activity.getPackageManager();
		// Same handler count as getMailClients, here for an smsto URI.
		List<ResolveInfo> listApps = pm.queryIntentActivities(intent, 0);

	    return listApps.size();
	}

	public static boolean isExternal(){
		_activity = UnityPlayer.currentActivity;
		
		PackageManager pm = _activity.getPackageManager();
		String THIS_PACKAGE = _activity.getPackageName();
		try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(THIS_PACKAGE, 0);
            // True only when the application flags include FLAG_EXTERNAL_STORAGE. If the package
            // lookup fails, the catch falls through to false.
            return (applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE;
		} catch (PackageManager.NameNotFoundException e) {}
		return false;
	}

	public static String getStartIntent(){
		_activity = UnityPlayer.currentActivity;	
		
		Intent intent = _activity.getIntent(); 
		
		// Returns the launching intent's data URI as text, or "" when the activity was started
		// without one.
		Uri u = intent.getData(); 
		if (null != u) 
		{
			return u.toString();
		}
		
		return "";
	}

	public static boolean isInstalledFromMarket(){
		_activity = UnityPlayer.currentActivity;		
		String installerPackageName = _activity.getPackageManager().getInstallerPackageName("com.norvobex.game");
		if(installerPackageName == "com.android.vending")
		{
			return false;
		}else{
			return true;
		}
	}
	
	public static void setReferral(String invid){
		
		 File root = Environment.getExternalStorageDirectory(); 
		 
		 try {		    	
			 // Only writes when the storage root is writable. FileWriter truncates, so the file
			 // holds just the latest invid, and an IOException is dropped silently.
			 if(root.canWrite()){ 
				 File reffile=new File(root, "agref.txt"); 
			   	 FileWriter fileWriter = new FileWriter(reffile); 
				 BufferedWriter out = new BufferedWriter(fileWriter); 
				 out.write(invid); 			   		  
			   	 out.close();
			 } 
		 }catch (IOException e) {}		
	}
	
	public static String getReferral(){
		String rez = "";
		
		File root = Environment.getExternalStorageDirectory();
		String aBuffer = "";
		try {
			if(root.canRead()){
			 File reffile=new File(root, "agref.txt");
			  
			 FileInputStream fIn = new FileInputStream(reffile); 
			 BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn)); 
			 String aDataRow = ""; 
			  
			 // Every line gets "\n" appended, so "abc" written by setReferral comes back as
			 // "abc\n".
			 while ((aDataRow = myReader.readLine()) != null){ 
				 aBuffer += aDataRow + "\n"; 
			 }		
			 
			 rez = aBuffer;
			 myReader.close();		 
			}
		}catch (IOException e) {}
		// Returns "" when the root is unreadable or the read throws, including when agref.txt does
		// not exist.
		return rez;
	}
	
	public static void ResetStartInitFlag(){
		_activity = UnityPlayer.currentActivity;
		
		GameService.ResetParams();
		
		_context = _activity.getApplicationContext();
		SharedPreferences prefs = _context.getSharedPreferences("NotificationPrefs",Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = prefs.edit();
		// Clears only the init flag. The other stored settings stay as they are.
		prefEdit.putBoolean("StartServiceWhithInit", false);
		
		prefEdit.commit();
	}
	
	public static void clearReferral()
	{
		File root = Environment.getExternalStorageDirectory(); 

		// Deletes agref.txt only if it exists and the root is writable. File.delete reports
		// failure by its return value, which is not checked.
		if(root.canWrite()){ 
			File reffile=new File(root, "agref.txt"); 
			if(reffile.exists()){
				reffile.delete();
			}
		}
	}
}
