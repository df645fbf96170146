/*
 * Shows one entry of the collection at a time as a card, with labels for name, family, areas,
 * Latin name and capture time, and share and play buttons, while the native GL view draws the
 * model. initialize wires up the layout, the GL view and the sensor, and takes the entry list from
 * CollectionView. The first show3D call posts message 1 to the handler, which sends every entry id
 * to native and then calls showBtf(1). Horizontal flings step the static dataIdx through data and
 * call showBtf again. canfling then blocks further flings until native sends nia_10, logic sees
 * MainBtf.showCanFling, or show3D runs.
 */
package com.dordador.games.butterfly.game;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dordador.games.butterfly.Sensor.MAOSensor;
import com.dordador.games.butterfly.data.BtfBean;
import com.dordador.games.butterfly.data.TBLbtfBasicInfo;
import com.dordador.games.butterfly.data.TBLbtfInfo;
import com.dordador.games.butterfly.en.R;
import com.dordador.games.butterfly.network.MicroBlogSina;
import com.dordador.games.butterfly.network.NetFunctions;
import com.dordador.games.butterfly.obj.XButton;
import com.dordador.games.butterfly.obj.XLabel;
import com.dordador.games.butterfly.obj.XObject;
import com.dordador.games.butterfly.obj.XPicture;
import com.dordador.games.butterfly.start.IrrlichtGLView;
import com.dordador.games.butterfly.start.MainBtf;
import com.dordador.games.butterfly.tool.LogHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class GameCard extends GameUI
{
    /**
     * Minimum horizontal travel in pixels, with VALUE_SPEED as the minimum absolute velocity;
     * onFling needs both exceeded to count a swipe as a page turn.
     */
    public static final float VALUE_DISTANCE = 100 ;
	public static final float VALUE_SPEED = 20 ;
	public static final int canFling = 10 ;
	/**
	 * Last constructed instance; both constructors assign it, and initialize stores data through
	 * it.
	 */
	public static GameCard sf = null ;
	protected static final int BTF_BUF_SIZE = 5 ;
    
    ////////////////////////////////////////////////////////
	public long preColckSingleTapUp = 0 ;
	/**
	 * Time in milliseconds of the last accepted fling; colckFling moves it only when a fling
	 * passes its 300 ms gap.
	 */
	public long preFling = 0 ;
	//流程中是否可以fling 动作
	public boolean canfling = true ;
    //////////////////////////////////////////////////////
	protected TBLbtfInfo table = null ;
	protected TBLbtfBasicInfo tableBasic = null ;
	protected Map<String, String> btfInfo = new HashMap<String, String>();
	/**
	 * Position inside the cbs buffer; refreshBtfBuff reloads the buffer whenever this leaves
	 * 0..BTF_BUF_SIZE-1.
	 */
	protected int curBtfIdx = 0 ;
	protected int tableIdx = 900 ;
	/**
	 * Up to BTF_BUF_SIZE beans with consecutive ids, filled by loadBuff.
	 */
	protected Vector<BtfBean> cbs = new Vector<BtfBean>() ;
	protected Vector<Bitmap> curBtfPic = new Vector<Bitmap>();
	protected XPicture curBtf = null ;
	protected Vector<XButton> cardBtns = new Vector<XButton>() ;
	/**
	 * Id of the entry on screen: initialize copies MainBtf.curBtfIdx, showBtf sets it to the
	 * parsed id, and onDestroy zeroes it.
	 */
	public static int curtableIdx = 900 ;
	////////////////////////////////////////////////////////
	//card data
	///////////////////////////////////////////////////////////
	public static int dataIdx = 0 ; //多视图的索引
	/**
	 * Holds the same Vector as CollectionView.sf.data, not a copy, so both screens index one list;
	 * each element supplies no (a numeric id string), area (comma list), ename, caugthArea and
	 * date.
	 */
	public Vector<BtfInfo> data = null ; //多视图数据
	public int acuHideClctn = 0 ;
	///////////////////////////////////////////////////
	// from xml
	///////////////////////////////////////////////////////////
	protected XLabel name = null ;
	protected XLabel family = null;
	protected XLabel time = null ;
	protected XLabel area = null ;
	protected XLabel caughtArea = null ;
	protected XLabel lading = null ;
	/**
	 * Five labels lb_xing1..lb_xing5, hidden by initLabels.
	 */
	protected XLabel[] star = null;
	protected String name_prefix = null ;
	protected String ename_prefix = null ;
	protected String   family_prefix = null ;
	protected String   price_prefix = null ;
	/**
	 * Suffix that showBtf appends when an entry lists more than three areas; loaded in initialize.
	 */
	protected String sEtc = null ;
	protected String areaCaught = null ;
	protected XButton pre = null ;
	protected XButton sina = null ;
	protected XButton test = null ;
	protected XButton back = null ;
	protected XButton play = null ;
	public XPicture backPic = null ;
	////////////////////////////////////////////////////////
	private MAOSensor sensor = null ;
	/**
	 * False until show3D first runs; gates flings and the first send of the id list.
	 */
	public boolean _show3D = false ;
	/**
	 * Registers itself as sf and creates the info table; the layout widgets are looked up later,
	 * in initialize.
	 */
	public GameCard(MainBtf at)
	{
		super(at);
		sf = this ;
		table = new TBLbtfInfo() ;
		_bestViewOri = 0 ;
		_show3D = false ;
	}
	
	public GameCard(MainBtf at,String aLayoutName)
	{
		super(at,aLayoutName) ;
		sf = this ;
		table = new TBLbtfInfo() ;
		_bestViewOri = 0 ;
	}
	
	/**
	 * One touch event object reused for every tap sent to native; created in initialize, so
	 * onSingleTapUp ignores taps before then.
	 */
	public IrrlichtGLView.X3DMouseEvent lastEvent = null ;

	@Override
	public void initialize()
	{
		// Reading the share dialog from MainBtf.MV is posted to the main handler and skipped once
		// initedSina is set.
		if(!initedSina)
		{
			Runnable r = new Runnable() 
			{
				@Override
				public void run() 
				{
					initSinaView() ;
				}
			};
			MainBtf.getInstance()._handle.post(r) ;
		}
		
		tableBasic = new TBLbtfBasicInfo() ;	
		_show3D = false ;
		backPic = (XPicture)get("pic_back") ;
		backPic.set_is_show(true);
		tableIdx = 1 ;
		LogHelper.D.d(""+MainBtf.getInstance().curBtfIdx) ;
        
		// The GL view is attached first; the UI-thread block runs only if mGLView exists,
		// switching it to vertical and telling native to draw nothing until show3D sends data.
		MainBtf.getInstance().addGLView() ;
		if(_at.mGLView != null)
		{
		    LogHelper.D.d("set glv to card status") ;
    		_at.runOnUiThread(new Runnable() {
    			@Override public void run() 
    			{
    				_at.mGLView.setVertical() ;
    				_at.nativeActivityStatus(2) ;
    				_at.curStateGL = 2 ;
    				_at.nativeSendIntAction(GameDes.NSIA_DRAW_NOTHING, 0);
    			}
    		}) ;
		}
		// The sensor feeds sensorLitener, which forwards each event to native; onDestroy releases
		// it.
		sensor = new MAOSensor(sensorLitener) ;
		_at.setScreenVertical() ;
		// Labels and buttons must be looked up here before showBtf or showBtns touch them.
		initLabels();
		initBtns();
		init();
		sf.data = CollectionView.sf.data ;
		curtableIdx = MainBtf.getInstance().curBtfIdx ;
		canfling = true ;
		// Requires MainBtf's mGLView to be non-null at this point, because the inner event object
		// is created from it.
		lastEvent = MainBtf.getInstance().mGLView.new X3DMouseEvent() ;
		_at.gameState = GameDes.GS_CARDING ; 
	    sEtc = _at.getText(R.string.label_etc).toString() ;
	}
	
	private void init() 
	{
	}
	////////////////////////////////////////////////////////////////

	public boolean colckSingleTapUp()
	{
	    long cur = System.currentTimeMillis() ;
	    long deta = cur - preColckSingleTapUp ;
	    boolean ret = deta > 300;
	    if(ret)
	    {
	        preColckSingleTapUp = cur ;
	    }else
	    {
	        LogHelper.D.d("interval:" + deta) ;
	    }
	    return ret ;
	}
	
	/**
	 * Same 300 ms gate as colckSingleTapUp, but on its own timestamp so taps and flings do not
	 * block each other.
	 */
	public boolean colckFling()
	{
	    long cur = System.currentTimeMillis() ;
	    long deta = cur - preFling ;
	    boolean ret = deta > 300;
	    if(ret)
	    {
	        preFling = cur ;
	    }else
	    {
	        LogHelper.D.d("interval:" + deta) ;
	    }
	    return ret ;
	}
	
	@Override
	public void onSingleTapUp(MotionEvent e)
	{
	    // Forwards the tap to native as ACTION_UP at its coordinates, reusing lastEvent; taps
	    // within 300 ms of the last accepted one are dropped.
	    if(lastEvent != null)
        {
	        if(colckSingleTapUp())
	        {
                lastEvent.mAction = e.getAction() ;
                lastEvent.mAction = MotionEvent.ACTION_UP ;
	            lastEvent.mX = e.getX() ;
                lastEvent.mY = e.getY() ;
                _at.nativeSendTouchEvent(lastEvent) ;
	        }
        }
	}
	@Override
	public void nativeBackIntAction(int action, int value)
	{
		Log.d("action", "action:"+action+"value:"+value) ;
		// Only nia_10 is handled; it re-enables the flinging that showBtf turned off.
		switch(action)
		{
        case GameDes.nia_10:
            canfling = true ;
            break;
		}
	}
	
	public static boolean initedSina = false ;
	public void initSinaView() 
	{
		sinaView = MainBtf.getInstance().MV.sinaView ;
		initedSina = true ;
	}
	
	public Dialog sinaView = null ;
	/**
	 * A Handler built without a Looper binds to the thread that constructs GameCard; message 0
	 * only sends the id list, while message 1 also shows the current entry with direction 1.
	 */
	public Handler handler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case 0:
				LogHelper.D.d("send data to native! ");
				_at.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						int[] sendData = new int[data.size()];
						// Ids are packed in data order; a non-numeric no makes parseInt throw
						// NumberFormatException.
						for (int i = 0; i < sendData.length; i++) {
							sendData[i] = Integer.parseInt(data.get(i).no) ;
						}
						MainBtf.getInstance().nativeSendIntArray(GameDes.INT_ARRAY_ACTION_SHOW_ID,
								data.size(), sendData);
					}
				});
				LogHelper.D.d("send data to native finish! ");
				break;
			case 1:
				LogHelper.D.d("send data to native! ");
				_at.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						int[] sendData = new int[data.size()];
						for (int i = 0; i < sendData.length; i++) {
							sendData[i] = Integer.parseInt(data.get(i).no) ;
						}
						MainBtf.getInstance().nativeSendIntArray(GameDes.INT_ARRAY_ACTION_SHOW_ID,
								data.size(), sendData);
						showBtf(1);
					}
				});
				LogHelper.D.d("send data to native finish! ");
				break;
			default:
				break;
			}
		};

	};
	
	@Override
	public void show3D(int type)
	{
		Log.d("see","show 3d");
		
		// Only the first call since initialize or onDestroy posts message 1; later calls just
		// allow flings again.
		if(!_show3D)
		{
			LogHelper.D.d("show data") ;
			handler.obtainMessage(1).sendToTarget();
		}
		_show3D = true ;
		canfling = true ;
	}
	
	@Override 
	public void onDestroy()
	{
		tableIdx = 0 ;
		curtableIdx = 0 ;
		if(sensor != null)
			sensor.destroy() ;
		_show3D = false ;
	}
	
	private void setCurPic()
	{
		refreshBtfBuff() ;
		name.set_text(cbs.get(curBtfIdx).getName());
		family.set_text("");
	}
	
	/**
	 * Replaces cbs with beans for ids startIdx to startIdx+4; for example, 10 loads ids 10 through
	 * 14.
	 */
	private void loadBuff(int startIdx)
	{
		clearBuff() ;

		for(int i=0;i<BTF_BUF_SIZE;i++,startIdx++)
		{
			BtfBean bn = table.getByID(startIdx) ;
			cbs.add(bn) ;
		}

	}
	
	private void clearBuff()
	{
		cbs.clear();
		// Each bitmap is recycled before its reference is dropped, so its pixel memory is released
		// at once rather than at garbage collection.
		for(Bitmap b: curBtfPic)
		{
			b.recycle();
		}
		curBtfPic.clear();
	}
	
	private void initLabels()
	{
		name = (XLabel)get("lb_mingzi") ;
		// The prefix is the first text of the layout label, so that label must exist with at least
		// one text.
		name_prefix = name.get_texts()[0] ;
		family = (XLabel)get("lb_kemu") ;
		family_prefix = family.get_texts()[0] ;
		time = (XLabel)get("lb_shijian") ;
		area = (XLabel)get("lb_area") ;
		lading = (XLabel)get("lb_mingzi_lading") ;
		caughtArea = (XLabel) get("lb_caught_area");
		time.set_is_show(false);
		star = new XLabel[5] ;
		for(int i=0;i<5;i++)
		{
			LogHelper.D.d("lb_xing" + (i+1));
			star[i] = (XLabel)get("lb_xing" + (i+1)) ;
			star[i].set_is_show(false);
		}
	}
	
	public void showBtns(boolean isShow)
	{
		// Returns quietly if initBtns has not yet looked up the buttons.
		if(sina == null || play == null)
			return ;;
		sina.set_is_show(isShow);
		play.set_is_show(isShow);
	}
	
	private void initBtns()
	{
		sina = (XButton) get("btn_sina");
		play = (XButton)get("btn_catch") ;
		
		sina._hold_state = true ;

		sina.setOnClickListener(new XObject.OnClickListener() {
			
			@Override
			public void onClick() {
				LogHelper.D.d() ;
				sina._hold_state = false ;
				// The connection check and the photo request run on MainBtf's handler; without a
				// connection, only the no-network dialog appears.
				MainBtf.getInstance()._handle.post(new Runnable() {
					
					@Override
					public void run() {
						if(NetFunctions.isConnect())
						{
							MainBtf.getInstance().nativeRequestPhoto();
							showSinaView() ;
						}
						else 
							MainBtf.getInstance().showNoNetDialog() ;
					}
				});
				
			}
		});
		
		play._hold_state = true ;
		play.setOnClickListener(new XObject.OnClickListener() {
			
			@Override
			public void onClick() {
				LogHelper.D.d() ;
				play._hold_state = true ;
				GameMenu.sf.play() ;
			}
		});
	}

	public void change2BrowserView() {
		backPic.set_is_show(true);
		// Asks MainBtf's handler to change view, with ADD_COLLECTION_VIEW as arg1 and GS_CARDING
		// as arg2.
		MainBtf.getInstance()._handle.obtainMessage(GameDes.MSG_CHANGE_VIEW,
				GameDes.ADD_COLLECTION_VIEW, GameDes.GS_CARDING, null)
				.sendToTarget();
	}
	
	public void showSinaView()
	{
		// Hides the card buttons while the share window shows the picture at SHOW_PIC, then sends
		// message 1 to MV's handler.
		showBtns(false) ;
		MicroBlogSina.sf.cur_img.setScaleType(ImageView.ScaleType.CENTER_CROP) ;
		MicroBlogSina.sf.show(1,GameDes.SHOW_PIC) ;
		MainBtf.getInstance().MV.handler.sendEmptyMessage(1);
	}
	
	/**
	 * Fills the labels from data[dataIdx] and asks native to draw that id; direction is 1 after a
	 * forward step and 2 after a backward step.
	 */
	public void showBtf(final int direction)
	{

		if(data == null || data.size() == 0)
		{
			LogHelper.D.d("no data return") ;
			return ;
		}
		//防止下溢
		if(dataIdx < 0)
		{
			dataIdx = 0 ;
			if(1 < data.size())
			{
			    canfling = true ;
			    _at.msg(_at.getText(R.string.remind_first).toString());
			    return ;
			}
		}
		//防止越活
		else if(dataIdx >= data.size())
		{
			dataIdx = data.size() - 1 ;
			if(1 < data.size())
			{
			    canfling = true ;
			    _at.msg(_at.getText(R.string.remind_last).toString());
			    return ;
			}
		}
		int idx = dataIdx ;
		final int btfIdx = Integer.parseInt(data.get(idx).no) ;
		LogHelper.D.d("btfIdx:"+btfIdx+"dataIdx:"+dataIdx) ;
		curtableIdx = btfIdx ;
		// Tries the full table first and falls back to the basic table when the id is missing
		// there.
		BtfBean bn = table.getByID(btfIdx) ;
		if(null == bn)
		{
			bn = tableBasic.getByID(btfIdx) ;
		}
		name.set_text(bn.getName());

		family.set_text(XC2EMap.mCatagoryMap.get(bn.getFamily()));
		// At most three areas are kept: each mapped name gets a trailing comma, the final comma is
		// cut off, and sEtc is added when there were more; "a,b,c,d" gives the names of a, b and c
		// plus sEtc, while "a" gives just its name.
		String[] areas = data.get(idx).area.split(",") ;
        StringBuilder areaInfo = new StringBuilder() ;
		int areaCount = areas.length ;
		for(int j=0;j<areaCount && j!=3;j++)
		{
		    areaInfo.append(XC2EMap.mLocationMap.get(areas[j]) + ",");
		}
        String area3 = areaInfo.toString() ;
		if(areaCount > 3)
		{
		    area3 = area3.substring(0, area3.length() - 1) + sEtc;
		}else
		{
		    area3 = area3.substring(0, area3.length() - 1);
		}
		area.set_text(area3);
		lading.set_text(data.get(idx).ename);
        String loc = "";
        LogHelper.D.d("area"+data.get(idx).caugthArea) ;
        // The capture place is added only when it is present and is neither the text "null" nor
        // empty.
        if(data.get(idx).caugthArea != null && !"null".equals(data.get(idx).caugthArea) && !"".equals(data.get(idx).caugthArea) )
        {
            loc = MainBtf.getInstance().getResources().getString(R.string.kCapturedIn) + data.get(idx).caugthArea ;
        }
        String date ;
        try
        {
            String stamp = data.get(idx).date ;
            // A stamp starting with "1" is read as seconds since the epoch and multiplied by 1000
            // for Date; any other stamp is shown as stored, and any exception, an empty stamp
            // included, also falls back to the raw value.
            if("1".equals(stamp.subSequence(0, 1)))
            {
                String formateType = "yyyy:MM:dd:HH" + MainBtf.getInstance().getResources().getString(R.string.kHourPost);
                SimpleDateFormat formatter = new SimpleDateFormat(formateType);
                long time = Long.parseLong(stamp) ;
                Date curDate = new Date(time * 1000) ;
                date = formatter.format(curDate);
            }else
            {
                date = stamp ;
            }
            LogHelper.D.d("date:"+date);
        }catch(Exception e)
        {
            e.printStackTrace() ;
            date = data.get(idx).date ;
        }
        time.set_text(date);
        areaCaught = date + loc ;
        caughtArea.set_text(date + loc);
        // Flings stay blocked until native sends nia_10, logic sees MainBtf.showCanFling, or
        // show3D runs.
        canfling = false ;
        // Warns when resources are not bundled and this id is not among libtfsID.
        if(!CollectionView.sf.isHaveRes)
        {
            if(!MainBtf.getInstance().libtfsID.contains(curtableIdx))
            {
                MainBtf.getInstance().msg(MainBtf.getInstance().getResources().getString(R.string.kDataPackageNotInstall));
            }
        }
        // The id and direction reach native through nativeSendIntAction2params on the UI thread.
        _at.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				MainBtf.getInstance().nativeSendIntAction2params(4, btfIdx,direction);
			}
		});
	}
	
	///////////////////////////////////////////////////////////
	private void refreshBtfBuff()
	{
		if(curBtfIdx < 0)
		{
			curBtfIdx = BTF_BUF_SIZE - 1;
			loadBuff(curtableIdx - BTF_BUF_SIZE) ;
		}
		if(curBtfIdx > BTF_BUF_SIZE-1)
		{
			curtableIdx += curBtfIdx ;
			loadBuff(curtableIdx) ;
			curBtfIdx = 0 ;
		}
	}
	
	@Override
	public void logic()
	{
		super.logic() ;
		if(_show3D)
			backPic.set_is_show(false);
		refreshBtfBuff() ;
		if(FV != null)
		{
			LogHelper.D.d("refreshed fv") ;
			FV.bringToFront() ;
			FV.postInvalidate() ;
		}
		
		////////////////////////////////
		if(MainBtf.showCanFling)
		{
			MainBtf.showCanFling = false ;
			canfling = true ;
			LogHelper.D.d("canFling set to true") ;
		}
	}
	
	/**
	 * Optional overlay that logic raises and invalidates whenever it is set.
	 */
	protected View FV = null ;
	protected boolean fv_showed = false ;

	////////////////////////////////////////////////////////////////
	// 当滑动屏幕时调用
	////////////////////////////////////////////////////////////////
	@Override
	public void onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) 
	{
		// colckFling runs before canfling is tested, so a fling that canfling rejects still
		// restarts the 300 ms gap. A right-to-left swipe steps forward and a left-to-right swipe
		// steps back; vertical swipes are matched but do nothing. showBtf clamps dataIdx and then
		// resets curtableIdx from the chosen entry.
		if(_show3D && colckFling() && canfling)
		{
			if ((e1.getX() - e2.getX() > VALUE_DISTANCE)
	                  && (Math.abs(velocityX) > VALUE_SPEED))
			{
				curtableIdx++ ;
				dataIdx++;
				showBtf(1);
			}else
	            if ((e2.getX() - e1.getX() > VALUE_DISTANCE)
	                     && (Math.abs(velocityX) > VALUE_SPEED))
	            {
	            	curtableIdx--;
	            	dataIdx--;
	            	showBtf(2);
	            }else
	            if ((e1.getY() - e2.getY() > VALUE_DISTANCE)
	                     && (Math.abs(velocityY) > VALUE_SPEED)){
	            	
	            }else
	            if ((e2.getY() - e1.getY() > VALUE_DISTANCE)
                     && (Math.abs(velocityY) > VALUE_SPEED)){
	            	
	            }
		}
	}
	
	/**
	 * Passes every sensor event unchanged to native.
	 */
	public MAOSensor.XSensorEventListener sensorLitener = new MAOSensor.XSensorEventListener() 
	{
        public void onSensorChanged(MAOSensor.XSensorEvent evt)
        {
            _at.nativeSendSensorEvent(evt) ;
        }
    };

}
