/*
 * Polls a game server in the background and turns its replies into status-bar notifications.
 * onCreate starts ProccessService, which reloads state from the "NotificationPrefs" preferences,
 * schedules a repeating alarm broadcast to RepeatingAlarmService and then calls proccess on the
 * main thread. proccess either logs in through Init and ProccessInit, which saves the session
 * hash, or polls through ProccessGetEvents, whose reply ParseNotifycation turns into GameEvent
 * lists that ShowNotyfication posts. Session state lives in static fields, partly mirrored into
 * preferences, and ResetParams clears it after errors. Tapping a notification restarts this
 * service with an extra that ProccessServiceStart saves before bringing the game forward.
 */
package com.norvobex.ntf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GameService extends Service {

	/**
	 * 60 000 ms, used both as the first delay and as the repeat period of the alarm set in
	 * ProccessService.
	 */
	public static final int INTERVAL = 1 * 60 * 1000; 				//Интервал между запросами на сервер,мсек
	/**
	 * Becomes true only after a successful init reply and is cleared by ResetParams. Together with
	 * SESSION_HS_GAME it decides in proccess whether to log in again or just poll.
	 */
	public static boolean SESSION_IS_ACTIVE = false;				//Флаг активной игровой сессии
	public static String SESSION_HS = "";							//Хеш сессии
	/**
	 * Restored from "hs_game". While it is non-empty, polling uses this hash and SESSION_INC_GAME
	 * instead of the service's own session.
	 */
	public static String SESSION_HS_GAME = "";						//Хеш сессии игры
	public static String BASE_URL = "";								//Основной урл
	public static String DEVICE_ID = "";							//ID устройства
	public static String LOGIN ="";									//Логин пользователя
	public static String PASS ="";									//Пароль пользователя
	public static boolean ArenaTimerEnable = false;					//Есть таймер на арене?
	public static boolean HealthEnable = false;						//Идет регенерация здоровья?
	/**
	 * Incremented before each poll and hashed into the cw parameter, so the first poll after
	 * ResetParams uses 1.
	 */
	public static int SESSION_INC = 0; 								//Инкремент текущей сессии
	/**
	 * Restored from "inc_game" with a default of -1, and saved back after every increment in
	 * ProccessGetEvents.
	 */
	public static int SESSION_INC_GAME = 0; 						//Инкремент текущей сессии на запущенной игре
	public static MyNotifications MY_NOTIFS = new MyNotifications();//Список ранее показанных нотификаций
	public static int CURRENT_APP_PID = 0; 							//Текущий индентификатор игры
	/**
	 * -1 means no countdown. Otherwise ActivityIsRun lowers it by one on each check while the game
	 * process is found, and at 0 it finishes _activity.
	 */
	public static int TIMER_OUT = -1;								//Счетчик до окончания активности пользователя
	public static Activity _activity = null;						//Активность с игрой
	/**
	 * Loaded from "isEnableService". The network tasks return early while it is false, and
	 * ProccessService also stops when no countdown is running.
	 */
	public static boolean _enable = false;							//Флаг включения сервиса
	/**
	 * Last stored unread count. A larger count from the server is reported as new messages.
	 */
	public static int messages_count = 0;							//счетчик новых сообщений
	static String INIT_URL = "init/";
	static String GET_EVENTS_URL = "blank/";
	AlarmManager alarmManager;
	Context serviceContext;
	Intent serviceIntent;
	/**
	 * The same request code is used for scheduling and for cancelling, so onDestroy matches the
	 * PendingIntent of the running alarm.
	 */
	int REQUEST_CODE = 11223344;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Kept so ProccessServiceStart can read the notification extra from it on its background
		// thread.
		serviceIntent = intent;
		new ProccessServiceStart().execute("");
		// START_STICKY lets the system recreate the service, possibly with a null intent, which
		// ProccessServiceStart treats as a plain start.
		return START_STICKY;
	}
	/**
	 * Runs at the start of every ProccessService pass, so values saved with setPrefs in earlier
	 * passes replace the in-memory statics.
	 */
	private void restorePrefs(){
		
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("NotificationPrefs", Context.MODE_PRIVATE);
		BASE_URL = prefs.getString("base_url", "");
		DEVICE_ID = prefs.getString("device_id", "");
		CURRENT_APP_PID = prefs.getInt("app_pid", 0);
		TIMER_OUT = prefs.getInt("timer", -1);
		SESSION_INC_GAME = prefs.getInt("inc_game",-1);
		SESSION_HS_GAME = prefs.getString("hs_game","");
		LOGIN = prefs.getString("login", "");
		PASS = prefs.getString("pass", "");
		_enable = prefs.getBoolean("isEnableService", false);
		messages_count = prefs.getInt("messages_count", 0);
		HealthEnable = prefs.getBoolean("HealthEnable", false);
	}
	
	/**
	 * The type string selects the put method, and value must be the matching boxed type or the
	 * cast throws. An unknown type writes nothing but still commits. This uses serviceContext,
	 * which startService assigns during onCreate.
	 */
	private void setPrefs(String key,Object value, String type){
		SharedPreferences prefs = serviceContext.getSharedPreferences("NotificationPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = prefs.edit();
		if (type == "String")
			prefEdit.putString(key,(String)value);
		if (type == "int")
			prefEdit.putInt(key, (Integer) value);
		if (type == "Boolean")
			prefEdit.putBoolean(key,(Boolean) value);
		prefEdit.commit();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		startService();
	}

	@Override
	public IBinder onBind(Intent intent) {
	return null;
	}
	
	@Override
	public void onDestroy() {
		 
	// alarmManager is only set once ProccessService has scheduled the alarm. A PendingIntent with
	// the same target class and request code identifies that alarm.
	if (alarmManager != null) {
		Intent intent = new Intent(this, RepeatingAlarmService.class);
		alarmManager.cancel(PendingIntent
			.getBroadcast(this, REQUEST_CODE, intent, 0));
	}
	}
	
	private void startService() {
	if(serviceContext == null){
		serviceContext = getApplicationContext();
	}
	new ProccessService().execute("");
	}
	/**
	 * Runs on the main thread from ProccessService.onPostExecute. A pending
	 * "StartServiceWhithInit" flag forces a login. Otherwise it acts only while ActivityIsRun
	 * reports the game as not running: with no session and no game hash it logs in, else it polls.
	 */
	public void proccess(){

		Context context = getApplicationContext();
		SharedPreferences prefs = context.getSharedPreferences("NotificationPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = prefs.edit();
		boolean startInit = prefs.getBoolean("StartServiceWhithInit", false);
		// The flag is cleared before acting, so a forced login happens once even if the login then
		// fails.
		prefEdit.putBoolean("StartServiceWhithInit", false);
		prefEdit.commit();
		if(startInit){
			Init(context);	
		}
		else
			//Если игра свернута
		if(!ActivityIsRun(context)){
			//Если нет активной игровой сессии
				if(!SESSION_IS_ACTIVE && "".equals(SESSION_HS_GAME))
				{
					Init(context);
				}
				else {
					new ProccessGetEvents().execute("");
				}
			//Конец обработки
		}
	}
	/**
	 * An empty reply, which GetRequest returns on I/O failure, is ignored. A type of 0, or any
	 * JSONException such as a missing "type", resets the session so the next pass logs in again.
	 * Arena and health events come from changes between the static flags and the new user data,
	 * not from single snapshots.
	 */
	public void ParseNotifycation(String reqStr){
		try{
			if(reqStr != ""){
				JSONTokener tokener = new JSONTokener(reqStr);
				JSONObject jsonRoot = (JSONObject)tokener.nextValue();
				//Проверка на ошибку
				if(jsonRoot.getInt("type") == 0){
					ResetParams();
					return;
					}
				JSONObject jsonUser = null;
				
				//Проверка флагов измнения состояния
				boolean enablecd = false;
				boolean enableheal = false;
				boolean newmess = false;
				
						if(jsonRoot.opt("current_user")!= null){
							jsonUser = jsonRoot.getJSONObject("current_user");
							if(jsonUser.opt("user") != null){
								JSONObject objFight = jsonUser.getJSONObject("user");
								//Проверяем таймер на арене
								if(objFight.opt("fight_timer") != null && ArenaTimerEnable == false)
									ArenaTimerEnable = true;
								// Example: one poll shows fight_timer, so ArenaTimerEnable becomes
								// true. A later poll without it and without guard, quest and
								// shrooms_cave timers produces the cooldown event. If one of those
								// timers remains, the flag is cleared with no event.
								if(objFight.opt("fight_timer") == null && ArenaTimerEnable == true){
										if(objFight.opt("guard_timer") == null && objFight.opt("quest_timer") == null && objFight.opt("shrooms_cave_timer") == null){
											enablecd = true;
											ArenaTimerEnable = false;
										}
										else {
											ArenaTimerEnable = false;
										}
										}
								
								//Проверяем новые сообщения
								if(objFight.opt("new_message_count")!=null){
									// Example: stored 2, server 5, so newmess is true. The server
									// count is saved even when it is lower, and the static copy is
									// refreshed from it on the next restorePrefs.
									if(messages_count < objFight.getInt("new_message_count"))
										newmess = true;									
									setPrefs("messages_count", objFight.getInt("new_message_count"), "int");
								}
								else
									setPrefs("messages_count", 0, "int");
									
								//проверяем здоровье
								if(objFight.optInt("max_life")!= objFight.optInt("life")){
									HealthEnable = true;
									setPrefs("HealthEnable",true,"Boolean");
								}
								// The health event fires only on the change from damaged to full.
								// Example: 40/100 sets HealthEnable, and a later 100/100 emits
								// kind -2.
								if(objFight.optInt("max_life")== objFight.optInt("life") && HealthEnable == true){
									HealthEnable = false;
									setPrefs("HealthEnable",false,"Boolean");
									enableheal = true;
									}
							}
						}
						//Парсим события
						JSONArray events = null;
						if(jsonRoot.opt("last_events")!= null)
							events = jsonRoot.getJSONArray("last_events"); 
						// Called even when events is null, so the derived cooldown, health and
						// message events still reach ShowNotyfication.
						ArrayList <GameEvent> list = ParseJsonArrayEvents(events,enablecd,enableheal,newmess);
						if(list.size()>0){
							ShowNotyfication(list);
						}
			}
		}
		catch(JSONException e){
			ResetParams();
		}	
	}
	/**
	 * Builds the list with the derived events first, in the order -1, -2, -3, then the server
	 * events in array order. Each server entry must wrap an object under "event". The first entry
	 * without one stops the loop, and a JSONException ends parsing. In both cases the events
	 * collected so far are returned.
	 */
	ArrayList <GameEvent> ParseJsonArrayEvents(JSONArray events,boolean coolDown,boolean health,boolean newMess){
		JSONObject jEvent = null;
		ArrayList <GameEvent> list = new ArrayList <GameEvent>();
		//событие с окончанием КД
		if(coolDown == true){
				GameEvent ge = new GameEvent();
				ge.kind = -1;
				list.add(ge);
		}
		//событие с окончанием регенерации
		if(health == true){
				GameEvent ge = new GameEvent();
				ge.kind = -2;
				list.add(ge);
		}
		//событие с приходом новых сообщений
		if(newMess == true){
			GameEvent ge = new GameEvent();
			ge.kind = -3;
			list.add(ge);
		}
		
		if(events == null || events.length() == 0)
			return list;
		
		//События с сервера
		try{
			for(int i = 0;i < events.length();i++){
				jEvent = (JSONObject) events.get(i);
				if (jEvent.optJSONObject("event") != null)
					jEvent = jEvent.getJSONObject("event");
				else break;
				if(jEvent ==null) return list;
				GameEvent ge = new GameEvent();
				ge.extra = jEvent.toString();
				if (jEvent.opt("kind") != null)
					ge.kind = jEvent.getInt("kind");
				if (jEvent.opt("money1") != null)
					ge.money1 = jEvent.getInt("money1");
				if (jEvent.opt("money2") != null)
					ge.money2 = jEvent.getInt("money2");
				if(jEvent.opt("user_name")!=null)
					ge.name = jEvent.getString("user_name");
				// Assigned after user_name, so "name" wins when both are present.
				if(jEvent.opt("name")!=null)
					ge.name = jEvent.getString("name");
				if(jEvent.opt("fight_log_id")!=null)
					ge.fight_log_id = jEvent.getInt("fight_log_id");
				if(jEvent.opt("created_at")!=null){
					long t = jEvent.getLong("created_at");
					// created_at is in seconds. Since t is a long, 1000 * t gives milliseconds
					// without int overflow.
					ge.event_time = new Date(1000 * t);
				}
				list.add(ge);
			}
		}
		
		catch(JSONException e){
		}
		return list;
	}
	/**
	 * Walks the list from the end, so server events are added before the derived ones. Kinds with
	 * no text resource are skipped. The string resource id is used both as the notification id and
	 * as the PendingIntent request code, so events of the same kind share one id.
	 */
	void ShowNotyfication(ArrayList <GameEvent> list){
		int id=0;
		CharSequence ntf = null;
		// Looked up by name at runtime, so a string resource named GAME_NAME must exist in the
		// package.
		String Game_Name = getBaseContext().getResources().getString(getResources().getIdentifier("GAME_NAME", "string", getPackageName()));
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		//обходим массив событий 
		for(int i=list.size()-1;i>=0;i--)
		{
			
		  GameEvent ge = list.get(i);
		  id = GetStringByKind(ge);
		  if(id != -1)
		  {
			  ntf = getBaseContext().getResources().getString(id);
			  if(ntf.toString().contains("#name"))
				  ntf = ntf.toString().replace("#name", ge.name);
			  // GetIconByKind covers the same kinds as GetStringByKind, so any event that reaches
			  // this point has an icon name.
			  int icon_id = GetIconByKind(ge);
			  Notification notif = new Notification(icon_id,ntf,System.currentTimeMillis()); //Создаем уведомление
			  Intent intent = new Intent(this, GameService.class);
			  // Format is kind, "^", event JSON. Example: kind 7 gives "7^{...}", which
			  // ProccessServiceStart saves when the notification is tapped.
			  String param = String.valueOf(ge.kind)+ "^" + ge.extra;
			intent.putExtra("com.norvobex.game.param", param);
			// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with this
			// request code, and FLAG_ONE_SHOT allows it to fire only once.
			PendingIntent contentIntent = PendingIntent.getService(this, id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
			
			notif.flags |= Notification.FLAG_AUTO_CANCEL;
			notif.setLatestEventInfo(this, Game_Name, ntf, 
			contentIntent); //Спулим в статус-бар
			
			MY_NOTIFS.AddMyNotification(id, notif, nm);		
		  }
		  
		}
		// Posting happens once, after all notifications of this batch are added.
		MY_NOTIFS.Notify(nm);
	}
	/**
	 * "ntf" holds comma-separated notification ids. Example: "5,9" cancels 5 and 9, then the list
	 * is emptied.
	 */
	void ClearMyNotification(NotificationManager nm){
		SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("NotificationPrefs", Context.MODE_PRIVATE);
		String ntf = prefs.getString("ntf", "");
		if(ntf != ""){
			String []iarr =ntf.split(",");
			for (String  is : iarr) {
				nm.cancel(Integer.parseInt(is));
				}
			setPrefs("ntf", "", "String");
		}
	}
	/**
	 * Appends an id to "ntf". Example: empty becomes "12", then "12,15".
	 */
	void AddMyNotification(int int_id){
		SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("NotificationPrefs", Context.MODE_PRIVATE);
		String ntf = prefs.getString("ntf", "");
		if(ntf == "")
			setPrefs("ntf", String.valueOf(int_id), "String");
		else
			setPrefs("ntf", ntf + "," + String.valueOf(int_id),"String");
	}
	/**
	 * Maps an event kind to a drawable name and resolves it by name. Unknown kinds return -1, and
	 * a missing drawable makes getIdentifier return 0.
	 */
	int GetIconByKind(GameEvent ge){
		//Парсим событие. и в зависимости от его типа показываем соответсвующую иконку
		String ntf_name =""; 
		switch (ge.kind)
		{
				case -3:
					ntf_name = "notif_mess";
					break;
				case -2:
					ntf_name = "notif_heal";
					break;
				case -1:
					ntf_name = "notif_arena";
					break;
				case 3:
					ntf_name = "notif_lose";
					break;
				case 4:
					ntf_name = "notif_lose";
					break;
				case 5:
					ntf_name = "notif_mining";
					break;
				case 6:
					ntf_name = "notif_mining";
					break;
				case 7:
					ntf_name = "notif_quest";
					break;
				case 8:
					ntf_name = "notif_quest";
					break;
				case 9:
					ntf_name = "notif_guard";
					break;
				case 11:
					ntf_name = "notif_lose";
					break;
				case 26:
					ntf_name = "notif_friend";
					break;
				default:
					return -1;
			}
		return getResources().getIdentifier(ntf_name, "drawable", getPackageName());
	}

/**
 * Mirrors GetIconByKind for string resources. The returned id is both the notification text and
 * its id in ShowNotyfication, and -1 suppresses the notification.
 */
int GetStringByKind(GameEvent ge){
	//Парсим событие. и в зависимости от его типа показываем соответсвующий текст
		String ntf_name =""; 
		switch (ge.kind)
		{
				case -3:
					ntf_name = "NEW_MESSAGE";
					break;
				case -2:
					ntf_name = "EVENT_HEALTH";
					break;
				case -1:
					ntf_name = "COOLDOWN";
					break;
				case 3:
					ntf_name = "FIGHT_OPPONENT_WON";
					break;
				case 4:
					ntf_name = "FIGHT_OPPONENT_LOOSE";
					break;
				case 5:
					ntf_name = "SHROOMS_CAVE_SUCCESS";
					break;
				case 6:
					ntf_name = "SHROOMS_CAVE_FAIL";
					break;
				case 7:
					ntf_name = "QUEST_SUCCESS";
					break;
				case 8:
					ntf_name = "QUEST_FAIL";
					break;
				case 9:
					ntf_name = "GUARD_FINISHED";
					break;
				case 11:
					ntf_name = "FIGHT_OPPONENT_AVOID_BATTLE";
					break;
				case 26:
					ntf_name = "FRIEND_CONF";
					break;
				default:
					return -1;
			}
		return getResources().getIdentifier(ntf_name, "string", getPackageName());
	}
	   /**
	    * A blocking call, used only from doInBackground. It appends "&widget=1", relying on
	    * callers having built a query starting with "?". Lines are joined with no separators, and
	    * any IOException returns "", which callers treat as no data.
	    */
	   public String GetRequest(String url) {
		    String result = "";

		    URL u = null;
		    BufferedReader in = null;
			try {
				url += "&widget=1";
				u = new URL(url);			
		    in = new BufferedReader(new InputStreamReader(u.openStream()));

		    String s = "";
		    while ((s = in.readLine()) != null) {
		       result += s;
		    }
			} catch (IOException e) {
				result = "";
			} finally {
				try {
					if (in != null)
						in.close();
				} catch (IOException e) {
				}
			}
		    return result;
		  }
	//Проверка, запущена ли игра. Заодно отсчитывает таймер активности
	public boolean ActivityIsRun(Context context){
		// Returns true when the game counts as running, which makes proccess do nothing. With no
		// saved pid it scans up to 50 tasks for the game's package prefix; with a pid it checks
		// that process's importance and runs the countdown. Any exception resets the session,
		// clears notifications and returns true.
		try{
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			if(CURRENT_APP_PID == 0){
				//Ищем задачу игры среди запущенных
				List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(50);
				Iterator<ActivityManager.RunningTaskInfo> iterator = tasks.iterator();
				while(iterator.hasNext()){
					ActivityManager.RunningTaskInfo task = iterator.next();
					if(task.description != null && task.description.toString().contains("com.norvobex") && task.numRunning > 0){
						setPrefs("timer", -1, "int");
						ResetParams();
						return true;
					}
				}
			}
			else {
				//Ищем процесс игры по сохраненному идентификатору
				List<ActivityManager.RunningAppProcessInfo> apps = am.getRunningAppProcesses();
				for(ActivityManager.RunningAppProcessInfo app : apps){
					if(app.processName.contains("com.norvobex") && app.pid == CURRENT_APP_PID){
						if(app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && _activity == null){
							setPrefs("timer", -1, "int");
							ResetParams();
							return true;
						}
						// Example: TIMER_OUT 2 becomes 1, and with no game hash the method returns
						// true. The next check reaches 0 with _activity set, finishes the activity
						// and returns false, so proccess logs in again. A non-empty game hash
						// returns false, so the service polls with it.
						if(TIMER_OUT != -1){
							TIMER_OUT--;
							setPrefs("timer", TIMER_OUT, "int");
							//Время активности вышло - закрываем игру
							if(TIMER_OUT == 0 && _activity != null){
								setPrefs("timer", -1, "int");
								_activity.finish();
								SESSION_HS_GAME = "";
								return false;
							}
							if(!"".equals(SESSION_HS_GAME))
								return false;
						}
						return true;
					}
				}
			}
			// Reached when no matching task or process was found, so the game counts as closed.
			CURRENT_APP_PID = 0;
			return false;
		}
		catch(Exception e){
			ResetParams();
			ClearNotification();
		}
		return true;
	}
	void ClearNotification(){
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		MY_NOTIFS.ClearMyNotifications(nm);
	}
	/**
	 * Any result other than "start" makes onPostExecute do nothing, so no request is sent on that
	 * pass. The alarm is scheduled before the network check, so polling resumes on the next alarm
	 * once a network is present.
	 */
	private class ProccessService extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			restorePrefs();
			//Останавливаем сервис
			if(TIMER_OUT == -1 && !_enable)
				return "stop";

			Intent intent = new Intent(serviceContext, RepeatingAlarmService.class);
			PendingIntent pendingIntent = PendingIntent
					.getBroadcast(serviceContext, REQUEST_CODE, intent, 0);

			// schedule
			alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// ELAPSED_REALTIME_WAKEUP wakes the device. Rescheduling with an equal PendingIntent
			// replaces the previous alarm instead of adding one.
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
			    SystemClock.elapsedRealtime() + INTERVAL,INTERVAL, pendingIntent);

			// проверяем сетевое соединение
			ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if(networkInfo == null){
				//Останавливаем сервис
				return "stop";
			}
			// BASE_URL and DEVICE_ID are required only when no countdown is running.
			if(TIMER_OUT == -1){
				if("".equals(BASE_URL))		//нет базового адреса
					return "stop";
				if("".equals(DEVICE_ID))		//нет идентификатора устройства
					return "stop";
			}
			return "start";
		}
		@Override
		protected void onPostExecute(String result) {
			if(result == "start"){
				proccess();
			}
		}
	}
	/**
	 * cw is the MD5 of the events URL plus the pre-incremented counter. Example: with SESSION_INC
	 * 0, the hash covers BASE_URL + "blank/" + "1". The game counter is saved right after
	 * incrementing.
	 */
	private class ProccessGetEvents extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			String url = "";
			if(_enable == false)
				return "";
			if("".equals(SESSION_HS_GAME)){
				url = BASE_URL + GET_EVENTS_URL + 
						"?hs=" + SESSION_HS + "&cw=" + 
						GetHash(BASE_URL + GET_EVENTS_URL, ++SESSION_INC);
			}
			else {
				url = BASE_URL + GET_EVENTS_URL + 
						"?hs=" + SESSION_HS_GAME + "&cw=" + 
						GetHash(BASE_URL + GET_EVENTS_URL, ++SESSION_INC_GAME);
				setPrefs("inc_game", SESSION_INC_GAME, "int");
			}
			return GetRequest(url);
		}
		@Override
		protected void onPostExecute(String result) {
			// _enable is checked again because it may change while the request is running.
			if(_enable == false)
				return;
			ParseNotifycation(result);
		}
	}
	/*Обработчик инициализации*/
	private class ProccessInit extends AsyncTask<String, Void, String>{
		/**
		 * A reply with no "type" either disables the service, for errorID 11015, or resets the
		 * session. A typed reply saves vars.init.hs, marks the session active and sets the arena
		 * and health flags directly, with no change events. init_events are shown if present;
		 * otherwise a poll starts at once.
		 */
		@Override
		protected String doInBackground(String... urs) {
			if(_enable == false)
				return "";
			return GetRequest(urs[0]);
		}
		@Override
		protected void onPostExecute(String result) {
			if(_enable == false)
				return;
			if(result == "")
				return;
			try{
				JSONTokener tokener = new JSONTokener(result);
				JSONObject jsonRoot = (JSONObject)tokener.nextValue();
				
				if(jsonRoot==null)
					return;
				//Проверка на тип ответа
				if(jsonRoot.opt("type") == null){
					if(jsonRoot.opt("vars") != null  && jsonRoot.getJSONObject("vars").optInt("errorID") == 11015)				
							setPrefs("isEnableService",false,"Boolean");
					else
					ResetParams();
					return;
				}
				else
				{
					JSONObject jsonVars = jsonRoot.getJSONObject("vars");
					JSONObject jsonUser = null;
					JSONObject jsonInit=null;
					if(jsonVars!= null && jsonVars.opt("init") != null){
						jsonInit = jsonVars.getJSONObject("init");
						//Сохарняем хеш
						SESSION_HS = jsonInit.getString("hs");
						SESSION_IS_ACTIVE = true;
						//есть новые сообщения
						boolean new_mes = false;
						//Проверка состояния игрока
						if(jsonInit.opt("current_user") != null){
							jsonUser = jsonInit.getJSONObject("current_user");
							if(jsonUser.opt("user") != null){
								JSONObject objFight = jsonUser.getJSONObject("user");
								//Проверяем таймер на арене
								if(objFight.opt("fight_timer") != null)
									ArenaTimerEnable = true;
								else
									ArenaTimerEnable = false;
								//проверяем здоровье
								if(objFight.optInt("max_life")!= objFight.optInt("life")){
									HealthEnable = true;
									setPrefs("HealthEnable", true, "Boolean");
								}
								else
								{
									HealthEnable = false;
									setPrefs("HealthEnable", false, "Boolean");
								}
								if(objFight.opt("new_message_count")!=null){
									if(messages_count < objFight.getInt("new_message_count"))
										new_mes = true;
									setPrefs("messages_count", objFight.getInt("new_message_count"), "int");
								
								}
								else
									setPrefs("messages_count", 0, "int");
							}
							}
					
						//Парсим события. 
						//Если есть события то показываем их.
						//иначе сразу запрашиваем событие
						if(jsonInit.opt("init_events") != null){
							JSONArray events = jsonInit.getJSONArray("init_events");
							ArrayList <GameEvent> list = ParseJsonArrayEvents(events,false,false,new_mes);
							if(list.size()>0){
								ShowNotyfication(list);
							}
						}
						else
							new ProccessGetEvents().execute("");
					}
				}
			}
			catch(JSONException e){
				ResetParams();
			}
		}
	}
	/**
	 * Handles a tapped notification. The "kind^json" parameter is saved under
	 * "ActiveNotification", the game session hash and counter preferences are cleared, all
	 * notifications are cancelled and the extra is removed. With _activity present, the in-memory
	 * SESSION_INC_GAME is sent through UnityPlayer before GameActivity is brought forward.
	 * Otherwise the package's launch intent is started.
	 */
	private class ProccessServiceStart extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... urs) {

			if(serviceContext == null || serviceIntent == null || (serviceIntent.hasExtra("com.norvobex.game.param")== false) )
				return "start";
			String inputparam = serviceIntent.getStringExtra("com.norvobex.game.param");
			if(inputparam != ""){
				//Пишем параметр нотификации в настройки
				SharedPreferences prefs = serviceContext.getSharedPreferences("NotificationPrefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefEdit = prefs.edit();
				prefEdit.putString("ActiveNotification", inputparam);
				prefEdit.commit();
				//Запускаем игру
				Intent gameintent = getPackageManager().getLaunchIntentForPackage("com.norvobex.game");
				//Удаляем обработанное поле
				serviceIntent.removeExtra("com.norvobex.game.param");
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				setPrefs("hs_game","", "String");
				setPrefs("inc_game", 0, "int");
				nm.cancelAll();
				if(_activity != null){
					UnityPlayer.UnitySendMessage("ServerHandler", "SetIncrement", String.valueOf(SESSION_INC_GAME));
					Intent intnt = new Intent(Intent.ACTION_MAIN);
					intnt.addCategory(Intent.CATEGORY_LAUNCHER);
					intnt.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					intnt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ComponentName cn = new ComponentName("com.norvobex.game", "com.norvobex.inapp.GameActivity");    
					intnt.setComponent(cn);
					startActivity(intnt);
				}
				else startActivity(gameintent);

				}
			return "start";
		}
		@Override
		protected void onPostExecute(String result) {
		}
	}
	//Авторизация в игре
	public void Init(Context context){
		// The game session hash is cleared both in preferences and in memory, so later polls use
		// the session this login creates.
		setPrefs("hs_game","", "String");
		SESSION_HS_GAME = "";
		// Uri.encode keeps characters such as "&" or "+" in the credentials from breaking the
		// query string.
		String url = BASE_URL + INIT_URL + 
				"?device_ID=" + DEVICE_ID + "&type=mail&mail=" + Uri.encode(LOGIN) +
				"&password=" + Uri.encode(PASS);
		
		new ProccessInit().execute(url);
	}
	/**
	 * Hashes the base URL followed by the counter in decimal, using the default charset. Returns
	 * "" if MD5 is unavailable.
	 */
	String GetHash(String base_url,int idinc){
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update((base_url + idinc).getBytes());
			byte[] messageDigest = md.digest();
			    
			StringBuffer hexString = new StringBuffer();
			for (int i=0;i<messageDigest.length;i++)
			   hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			return hexString.toString();
				      } 
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
	/**
	 * Clears only the in-memory session. The "hs_game" preference comes back on the next
	 * restorePrefs, and with no session proccess logs in again.
	 */
	public static void ResetParams(){
		SESSION_HS = "";
		SESSION_HS_GAME="";
		SESSION_IS_ACTIVE = false;
		SESSION_INC = 0;
		TIMER_OUT = -1;
	}
}
