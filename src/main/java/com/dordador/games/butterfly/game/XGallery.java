/*
 * Tells one optional listener about each drag-scroll of a Gallery, then lets the Gallery scroll as
 * usual.
 */
package com.dordador.games.butterfly.game;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A Gallery that tells a Scroller when the user scrolls it.
 */
public class XGallery extends Gallery {

	public interface Scroller {
		void scrolling();
	}

	private Scroller scroller = null;

	public XGallery(Context context) {
		super(context);
	}

	public XGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScroller(Scroller scroller) {
		this.scroller = scroller;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// No listener is set by default, so scrolling works without one.
		if (scroller != null) {
			scroller.scrolling();
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}
}
