/*
 * Camera surface for the photo mode. When the surface is created it opens the camera, switches the
 * activity to landscape and the GL layer to playing, and posts MSG_CAM_START; surfaceChanged then
 * sets picture and preview sizes, and surfaceDestroyed stops and releases the camera. takePhoto
 * sets lockPhoto and asks the camera for a picture; pictureCallBack decodes it into photo0, and
 * savePhoto scales and crops it to the engine screenshot, draws the screenshot and logo on top,
 * and writes a numbered JPEG. savePhoto's finally block frees both bitmaps, restarts the preview
 * and clears lockPhoto so the next shot is possible.
 */
package com.dordador.games.butterfly.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dordador.games.butterfly.Sensor.MAOSensor;
import com.dordador.games.butterfly.en.R;
import com.dordador.games.butterfly.start.MainBtf;
import com.dordador.games.butterfly.tool.Image;
import com.dordador.games.butterfly.tool.LogHelper;
import com.dordador.games.butterfly.tool.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * 摄像头模块
 * 
 */
public class CamBg extends SurfaceView implements SurfaceHolder.Callback {
	// 默认拍照尺寸
	public static final int CAM_DEF_WIDTH = 1024;
	public static final int CAM_DEF_HEIGHT = 768;

	/**
	 * Set by the constructor to the most recently built instance; other classes reach the camera
	 * view through it.
	 */
	public static CamBg sf = null;// 单例

	public SurfaceHolder holder = null;
	private Camera camera = null;
	private Context ctx = null;
	private MainBtf mainBtf = null;

	public int camWidth = 0;
	public int camHeight = 0;

	public Bitmap camPhoto = null;
	public Bitmap nativePhoto = null;
	public Bitmap logoPhoto = null;

	/**
	 * Cache of the last number handed out by getBigger; -1 means the photo folder has not been
	 * scanned yet.
	 */
	public int bigger = -1;// 最大的照片编号

	// 照了就会产生图片
	public Bitmap photo0 = null;

	public boolean draw3DFlag = true;

	private MAOSensor sensor = null;

	/**
	 * Guards startCam so startPreview runs once until stopCam clears it.
	 */
	private boolean rendering = false;// 调用startPreview(内部有判断嘛,实际还是要我来判断较为安全);

	private boolean mPreviewSizeInited = false;

	/**
	 * Forwards every sensor event straight to the native side through mainBtf.
	 */
	public MAOSensor.XSensorEventListener sensorLitener = new MAOSensor.XSensorEventListener() {

		@Override
		public void onSensorChanged(MAOSensor.XSensorEvent evt) {
			mainBtf.nativeSendSensorEvent(evt);
		}
	};

	/**
	 * While true, takePhoto does nothing; it is cleared only in savePhoto's finally block.
	 */
	public boolean lockPhoto = false;

	public Camera.ShutterCallback shutter = new Camera.ShutterCallback() {

		@Override
		public void onShutter() {
			LogHelper.D.d();
		}
	};

	public Camera.PictureCallback pictureCallBack = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera arg1) {
			LogHelper.D.d("photo called");
			// Decodes the JPEG bytes from the camera; savePhoto runs only when decoding produced a
			// bitmap.
			photo0 = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (photo0 != null) {
				savePhoto();
			} else {
				LogHelper.D.d("photo err-----------------------------------");
			}
		}
	};

	/**
	 * Registers this view as its own holder callback, so the surface methods below drive the
	 * camera lifecycle. The push-buffers type is what camera preview needs on older platform
	 * versions.
	 */
	public CamBg(MainBtf btf) {
		super(btf.getApplicationContext());

		mainBtf = btf;
		sf = this;

		ctx = mainBtf.getApplicationContext();
		holder = this.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * 
	 * surfaceview的回调
	 */

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Runs the activity and GL switches before touching the camera, so the 3D layer is already
		// in play state when the preview starts.
		mainBtf.removeGView();
		// 改成横屏
		mainBtf.setScreenHorizonal();
		// 将图形层设到播放状态
		if (mainBtf.mGLView != null) {
			LogHelper.D.d("set 3d to play status");
			mainBtf.GV.changeState(GameDes.GS_PLAYING);
			mainBtf.mGLView.setHorizontal();
			mainBtf.nativeActivityStatus(GameDes.NAS_PLAY);
			mainBtf.curStateGL = 1;
		}

		sensor = new MAOSensor(sensorLitener);
		if (camera == null) {
			// Opens only when no camera is held, so a surface recreated after surfaceDestroyed
			// opens a fresh one.
			camera = Camera.open();
			LogHelper.D.d("" + (camera != null));
		}

		try {

			camera.setPreviewDisplay(holder);
			// Captures the camera's flattened parameters only the first time, while strCamFlatten
			// is still null.
			if (MainBtf.getInstance().pi != null
					&& MainBtf.getInstance().pi.strCamFlatten == null) {
				MainBtf.getInstance().pi.strCamFlatten = camera.getParameters()
						.flatten();
			}
			LogHelper.D.d();
		} catch (Exception e) {
			LogHelper.D.e("cam down", e);
			// On failure the camera is released and nulled, so later methods that check camera !=
			// null skip their work.
			camera.release();
			camera = null;
		}

		LogHelper.D.d("pre statr cam");
		// Posted whether or not the camera opened.
		mainBtf._handle.sendEmptyMessage(GameDes.MSG_CAM_START);
	}

	public void startCam(SurfaceHolder holder) {
		if (!rendering && camera != null) {
			rendering = true;
			LogHelper.D.d();
			camera.startPreview();

		}
	}

	public void stopCam() {
		if (camera != null) {
			camera.stopPreview();
			rendering = false;
		}
	}

	public void takePhoto(Camera.PictureCallback callback) {
		// Needs an open camera and no shot in progress; the result always goes to pictureCallBack,
		// and shutter only logs.
		if (pictureCallBack != null && !lockPhoto && camera != null) {
			lockPhoto = true;
			LogHelper.D.d("called to photo");
			camera.takePicture(shutter, null, pictureCallBack);
		}
	}

	/**
	 * Overlays the engine screenshot on a canvas sized like photo0. For example, photo0 1024x768
	 * and a screenshot 800x480 give scale 1.28, a 1024x614 overlay, and a top offset of
	 * (768-614)/2 = 77. Returns without drawing if either bitmap is missing.
	 */
	public void draw3DShotCut(Canvas cv) {
		nativePhoto = BitmapFactory.decodeFile(GameDes.BASEFOLDER + MainBtf.res
				.getString(R.string.screenshowPath));
		if (nativePhoto == null) {
			LogHelper.D.d("native null");
		} else {
			LogHelper.D.d("native size:" + nativePhoto.getHeight() + "/"
					+ nativePhoto.getWidth());
		}
		if (photo0 == null) {
			LogHelper.D.d("photo0 null");
		}
		if (nativePhoto == null || photo0 == null) {
			return;
		}

		LogHelper.D.d("native width:" + nativePhoto.getWidth() + "phot0 width:"
				+ photo0.getWidth());
		float off = ((float) photo0.getWidth()) / ((float) nativePhoto.getWidth());
		Matrix matrix = new Matrix();
		matrix.postScale(off, off);
		WeakReference<Bitmap> refBitmap = new WeakReference<Bitmap>(
				Bitmap.createBitmap(nativePhoto, 0, 0, nativePhoto.getWidth(),
						nativePhoto.getHeight(), matrix, true));

		// 垂直居中
		int offsetHeight = photo0.getHeight() - refBitmap.get().getHeight();
		// Clamped so an overlay taller than the photo is drawn from the top rather than above it.
		if (offsetHeight < 0) {
			offsetHeight = 0;
		}
		cv.drawBitmap(refBitmap.get(), 0, offsetHeight / 2, null);
	}

	/**
	 * Makes photo0 match the screenshot's size before drawing on it. Worked example: screenshot
	 * 800x480 gives bigWidth 800 and smallWidth 480; photo0 1024x768 scales by 800/1024 = 0.78125
	 * to 800x600; offsetHeight 600-480 = 120, so the crop starts at y=60 with height 480 and
	 * yields 800x480.
	 */
	public void savePhoto() {
		try {
			nativePhoto = BitmapFactory
					.decodeFile(GameDes.BASEFOLDER
							+ MainBtf.res.getString(R.string.screenshowPath));
			if (nativePhoto == null) { // the engine's screenshot is not there: no photo
				throw new FileNotFoundException(GameDes.SHOT_PIC);
			}

			LogHelper.D.d("nativePhoto:" + nativePhoto.getWidth() + "/"
					+ nativePhoto.getHeight());

			int bigWidth = Math.max(nativePhoto.getWidth(),
					nativePhoto.getHeight());
			int smallWidth = Math
					.min(nativePhoto.getWidth(), nativePhoto.getHeight());

			float off = ((float) bigWidth) / ((float) photo0.getWidth());
			Matrix matrix = new Matrix();
			matrix.postScale(off, off);
			LogHelper.D.d("photo0 src:" + photo0.getWidth() + "/"
					+ photo0.getHeight() + "scale:" + off);
			photo0 = Bitmap.createBitmap(photo0, 0, 0, photo0.getWidth(),
					photo0.getHeight(), matrix, true);

			// 去掉上下边框后的高度
			int offsetHeight = photo0.getHeight() - smallWidth;
			// 不要缩放，只要偏移
			matrix.postScale(1, 1);
			photo0 = Bitmap.createBitmap(photo0, 0, offsetHeight / 2,
					photo0.getWidth(), photo0.getHeight() - offsetHeight);
			LogHelper.D.d("2" + photo0.getWidth() + "/" + photo0.getHeight()
					+ "scale:" + off);

			Canvas cv = new Canvas(photo0);
			// With the flag off, the saved file holds only the camera image and logo.
			if (draw3DFlag) { // true会绘制(true是默认的)
				cv.drawBitmap(nativePhoto, 0, 0, null);
			}

			// 左上角logo
			WeakReference<Bitmap> refLogo = new WeakReference<Bitmap>(
					Image.getFromAssets(MainBtf.getInstance(),
							"photo_logo.png"));
			// Logo drawn 10 pixels in from the top-left corner.
			cv.drawBitmap(refLogo.get(), 10, 10, null);
			cv.save(Canvas.ALL_SAVE_FLAG);
			cv.restore();

			// 将JPEG存到文件去
			String photoSaveDir = GameDes.BASEFOLDER
					+ MainBtf.res.getString(R.string.photoSavePath);

			// Example: with an empty folder the first file is photo1001.jpg.
			final int big = getBigger();
			String photoName = String.format("photo%d.jpg", big);

			File file = new File(photoSaveDir, photoName);

			BufferedOutputStream output = new BufferedOutputStream(
					new FileOutputStream(file));
			// 把Bitmap压缩写进文件流中
			photo0.compress(Bitmap.CompressFormat.JPEG, 80, output);
			output.close();

			// 刷新目录
			PhotoView.sf.getPhotoPaths();

			String tipSave = MainBtf.res.getString(R.string.photoSaveTip);
			MainBtf.getInstance().msg(tipSave);
			// 重置底板
			MainBtf.getInstance().nativeSendIntAction(9, -1);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on failure: both bitmaps are recycled and nulled, and the
			// preview is restarted because it stops after takePicture.
			if (photo0 != null) {
				photo0.recycle();
				photo0 = null;
			}
			// 太占空间.
			if (nativePhoto != null) {
				nativePhoto.recycle();
				nativePhoto = null;
			}
			System.gc();
			
			camera.startPreview();
			lockPhoto = false; // 重置，免得存入一张都难
		}
	}

	/**
	 * The first call scans the photo folder, creating it if missing, and keeps the largest number
	 * found in names that match the photoNamePattern resource, with 1000 as the floor; the result
	 * is that number plus one and is cached. Later calls only increment the cache without
	 * rescanning. Example: photo1003.jpg and photo1010.jpg give 1011, then 1012 on the next call.
	 */
	public int getBigger() {
		int big = 1000;
		if (-1 != bigger) {
			big = bigger;
		} else {
			String photoDir = GameDes.BASEFOLDER
					+ MainBtf.res.getString(R.string.photoSavePath);
			File file = new File(photoDir);
			if (!file.exists()) {
				file.mkdirs();
			}
			String[] photoNames = file.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					String regex = MainBtf.res
							.getString(R.string.photoNamePattern);
					Pattern pattern = Pattern.compile(regex);
					Matcher match = pattern.matcher(filename);
					return match.matches();
				}
			});

			// list() can return null, for example when the path is not a directory; then the floor
			// of 1000 is used.
			if (photoNames != null) {
				for (String pname : photoNames) {
					int num = getNum(pname);
					if (num > big) {
						big = num;
					}
				}
			}
		}
		big++;
		bigger = big;
		return big;
	}

	/**
	 * Returns the first run of digits in str, or 0 when there is none: "photo1010.jpg" gives 1010.
	 * A run too long for an int throws NumberFormatException.
	 */
	public static int getNum(String str) {
		Pattern p = Pattern.compile("\\d+");
		Matcher m = p.matcher(str);
		int num = 0;
		if (m.find()) {
			num = Integer.parseInt(m.group());
		}
		return num;
	}

	/**
	 * 按目标宽度等比缩放
	 */
	public static Bitmap getScaleImg(Bitmap src, int width) {
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		int dstWidth = width;
		float scaleWidth = (float) dstWidth / srcWidth;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleWidth); // 长和宽放大缩小的比例
		return Bitmap.createBitmap(src, 0, 0, srcWidth, srcHeight, matrix, true);
	}

	/**
	 * 
	 * surfaceview的回调
	 */

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops the preview before releasing; nulling camera lets the next surfaceCreated open it
		// again.
		stopCam();
		if (camera != null) {
			camera.release();
			camera = null;
		}
		if (sensor != null) {
			sensor.destroy();
		}
	}

	/**
	 * Picks the supported preview size with the largest area that fits within width x height, or
	 * null when none fits. Example: with bounds 800x480 and sizes 640x480, 800x480 and 1280x720,
	 * the result is 800x480.
	 */
	private Camera.Size getBestPreviewSize(int width, int height,
			Camera.Parameters parameters) {
		Camera.Size result = null;
		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			if (size.width <= width && size.height <= height) {
				if (result == null) {
					result = size;
				} else {
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;

					if (newArea > resultArea)
						result = size;
				}
			}
		}
		return result;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (camera != null) {
			try { // a camera without that size refuses the parameters
				// Runs on every surface change and sets only the picture size.
				Camera.Parameters parmNew = camera.getParameters();
				if (Utils.isNexusS()) {
					Camera.Size sizeNew = getBestPreviewSize(w, h, parmNew);
					parmNew.setPictureSize(sizeNew.width, sizeNew.height);
					camera.setParameters(parmNew);
				} else {
					parmNew.setPictureSize(CAM_DEF_WIDTH, CAM_DEF_HEIGHT);
					camera.setParameters(parmNew);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Preview size is set only once per instance; the flag is set even when the attempt
			// throws, so a failure is not retried.
			if (mPreviewSizeInited == false) {
				try {
					Camera.Parameters parm = camera.getParameters();
					if (Utils.isNexusS()) {
						Camera.Size size = getBestPreviewSize(w, h, parm);
						if (size != null) {
							parm.setPreviewSize(size.width, size.height);
							parm.setPictureSize(size.width, size.height);
							camera.setParameters(parm);
						}

					} else {
						// Preview takes the canvas dimensions in swapped order, height first.
						parm.setPreviewSize(GameDes.CANVAS_HEIGHT,
								GameDes.CANVAS_WIDTH);
						parm.setPictureSize(CAM_DEF_WIDTH, CAM_DEF_HEIGHT);// 有可能
																			// setParameter不成功
						camera.setParameters(parm);
					}

					// Read back from the camera, so the fields hold the size it actually accepted
					// rather than the size requested.
					camWidth = camera.getParameters().getPreviewSize().width;
					camHeight = camera.getParameters().getPreviewSize().height;

				} catch (Exception e) {
					e.printStackTrace();
				}
				mPreviewSizeInited = true;
			}
		}
	}

	public int getCamWidth() {
		return camWidth;
	}

	public void setCamWidth(int width) {
		this.camWidth = width;
	}

	public int getCamHeight() {
		return camHeight;
	}

	public void setCamHeight(int height) {
		this.camHeight = height;
	}

	public void setPreViewCallBack(Camera.PreviewCallback cb) {
		// These asserts run only when assertions are enabled; otherwise a null camera fails at the
		// call below.
		assert (cb != null);
		assert (camera != null);
		camera.setPreviewCallback(cb);
	}
}
