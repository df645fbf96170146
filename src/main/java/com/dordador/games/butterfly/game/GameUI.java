/*
 * Builds one screen page from an XML description in assets and draws and runs it. gameUi_init
 * parses the file named by _des into pictures, buttons, panels (with their child buttons and
 * labels) and labels. It collects them into _gameUiObj sorted by order, keeps the buttons in
 * _gameBtns, indexes names in _uiList and caches bitmaps by file name in _pics, then calls the
 * subclass's initialize. Each frame, draw runs logic, draws the objects in ascending order, then
 * onDraw. A touch-down marks the first button hit, with a 200 ms gap between presses, and destroy
 * tears everything down so gameUi_init can run again.
 */
package com.dordador.games.butterfly.game;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;

import com.dordador.games.butterfly.obj.Obj;
import com.dordador.games.butterfly.obj.UiParser;
import com.dordador.games.butterfly.obj.XButton;
import com.dordador.games.butterfly.obj.XItem;
import com.dordador.games.butterfly.obj.XLabel;
import com.dordador.games.butterfly.obj.XObject;
import com.dordador.games.butterfly.obj.XPanel;
import com.dordador.games.butterfly.obj.XPicture;
import com.dordador.games.butterfly.start.MainBtf;
import com.dordador.games.butterfly.tool.Image;
import com.dordador.games.butterfly.tool.LogHelper;
import com.dordador.games.butterfly.tool.Utils;

import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * 游戏中的一个UI界面的抽象类，一个GameUI代表着一页界面。
 * 
 * GameUI作为一个抽象类，只是对最基本的程序流程（init logic draw）进行控制，
 * onDraw、onDestroy等函数是其中的钩子，用于子类进行附加的程序流程。
 */
public abstract class GameUI {

    /**
     * 用于设置难度的
     */
    public int _leveal = 10;	
    /** 推荐游戏界面，竖屏还是横屏 */
    public int _bestViewOri = 1;
    public static final float VALUE_SPEED  = 25;
    public static final float VALUE_DISTANCE  = 150;

    /**GameUI描述文件名称*/
    protected String _des = null;
    /**GameUI内资源*/
    protected Resources _res = null;
    /**承接这个流程的Activity*/
    protected MainBtf _at = null;
    /**通过GameUI中所有的图形对象的集合，包括XButton*/
    protected Vector<XObject> _gameUiObj = new Vector<XObject>();
    /**GameUI存储索引--hashMap*/
    protected HashMap<String,Integer> _uiList = new HashMap<String, Integer>();
    /**GameUI图片素材缓存索引--hashMap*/
    protected HashMap<String,Bitmap> _pics= new HashMap<String, Bitmap> ();
    /**GameUI按钮--Vector*/
    public Vector<XButton> _gameBtns = new Vector<XButton>();
    /**是否已初始化*/
    public boolean _ui_inited = false;

    /**构造函数
     * @param at */
    public GameUI(MainBtf at){
        this._at = at;
        // The activity must be non-null, since its resources are read at once.
        this._res = _at.getResources();
    }
    
    /**构造函数
     * @param at 
     * @param desFullPath */
    public GameUI(MainBtf at, String desFullPath){
        this._at = at;
        this._res = _at.getResources();
        // desFullPath is later opened as a path under the screen-type asset folder; with the other
        // constructor _des stays null and gameUi_init builds nothing.
        this._des = desFullPath;
    }

    /**UI初始化*/
    public abstract void initialize();

    /**逻辑处理*/
    public void logic(){}
    
    /**
     * Empty defaults; a subclass overrides only the ones it needs.
     */
    public void show3D(int value) {
    }
	
	public void nativeBackIntAction(int action,int value) {
		
	}

    /**描绘UI*/
    public void gameUi_init() {
    	Log.e("dordador","gameUI_init begin : " + _des);

        Utils.gc(10000);

        // With no description nothing is built and _ui_inited stays false, so initialize is never
        // called and destroy does nothing.
        if(_des == null){
            LogHelper.D.d("null xml file!");
        }else{
            HashMap<String, Obj> objMap = getUiConfig(_des);
            // HashMap iteration order is unspecified, so objects enter _gameUiObj in arbitrary
            // order; the sort below fixes the drawing order.
            Iterator<String> it = objMap.keySet().iterator();
            String key = null;
            while(it.hasNext()){
                key = it.next();
                String type = objMap.get(key).getAttrs().get("objtype");
        		Obj o = objMap.get(key);
        
        		HashMap<String, String> attrs = o.getAttrs();
        		HashMap<String, String> back_attrs = o.getItemback_attrs();
        		HashMap<String, Obj> children = o.getChildren();
        		HashMap<String, HashMap<String, String>> v_items = o.getItems();
        
        		// Every top-level entry needs integer tl_x, tl_y, width, height and order; a
        		// missing or non-numeric value throws NumberFormatException, which nothing here
        		// catches.
        		int relative_tl_x = Integer.parseInt(attrs.get("tl_x"));
        		int relative_tl_y = Integer.parseInt(attrs.get("tl_y"));
        		int width = Integer.parseInt(attrs.get("width"));
        		int height = Integer.parseInt(attrs.get("height"));
        		int order = Integer.parseInt(attrs.get("order"));
        		String word = attrs.get("words");
        		String name = attrs.get("name");
        
        		String[] words = null;
        		if(word!=null){
        			words = word.split("&dordador&");
        		}
                // Each entry needs an objtype; grid entries produce nothing and unknown types are
                // skipped.
                if(type.equals("picture")){
                	String itemtype = o.getItemback_attrs().get("type");
                	String bitName = o.getItemback_attrs().get("pic");
                	XPicture tmpPic = getAXPicture(relative_tl_x, relative_tl_y, width, height, order, name, itemtype,bitName);
                	_gameUiObj.add(tmpPic);
                }else if(type.equals("button")){
                	XButton tmpbtn = getAXButton(o);
                	_gameUiObj.add(tmpbtn);
                    _gameBtns.add(tmpbtn);
                }else if(type.equals("panel")){
                	String itemtype = o.getItemback_attrs().get("type");
                	String bitName = o.getItemback_attrs().get("pic");
                	XPanel tmpanel = getAXPanel(relative_tl_x, relative_tl_y, width, height, order, name, itemtype,bitName);
                	Iterator<String> chit = children.keySet().iterator();
                    while(chit.hasNext()){
                        String child_name = chit.next();
                        Obj child_obj = children.get(child_name);
                        String child_type = child_obj.getType();
                        if("button".equals(child_type)){
                        	XButton tmpbtn = getAXButton(child_obj);
                        	tmpbtn.set_parent_obj(tmpanel);
                        	// Raises the child's own order by one, so a child declared with the
                        	// same order as its panel sorts after the panel and is drawn above it.
                        	tmpbtn.set_order(tmpbtn.get_order()+1);
                        	_gameUiObj.add(tmpbtn);
                        	_gameBtns.add(tmpbtn);
                        }
                        if("label".equals(child_type)){
                        	XLabel tmpLabel = getAXLabel(child_obj);
                        	tmpLabel.set_parent_obj(tmpanel);
                        	tmpLabel.set_order(tmpLabel.get_order()+1);
                        	_gameUiObj.add(tmpLabel);
                        }
                    }
                    // The panel is added after its children, but only the sort decides which is
                    // drawn first.
                    _gameUiObj.add(tmpanel);
                }else if(type.equals("grid")){
                	
                }else if(type.equals("label")){
                	XLabel tmpLabel = getAXLabel(o);
                	tmpLabel.set_order(tmpLabel.get_order());
                	_gameUiObj.add(tmpLabel);
                }
            }

            // Sorts ascending by order, so lower orders are drawn first and end up underneath;
            // orders 3, 1, 2 become 1, 2, 3. Collections.sort is stable, so equal orders keep
            // their arbitrary map order.
            Collections.sort(_gameUiObj,new Comparator<Object>(){
                public int compare(Object object1,Object object2){
                    int a=((XObject)object1).get_order();
                    int b=((XObject)object2).get_order();
                    return (a-b);
                }
            });

            // Buttons are sorted the same way, so hit tests try lower orders first and isBtnPress
            // indexes refer to this sorted order.
            Collections.sort(_gameBtns,new Comparator<Object>(){
                public int compare(Object object1,Object object2){
                    int a=((XObject)object1).get_order();
                    int b=((XObject)object2).get_order();
                    return (a-b);
                }
            });

            // Must run after the sort because get() uses these indexes into _gameUiObj; with
            // duplicate names the later index overwrites the earlier one.
            int size = _gameUiObj.size();
            for (int i=0; i< size; i++){
                _uiList.put(_gameUiObj.get(i).get_name(), i);
            }

            // Called only after every object exists, so a subclass can fetch them with get(name).
            this.initialize();
            _ui_inited = true;
        }
    }

	/**
	 * Builds a panel whose background bitmap comes from the asset cache; type "background" marks
	 * the item as a background.
	 */
	private XPanel getAXPanel(int relative_tl_x, int relative_tl_y, int width,
			int height, int order, String name,String type, String picName) {
		XPanel tmpPan = new XPanel(relative_tl_x, relative_tl_y, width,
				height);
		tmpPan.set_order(order);
		tmpPan.set_name(name);
		String bitName = picName;
		// The bitmap is read from assets on every call, but if the name is already cached the
		// cached bitmap is the one used.
		Bitmap bit = Image.getFromAssets(_at, bitName);
		if (!this._pics.containsKey(picName)) {
			this._pics.put(bitName, bit);
		}
		XItem testitem = new XItem(this._pics.get(bitName));
		if(type.equals("background")){
			testitem.setIsbackground(true);
		}
		tmpPan.set_item_bg(testitem);
		return tmpPan;
	}

	/**
	 * A picture whose pic is "none" gets an empty XItem; any other name is loaded from assets once
	 * and then reused from _pics.
	 */
	private XPicture getAXPicture(int relative_tl_x, int relative_tl_y,
			int width, int height, int order, String name,String type, String picName) {
		XPicture tmpPic = new XPicture(relative_tl_x, relative_tl_y, width,
				height);
		tmpPic.set_order(order);
		tmpPic.set_name(name);
		String bitName = picName;
		if (!"none".equals(bitName)) {
			if(!this._pics.containsKey(picName)){
				Bitmap bit = Image.getFromAssets(_at, bitName);
				this._pics.put(bitName, bit);
			}
			XItem testitem = new XItem(this._pics.get(bitName));
			if(type.equals("background")){
				testitem.setIsbackground(true);
			}
			tmpPic.set_item_bg(testitem);
		}else{
			tmpPic.set_item_bg(new XItem());
		}
		return tmpPic;
	}

	/**
	 * Besides the common position attributes, a button needs integer word_x and word_y and
	 * back-item width and height; color goes through Color.parseColor (for example "#FF0000") and
	 * font_size through Float.parseFloat.
	 */
	private XButton getAXButton(Obj obj) {
		Obj o = obj;

		String[] words = null;
		String s = o.getAttrs().get("objtype");
		
		HashMap<String, String> attrs = o.getAttrs();
		HashMap<String, String> back_attrs = o.getItemback_attrs();
		HashMap<String, Obj> children = o.getChildren();
		HashMap<String, HashMap<String, String>> v_items = o.getItems();

		int relative_tl_x = Integer.parseInt(attrs.get("tl_x"));
		int relative_tl_y = Integer.parseInt(attrs.get("tl_y"));
		int order = Integer.parseInt(attrs.get("order"));
		int width = Integer.parseInt(attrs.get("width"));
		int height = Integer.parseInt(attrs.get("height"));
		String word = attrs.get("words");
		String name = attrs.get("name");

		if(word!=null){
			// Multi-line text is separated by "&dordador&", so "A&dordador&B" gives ["A", "B"].
			words = word.split("&dordador&");
		}

		int word_x = Integer.parseInt(attrs.get("word_x"));
		int word_y = Integer.parseInt(attrs.get("word_y"));
		
		String bitName = o.getItemback_attrs().get("pic");

		int w = Integer.parseInt(back_attrs.get("width"));
		int h = Integer.parseInt(back_attrs.get("height"));
		
		XButton tmpbtn = new XButton(relative_tl_x, relative_tl_y, width, height, words);
		
		if(attrs.containsKey("color")){
			int color = Color.parseColor(attrs.get("color"));
			tmpbtn.set_color(color);
		}
		
		if(attrs.containsKey("font_size")){
			float fsize = Float.parseFloat(attrs.get("font_size"));
			tmpbtn.set_fontSize(fsize);
		}

		tmpbtn.set_order(order);
		tmpbtn.set_name(name);
		tmpbtn.setTxtResPos(word_x, word_y);
		
		// Each bitmap file is loaded once per page and shared by all buttons that name it.
		if(!_pics.containsKey(bitName)){
            Bitmap bit = Image.getFromAssets(_at, bitName);
            _pics.put(bitName, bit);
		}
		
        // The background item is sized by the back-item width and height, not by the button's own
        // size.
        XItem btnitem = new XItem(this._res, this._pics.get(bitName), w, h, false);
        tmpbtn.set_item_bg(btnitem);
        
		return tmpbtn;
	}
	
	/**
	 * Same parsing as getAXButton, but the bitmap is loaded before the cache check and used only
	 * if non-null; otherwise the label gets an empty XItem.
	 */
	private XLabel getAXLabel(Obj obj) {
		Obj o = obj;

		String[] words = null;
		String s = o.getAttrs().get("objtype");
		
		HashMap<String, String> attrs = o.getAttrs();
		HashMap<String, String> back_attrs = o.getItemback_attrs();
		HashMap<String, Obj> children = o.getChildren();
		HashMap<String, HashMap<String, String>> v_items = o.getItems();

		int relative_tl_x = Integer.parseInt(attrs.get("tl_x"));
		int relative_tl_y = Integer.parseInt(attrs.get("tl_y"));
		int width = Integer.parseInt(attrs.get("width"));
		int height = Integer.parseInt(attrs.get("height"));
		int order = Integer.parseInt(attrs.get("order"));
		String word = attrs.get("words");
		String name = attrs.get("name");

		if(word!=null){
			words = word.split("&dordador&");
		}

		int word_x = Integer.parseInt(attrs.get("word_x"));
		int word_y = Integer.parseInt(attrs.get("word_y"));
		
		String bitName = o.getItemback_attrs().get("pic");
		
		int w = Integer.parseInt(back_attrs.get("width"));
		int h = Integer.parseInt(back_attrs.get("height"));

		LogHelper.D.d("x:"+word_x);
		
		XLabel tmpLabel = new XLabel(relative_tl_x, relative_tl_y, width, height, words);

		tmpLabel.set_order(order);
		tmpLabel.set_name(name);
		
		if(attrs.containsKey("color")){
			int color = Color.parseColor(attrs.get("color"));
			tmpLabel.set_color(color);
		}
		
		if(attrs.containsKey("font_size")){
			float fsize = Float.parseFloat(attrs.get("font_size"));
			tmpLabel.set_fontSize(fsize);
			LogHelper.D.d("got size:"+fsize);
		}

		LogHelper.D.d("word:"+words+"x:"+word_x);
		tmpLabel.setTxtResPos(word_x, word_y);
		Bitmap bit = Image.getFromAssets(_at, bitName);
		if(bit!=null){
			if(!_pics.containsKey(bitName)){
				_pics.put(bitName, bit);
			}
			XItem btnitem = new XItem(this._res, this._pics.get(bitName), w, h, false);
			tmpLabel.set_item_bg(btnitem);
		}else{
			tmpLabel.set_item_bg(new XItem());
		}

		return tmpLabel;
	}

    /**
     * 子类自定义的绘制钩子
     */
    public void onDraw(Canvas g, Paint paint){}

    public void onTouchEventPlus(MotionEvent e){}

    /**
     * The subclass hook sees every action first; only ACTION_DOWN reaches the buttons, with
     * coordinates truncated to int.
     */
    public void onTouchEvent(MotionEvent e){
    	
        onTouchEventPlus(e);

        float x = e.getX();
        float y = e.getY();

        if (e.getAction() == MotionEvent.ACTION_DOWN){
            updateBtn((int)x,(int)y);
        }
    }
    
    /**
     * Starts at 0, so the first pressClock call returns the whole current time in milliseconds,
     * far above 200.
     */
    private long pressClockPre;

    /**
     * Returns the milliseconds since the previous call and restarts the count, so an ignored press
     * also restarts the window.
     */
    public long pressClock()
    {
        long now = System.currentTimeMillis();
        long ret = now - pressClockPre;
        pressClockPre = now;
        return ret;
    }
    
    /**
     * 检测相应由触屏坐标所对应的按钮是否存在，如果有，设置按下态。
     * @param x 触屏横坐标
     * @param y 触屏纵坐标
     * @return 始终为false
     */
    protected boolean updateBtn(int x,int y){
        boolean ret = false;
        // Example: presses at 1000, 1150 and 1300 ms give 150 twice, so the last two are ignored
        // because the clock was reset at 1150.
        if (200 <= this.pressClock()) {	//距上次按下不少于200毫秒才处理
            int playBtnsSize = _gameBtns.size();
            int[] position = new int[2];
            position[0] = x;
            position[1] = y;
            // Only the first button whose effect rectangle holds the point is clicked; if
            // updateState throws, the trace is printed and the next button is tried.
            for(int i=0; i<playBtnsSize; i++){
                int[] tlw = _gameBtns.elementAt(i).get_effect_tl();
                int[] brw = _gameBtns.elementAt(i).get_effect_br();
                boolean outterRect = isInRect(position, tlw, brw);
                if(outterRect){
                    try {
                        _gameBtns.elementAt(i).updateState(GameDes.BTN_CLICKED);
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            ret = false;
        }
        return ret;
    }
    
    /**
     * Returns the index into the sorted _gameBtns of the first button under the point, or -1,
     * without the press delay and without changing any state.
     */
    public int isBtnPress(int x,int y){
        int ret = -1;
        int playBtnsSize = _gameBtns.size();
        int[] position = new int[2];
        position[0] = x;
        position[1] = y;
        for(int i=0; i<playBtnsSize; i++){
            int[] tlw = _gameBtns.elementAt(i).get_effect_tl();
            int[] brw = _gameBtns.elementAt(i).get_effect_br();
            boolean outterRect = isInRect(position, tlw, brw);
            if(outterRect){
                ret = i;
                break;
            }
        }
        return ret;
    }
    
    /**
     * Bounds are inclusive and any point with x or y at or below 0 never counts. With tl (10,20)
     * and br (50,60), point (10,60) is inside and (51,30) is not.
     */
    public boolean isInRect(int[] key, int[] tl, int[] br){
        boolean inside = false;
        if(key!=null && tl != null && br != null){
            
            int x1 = tl[0];
            int y1 = tl[1];
            
            int x2 = br[0];
            int y2 = br[1];

            int ix = key[0];
            int iy = key[1];
            
            if(ix >0 && iy > 0){
                if( ix >= x1 && ix <=x2 ){
                    if(iy >= y1 && iy <=y2){
                        inside = true;
                    }
                }
            }
        }
        return inside;
    }
    
    /**
     * Takes the rectangle packed as {left, top, right, bottom} and logs the bounds on each call.
     */
    protected boolean isInRect(int[] key, int[] rect){
        boolean inside = false;
        if((key!=null) && (rect!=null)){
            
            int x1 = rect[0];
            int y1 = rect[1];
            
            int x2 = rect[2];
            int y2 = rect[3];

            LogHelper.D.d("/"+x1+"/"+y1+"/"+x2+"/"+y2);
            int ix = key[0];
            int iy = key[1];
            
            if(ix >0 && iy > 0){
                if( ix >= x1 && ix <=x2 ){
                    if(iy >= y1 && iy <=y2){
                        inside = true;
                    }
                }
            }
        }
        return inside;
    }
    
    /**
     * 这个是最底层的渲染流程,其中调用了自己定义绘制函数onDraw
     * 
     * @param g
     * @param paint
     */
    public void draw(Canvas g, Paint paint){
        // Exceptions from logic, object drawing or onDraw are logged with _des and swallowed, so
        // the caller keeps getting frames.
        try {
            if(!this._ui_inited){
            }
            // logic runs before drawing, so state it changes shows in the same frame.
            this.logic();
            if(_gameUiObj != null){
                int playUiCount = _gameUiObj.size();

                //画出游戏的界面
                for(int i=0; i<playUiCount; i++){
                    _gameUiObj.elementAt(i).draw(g, paint);
                }
            }
            // Subclass drawing comes after all objects and so appears on top.
            this.onDraw(g, paint);
        } catch (Exception e){
            LogHelper.D.e("cur view:" + _des + " ", e);
            e.printStackTrace();
        }
    }
    
    /**
     * 进行里面初始化的图片进行回收
     */
    public void destroy(){
        // Acts only on an initialized page; onDestroy runs before the objects are destroyed, so a
        // subclass can still reach them.
        if(this.is_ui_inited()){
            LogHelper.D.d(_des);
            this.onDestroy();
            
            int ObjCount = _gameUiObj.size();
            for(int i=0; i<ObjCount; i++){
                if(_gameUiObj.get(i) != null){
                    _gameUiObj.elementAt(i).destroy();
                }
            }
            _gameUiObj.clear();
            _gameBtns.clear();
            _pics.clear();
            // Clearing the flag makes a second destroy a no-op and lets gameUi_init rebuild the
            // page.
            set_ui_inited(false);
        }
    }

    /**
     * 回收：需要特意到里面去回收的图片。
     */
    public void onDestroy(){}

    public Vector<XButton> getBtns(){
        return _gameBtns;
    }
    
    /**
     * The asserts only run when assertions are enabled. An unknown name makes the Integer unboxing
     * throw NullPointerException, which is logged, and null is returned, so callers must check the
     * result.
     */
    public XObject get(String name){
        XObject ret = null;
        try {
            assert name != null;
            assert _uiList.get(name) != null;
            ret = _gameUiObj.get(_uiList.get(name));
            Log.e("dordador","get "+name);
            if(ret == null){
                throw new NullPointerException();
            }
        } catch (NullPointerException  e){
            LogHelper.D.e("when ui name:"+name, e);
        }
        return ret;
    }

    /**
     * 获取ui解析文件夹下面的ui界面描述xml
     * 
     * @param fileName ui界面描述文件名
     * @return 对应于ui描述的"树"结构obj混合对象集合
     */
    private HashMap<String, Obj> getUiConfig(String fileName){
        // Opens "<screen type>/<fileName>" from assets; any exception is printed and null is
        // returned.
        HashMap<String, Obj> ret = null;
        try {
            String prefix = MainBtf.getInstance().getScreen_type();
            LogHelper.D.d("screen type"+prefix);
            AssetManager am = _at.getAssets();
            InputStream is = am.open(prefix+"/"+fileName);
            ret = UiParser.loadUiDes(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public boolean is_ui_inited(){
        return _ui_inited;
    }

    public void set_ui_inited(boolean ui_inited){
        this._ui_inited = ui_inited;
    }

    /**
     * Empty gesture hooks for subclasses to override.
     */
    public void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { }

    public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { }

    public void onSingleTapUp(MotionEvent e) { }

    public void onDown(MotionEvent e) { }
}
