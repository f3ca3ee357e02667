// Stand-in for Unity's player (an engine, not rebuilt here): only the members that the game's Java code calls.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	/** Unity would call the method of the scene's object; the stand-in logs what the game was told. */
	public static void UnitySendMessage(String object, String method, String message) {
		Log.i("Unity", object + "." + method + "(" + message + ")");
	}
}
