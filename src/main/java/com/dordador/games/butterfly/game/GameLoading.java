/*
 * Holds bitmaps and widget slots for a loading screen, plus an orientation listener that shifts a
 * source rectangle as the device tilts. onSensorChanged turns azimuth and pitch into offsets from
 * the base rectangle (left 160, top 240, right 480, bottom 720) and writes the shifted bounds into
 * _rectSrc through setSrc. onDestroy unregisters that listener when both it and the sensor manager
 * exist; initialize and logic do nothing.
 */
package com.dordador.games.butterfly.game;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.dordador.games.butterfly.obj.XButton;
import com.dordador.games.butterfly.obj.XItem;
import com.dordador.games.butterfly.obj.XPicture;
import com.dordador.games.butterfly.obj.XProgressBar;
import com.dordador.games.butterfly.start.MainBtf;
import com.dordador.games.butterfly.tool.LogHelper;

/**
 * @brief 进度条
 */
public class GameLoading extends GameUI {
	public Bitmap lodingLogo = null; // 进度条logo
	public Bitmap lodingBarBg = null; // 进度条背景图
	public Bitmap lodingBarStep = null; // 进度条步进图
	public Bitmap lodingBack = null; // 加载页背景图

	XProgressBar _load_bar = null; // 读取进度
	XPicture _load_logo = null;
	XPicture _load_back = null;

	XItem _back = null;

	Rect _rectDest = null;
	Rect _rectSrc = null;
	
	XButton btnTest = null;
	/**
	 * Base source rectangle, 320 wide and 480 tall; the handler always offsets these fixed values,
	 * never the last shifted ones, so offsets do not accumulate between events.
	 */
	int left = 160;
	int top = 240;
	int bottom = 720;
	int right = 480;

	public GameLoading(MainBtf at) {
		super(at);
	}

	@Override
	public void initialize() {
	}

	@Override
	public void logic() {
	}

	@Override
	public void onDestroy() {
		if (null != oriListener && null != sm) {
			sm.unregisterListener(oriListener);
		}
	}

	/**
	 * Overwrites the four edges of the existing _rectSrc in place rather than allocating a new
	 * Rect.
	 */
	private void setSrc(int left, int top, int right, int bottom) {
		_rectSrc.left = left;
		_rectSrc.top = top;
		_rectSrc.right = right;
		_rectSrc.bottom = bottom;
	}

	// ------------------- 重力侦听
	private SensorManager sm = null;
	public SensorEventListener oriListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			switch (event.sensor.getType()) {
			case Sensor.TYPE_ORIENTATION:
				// Azimuth is measured from 170 and pitch magnitude from 60; e.g. values 180 and
				// -70 give x=10 and y=10, so setSrc receives 150, 250, 470, 730: the rectangle
				// moves left by x and down by y.
				int x = (int) event.values[0] - 170;
				int y = (int) Math.abs(event.values[1]) - 60;
				int newLeft = left - x;
				int newRight = right - x;
				int newTop = top + y;
				int newBottom = bottom + y;
				
				setSrc(newLeft, newTop, newRight, newBottom);
				LogHelper.D.d("x:"+x+"y:"+y);
				break;
			case Sensor.TYPE_ACCELEROMETER:
				break;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
}
