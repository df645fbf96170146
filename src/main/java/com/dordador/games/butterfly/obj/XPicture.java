/*
 * Picture object built from two corner arrays or from left, top, width and height; its
 * current-position arrays are the same arrays as its corners.
 */
package com.dordador.games.butterfly.obj;

public class XPicture extends XObject {
	public XPicture(final int posTL[], final int posBR[]) {
		_type = XObject.OBJ_PIC;
		_posTL = posTL;
		_posBR = posBR;
		_posTLcur = posTL;
		_posBRcur = posBR;
	}

	public XPicture(int left, int top, int width, int height) {
		this(new int[] { left, top }, new int[] { left + width, top + height });
	}
}
