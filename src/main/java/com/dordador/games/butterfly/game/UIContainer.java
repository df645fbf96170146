/*
 * Holds one UI per game state in a map and routes drawing, touches and gestures to the UI for the
 * state returned by _at.GV.get_gameState() at call time. The constructor casts the Activity to
 * MainBtf and then fills the map through initUI, so the activity passed in must be a MainBtf.
 * getBtn hit-tests a touch point against the buttons of the playing or card screens.
 */
package com.dordador.games.butterfly.game;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.dordador.games.butterfly.obj.XButton;
import com.dordador.games.butterfly.start.MainBtf;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class UIContainer {

	/**
	 * Static, so every UIContainer instance shares it, and building another container replaces the
	 * entry for each state.
	 */
	public static Map<Integer, UI> _ui = new HashMap<Integer, UI>();
	private MainBtf _at;

	public UIContainer(Activity at, Resources res, int windowWidth, int windowHeight) {
		_at = (MainBtf) at;
		initUI();
	}

	public void initUI() {

		UI playUi = new UIPlay(_at, GameDes.GS_PLAYING);
		_ui.put(GameDes.GS_PLAYING, playUi);

		UI loadingUi = new UILoading(_at, GameDes.GS_LODING);
		_ui.put(GameDes.GS_LODING, loadingUi);

		UI cardUi = new UICard(_at, GameDes.GS_CARDING);
		_ui.put(GameDes.GS_CARDING, cardUi);

		UI menuUi = new UIMenu(_at, GameDes.GS_MENU);
		_ui.put(GameDes.GS_MENU, menuUi);

		UI browserUi = new UIBrowser(_at, GameDes.GS_BROWSER);
		_ui.put(GameDes.GS_BROWSER, browserUi);

		UI bookUi = new UIBook(_at, GameDes.GS_BOOK);
		_ui.put(GameDes.GS_BOOK, bookUi);

	}

	public void onTouch(MotionEvent event) {
		if (_at.GV != null && _ui.get(_at.GV.get_gameState()) != null) {
			_ui.get(_at.GV.get_gameState()).onTouchEvnet(event);
		}
	}

	public void draw(Canvas g, Paint paint) {

		long start_time = System.currentTimeMillis(); 

		if (_ui.get(_at.GV.get_gameState()) != null) {
			_ui.get(_at.GV.get_gameState()).draw(g, paint);
			 
			long elapsed_time = System.currentTimeMillis() - start_time; 

		}

	}

	/**
	 * Throws NullPointerException if no UI is registered for the current state.
	 */
	public GameUI getCurrentUI() {
		return _ui.get(_at.GV.get_gameState()).getTopUi();
	}

	public void destroy() {

	}

	/**
	 * Returns the last button in the list whose effect rectangle holds key, or null. The loading
	 * and menu cases have no break, so they fall through into the playing scan. Both scans take
	 * the UI from the current state in _at.GV, not from the gameState argument.
	 */
	public XButton getBtn(int[] key, int gameState) {

		XButton ret = null;

		switch (gameState) {
		case GameDes.GS_LODING: {

		}

		case GameDes.GS_MENU: {

		}

		case GameDes.GS_PLAYING: {

			Vector<XButton> _playBtns = _ui.get(_at.GV.get_gameState()).getUi().getBtns();
			int playBtnsSize = _playBtns.size();
			for (int i = 0; i < playBtnsSize; i++) {
				int[] tl = _playBtns.elementAt(i).get_effect_tl();
				int[] br = _playBtns.elementAt(i).get_effect_br();

				// The loop does not stop at a hit, so where buttons overlap, the later one in the
				// vector wins.
				if (isInRect(key, tl, br)) {
					ret = _playBtns.elementAt(i);
				}
			}
			break;
		}

		case GameDes.GS_CARDING: {

			Vector<XButton> _cardBtns = _ui.get(_at.GV.get_gameState()).getUi("carding").getBtns();
			int cardBtnsSize = _cardBtns.size();
			for (int i = 0; i < cardBtnsSize; i++) {
				int[] tl = _cardBtns.elementAt(i).get_effect_tl();
				int[] br = _cardBtns.elementAt(i).get_effect_br();

				if (isInRect(key, tl, br)) {
					ret = _cardBtns.elementAt(i);
				}
			}
			break;
		}

		default:

			break;
		}
		return ret;
	}

	/**
	 * Bounds are inclusive, and both touch coordinates must be above zero. With tl (10, 20) and br
	 * (110, 60), key (10, 60) is inside, but key (0, 30) against tl (0, 0) is not. A null array
	 * gives false.
	 */
	private boolean isInRect(int[] key, int[] tl, int[] br) {

		boolean inside = false;

		if (key != null && tl != null && br != null) {

			int x1 = tl[0];
			int y1 = tl[1];
			int x2 = br[0];
			int y2 = br[1];

			int ix = key[0];
			 int iy = key[1];

			if (ix > 0 && iy > 0 && ix >= x1 && ix <= x2 && iy >= y1 && iy <= y2) {
				inside = true;
			}
		}

		return inside;

	}

	public void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (_ui.get(_at.GV.get_gameState()) != null)
			_ui.get(_at.GV.get_gameState()).onFling(e1, e2, velocityX, velocityY);
	}

	public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (_ui.get(_at.GV.get_gameState()) != null)
			_ui.get(_at.GV.get_gameState()).onScroll(e1, e2, distanceX, distanceY);
	}

	public void onSingleTapUp(MotionEvent e) {
		if (_ui.get(_at.GV.get_gameState()) != null)
			_ui.get(_at.GV.get_gameState()).onSingleTapUp(e);
	}

	public void onDown(MotionEvent e) {
		if (_ui.get(_at.GV.get_gameState()) != null)
			_ui.get(_at.GV.get_gameState()).onDown(e);
	}
}
