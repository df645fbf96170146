/*
 * Registers one GamePlay screen, built from play.xml, as the top screen "playing", which getBtn
 * reaches through getUi().
 */
package com.dordador.games.butterfly.game;

import com.dordador.games.butterfly.start.MainBtf;

public class UIPlay extends UI {

	private GamePlay gp = null;

	public UIPlay(MainBtf _at, int id) {
		super(_at, id);
	}

	public void init() {
		gp = new GamePlay(_at, "play.xml");
		addUI("playing", gp);
		topUI = "playing";
	}

}
