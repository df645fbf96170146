package com.dordador.games.butterfly.obj;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Vector;

/***
 * Simple panel that contain objs<br>
 */
public class XPanel extends XObject {

	/**
	 * the child objects of this panel<br>
	 */
	protected Vector<XObject> objs = new Vector<XObject>();

	/**
	 * construct function<br> parameters below:<br> tlx,tly:left-top vertex<br> brx,bry:right-bottom vertex<br>
	 */
	public XPanel(final int tlx, final int tly, final int brx, final int bry) {
		// The corners are stored as given and used as absolute positions.
		_posTL[0] = tlx;
		_posTL[1] = tly;
		_posBR[0] = brx;
		_posBR[1] = bry;
		// 1000 matches none of the OBJ_ constants.
		_type = 1000;
	}

	@Override
	public void destroy() {
		// Children are destroyed before the panel's own background.
		for (XObject o : objs) {
			o.destroy();
		}
		super.destroy();
	}

	@Override
	public void draw(Canvas g, Paint paint) {
		// The panel background is drawn first, so children appear on top of it.
		super.draw(g, paint);
		for (XObject o : objs) {
			o.draw(g, paint);
		}
	}
}
