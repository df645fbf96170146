/*
 * Supports the catching screen with the camera. initialize creates the motion sensor and fresh
 * check-point arrays and switches to landscape; startCam asks the activity to start the camera,
 * reads its preview size and computes byte offsets of nine sample points into the preview frame.
 * Each preview frame is passed to isScreenDark, which compares the luma at those points with 215.
 * getMixPhoto overlays a GL screenshot on a camera picture, using setTransform and getScaleImg to
 * match orientation and width, and savePhoto writes a bitmap as a numbered JPEG.
 */
package com.dordador.games.butterfly.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.util.Log;

import com.dordador.games.butterfly.Sensor.MAOSensor;
import com.dordador.games.butterfly.data.TBLbtfInfo;
import com.dordador.games.butterfly.start.MainBtf;
import com.dordador.games.butterfly.tool.LogHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * @brief 捕捉小虫
 */

public class GamePlay extends GameUI {
	public final static  int OPENING = 101;
	public final static  int SEARCHING = 102;
	public final static  int CATCHING = 103;		
	public final static int CATCHED = 104;
	
	protected TBLbtfInfo tb_btf = null;
 	private int camWidth = 0;
 	private int camHeight = 0;
 	private Bitmap mBitmap;
 	private Bitmap mPhoto;
 	private String curPhotoName;
	public GamePlay(MainBtf at) {
		super(at);
	} 

	public GamePlay(MainBtf at, String desFullPath) {
		super(at, desFullPath);
	}

	@Override
	public void initialize() {
		sensor = new MAOSensor(sensorLitener);
		// Fresh arrays are needed because onDestroy nulls them; initCheckPoint and isScreenDark
		// fail if initialize has not run first.
		checkPointsA = new int[4];
		checkPointsB = new int[5];
		_at.setScreenHorizonal();
	}

	@Override
	public void onDraw(Canvas canvas, Paint paint) {
	}

	@Override
	public void onDestroy() {
		if(sensor != null) {
			sensor.destroy();
		}		
		
		checkPointsA = null;
		checkPointsB = null;
	
	}

	private int[] checkPointsA = new int[4];
	private int[] checkPointsB = new int[5];
	private MAOSensor sensor = null;
	public MAOSensor.XSensorEventListener sensorLitener = new MAOSensor.XSensorEventListener() {
		public void onSensorChanged(MAOSensor.XSensorEvent event) {			
		
		}
	};
    
    public Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			// Decodes the captured JPEG bytes into mBitmap and turns on GV's drawing cache if it
			// is off.
			mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (!_at.GV.isDrawingCacheEnabled()) {
				_at.GV.setDrawingCacheEnabled(true);
				LogHelper.D.d("set cachable");
			}
		}
	}; 
	
	public void savePhoto(Bitmap bit, String path) {
        LogHelper.D.d(path);
        try {            
            // The file name is "photo" followed by the value of CV.getBigger(), so saving
            // overwrites any existing file with that number.
            curPhotoName = "photo" + _at.CV.getBigger(); // numbered as the album's photos
            String name = curPhotoName + ".jpg";
            Log.d("name", name);
            File tmp = new File(path);
            // mkdir creates only the last directory level; any failure is caught below and just
            // printed.
            if (!tmp.exists()) {
                tmp.mkdir();
            }
            File f = new File(path, name);

            BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(f));
            // 根据流创建图片,第一个参数为要输出的图片对象，
            // 第二个参数为压缩之后的格式，第三个参数为图片质量，
            // 第四个参数为输出流对象

            try {
                bit.compress(Bitmap.CompressFormat.JPEG, 80, os);
                os.flush();
            } finally {
                os.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
	public Bitmap getMixPhoto(Bitmap bitGL, Bitmap bitCam) {
		Bitmap rtBit = null;
		int width = 0;
		int height = 0;
		if (bitGL != null && bitCam != null) {
			width = bitGL.getWidth();
			height = bitGL.getHeight();
			int width2 = bitCam.getWidth();
			int height2 = bitCam.getHeight();
			
			Log.d("size", "low w:" + bitGL.getWidth() + "low h:" + bitGL.getHeight()
					+ "high w:" + bitCam.getWidth() + "high h:" + bitCam.getHeight());
			// A portrait GL shot is rotated 270 degrees; e.g. 480x800 becomes 800x480.
			if (width < height) {	// 竖屏截图，旋转为横屏
				bitGL = setTransform(bitGL, 270);
			}
			width = bitGL.getWidth();
			height = bitGL.getHeight();
			Log.d("size", "bitlowW:" + width + " bitLowH:" + height);
			// Scales the GL shot to the camera width keeping its aspect: 800x480 against a
			// 1600x1200 camera image becomes 1600x960.
			if (width != width2) {
				bitGL = getScaleImg(bitGL, width2);
				width = bitGL.getWidth();
				height = bitGL.getHeight();
				Log.d("size", "bitlowW:" + width + " bitLowH:" + height);
			}
			// Output takes the GL width and camera height; the camera image is drawn first and the
			// GL shot over it. Either input null returns null.
			rtBit = Bitmap.createBitmap(bitGL.getWidth(), bitCam.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(rtBit);
			c.drawBitmap(bitCam, 0, 0, null);
			c.drawBitmap(bitGL, 0, 0, null);
			c.save(Canvas.ALL_SAVE_FLAG);
			c.restore();			
		}
		return rtBit;
	}	
	
	public static Bitmap setTransform(Bitmap saveBit, float degree) {
		int imgwidth;
		int imgheight;
		Bitmap retbit = null;
		try {
			imgwidth = saveBit.getWidth();
			imgheight = saveBit.getHeight();
			Matrix mat = new Matrix();
			mat.postScale(imgwidth, imgheight);
			mat.setRotate(degree);
			// Returns null if creating the bitmap throws.
			retbit = Bitmap.createBitmap(saveBit, 0, 0, imgwidth, imgheight, mat,
					true);
		} catch (Exception e) {
		}
		return retbit;
	}
	
	public static Bitmap getScaleImg(Bitmap img, int w) {
        int width = img.getWidth();
        int height = img.getHeight();
        // 设置想要的大小
        int newWidth = w;
        // 计算缩放比例
        float scaleWidth = ((float) newWidth) / width;
        // Uses the width ratio for both axes, so height follows: 800x480 scaled to 1600 gives
        // 1600x960.
        float scaleHeight = scaleWidth;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        Bitmap newbm = Bitmap.createBitmap(img, 0, 0, width, height, matrix,
                true);
        return newbm;
    }
    
	public void takePhoto() {
		LogHelper.D.d();
	}
	
	public void reStartCam() {
		LogHelper.D.d();
		// Both messages go to the same handler in order, so the stop is handled before the start.
		_at._handle.sendEmptyMessage(GameDes.MSG_CAM_STOP);	
		_at._handle.sendEmptyMessage(GameDes.MSG_CAM_START);
	}
	
	public void startCam() {
		_at._handle.sendEmptyMessage(GameDes.MSG_CAM_START);
		// Reads the preview size right after posting the start, and initCheckPoint uses these
		// values.
		camWidth = _at.CV.getCamWidth();
		camHeight = _at.CV.getCamHeight();
		initCheckPoint();
		LogHelper.D.d();
	}	
	
    Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // The result is only logged here.
            boolean y = isScreenDark(data, camWidth, camHeight);
            LogHelper.D.d("camw:" + camWidth + "value:" + y);
        }
    };	
	private void setPreViewCallBack(){
		_at.CV.setPreViewCallBack(mPreviewCallback);
		LogHelper.D.d();
	}
    
	private void initCheckPoint() {
		int w = camWidth;
		int h = camHeight;
		LogHelper.D.d("w:" + w + "h:" + h);
		// Offsets index the Y plane that opens an NV21 frame, row * width + column, ten pixels in
		// from the edges; for 640x480 the top-centre point is 10 * 640 + 320 = 6720 and the centre
		// 240 * 640 + 320 = 153920.
		checkPointsA[0] = w * 10 + w / 2; 			// 上中
		checkPointsA[1] = h / 2 * w + 10; 			// 左中
		checkPointsA[2] = h / 2 * w + w - 10; 		// 右中
		checkPointsA[3] = (h - 10) * w + w / 2; 	// 下中
		checkPointsB[0] = h / 2 * w + w / 2; 		// 中
		checkPointsB[1] = w * 10 + 10; 				// 上左
		checkPointsB[2] = w * 10 + w - 10;			// 上右
		checkPointsB[3] = (h - 10) * w + 10; 		// 下左
		checkPointsB[4] = (h - 10) * w + w - 10;	// 下右
	}
    
	/**
	 * 处理回调数据 并 同时判断是否环境进入过暗状态
	 */
    public boolean isScreenDark(byte[] yuv420sp, int width, int height) {
        
        int count = 0;
        
        int pixel = 215;
        boolean result = false; 
        
        // Java bytes are signed, so subtracting 16 and masking recovers an unsigned level: byte
        // 0xE8 (-24) gives -40 & 0xff = 216. A centre below 215 returns false at once.
        if(((yuv420sp[checkPointsB[0]]-16)&0xff)<pixel) {
        	
        	result = false;	
        }else {
        	for (int point : checkPointsA) {
        		int seea = (yuv420sp[point]-16)&0xff;
                LogHelper.D.d("seea:"+seea+"points:"+point);
                if (seea > pixel) {
                    count++;
                }
            }
        	// Returns true only when all four edge points and then all five centre and corner
        	// points exceed 215.
        	if (checkPointsA.length == count) {
        		count = 0;
        		for (int point : checkPointsB) {
        			int seeb = (yuv420sp[point]-16)&0xff;
        			if (seeb > pixel) {
        				count++;
        			}
        		}
        		if (checkPointsB.length == count) {
        			result = true;
        		} 
        	} 
        }
        
        return result;
    }	
}
