/*
 * A mutable int holder, so a callee can change a value that its caller sees.
 */
package com.dordador.games.butterfly.obj;

public class XInteger
{
    public int i;
}
