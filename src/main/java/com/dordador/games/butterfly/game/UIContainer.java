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

	public static Map<Integer, UI> _ui = new HashMap<Integer, UI>();
	private MainBtf _at;

	public UIContainer(Activity at, Resources res, int windowWidth, int windowHeight) {
		_at = (MainBtf) at;
		initUI();
	}

	public void initUI() {

		UI playUi = new UIPlay(_at, 103);
		_ui.put(103, playUi);

		UI loadingUi = new UILoading(_at, 101);
		_ui.put(101, loadingUi);

		UI cardUi = new UICard(_at, 105);
		_ui.put(105, cardUi);

		UI menuUi = new UIMenu(_at, 102);
		_ui.put(102, menuUi);

		UI browserUi = new UIBrowser(_at, 111);
		_ui.put(111, browserUi);

		UI bookUi = new UIBook(_at, 113);
		_ui.put(113, bookUi);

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

	public GameUI getCurrentUI() {
		return _ui.get(_at.GV.get_gameState()).getTopUi();
	}

	public void destroy() {

	}

	public XButton getBtn(int[] key, int gameState) {

		XButton ret = null;

		switch (gameState) {
		case 101: {

		}

		case 102: {

		}

		case 103: {

			Vector<XButton> _playBtns = _ui.get(_at.GV.get_gameState()).getUi().getBtns();
			int playBtnsSize = _playBtns.size();
			for (int i = 0; i < playBtnsSize; i++) {
				int[] tl = _playBtns.elementAt(i).get_effect_tl();
				int[] br = _playBtns.elementAt(i).get_effect_br();

				if (isInRect(key, tl, br)) {
					ret = _playBtns.elementAt(i);
				}
			}
			break;
		}

		case 105: {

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
