package com.norvobex;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.norvobex.inapp.GameActivity;
import com.norvobex.ntf.GameNotification;
import com.norvobex.server.StandInGameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start example, not a test: `mvn -q test -Dtest=StartGame`. Robolectric is the host; this does Android's part
 * (binds the stand-in store, launches the game as the launcher does, runs the services the game starts) and makes
 * a few of the calls that Unity's scripts make, printing what came back and what Unity was told.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

	@Test
	public void start() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		GameHost host = new GameHost();
		ActivityManager.MemoryInfo device = new ActivityManager.MemoryInfo();
		device.availMem = 512L << 20;
		shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(device);
		host.launch(host.app.getPackageManager().getLaunchIntentForPackage("com.norvobex.game"));
		System.out.println("billing supported: " + GameActivity.isBillingSupported);
		System.out.println("free memory: " + GameActivity.GetFreeMemory() + " MB");
		System.out.println("ShroomsPurchase(10, \"42\"): " + GameActivity.ShroomsPurchase(10, "42"));
		host.runStartedServices();
		System.out.println("GetInAppRequest (the stand-in store answers unpaid): \"" + GameActivity.GetInAppRequest() + "\"");

		StandInGameServer server = new StandInGameServer("hero@mail", "secret");
		server.user.put("life", 60).put("max_life", 100).put("new_message_count", 1);
		server.tell(new JSONObject().put("kind", 3).put("name", "Grom"));
		GameNotification.startService(server.baseUrl(), "device-1", true, 0, "hero@mail", "secret");
		host.runStartedServices();
		System.out.println("game server asked: " + server.requests);
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications())
			System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
					+ n.extras.getCharSequence(Notification.EXTRA_TEXT));
		GameActivity.LowMemory();
		host.controller.get().onLowMemory();
		System.out.println("Unity was told: " + GameHost.unityMessages());
		server.stop();
		host.close();
	}
}
