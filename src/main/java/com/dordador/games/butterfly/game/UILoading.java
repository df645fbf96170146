/*
 * Registers one GameLoading screen, made without an XML file name, as the top screen "loading".
 */
package com.dordador.games.butterfly.game;

import com.dordador.games.butterfly.start.MainBtf;

public class UILoading extends UI {

	private GameLoading ld = null;

	public UILoading(MainBtf _at, int id) {
		super(_at, id);
	}

	public void init() {
		ld = new GameLoading(_at);
		addUI("loading", ld);
		topUI = "loading";
	}
}
