/*
 * Mutable data holder describing one butterfly, including its decoded image bitmap and a seen flag
 * that is false until set.
 */
package com.dordador.games.butterfly.game;

import android.graphics.Bitmap;

/**
 * 这里是表示一只蝴蝶的所有信息
 *
 */
public class BtfInfo {
	public String no;
	public String name;
	public String area;
	public String date;
	public int count;
	public int new_count;
	public Bitmap image;
	public String ename;
	public boolean saw = false;
	public int image_state;
	public String caugthArea;
}
