/*
 * Registers one GameCard screen, built from card.xml, as the top screen "carding", the name getBtn
 * looks up.
 */
package com.dordador.games.butterfly.game;

import com.dordador.games.butterfly.start.MainBtf;

public class UICard extends UI {

	private GameCard gc = null;

	public UICard(MainBtf _at, int id) {
		super(_at, id);
	}

	public void init() {
		gc = new GameCard(_at, "card.xml");
		addUI("carding", gc);
		topUI = "carding";
	}

}
