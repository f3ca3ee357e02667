/*
 * Robolectric tests of GameService, the poller that GameNotification starts. It logs into the game
 * server, polls it on a repeating alarm and posts a notification for each event the server tells.
 * Each test gets a fresh host with the game launched, a server with one account, and the
 * NotificationPrefs preferences where the service keeps its state. start runs the service as
 * Android would, and tick fires the alarm's PendingIntent and runs what it started, so each poll
 * is one tick. Requests are checked through the server's list of request paths.
 */
package com.norvobex.ntf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.norvobex.GameHost;
import com.norvobex.inapp.GameActivity;
import com.norvobex.server.StandInGameServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
	private GameHost host;
	private GameActivity game;
	private StandInGameServer server;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// AsyncTasks run on the calling thread, so each server call finishes before the next
		// assertion.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Static GameService state is reset as a new process would have it, so an earlier test's
		// activity or arena timer doesn't carry over.
		GameService._activity = null; // a new process
		GameService.ArenaTimerEnable = false;
		host = new GameHost();
		game = host.launch(new Intent());
		server = new StandInGameServer("hero@mail", "secret");
		// The default user; tests change these fields to make the server report health or
		// messages.
		server.user.put("life", 100).put("max_life", 100).put("new_message_count", 0);
		prefs = host.app.getSharedPreferences("NotificationPrefs", Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		server.stop();
		host.close();
	}

	private void start(boolean withInit, int pid, String pass) {
		// withInit, pid and pass go straight to GameNotification.startService; the services it
		// starts are then run.
		GameNotification.startService(server.baseUrl(), "dev1", withInit, pid, "hero@mail", pass);
		host.runStartedServices();
	}

	/** The repeating alarm goes off, as Android would make it. */
	private void tick() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
		// operation is the PendingIntent the service scheduled; sending it starts the service
		// again.
		alarms.getNextScheduledAlarm().operation.send();
		host.runStartedServices();
	}

	private Map<String, Notification> posted() {
		// Keyed by text, so of two notifications with the same text only the last is kept.
		Map<String, Notification> byText = new HashMap<String, Notification>();
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications())
			byText.put(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)), n);
		return byText;
	}

	private int drawable(String name) {
		// A resource id by name, to compare with a notification's icon.
		return host.app.getResources().getIdentifier(name, "drawable", host.app.getPackageName());
	}

	@Test
	public void startServiceLogsInAndTellsWhatHappened() throws Exception {
		server.user.put("life", 40).put("fight_timer", 30);
		server.tell(new JSONObject().put("kind", 3).put("name", "Grom"));
		server.tell(new JSONObject().put("kind", 26).put("name", "Lia"));
		start(true, 0, "secret");

		ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
		// The alarm repeats every GameService.INTERVAL.
		assertEquals(GameService.INTERVAL, alarms.peekNextScheduledAlarm().interval);
		// The first login sends the mail query-escaped, with @ as %40, and widget=1.
		assertEquals(List.of("/init/?device_ID=dev1&type=mail&mail=hero%40mail&password=secret&widget=1"), server.requests);
		Notification won = posted().get("Grom attacked you and won");
		Notification friend = posted().get("Lia accepted your friendship");
		assertEquals("Norvobex", String.valueOf(won.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals(drawable("notif_lose"), won.icon);
		assertEquals(drawable("notif_friend"), friend.icon);
		// Only the lost-fight notification uses the default sound, vibration and light; the
		// friendship one has defaults 0.
		assertEquals(Notification.DEFAULT_ALL, won.defaults);
		assertEquals(0, friend.defaults);

		// Restoring life, adding messages and clearing the fight timer makes the next poll post
		// three notifications.
		server.user.put("life", 100).put("new_message_count", 2).remove("fight_timer");
		tick();
		// The poll after login uses the session it got.
		assertTrue(server.requests.get(1).startsWith("/blank/?hs="));
		assertTrue(posted().keySet().containsAll(List.of("You have a new message",
				"Your health is fully restored", "You can fight in the arena again")));
	}

	@Test
	public void passwordWithSignsLogsIn() throws Exception {
		server.stop();
		// Both the mail and the password hold characters that must be escaped in a query, and the
		// login still has to succeed.
		server = new StandInGameServer("hero+1@mail", "p&ss #1");
		server.tell(new JSONObject().put("kind", 9));
		GameNotification.startService(server.baseUrl(), "dev1", true, 0, "hero+1@mail", "p&ss #1");
		host.runStartedServices();
		assertTrue(posted().containsKey("Your guard duty is over"));
	}

	@Test
	public void closedGameWithEmptySessionLogsIn() throws Exception {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo(); // no description
		task.numRunning = 1;
		shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
		GameNotification.setSessionHS(new String("")); // a new string, as Unity hands it over
		// The empty session, equal to "" but a different object, must still lead to an /init/
		// login.
		start(false, 0, "secret");
		assertEquals(1, server.requests.size());
		assertTrue(server.requests.get(0).startsWith("/init/"));
	}

	@Test
	public void wrongPasswordTurnsTheServiceOff() throws Exception {
		// A wrong password turns the service off in the preferences, so the following tick sends
		// nothing: one request in all.
		start(false, 0, "wrong");
		assertFalse(prefs.getBoolean("isEnableService", true));
		tick();
		assertEquals(1, server.requests.size());
	}

	@Test
	public void lostSessionLogsInAgain() throws Exception {
		start(true, 0, "secret");
		server.endSessions();
		tick();
		tick();
		// Login, then a /blank/ poll failing on the ended session, then a new /init/ login: three
		// requests in all.
		assertEquals(3, server.requests.size());
		assertTrue(server.requests.get(1).startsWith("/blank/"));
		assertTrue(server.requests.get(2).startsWith("/init/"));
	}

	@Test
	public void gamesSessionIsSharedAndGameInFrontIsLeftAlone() throws Exception {
		// Given the game's session and packet counter, the service polls with SESSION_HS_GAME
		// instead of logging in and stores the counter plus one: 5 becomes 6.
		GameNotification.setSessionHS(server.newSession());
		GameNotification.setPacketInc(5);
		start(false, 0, "secret");
		assertEquals(1, server.requests.size());
		assertTrue(server.requests.get(0).startsWith("/blank/?hs=" + GameService.SESSION_HS_GAME + "&cw="));
		assertEquals(6, prefs.getInt("inc_game", 0));

		// The game's process, pid 77, is in the foreground, so the next tick sends nothing.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("com.norvobex.game", 77, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
		GameNotification.setPid(77);
		tick();
		assertEquals(1, server.requests.size());

		// Losing focus starts a countdown in timer: it reads 9, drops by one each tick, and at the
		// ninth tick the game is finished and timer becomes -1.
		GameNotification.setFocus(false, 77);
		host.runStartedServices();
		for (int i = 9; i > 0; i--) {
			assertEquals(i, prefs.getInt("timer", 0));
			assertFalse(game.isFinishing());
			tick();
		}
		assertTrue(game.isFinishing());
		assertEquals(-1, prefs.getInt("timer", 0));
		GameNotification.setFocus(false, 77);
		assertNull(GameService._activity);
	}

	@Test
	public void stopServiceStopsPolling() throws Exception {
		start(true, 0, "secret");
		// After stopService(0) the alarm polls no more: one request in all.
		GameNotification.stopService(0);
		assertEquals(GameService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
		tick();
		assertEquals(1, server.requests.size());
	}

	@Test
	public void tappingANotificationStartsTheGameWithIt() throws Exception {
		server.tell(new JSONObject().put("kind", 9));
		start(true, 0, "secret");
		// Tapping removes every notification and starts GameActivity. The active notification
		// reads once as kind^json and then reads empty.
		posted().get("Your guard duty is over").contentIntent.send();
		host.runStartedServices();

		assertTrue(posted().isEmpty());
		assertEquals(GameActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		assertEquals("9^{\"kind\":9}", GameNotification.getActiveNotification());
		assertEquals("", GameNotification.getActiveNotification());
		GameNotification.ResetStartInitFlag();
		assertFalse(prefs.getBoolean("StartServiceWhithInit", true));

		// With the game's activity set, a tap also tells Unity ServerHandler.SetIncrement(0).
		GameService._activity = game;
		server.tell(new JSONObject().put("kind", 7));
		tick();
		posted().get("Quest completed").contentIntent.send();
		host.runStartedServices();
		assertTrue(GameHost.unityMessages().contains("ServerHandler.SetIncrement(0)"));
	}

	@Test
	public void bootStartsTheServiceOnlyWhenItWasOn() throws Exception {
		// Before any start, boot starts nothing.
		shadowOf(host.app).clearStartedServices();
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.idle();
		assertNull(shadowOf(host.app).getNextStartedService());

		start(true, 0, "secret");
		// After a start the service counts as on, so boot starts GameService again.
		GameService.SESSION_IS_ACTIVE = false; // after a reboot
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.idle();
		assertEquals(GameService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
	}
}
