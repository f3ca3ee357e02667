package com.norvobex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.StandInStore;
import com.norvobex.inapp.BillingService;
import com.norvobex.inapp.GameActivity;
import com.norvobex.ntf.GameService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Android's part in the tests and the start example: binds the stand-in store, launches the game, runs the services that the code starts. */
public class GameHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public final StandInStore store;
	public ActivityController<GameActivity> controller;

	public GameHost() throws Exception {
		store = new StandInStore(app);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "StandInStore"), store);
	}

	public GameActivity launch(Intent intent) {
		controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
		idle();
		return controller.get();
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs, as Android would, each service that the code asked it to start, until none is left. */
	public void runStartedServices() {
		idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			if (intent.getComponent() == null)
				continue; // the bind to the store, which Robolectric records too
			if (intent.getComponent().getClassName().equals(BillingService.class.getName()))
				Robolectric.buildService(BillingService.class, intent).create().startCommand(0, 1);
			else
				Robolectric.buildService(GameService.class, intent).create().startCommand(0, 1);
		}
	}

	/** What Unity was told: "object.method(message)". */
	public static List<String> unityMessages() {
		List<String> told = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			if (item.type == Log.INFO)
				told.add(item.msg);
		return told;
	}

	public void close() {
		if (controller != null)
			controller.destroy();
	}
}
