/*
 * Names "browser" as the top screen but registers none, so getTopUi returns null.
 */
package com.dordador.games.butterfly.game;

import com.dordador.games.butterfly.start.MainBtf;

public class UIBrowser extends UI {

	public UIBrowser(MainBtf _at, int id) {
		super(_at, id);
	}

	public void init() {
		topUI = "browser";
	}

}
