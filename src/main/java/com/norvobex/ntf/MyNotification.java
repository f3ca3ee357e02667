/*
 * One queued notification with its id, its text and a count starting at 1.
 */
package com.norvobex.ntf;

import android.app.Notification;

public class MyNotification {
	public Notification notification;
	public int id=0;
	public int count=1;
	public String text;

}
