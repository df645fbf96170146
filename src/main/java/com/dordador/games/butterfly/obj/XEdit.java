package com.dordador.games.butterfly.obj;

/**
 * Text edit object of the canvas UI (only declared by GameMenu).
 */
public class XEdit extends XObject {

}
