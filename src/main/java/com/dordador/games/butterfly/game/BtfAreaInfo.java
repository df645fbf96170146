/*
 * Plain data holder for one area: its name, two ids and two counters.
 */
package com.dordador.games.butterfly.game;

public class BtfAreaInfo {
	public String area_name;
	public int count;
	public int new_count;
	public String area_id;
	public String user_id; 
}
