/*
 * A button that does not react to touch: it draws text like XButton, but its effect is switched
 * off, so updateState ignores touches.
 */
package com.dordador.games.butterfly.obj;

public class XLabel extends XButton
{
    public XLabel(int[] posTL, int[] posBR, String[] btn_text)
    {
        super(posTL, posBR, btn_text);
        set_is_effect(false);
    }

    public XLabel(int l, int t, int r, int b, String[] texts)
    {
        this(new int[]
        { l, t }, new int[]
        { r, b }, texts);
    }
}
