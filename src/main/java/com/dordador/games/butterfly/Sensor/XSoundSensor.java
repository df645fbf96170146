/*
 * Records microphone audio on its own thread and turns each buffer into a level by averaging its
 * positive 16-bit samples. That level divided by 256 goes to the SoundListener when more than 20
 * ms have passed since the last send, and two consecutive levels at or above limit trigger onBlow.
 * listen opens the AudioRecord, starts recording and starts the thread. end clears the loop flag
 * and releases the recorder, and a later listen runs this same object on a new Thread.
 */
package com.dordador.games.butterfly.Sensor;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.dordador.games.butterfly.tool.LogHelper;

public class XSoundSensor extends Thread {
	/**
	 * 采样频率
	 */
	private final int SAMPLE_RATE= 11025;//初始采样率 11025,22050,44100
	/**
	 * 采样点的个数
	 */
	private int BUF_SIZE = -1;
	private int readSize;
	private AudioRecord record = null;
	
	private short[] buffer=null;
	private short[] sendBuffer = new short[512];
	private volatile boolean thread_running = false;
	
	/**
	 * Level of the previous buffer; -1 marks that no buffer has been read yet.
	 */
	public int pre = -1;
	public int cur = 0;
	/**
	 * Blow threshold, compared with the raw average, not with the value divided by 256.
	 */
	public int limit = 5;
	
	private Thread soundSensor = null;
	/**
	 * onBlowListener
	 */
	public interface onBlowListener{
		void onBlow();
	}
	private onBlowListener listener = null;
	/**
	 * SoundListener
	 */
	public interface SoundListener{
		void onSensorChanged(int value);
		void onSenSorChanged(short[] data);
	}
	public SoundListener sListener = null;
	/**
	 * 构造函数
	 */
	public XSoundSensor(){
		soundSensor = this;
		soundSensor.setName("SoundSensor");
	}
	/**
	 * 吹气效果
	 */
	public void blowEffect(){
		if(listener!=null){
			listener.onBlow();
		}
		
	}
	/**
	 * 停止效果
	 */
	public void stopEffect()
	{
		
	}
	/**
	 * 完结
	 */
	public void end(){
		if(record == null || record.getState() == AudioRecord.STATE_UNINITIALIZED){
			return ;
		}
		LogHelper.D.d("rrrrrrrrr" + record.getState());
		if(buffer!=null){
			if(thread_running)
				thread_running = false;
			record.release();
			if (AudioRecord.STATE_INITIALIZED == record.getState())
				record.stop();
			record = null;
			buffer = null;

		}
	}
	/**
	 * onBlowListener
	 * @param bl
	 */
	public void setOnBlowListener(onBlowListener bl){
		assert bl!=null;
		listener = bl;
	}
	/**
	 * SoundListener
	 * @param sl
	 */
	public void setSoundListener(SoundListener sl){
		assert sl!=null;
		sListener = sl;
	}
	public void listen(){

		if(thread_running){
			return ;
		}
		LogHelper.D.d("buffer size:"+BUF_SIZE);
		// Runs once, since record is assigned inside; BUF_SIZE is the recorder's internal buffer
		// size in bytes.
		while(record == null) {
			LogHelper.D.d("init record");
			BUF_SIZE = 4096*2;
			record = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
					SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_DEFAULT,
					AudioFormat.ENCODING_PCM_16BIT, BUF_SIZE);
			// readSize is the minimum buffer size for the recorder's actual settings and sets both
			// the array length and how much each read asks for.
			readSize = AudioRecord.getMinBufferSize(record.getSampleRate(),record.getChannelConfiguration(),
							  record.getAudioFormat());
			LogHelper.D.d("size" + readSize +"SampleRate"+ record.getSampleRate());
			buffer = new short[readSize];
			LogHelper.D.d("inited record");
		}
		if(AudioRecord.STATE_INITIALIZED == record.getState()) {
			record.startRecording();
		}
		if(!thread_running){
			if (soundSensor.getState() != Thread.State.NEW) { // listened before: a thread can start once
				try {
					// Waits until the previous loop has exited, so two threads do not run this
					// object at the same time.
					soundSensor.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				soundSensor = new Thread(this, "SoundSensor");
			}
			thread_running = true;
			soundSensor.start();
		}

		
	}
	private long preSendClockTick;
	public long sendClock(){
		// preSendClockTick starts at 0, so the first check sees a very large gap and the first
		// level is sent at once.
		long ret = System.currentTimeMillis() - preSendClockTick;
		return ret;
	}
	
	/**
	 * @see Thread#run()
	 */
	public void run() {
		Log.d("buf",""+BUF_SIZE);
		try{
			while(thread_running) {
				int mid = 0;
				if(record == null) continue;
					record.read(buffer, 0, readSize);
				int cnt=0;
				 for (short v : buffer) {
                       if( v>0 ) {
                    	   mid += v;
                           cnt++;
                       }
				 }
                 // Example: samples 100, -50 and 300 give mid = 400/2 = 200; a buffer with no
                 // positive sample leaves mid at 0.
                 if (cnt>0) mid/=cnt;
				 if(sendClock() > 20)
				 {
					preSendClockTick = System.currentTimeMillis();
					// Integer division maps a level of 200 to 0 and 1024 to 4.
					sListener.onSensorChanged(mid/256);
				 }
				
				cur = mid;
				
				// On the first buffer pre takes the current level, so a first level of 5 or more
				// fires blowEffect straight away.
				if( pre < 0 ) pre = cur;
				if ( pre < limit && cur >= limit ) {}
				// Example with limit 5: pre 6 and cur 7 call onBlow; pre 6 and cur 3, or pre 3 and
				// cur 7, do nothing.
				if ( pre >= limit && cur >= limit ) { blowEffect(); }
				
				
				if ( pre >= limit && cur < limit ) {}

				pre = cur;
			} 
		}catch (Exception e) {
			LogHelper.D.d("'''''''''''''''''''''''''''''''''''''");
			e.printStackTrace();
		}

	}

}
