package com.dordador.games.butterfly.obj;

import android.graphics.Canvas;
import android.graphics.Paint;

/***
 * @desc objects to implement the 2D view
 * @attribute order:the order of this object <br>
 * && <b>tag:the tag of this object uses to find out object</b> <br>
 * && name:the name of this object <br>
 * && OnBarListener:listener when this object implement complete <br>
 * && OnClickListener:click-listener for object may be touched<br> 
 *&&is_show:whether to show on the screen; if true,will show on the screen; or not;<br>
 *&&action:move action of object;<br>
 * &&<b>_w</b>:this width of object; && initial value:0; <br>
 * &&<b>_h</b>:this height of object;	&& initial value:0;<br>
 * &&<b>_posTL[2]</b>:a new object,containing x and y coordinate of the left-top vertex &&initial
 * value:(0,0); <br>
 * &&<b>_posBR[2]</b>:a new object,containing x and y coordinate of the right-bottom vertex; after setPos:
 * (_posTL[0]+_w,_posTL[1]+_h);<br> <br>
 * ****************the following for implementing the moving action<br>
 * &&<b>_posTLcur[2]</b>:a new object,containing the current x and y coordinate of the left-top vertex &&initial value:(0,0); <br>
 * &&<b>_posBRcur[2]</b>:a new object,containing the current x and y coordinate of the right-bottom vertex &&initial
 * value:(0,0);<br>
 * &&<b>_speed_x,_speed_y</b>:moving speed on x/y axis	&&initial value:0 <br>
 * &&is_canMove()<b>:</b>whether can move	&&initial value:false<br>
 */
public abstract class XObject {
	/**
	 * TYPE=1001 <br>define CARD object its type;
	 */
	public static int OBJ_CARD = 1001;
	/**
	 * TYPE=1002 <br>define BUTTON object its type;
	 */
	public static int OBJ_BUTTON = 1002;
	/**
	 * TYPE=1003 <br>define LABEL object its type;
	 */
	public static int OBJ_LABEL = 1003;
	/**
	 * TYPE=1004 <br>define PROGRESSBAR object its type;
	 */
	public static int OBJ_PBAR = 1004;
	/**
	 * TYPE=1005 <br>define PICTURE object its type;
	 */
	public static int OBJ_PIC = 1005;

	/**
	 * the type of this 2D object
	 */
	public int _type;
	/**
	 * show on the screen or not	&& true: show<br>
	 * && false:do not show
	 */
	private boolean _is_show = true;
	/**
	 * can move or not	&& true: can move<br>
	 * && false:can not move
	 */
	private boolean _canMove = false;

	/**
	 * show whether has been initialized :<br>&&true:has been initialed; 
	 * false:has not been initialed<br>&&By default,set as false
	 */
	private boolean _isInited = false;

	/**
	 * implement the order	&& initial value: 0
	 */
	protected int _order = 0;
	/**
	 * the object's name	&& initial value: ""
	 */
	protected String _name = "";
	/**
	 * the object's tag	&& initial value: null
	 */
	protected String _tag = null;

	/**
	 * a new object,containing x and y coordinate of the left-top vertex &&initial value:(0,0) 
	 */
	public int[] _posTL = new int[2];
	/**
	 * a new object,containing x and y coordinate of the right-bottom vertex &&initial
	 *  value:(0,0)
	 */
	public int[] _posBR = new int[2];

	/**
	 * move action of objct
	 */
	public XMoveToAnimation action = null;
	/**
	 * color to draw object<br> red=0xFFFF0000;<br>green=0xFF00FF00;<br>blue=0xFF0000FF
	 */
	protected int _color = 0xFF0000FF;
	/**
	 * size of the font to draw something<br>	--initial size=12.0f<br>
	 */
	protected float _fontSize = 12.0f;
	/**
	 * effect flag of the object	&& initial value: true
	 */
	protected boolean _is_effect = true;

	/**
	 * the parent object<br>
	 */
	protected XObject _parent_obj = null;

	/**
	 * implement how to draw things	<br>--default mode
	 */
	protected Paint _paint = new Paint();

	/**
	 * see the object as rectangle, so you should define its width & height.
	 **/
	protected int _w = 0, _h = 0;
	/**
	 * moving pos
	 */
	protected int[] _posTLcur = new int[2], _posBRcur = new int[2];
	/**
	 * Pixels added to every current corner on each move() step while is_canMove() is true.
	 */
	protected int _speed_x = 0, _speed_y = 0;

	/**
	 * the drawable object <br>
	 */
	public XItem _item_bg = null;

	/**
	 * construct function<br> initial some default value<br>
	 */
	public XObject() {
		// Copies the default color and font size into the paint so drawing matches the fields
		// before any setter runs.
		_paint.setColor(_color);
		_paint.setTextSize(_fontSize);
		_is_effect = true;
	}

	/**
	 * called when the object has implemented complete
	 * 
	 */
	public interface OnBarListener {
		public void onComplete();
	}

	/**
	 * the interface for implement the click action <br>
	 */
	public interface OnClickListener {
		public void onClick();
	}

	/**
	 * get the left-top vertex value of the object
	 * 
	 * @return
	 * the left-top vertex
	 */
	public int[] get_posTL() {
		// Returns the live array, so writing into it moves the object.
		return _posTL;
	}

	/**
	 * correct the left-top vertex value of the object
	 * 
	 * @param _posTL
	 */
	public void set_posTL(int[] _posTL) {
		// Keeps the given array itself, not a copy.
		this._posTL = _posTL;
	}

	/**
	 * get the right-bottom vertex value of the object
	 * 
	 * @return
	 * the right-bottom vertex
	 */
	public int[] get_posBR() {
		return _posBR;
	}

	/**
	 * correct the right-bottom vertex value of the object
	 * 
	 * @param _posBR
	 */
	public void set_posBR(int[] _posBR) {
		this._posBR = _posBR;
	}

	/**
	 * initialize the object
	 */
	public void initialize() {
		// Turns relative coordinates into absolute ones. Each call adds the offsets again, so it
		// must run once per setPos; logic() calls it only while _isInited is false.
		_paint.setAntiAlias(true);
		// Example: parent at (10,20), setSize(30,40), setPos(5,5) gives _posTL (15,25) and _posBR
		// (45,65).
		if (_parent_obj != null) {
			_posTL[0] += _parent_obj.get_posTL()[0];
			_posTL[1] += _parent_obj.get_posTL()[1];
		}
		// After setPos, _posBR holds (_w,_h) here, so adding _posTL gives the absolute
		// bottom-right corner.
		_posBR[0] += _posTL[0];
		_posBR[1] += _posTL[1];
		if (_item_bg != null) {
			_item_bg.XItem_init();
		}
		_isInited = true;
	}

	public boolean is_canMove() {
		return _canMove;
	}

	public void set_canMove(boolean _isMove) {
		this._canMove = _isMove;
	}

	/**
	 * //set the left-top's pos<br> //set the right-bottom's pos<br>
	 */
	public void setPos(int tlx, int tly) {
		// setSize must come before this call; otherwise _w and _h are still 0 and the box has no
		// area.
		_posTL[0] = tlx;
		_posTL[1] = tly;
		_posBR[0] = _w;
		_posBR[1] = _h;
		initialize();
	}

	public void setSize(int w, int h) {
		_w = w;
		_h = h;
	}

	public void setMoveSpeed(int x, int y) {
		_speed_x = x;
		_speed_y = y;
	}

	/**
	 * Sets the current corners and enables movement. _posTL and _posBR are the targets that move()
	 * walks toward.
	 */
	public void setStartPos(int tlx, int tly, int brx, int bry) {
		_posTLcur[0] = tlx;
		_posTLcur[1] = tly;
		_posBRcur[0] = brx;
		_posBRcur[1] = bry;
		set_canMove(true);
	}

	/**
	 * _item_bg must be set before movement is enabled, because each step moves it too.
	 */
	private void move() {
		// Movement stops only when both current corners exactly equal the targets, so the speeds
		// must land on them exactly. The step below still runs in the call that clears the flag.
		if (java.util.Arrays.equals(_posTLcur, _posTL) && java.util.Arrays.equals(_posBRcur, _posBR)) {
			set_canMove(false);
		}
		_posTLcur[0] += _speed_x;
		_posTLcur[1] += _speed_y;
		_posBRcur[0] += _speed_x;
		_posBRcur[1] += _speed_y;
		_item_bg.move(_speed_x, _speed_y);
	}

	/**
	 * the default interface for implement the logic <br> if the status changes,this function will be recalled
	 */
	public void logic() {
		{
			// Initializes lazily on the first logic() call if setPos was never used.
			if (!_isInited) {
				initialize();
			}
			if (is_canMove()) {
				move();
			}
			if (action != null) {
				action.step();
			}
		}
	}

	/**
	 * the debug interface to show the object's boundary
	 */
	public void drawBoundary(Canvas g) {
		// Builds a new red stroke paint on every call, leaving the object's own paint untouched.
		Paint p = new Paint();
		p.setStyle(Paint.Style.STROKE);
		p.setColor(0xffff0000);
		g.drawRect(_posTL[0], _posTL[1], _posBR[0], _posBR[1], p);
	}

	/**
	 * the default interface for implement the draw function <br> if the status changes,this function will be recalled
	 */
	public void draw(Canvas g, Paint paint) {
		// Runs logic() on every draw, so movement and action advance once per frame even while the
		// object is hidden.
		logic();
		if (is_show() && _item_bg != null) {
			_item_bg.draw(g, paint);
		}
	}

	public void scale(float value) {
	}

	/**
	 * destroy this object for freeing source
	 */
	public void destroy() {
		// After this the position arrays are null. Clearing _isInited makes the next logic() call
		// initialize(), which reads them.
		if (_item_bg != null) {
			_item_bg.destroy();
		}
		_posTL = null;
		_posBR = null;
		_isInited = false;
	}

	/**
	 * get the size of this object return the current size
	 * 
	 * @return
	 */
	public int[] getSize() {
		// Example: _posTL (15,25) and _posBR (45,65) give {30,40}. A new array is returned on
		// every call.
		int cw = _posBR[0] - _posTL[0];
		int ch = _posBR[1] - _posTL[1];
		int[] size = new int[] { cw, ch };
		return size;
	}

	public XObject get_parent_obj() {
		return _parent_obj;
	}

	public void set_parent_obj(XObject _parent_obj) {
		this._parent_obj = _parent_obj;
	}

	public String get_tag() {
		return _tag;
	}

	public void set_tag(String tag) {
		this._tag = tag;
	}

	public String get_name() {
		return _name;
	}

	public void set_name(String _name) {
		this._name = _name;
	}

	public int get_order() {
		return _order;
	}

	public void set_order(int _order) {
		this._order = _order;
	}

	public boolean is_show() {
		return _is_show;
	}

	public void set_is_show(boolean _is_show) {
		this._is_show = _is_show;
	}

	public boolean is_effect() {
		return _is_effect;
	}

	public void set_is_effect(boolean is_effect) {
		this._is_effect = is_effect;
	}

	public XItem get_item_bg() {
		return _item_bg;
	}

	public void set_item_bg(XItem _item_bg) {
		// The replaced background is destroyed here, so the caller gives up ownership of it.
		if (this._item_bg != null) {
			this._item_bg.destroy();
			this._item_bg = null;
		}
		this._item_bg = _item_bg;
		if (_item_bg != null) {
			// Links the item back to this object as its parent.
			this._item_bg.set_parent_obj(this);
		}
	}

	public int get_color() {
		return _color;
	}

	/**
	 * Keeps the paint in sync with the stored color.
	 */
	public void set_color(int _color) {
		this._color = _color;
		_paint.setColor(this._color);
	}

	public float get_fontSize() {
		return _fontSize;
	}

	/**
	 * Keeps the paint in sync with the stored font size.
	 */
	public void set_fontSize(float _fontSize) {
		this._fontSize = _fontSize;
		_paint.setTextSize(this._fontSize);
	}

	public Paint get_paint() {
		return _paint;
	}

	/**
	 * Later set_color and set_fontSize calls apply to this new paint.
	 */
	public void set_paint(Paint _paint) {
		this._paint = _paint;
	}

}
