/*
 * Mutable record of one game event; fight_log_id starts at 0 and extra starts empty.
 */
package com.norvobex.ntf;

import java.sql.Date;

public class GameEvent{
	public String name;
	public Date event_time;
	public int kind;
	public int money1;
	public int money2;
	public int fight_log_id = 0;
	public String extra = "";
}
