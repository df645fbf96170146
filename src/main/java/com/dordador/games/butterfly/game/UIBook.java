/*
 * Registers one GameBook screen, built from book.xml, as the top screen under the name "book".
 */
package com.dordador.games.butterfly.game;

import com.dordador.games.butterfly.start.MainBtf;

public class UIBook extends UI {

	private GameBook gb = null;

	public UIBook(MainBtf _at, int id) {
		super(_at, id);
	}

	public void init() {
		gb = new GameBook(_at, "book.xml");
		addUI("book", gb);
		topUI = "book";
	}
}
