/*
 * Registers one GameMenu screen, built from menu.xml, as the top screen "menu".
 */
package com.dordador.games.butterfly.game;

import com.dordador.games.butterfly.start.MainBtf;

public class UIMenu extends UI {

	private GameMenu gm = null;

	public UIMenu(MainBtf _at, int id) {
		super(_at, id);
	}

	public void init() {
		gm = new GameMenu(_at, "menu.xml");
		addUI("menu", gm);
		topUI = "menu";
	}
}
