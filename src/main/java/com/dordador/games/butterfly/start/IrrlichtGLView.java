/*
 * OpenGL surface view whose renderer hands surface setup, resizing and per-frame drawing to native
 * methods on MainBtf, and forwards touches to native code while the game is in its playing state.
 * After each native frame the renderer polls static request flags on MainBtf, clearing each flag
 * before running the matching action on the GL thread. The renderer also builds a display-card
 * report, when the surface changes and the activity's pi holder has none yet. Focus helpers switch
 * whether the view accepts clicks and focus.
 */
package com.dordador.games.butterfly.start;

import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.dordador.games.butterfly.game.GameDes;
import com.dordador.games.butterfly.tool.LogHelper;
import com.dordador.games.butterfly.tool.Utils;

import java.lang.reflect.Field;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class IrrlichtGLView extends GLSurfaceView {

	protected GestureDetector gd = null;

	private MainBtf at;

	public IrrlichtRenderer mRenderer;

	private X3DMouseEvent lastEvent;

	private static final float VALUE_DISTANCE = 100;
	private static final float VALUE_SPEED = 20;

	class IrrlichtRenderer implements GLSurfaceView.Renderer {
		private int mWindowWidth;
		private int mWindowHeight;
		private MainBtf mActivity;
		private X3DActivityStatus mStatus;
		public boolean isDrawing = true;
		/**
		 * When true, surface creation skips native GL initialization.
		 */
		public boolean resume = false;

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			LogHelper.D.d("see be created------------------------------- ");
			if (!resume) {
				int device = 0;
				// The device code passed to nativeInitGL is 1 when Utils.isMailstone() holds and 0
				// otherwise.
				if (Utils.isMailstone()) {
					device = 1;
				}
				mActivity.nativeInitGL(mWindowWidth, mWindowHeight, device);
			}
			LogHelper.D.d("see af created-------------------------------- ");
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			LogHelper.D.d();
			// collect the display card info only once
			if (MainBtf.getInstance().pi != null && MainBtf.getInstance().pi.displayCardInfo == null) {
				String sp = "\n************************\n";
				String br = "\n";
				String info = br + "********DISPLAYCARDINFO***************" + br;
				// Reflects over every public field of GL10, treats each as an int constant, and
				// keeps the name and glGetString value for those that return non-null; fields that
				// cannot be read as an int are skipped by the empty catches.
				Field[] fields = GL10.class.getFields();
				// One-slot buffer reused for both integer queries; get(0) reads by index, and
				// clear() resets position and limit between queries.
				IntBuffer ibuffer = IntBuffer.allocate(1);
				ibuffer.clear();
				int value = 0;
				for (Field f : fields) {
					try {
						int i = f.getInt(null);
						if (gl.glGetString(i) != null) {
							info += f.getName() + ":" + gl.glGetString(i) + br + sp;
						}
					} catch (IllegalArgumentException e) {
					} catch (IllegalAccessException e) {
					} catch (SecurityException e) {
					}
				}
				gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, ibuffer);
				value = ibuffer.get(0);
				ibuffer.clear();
				info += "GL_MAX_TEXTURE_SIZE:" + value + br + sp;
				gl.glGetIntegerv(GL11.GL_MAX_TEXTURE_UNITS, ibuffer);
				value = ibuffer.get(0);
				ibuffer.clear();
				info += "GL_MAX_TEXTURE_UNITS:" + value + br + sp;
				MainBtf.getInstance().pi.displayCardInfo = info;
			}

		}

		public IrrlichtRenderer(MainBtf activity) {
			super();
			mActivity = activity;
			mStatus = new X3DActivityStatus();
			// The window size starts from the fixed canvas size, not the surface size passed to
			// onSurfaceChanged.
			mWindowWidth = GameDes.CANVAS_WIDTH;
			mWindowHeight = GameDes.CANVAS_HEIGHT;
		}

		public void setHorizontal() {
			LogHelper.D.d("pr w:" + mWindowHeight + "h:" + mWindowWidth);
			// Passes height as width and width as height, swapping orientation; setVertical passes
			// them in stored order.
			mActivity.nativeResize(mWindowHeight, mWindowWidth);
			LogHelper.D.d("w:" + mWindowHeight + "h:" + mWindowWidth);
		}

		public void setVertical() {
			mActivity.nativeResize(mWindowWidth, mWindowHeight);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			if (isDrawing) {
				int i = MainBtf.nativeGLDraw();
				// A return of 1 stops later native drawing, since nothing in this class sets
				// isDrawing back to true, and asks the user to reinstall.
				if (1 == i) {
					isDrawing = false;
					MainBtf.getInstance().remindReInstall();
				}

				if (MainBtf.isVib) {
					// Each flag is reset before its action runs, so one request produces one call
					// on this frame rather than a call on every following frame.
					MainBtf.isVib = false;
					MainBtf.viberate();
				}

				if (MainBtf.isPhoto) {
					MainBtf.isPhoto = false;
					MainBtf.takePhoto();
				}

				if (MainBtf.isShow3D) {
					MainBtf.isShow3D = false;
					if (MainBtf.getInstance().initLock) {
						MainBtf.getInstance().initLock = false;
					}
					MainBtf.getInstance().show3D();
				}

				if (MainBtf.isBackAction) {
					MainBtf.isBackAction = false;
					MainBtf.processAction();
				}
				if (MainBtf.isMicroPhoto) {
					MainBtf.isMicroPhoto = false;
					MainBtf.microBlogPhoto();
				}
				if (MainBtf.isBtfClear) {
					MainBtf.isBtfClear = false;
					MainBtf.getInstance().showClearToast();
				}

			}
		}

	}

	public void getFocus() {

		this.setLongClickable(true);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.requestFocus();
		this.setClickable(true);
		this.setFocusable(true);

	}

	public void releaseFocus() {
		this.setLongClickable(false);
		this.setFocusable(false);
		this.setFocusableInTouchMode(false);
		this.setClickable(false);
		this.setFocusable(false);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		LogHelper.D.d();
		super.surfaceChanged(holder, format, w, h);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		LogHelper.D.d();
		super.surfaceCreated(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		LogHelper.D.d();
		super.surfaceDestroyed(holder);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}

	public IrrlichtGLView(MainBtf activity) {
		super(activity);
		at = activity;
		mRenderer = new IrrlichtRenderer(activity);
		// Asks for 8 bits each of red, green, blue and alpha, a 16-bit depth buffer and no stencil
		// buffer; this must come before setRenderer.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		setRenderer(mRenderer);
		// A single event object is refilled and passed to native code for every forwarded touch.
		lastEvent = new X3DMouseEvent();
	}

	public void setHorizontal() {
		mRenderer.setHorizontal();
	}

	public void setVertical() {
		mRenderer.setVertical();
	}

	public class X3DKeyEvent {
		public int mAction;
		public int mKeyCode;
	}

	public class SScreenChanged {
		public int mOritation;
	}

	public class X3DActivityStatus {
		public int mSceneIndex;
	}

	public class X3DMouseEvent {
		public int mAction;
		public float mX;
		public float mY;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Touches outside the playing state are not forwarded, but all touches still reach the
		// base handler, whose result is returned.
		if (at.curView == GameDes.GS_PLAYING) {
			LogHelper.D.d("send touch event:" + "action:" + event.getAction() + "x:" + event.getX() + "y:" + event.getY());
			lastEvent.mAction = event.getAction();
			lastEvent.mX = event.getX();
			lastEvent.mY = event.getY();

			if (null != mRenderer) {
				at.nativeSendTouchEvent(lastEvent);
			}
		}
		return super.onTouchEvent(event);
	}
}
