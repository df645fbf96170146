/*
 * Drives the main menu screen. initialize tells the native GL layer to switch to the menu unless
 * notCallNativeSence is set, chooses between the background and welcome pictures, starts the
 * microphone level listener and day or night music, and wires the buttons. Button handlers stop
 * the music, send native action 5 with 0 and post MSG_CHANGE_VIEW to the activity handler to open
 * another view. Once the native side calls show3D(0), _show3D turns on: logic then hides both
 * pictures on each call and touches start hit-testing buttons by pixel alpha. onDestroy releases
 * the motion sensor, the music and the sound listener.
 */
package com.dordador.games.butterfly.game;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;

import com.dordador.games.butterfly.Sensor.MAOSensor;
import com.dordador.games.butterfly.Sensor.XSoundSensor;
import com.dordador.games.butterfly.network.NetFunctions;
import com.dordador.games.butterfly.obj.XAudio;
import com.dordador.games.butterfly.obj.XButton;
import com.dordador.games.butterfly.obj.XEdit;
import com.dordador.games.butterfly.obj.XItem;
import com.dordador.games.butterfly.obj.XObject;
import com.dordador.games.butterfly.obj.XPicture;
import com.dordador.games.butterfly.start.MainBtf;
import com.dordador.games.butterfly.tool.LogHelper;

import java.util.Calendar;

public class GameMenu extends GameUI {
	

	/**
	 * Each constructor overwrites it, so it points at the most recently created menu.
	 */
	public static GameMenu sf = null;	// 用于判断menu 是否存在
	
	public XButton btnPlay = null; 
	public XButton btnCollection = null; 
	public XButton btnHandbook = null; 
	public XButton btnOption = null ; 
	public XButton btnPinwhell = null; 
	public XButton btnExit =null; 
	public XButton btnPhoto = null; 
	public XPicture backPic = null;
	public XAudio backMusic = null;
	XPicture welPic = null;
	XItem testitem = null;
	XButton testBtn = null;
	
	XSoundSensor soundSensor = null;
	
	XEdit testEdit = null;
	
	Paint textPaint = null;
	
	
	public boolean firstShow = true;		//.< 是否是第一次显示
	
	public boolean notInitShow3D = false;
	
	public boolean notCallNativeSence = false; //.< 设置该值 主页不会回调到native 切换主页
	
	public boolean _show3DIngore = false;
	public boolean _show3D;
	
	public GameMenu(MainBtf at) {
		super(at);
		sf = this;
	}
	
	public GameMenu(MainBtf at,String desFullPath) {
		super(at,desFullPath);
		_show3D = false;
		sf = this;
	}

	@Override
	public void logic() {
		// While the 3D scene is shown, every logic call posts native action 5 with 1 to the UI
		// thread and hides both 2D pictures.
		if (_show3D) {
			_at.runOnUiThread(new Runnable() {	
				public void run() {
					// 进入主界面
					MainBtf.getInstance().nativeSendIntAction(5, 1);
				}
			});
			// 隐藏
			backPic.set_is_show(false);
			welPic.set_is_show(false);
		} 
		if (2 > MainBtf.getRandom(1, 100)) {
			Log.e("devteam", "=====if u r hunting good job, join us [www.devteam.example].=====");
		}
	}
	
	@Override
	public void onDraw(Canvas canvas,Paint paint) {
		super.onDraw(canvas, paint);
	}
	@Override
	public void onDestroy() {
		// Clearing _show3D at the end stops logic from re-posting the native action and makes
		// onTouchEvent ignore input.
		if(sensor != null) {
			LogHelper.D.d();
			sensor.destroy();
		}	
		if (null != backMusic) {
			backMusic.destroy();
			LogHelper.D.d("back music");
			backMusic = null;
		}
		releaseSoundSendor();
		_show3D = false;		
	}
	
	/**
	 * 反初始化声音监听
	 */
	public void releaseSoundSendor() {
		if (null != soundSensor) {
			soundSensor.end();
		}
	}
		
	/**
	 * 通知native 层变更主页状态
	 */
	public void callNativeSence() {
		// Does nothing without a GL view; otherwise the native calls run on the UI thread, setting
		// the view vertical, native status 0, curStateGL 0 and the draw-nothing action.
		if (null != _at.mGLView) {
			LogHelper.D.d(" show notify change to menu" );
			
			_at.runOnUiThread(new Runnable() {
				
				public void run() {
					_at.mGLView.setVertical();
					_at.nativeActivityStatus(0);
					_at.curStateGL = 0;
					_at.nativeSendIntAction(GameDes.NSIA_DRAW_NOTHING, 0);
				}
			});
		}	
	}
	
	@Override
	public void initialize() {
		// notCallNativeSence suppresses exactly one native switch: it is consumed and reset here,
		// so the next initialize notifies again.
		if (!notCallNativeSence) {
			callNativeSence();
		} else {
			notCallNativeSence = false;
		}
		sensor = new MAOSensor(sensorLitener);
		_at.setScreenVertical();
		backPic = (XPicture)get("pic_back");
		welPic = (XPicture)get("pic_welcome");
		// Only the very first showing displays the welcome picture; every later initialize shows
		// the normal background instead.
		if (firstShow) {
			firstShow = false;
			backPic.set_is_show(false);
			welPic.set_is_show(true);
		} else {
			backPic.set_is_show(true);
			welPic.set_is_show(false);
		}
		initSoundListener();
		initBackMusic();
		initBtns();
		_at.gameState = GameDes.GS_MENU;
	}
	
	/** 初始化背景音乐 */
	public synchronized void initBackMusic() {
		// The track is chosen only when none exists, so it stays fixed until onDestroy nulls it.
		// Hours 7 to 19 inclusive pick the day track: 19:45 gives hour 19 and day, 20:00 gives
		// night, 06:59 gives night.
		if (null == backMusic) {
			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			LogHelper.D.d("see3d" + hour);
			if (hour <= 19 && hour >= 7) {
				backMusic = new XAudio(_at, "audio/forest_day.ogg");
			} else {
				backMusic = new XAudio(_at, "audio/forest_night.ogg");
			}
		}		
	}
	
	public boolean playBackMusic() {
		// Returns true only when this call started playback; false when there is no music or it is
		// already playing.
		boolean ret = false;
		if (null != backMusic && !backMusic.isPlaying()) {
			backMusic.play(true);
			ret = true;
		}
		return ret;
	}
	
	
	/**
	 * 初始化声音监听（模拟器上不启用）
	 */
	public void initSoundListener() {
		if (!Build.MODEL.toLowerCase().equals("sdk")) {
			// Ends any previous listener before replacing it, so repeated initialize calls leave
			// only one active recorder.
			if (soundSensor != null) {
				soundSensor.end();
				soundSensor = null;
			}
			soundSensor = new XSoundSensor();
			soundSensor.setOnBlowListener(new XSoundSensor.onBlowListener() {
				
				public void onBlow() {
				}
			});
			soundSensor.setSoundListener(new XSoundSensor.SoundListener() {
				
				public void onSensorChanged(int audiolevel) {						
					// Each reported audio level is passed straight to the native layer.
					_at.nativeSendInt(audiolevel);
				}
				
				public void onSenSorChanged(short[] value) {
				}
			});
			soundSensor.limit = 25;
			soundSensor.listen();
		}
	}
	
	
	/**
	 * Tells the native side to leave the menu (action 5 with 0), asks the activity to switch to
	 * the play view, then gives the GL view focus.
	 */
	public void play() {
		LogHelper.D.d("play==========================================");
		MainBtf.getInstance().nativeSendIntAction(5, 0);
		_at._handle.obtainMessage(GameDes.MSG_CHANGE_VIEW, GameDes.PLAY_VIEW, 0, null).sendToTarget();
		MainBtf.getInstance().mGLView.getFocus();
	}
	
	/**
	 * @brief 3D 场景显示回调：mode 为 0 时播放背景音乐，首次运行时检查更新
	 */
	@Override
	public void show3D(int mode) {
		LogHelper.D.d(" see3d show 3d : " + mode);
		// Only mode 0 changes state; other modes just log. Music already playing is left alone,
		// stopped music is resumed, and missing music is created and then started.
		if (0 == mode) {
			_show3D = true;
			if (null != backMusic && !backMusic.isPlaying()) {
				backMusic.play(true);
				LogHelper.D.d("play back music");
			} else if (null == backMusic) { // playing already: it goes on
				initBackMusic();
				playBackMusic();
			}
			LogHelper.D.d("show 3d >>>: " + mode + _show3D);
			// isFirstRun is static and cleared here, so the update check runs at most once per
			// process, one second later and only when a network connection exists at that moment.
			if (MainBtf.isFirstRun){
				MainBtf.isFirstRun = false;	
				_at._handle.postDelayed(new Runnable() {				
					public void run() {
						if (NetFunctions.isConnect()) {
							NetFunctions.getUpdateInfo(false);
						} 
					}
				}, 1000);
			}
			
		}
		LogHelper.D.d("show 3d <<<: " + mode + _show3D);
	}
	
	/**
	 * 初始化按钮
	 */
	public void initBtns() {
		btnCollection = (XButton)get("btn_shoucang");
		// The collection and handbook buttons start with _hold_state set, and their click handlers
		// clear it.
		btnCollection._hold_state = true;
		btnCollection.setOnClickListener(new XObject.OnClickListener(){	
			public void onClick() {
				LogHelper.D.d("btnshoucang");
				btnCollection._hold_state = false;
				// opened from the menu: Back returns to the menu (collectionBackprocess)
				CollectionView.sf.preState = GameDes.GS_MENU;
				MainBtf.getInstance().nativeSendIntAction(5, 0);
				backMusic.stop();
				MainBtf.getInstance()._handle.obtainMessage(GameDes.MSG_CHANGE_VIEW, GameDes.ADD_COLLECTION_VIEW, 0, null).sendToTarget();
			}
		});
		btnHandbook = (XButton)get("btn_tujian");
		btnHandbook._hold_state = true;
		btnHandbook.setOnClickListener(new XObject.OnClickListener() {
				public void onClick() {
					backMusic.stop();
					btnHandbook._hold_state = false;
					if (_at.resCheck()) {
						_at.change2BookView();
					} else { // 资源文件不完整
						_at.showDownLoadView();
					}					
				}
			});
		btnPinwhell = (XButton)get("btn_fengche");
		btnPinwhell.setOnClickListener(new XObject.OnClickListener() {
				public void onClick() {
					change2Spread();		
				}
			});
		btnPhoto = (XButton)get("btn_photo");
		btnPhoto.setOnClickListener(new XObject.OnClickListener() {			
			public void onClick() {		
				backMusic.stop();
				MainBtf.getInstance().nativeSendIntAction(5, 0);
				MainBtf.getInstance()._handle.obtainMessage(GameDes.MSG_CHANGE_VIEW, GameDes.ADD_PHOTO_VIEW, 0, null).sendToTarget();
			}
		});
		btnPlay = (XButton)get("btn_buzhuo");
		btnPlay.setOnClickListener(new XObject.OnClickListener() {			
			public void onClick() {
				// 无网络，或已连接且开启了定位服务
				if (!NetFunctions.isConnect() || NetFunctions.isConnect() && _at.checkLocationService()) {
					play();
				}
			}
		});
	}
	
	
	/**
	 * @brief 播放特效
	 */
	public void change2Spread() {
			if (null != backMusic) {
				backMusic.stop();
			}			
			MainBtf.getInstance().nativeSendIntAction(5, 0);
			MainBtf.getInstance()._handle.obtainMessage(GameDes.MSG_CHANGE_VIEW, GameDes.ADD_SPREAD_VIEW, 0, null).sendToTarget();		
	}
	
	private MAOSensor sensor = null;
	public MAOSensor.XSensorEventListener sensorLitener = new MAOSensor.XSensorEventListener() {
		
		public void onSensorChanged(MAOSensor.XSensorEvent event) {
			if (MainBtf.getInstance().GV.is_Running()) {
				_at.nativeSendSensorEvent(event);
			} 	
		}
	};
	
	@Override
	public void onTouchEvent(MotionEvent event) {
		// Touches count only while the 3D scene is up. DOWN starts a press only when none is
		// active and keeps it only if isBtnPress hits a button; UP then fires that button.
		if (_show3D) {			
			int action = event.getAction();
			int x = (int) event.getX();
			int y = (int) event.getY();//获取X,Y位置
			if (action == MotionEvent.ACTION_DOWN && !isPress) {
				isPress = true;
				holdBtfIdx = isBtnPress(x, y);
				if (holdBtfIdx < 0) {
					isPress = false;
				}
			} else if (action == MotionEvent.ACTION_UP) {				
				isPress = false;
				try{
					// Resetting the index to -1 after firing keeps a second UP from clicking the
					// same button again.
					if(holdBtfIdx != -1){
					_gameBtns.get(holdBtfIdx)._hold_state = true;
					_gameBtns.get(holdBtfIdx).updateState(GameDes.BTN_CLICKED);
					holdBtfIdx = -1;
					}
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	
	public int holdBtfIdx;
	public long clockPre;
	private boolean isPress;

	/** 判断按下了一个透明度不为零的像素*/
	@Override
	public int isBtnPress(int x, int y) {
		// Scans from the last button to the first, so where rectangles overlap the button later in
		// _gameBtns wins; returns its index or -1.
		int rtnBtfIndex = -1;
		int btnSize = _gameBtns.size();
		try {
			for (int i = btnSize - 1; i >= 0; i--) {
				int tl[] = _gameBtns.elementAt(i).get_effect_tl();
				int br[] = _gameBtns.elementAt(i).get_effect_br();
				int rcSrc[] = { x, y };
				if (isInRect(rcSrc, tl, br)) {// 点击事件在当前控件上
					// 换算出相对imageBtn的x,y
					int in_x = x - tl[0];
					int in_y = y - tl[1];
					
					// A button with no bitmap is hit on its rectangle alone.
					if (null == _gameBtns.get(i).get_item_bg().item) {
						rtnBtfIndex = i;
						break;
					}
					// Bits 24 to 31 of the ARGB pixel are alpha; only fully opaque pixels (255)
					// count, and a partly transparent one lets the scan try earlier buttons.
					int a = (_gameBtns.get(i).get_item_bg().item[0]
							.getPixel(in_x, in_y) >> 24) &0xff;
					
					if (a == 255) {
						_gameBtns.elementAt(i)._hold_state = true;
						_gameBtns.elementAt(i).set_btn_state(GameDes.BTN_CLICKED);
						rtnBtfIndex = i;
						break;
					} else {
						continue;
					}
				}
			}
		} catch (Exception e) {
			// Any exception ends the scan and returns whatever index was found so far, -1 if none.
			e.printStackTrace();
		}
		return rtnBtfIndex;
	}
	
	public long insideClock(){
		// Returns the milliseconds since the previous call and restarts the clock; since clockPre
		// starts at 0, the first call returns the current epoch time.
		long rtn = 0;
		long now = System.currentTimeMillis();
		rtn = now-clockPre;
		clockPre = now;
		return rtn;
	}
	/**
	 * @brief 遍历所有Btf 并更新其状态
	 */
	@Override
	protected boolean updateBtn(int x, int y) {
		boolean isChanged = false;
		// Acts only when pressClock() reports at least 200; it then clicks the first button, in
		// list order, whose rectangle holds the point and reports whether one changed.
		if (200 <=pressClock()) {
			int playBtnsSize = _gameBtns.size();
			for (int i = 0;i < playBtnsSize; i++) {
				int tl[] = _gameBtns.elementAt(i).get_effect_tl();
				int br[] = _gameBtns.elementAt(i).get_effect_br();
				int rcSrc[] = { x, y };
				if (isInRect(rcSrc, tl, br)) {// 点击事件在当前控件上
					try {
						_gameBtns.elementAt(i).updateState(GameDes.BTN_CLICKED);
						isChanged = true;
						break;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} 
		return isChanged;
	}
	
}
