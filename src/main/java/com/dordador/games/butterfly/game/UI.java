/*
 * Groups the GameUI screens of one game state under string names and passes drawing, touch and
 * gesture calls to every one of them. The constructor stores the activity and state ID, then calls
 * init, which subclasses override to register screens through addUI; getTopUi and getUi() return
 * the screen named by topUI.
 */
package com.dordador.games.butterfly.game;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.dordador.games.butterfly.start.MainBtf;
import com.dordador.games.butterfly.tool.LogHelper;

import java.util.HashMap;
import java.util.Map;

public class UI {

	/**
	 * HashMap keeps no order, so with several screens the order they draw and receive events in is
	 * not fixed.
	 */
	public Map<String, GameUI> ui = new HashMap<String, GameUI>(); // 存放所有的游戏界面，主界面、控制界面、图鉴界面
	public int ID = 0;
	MainBtf _at = null;
	public String topUI = ""; // 用来记录显示正在操作的界面

	public UI(MainBtf at, int id) {
		_at = at;
		ID = id;
		init();
	}

	public void init() {
	}

	public void draw(Canvas g, Paint paint) {

		long start_time = System.currentTimeMillis();

		for (GameUI uitmp : ui.values()) {
			uitmp.draw(g, paint);
		}

		long elapsed_time = System.currentTimeMillis() - start_time;
	}

	public void onTouchEvnet(MotionEvent event) {
		for (GameUI uitmp : ui.values()) {
			uitmp.onTouchEvent(event);
		}
	}

	public void destroy() {
		for (GameUI uitmp : ui.values()) {
			uitmp.destroy();
		}
	}

	public GameUI getTopUi() {
		return ui.get(topUI);
	}

	/**
	 * The last screen added becomes the top one, and reusing a name replaces the earlier screen.
	 */
	protected void addUI(String name, GameUI ui) {
		if (name == null || name.equals("") || ui == null) {
			LogHelper.D.d();
			return;
		}
		topUI = name;
		this.ui.put(name, ui);
	}

	public GameUI getUi(String name) {
		return ui.get(name);
	}

	public GameUI getUi() {
		return ui.get(topUI);
	}

	/**
	 * topUI is not changed, so removing the top screen makes getTopUi return null.
	 */
	protected void removeUI(String name) {
		if (name == null || name.equals("")) {
			LogHelper.D.d();
			return;
		}
		if (ui.containsKey(name))
			ui.remove(name);
	}

	public void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		for (GameUI uitmp : ui.values()) {
			uitmp.onFling(e1, e2, velocityX, velocityY);
		}
	}

	public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		for (GameUI uitmp : ui.values()) {
			uitmp.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	public void onSingleTapUp(MotionEvent e) {
		for (GameUI uitmp : ui.values()) {
			uitmp.onSingleTapUp(e);
		}
	}

	public void onDown(MotionEvent e) {
		for (GameUI uitmp : ui.values()) {
			uitmp.onDown(e);
		}
	}
}
