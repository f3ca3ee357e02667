/*
 * Queues notifications by id, dropping earlier entries with a duplicate id, then posts the whole
 * batch so that only the final one alerts.
 */
package com.norvobex.ntf;

import android.app.Notification;
import android.app.NotificationManager;

import java.util.ArrayList;
import java.util.Iterator;

public class MyNotifications {
	ArrayList<MyNotification> list = new ArrayList<MyNotification>();

	public void AddMyNotification(int id, Notification notification,NotificationManager nm){
		// Walks backwards, so removing index i never shifts entries still to be checked. The new
		// entry always goes to the end, even if an older one had the same id.
		for(int i = list.size() - 1;i >= 0; i--){
			MyNotification mn = list.get(i);
			if(mn.id == id){
				list.remove(i);
			}
		}
		MyNotification mn = new MyNotification();
		mn.id = id;
		mn.notification = notification;
		list.add(mn);	
	}
	
	public void ClearMyNotifications(NotificationManager nm){
		Iterator<MyNotification> i = list.listIterator();    
        while (i.hasNext())
        { 
        	MyNotification notif = i.next();
        	// Cancels only ids still queued. Notify empties the list, so notifications it already
        	// posted are not cancelled here.
        	nm.cancel(notif.id);
        }
		list.clear();
	}
	
	public void Notify(NotificationManager nm){
		if(list.size() == 0)return;
		
		// For a batch of three, the first two get defaults 0 and only the third gets DEFAULT_ALL.
		for(int i = 0; i < list.size(); i++){
			MyNotification notif = list.get(i); 
			
			// only the last notification plays sound/vibration/lights
			if(i < list.size() - 1){				
				notif.notification.defaults = 0;
			}else{
				notif.notification.defaults = Notification.DEFAULT_ALL;
			}
			
			nm.notify(notif.id, notif.notification);
		}
		
		list.clear();
	}
}
