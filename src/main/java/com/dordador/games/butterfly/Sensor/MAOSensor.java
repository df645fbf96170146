/*
 * Receives orientation, accelerometer and magnetic-field readings through the legacy
 * SensorListener interface and forwards each one to a single XSensorEventListener. Accelerometer
 * and magnetic values are smoothed against the last stored triple, and orientation values pass
 * through unchanged. One XSensorEvent object is refilled on every callback, so a receiver that
 * keeps it sees it overwritten by the next reading.
 */
package com.dordador.games.butterfly.Sensor;

import android.content.Context;
import android.hardware.SensorListener;
import android.hardware.SensorManager;

import com.dordador.games.butterfly.start.MainBtf;

/**
 * mag orient and acc sensor
 * @see 本类中所有的数据传递使用float，这样的话虽然有误差，但是计算速度快
 */
public class MAOSensor{
	/**
	 * Weight of the new sample in filter; the previous value keeps 1 - FILTER, that is 0.2.
	 */
	private final float FILTER = 0.8f;
	public interface XSensorEventListener{
		void onSensorChanged(XSensorEvent xev);
	}
	private XSensorEvent _event=null;
	private SensorManager _manager =null;
	/**
	 * SensorEvent封装
	 */
	public class XSensorEvent{
		public int mSensor;
		public float mValueX;
		public float mValueY;
		public float mValueZ;
		
		@Override
		public String toString(){
			String ret="";
			ret+="x:"+mValueX;
			ret+="y:"+mValueY;
			ret+="z:"+mValueZ;
			return ret;
		}
	}
	/**
	 * 构造函数
	 * @param listener 传感器的监听
	 */
	public MAOSensor(XSensorEventListener listener)
	{
		assert listener!=null;
		_ls = listener;
		// init registers sensorListener, which is already assigned here because field initializers
		// run before the constructor body.
		init();
	}
	/**
	 * 初始化传感器
	 */
	public void init(){		
		_event = new XSensorEvent();
		_manager = (SensorManager)MainBtf.getInstance().getSystemService(Context.SENSOR_SERVICE);
		
		//注册监听器
		int l = SensorManager.SENSOR_ORIENTATION |
		SensorManager.SENSOR_ACCELEROMETER |
		SensorManager.SENSOR_MAGNETIC_FIELD ;
		_manager.registerListener(sensorListener,l,
		SensorManager.SENSOR_DELAY_UI);
	}
	/**
	 * 注销传感器
	 */
	public void destroy(){
		if(sensorListener!=null && _manager != null){
			_manager.unregisterListener(sensorListener);
			// Clearing the manager makes any later destroy call do nothing.
			_manager = null;
		}
	}
	
	/**
	 * 滤波程序
	 * @param prevVal 第一个值
	 * @param curVal 第二个值
	 * @return 返回prevVal*(1 - FILTER)+curVal*FILTER
	 * @see FILTER
	 * @see onSensorChanged
	 */
	public float filter(float prevVal,float curVal){
		// Example with prev 0 and two readings of 10: 0*0.2+10*0.8 = 8, then 8*0.2+10*0.8 = 9.6,
		// so the output follows a steady input quickly.
		return prevVal*(1 - FILTER)+curVal*(FILTER);
	}
	/**
	 * 三轴传感器
	 */
	private float[] mags = new float[3];
	private float[] accels = new float[3];
	private XSensorEventListener _ls =null;
	/**
	 * 传感器监听器
	 */
	public SensorListener sensorListener = new SensorListener(){

		public void onAccuracyChanged(int sensor, int accuracy) {

		}

		public void onSensorChanged(int sensor, float[] values) {
			switch(sensor)
			{
			case SensorManager.SENSOR_ORIENTATION:
					_event.mSensor=sensor;
					_event.mValueX = values[0];
					_event.mValueY = values[1];
					_event.mValueZ = values[2];
				break;
			case SensorManager.SENSOR_ACCELEROMETER:
					_event.mSensor=sensor;
					
					// The smoothed value is kept in accels as the baseline for the next reading
					// and copied into the shared event; the baseline starts at zero.
					_event.mValueX = accels[0] = filter(accels[0],values[0]);
					_event.mValueY = accels[1] = filter(accels[1],values[1]);
					_event.mValueZ = accels[2] = filter(accels[2],values[2]);
				break;
			case SensorManager.SENSOR_MAGNETIC_FIELD:
					_event.mSensor=sensor;
					_event.mValueX = mags[0] = filter(mags[0],values[0]);
					_event.mValueY = mags[1] = filter(mags[1],values[1]);
					_event.mValueZ = mags[2] = filter(mags[2],values[2]);
				break;
			// Other sensor ids leave the event unchanged, but it is still forwarded below.
			default:
				break;
			}
			_ls.onSensorChanged(_event);
		}};
}
