/*
 * Progress bar drawn as a background item plus one copy of a step item for each unit of progress,
 * each copy shifted right by a fixed offset. set_cur moves the progress. When a value above the
 * maximum arrives, it flags completion and notifies the listener registered through setListener.
 * The logic step is empty, so the base-class initialization, movement and action steps never run
 * for this bar.
 */
package com.dordador.games.butterfly.obj;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.dordador.games.butterfly.tool.LogHelper;

public class XProgressBar extends XObject {

	private XItem _item_step = null;
	private String[] _text = null;
	private OnBarListener _ls = null;
	private int _max = 100, _cur = 30, _offset = 0;
	private boolean _complete = false;

	public XProgressBar(int posTL[], int posBR[], String text[], int offset) {
		_type = XObject.OBJ_PBAR;
		_posTL = posTL;
		_posBR = posBR;
		_text = text;
		_offset = offset;
	}

	/***
	 * this function will be called when the progressbar implement complete.
	 * 
	 * @param o
	 */
	public void setListener(OnBarListener o) {
		// A null listener is ignored, so any listener already set is kept.
		if (o != null) {
			_ls = o;
		}
	}

	@Override
	public void destroy() {
		try {
			if (_item_bg != null) {
				_item_bg.destroy();
			}
			if (_item_step != null) {
				_item_step.destroy();
			}
			if (_text != null) {
				_text = null;
			}
			_posTL = null;
			_posBR = null;
		} catch (Exception e) {
			LogHelper.D.e("", e);
		}
	}

	@Override
	public void logic() {

	}

	@Override
	public void draw(Canvas g, Paint paint) {
		logic();
		try {
			if (_item_bg != null) {
				_item_bg.draw(g, paint);
			}
			if (_item_step != null) {
				// Draws _cur clones; with offset 10 and _cur 3 the clones sit at x+0, x+10 and
				// x+20 from the step item's own position.
				for (int step = 0; step < this._cur; step++) {
					if (step >= this._max) {
						step = this._max - 1;
					}
					// A fresh clone for each step leaves the template item's position unchanged
					// across frames.
					XItem tmp = _item_step.getClone();
					tmp.setPosition(tmp.getPos()[0] + _offset * step, tmp.getPos()[1]);
					tmp.draw(g, paint);
				}
			}

		} catch (Exception e) {
			LogHelper.D.e("err:", e);
		}
	}

	public boolean is_complete() {
		return _complete;
	}

	public void set_complete(boolean complete) {
		this._complete = complete;
	}

	@Override
	public XItem get_item_bg() {
		return _item_bg;
	}

	public XItem get_item_step() {
		return _item_step;
	}

	public void set_item_step(XItem item_step) {
		this._item_step = item_step;
	}

	public void set_text(String[] text) {
		this._text = text;
	}

	public int get_max() {
		return _max;
	}

	public void set_cur(int cur) {
		// Above the maximum, _cur keeps its last value; only values up to _max are stored.
		if (cur > _max) {
			this._complete = true;
			if (this._ls != null) {
				this._ls.onComplete();
			}
		} else {
			this._complete = false;
			this._cur = cur;
		}
	}

	public int get_offset() {
		return _offset;
	}

	public void set_offset(int _offset) {
		this._offset = _offset;
	}

}
