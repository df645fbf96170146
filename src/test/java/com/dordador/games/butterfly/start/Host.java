package com.dordador.games.butterfly.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordador.games.butterfly.game.GameDes;
import com.dordador.games.butterfly.game.GameView;
import com.dordador.games.butterfly.tool.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * The part of the host (Android and the phone) that Robolectric leaves out, done as Android does it:
 * the SD card mounted, the microphone and the motion sensors delivering, a camera that takes JPEGs
 * (HostCamera), the canvas view's surface at the display's pace, the SurfaceHolder callbacks of the
 * canvas and camera views, the phone turning as the game asks, the GL thread calling the
 * renderer once a frame, and the main looper run in real time. Used by the tests and by Start; it
 * also delivers a user's input (taps, flings, clicks, keys, typing) and takes screenshots.
 */
public class Host {
	/** the SD card, one folder for the whole run: GameDes keeps its paths in static fields */
	public static final File SDCARD = sdCard();

	public final ActivityController<MainBtf> controller;
	public final MainBtf app;
	public final List<String> toasts = new ArrayList<String>();

	/**
	 * Keyed by view identity. It holds the surface views that have had surfaceCreated; the value
	 * is unused.
	 */
	private final Map<SurfaceView, Boolean> surfaces = new IdentityHashMap<SurfaceView, Boolean>();
	private final Thread glThread;
	/**
	 * volatile because the GL thread and other threads write these while the test thread reads
	 * them.
	 */
	private volatile boolean running = true;
	private volatile Throwable crash;
	private long lastTick;
	private long lastSensor;
	private int toastCount;

	private static File sdCard() {
		try {
			return Files.createTempDirectory("sdcard").toFile();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** empties the SD card, as a new phone */
	public static void newSdCard() {
		// Only the game's folder is deleted. SDCARD itself stays because the game's paths point
		// into it.
		Utils.delFile(new File(SDCARD, "dordador").getPath());
	}

	/** starts the game, as the launcher does */
	public static Host start() {
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// ActivityThread runs AsyncTasks on the thread pool for apps made for Android 3.1 or older
		AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// Every media file plays as 60 s long.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					// Noise samples from 0 to 2047, delivered at 11025 samples a second. For
					// example, 1024 samples take 1024 × 1000 / 11025 ≈ 92 ms, and never less than
					// 1 ms.
					data[offset + i] = (short) (Math.random() * 2048);
				}
				sleep(Math.max(1, size * 1000L / 11025));
				return size;
			}
		});
		// the phone: install-time permissions (the app targets Android 2.2), an IMEI
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
				android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CAMERA,
				android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((android.telephony.TelephonyManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.TELEPHONY_SERVICE)).setDeviceId("355000000000001");
		return new Host(Robolectric.buildActivity(MainBtf.class));
	}

	private Host(ActivityController<MainBtf> controller) {
		SensorManager sm = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.SENSOR_SERVICE);
		ShadowSensorManager sensors = shadowOf(sm);
		// Adds only the missing sensors, so sensors() always finds a default one of each type.
		for (int type : new int[] { Sensor.TYPE_ORIENTATION, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD }) {
			if (sm.getDefaultSensor(type) == null) {
				sensors.addSensor(ShadowSensor.newInstance(type));
			}
		}
		// An exception on any thread is kept, and the next tick rethrows it on the test thread, so
		// a background crash fails the test.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			e.printStackTrace();
			crash = e;
		});
		this.controller = controller.setup();
		this.app = controller.get();
		// Wrapped after setup, once GV exists, so the game's lockCanvas calls are paced.
		app.GV._SurfaceHolder = displayPaced(app.GV._SurfaceHolder);
		// The first tick then advances the clock only by the time since construction.
		lastTick = System.nanoTime();
		glThread = new Thread(this::glFrames, "GLThread");
		glThread.start();
	}

	/** stops the host's threads and the game's loops, without Activity.onDestroy (it calls System.exit) */
	public void close() {
		running = false;
		try {
			// The GL loop ends once running is false; the join waits at most 2 s for it.
			glThread.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (app.GV != null) {
			app.GV.destroy();
		}
		if (app.GV != null && app.GV.backloop != null) {
			app.GV.backloop.backrun = false;
		}
		// Lets the game's pending tasks run out after its loops stop.
		idle(300);
	}

	/** lockCanvas gives the surface's canvas at the display's pace, 60 frames a second (Robolectric's gives null at once) */
	private SurfaceHolder displayPaced(SurfaceHolder holder) {
		// The bitmap takes the screen size when the holder is wrapped, and every frame draws onto
		// it.
		Bitmap surface = Bitmap.createBitmap(screenWidth(), screenHeight(), Bitmap.Config.ARGB_8888);
		long[] nextFrame = { 0 };
		return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
				new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> {
					if (!method.getName().equals("lockCanvas")) {
						return method.invoke(holder, args);
					}
					// Threads share one frame slot. Each waits until the slot is due, then books
					// the next one 16 ms later, about 60 frames a second.
					synchronized (nextFrame) {
						sleep(nextFrame[0] - System.currentTimeMillis());
						nextFrame[0] = System.currentTimeMillis() + 16;
					}
					return new Canvas(surface);
				});
	}

	// ---------------------------------------------------------------- the GL thread

	private void glFrames() {
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> defaultValue(method.getReturnType()));
		GLSurfaceView.Renderer current = null;
		while (running) {
			IrrlichtGLView view = app.mGLView;
			if (view != null && view.isAttachedToWindow()) {
				GLSurfaceView.Renderer renderer = view.mRenderer;
				// A new renderer gets onSurfaceCreated and onSurfaceChanged once, with the canvas
				// size, before its first frame.
				if (renderer != current) {
					current = renderer;
					renderer.onSurfaceCreated(gl, null);
					renderer.onSurfaceChanged(gl, GameDes.CANVAS_WIDTH, GameDes.CANVAS_HEIGHT);
				}
				try {
					renderer.onDrawFrame(gl);
				} catch (Throwable e) {
					e.printStackTrace();
					crash = e;
				}
			}
			sleep(16);
		}
	}

	/** a real sleep (Robolectric's SystemClock.sleep only moves its clock) */
	private static void sleep(long ms) {
		// A frame already due, or a zero wait, returns at once.
		if (ms <= 0) {
			return;
		}
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static Object defaultValue(Class<?> type) {
		if (type == boolean.class) {
			return false;
		}
		if (type == int.class) {
			return 0;
		}
		if (type == float.class) {
			return 0f;
		}
		return null;
	}

	// ---------------------------------------------------------------- the main looper

	/** runs the main looper, the surfaces and the sensors for ms milliseconds of real time */
	public void idle(long ms) {
		// The condition never holds, so this runs for the full time.
		until(() -> false, ms);
	}

	/** runs like idle until the condition holds; false on timeout */
	public boolean until(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			tick();
			// The condition is tested before the timeout, so at least one tick always runs and a
			// condition met on the last tick still succeeds.
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			sleep(5);
		}
	}

	/** like until, but a timeout fails */
	public void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
		if (!until(condition, timeoutMs)) {
			throw new AssertionError("timed out waiting for " + what);
		}
	}

	private void tick() {
		long now = System.nanoTime();
		// Moves Robolectric's clock by the real time passed, so the game's SystemClock timing
		// follows real time.
		ShadowSystemClock.advanceBy(Duration.ofNanos(now - lastTick));
		lastTick = now;
		org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// a task posting itself again (a fling's scroller) goes on at a later tick, when the clock has moved
		for (int n = 0; n < 100 && !looper.isIdle(); n++) {
			looper.runOneTask();
			// Checked after each task, so toasts shown by different tasks in one tick are all
			// recorded.
			recordToast();
		}
		orientation();
		surfaces();
		sensors();
		if (crash != null) {
			Throwable e = crash;
			// Cleared before the throw so one crash is reported once.
			crash = null;
			throw new AssertionError("the game crashed", e);
		}
	}

	private void recordToast() {
		int count = ShadowToast.shownToastCount();
		if (count != toastCount) {
			toastCount = count;
			Toast toast = ShadowToast.getLatestToast();
			// A toast with the game's own view is read from tv_toast, otherwise its plain text is
			// used.
			TextView text = toast.getView() == null ? null
					: (TextView) toast.getView().findViewById(com.dordador.games.butterfly.en.R.id.tv_toast);
			toasts.add(text != null ? text.getText().toString() : ShadowToast.getTextOfLatestToast());
		}
	}

	/**
	 * the phone turns to the orientation the game asks for (setRequestedOrientation); the activity handles
	 * the change itself (configChanges="orientation"), the windows are laid out again and the shown
	 * surfaces get their new size
	 */
	private void orientation() {
		boolean land = app.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		// Any request other than landscape counts as portrait. Nothing happens when the
		// configuration already matches.
		if (land == (app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
			return;
		}
		// Switching the qualifier also swaps the display's width and height.
		RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
		Resources res = RuntimeEnvironment.getApplication().getResources();
		controller.configurationChange(res.getConfiguration(), res.getDisplayMetrics(), ActivityInfo.CONFIG_ORIENTATION);
		for (View root : windows()) {
			root.requestLayout();
		}
		for (SurfaceView v : surfaces.keySet()) {
			for (SurfaceHolder.Callback cb : holder(v).getCallbacks()) {
				cb.surfaceChanged(holder(v), PixelFormat.RGBA_8888, screenWidth(), screenHeight());
			}
		}
	}

	/** SurfaceHolder.Callback: created when a surface view shows, destroyed when it goes */
	private void surfaces() {
		if (app.RV == null) {
			return;
		}
		List<SurfaceView> views = new ArrayList<SurfaceView>();
		for (int i = 0; i < app.RV.getChildCount(); i++) {
			View v = app.RV.getChildAt(i);
			// The GL view is left to the GL thread.
			if (v instanceof SurfaceView && !(v instanceof GLSurfaceView)) {
				views.add((SurfaceView) v);
			}
		}
		// Iterates over a copy because entries are removed inside the loop.
		for (SurfaceView v : new ArrayList<SurfaceView>(surfaces.keySet())) {
			if (!views.contains(v) || !v.isShown()) {
				surfaces.remove(v);
				for (SurfaceHolder.Callback cb : holder(v).getCallbacks()) {
					cb.surfaceDestroyed(holder(v));
				}
			}
		}
		for (SurfaceView v : views) {
			if (v.isShown() && v.isAttachedToWindow() && !surfaces.containsKey(v)) {
				surfaces.put(v, true);
				ShadowSurfaceView.FakeSurfaceHolder holder = holder(v);
				// Iterates over a copy because a callback may add or remove callbacks.
				for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
					cb.surfaceCreated(holder);
					cb.surfaceChanged(holder, PixelFormat.RGBA_8888, screenWidth(), screenHeight());
				}
			}
		}
	}

	private static ShadowSurfaceView.FakeSurfaceHolder holder(SurfaceView v) {
		return ((ShadowSurfaceView) Shadow.extract(v)).getFakeSurfaceHolder();
	}

	/** the phone lies still: orientation, accelerometer and magnetic field five times a second */
	private void sensors() {
		long now = System.currentTimeMillis();
		// At 200 ms apart the sensors fire five times a second.
		if (now - lastSensor < 200) {
			return;
		}
		lastSensor = now;
		SensorManager sm = (SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
		float[][] values = { { 90f, -10f, 2f }, { 0.1f, 9.7f, 0.8f }, { 20f, -5f, -40f } };
		int[] types = { Sensor.TYPE_ORIENTATION, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD };
		for (int i = 0; i < types.length; i++) {
			Sensor sensor = sm.getDefaultSensor(types[i]);
			shadowOf(sm).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values[i])
							.setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
		}
	}

	// ---------------------------------------------------------------- a user's input

	/** the windows, the top one first */
	public List<View> windows() {
		List<View> roots = new ArrayList<View>();
		try {
			// mViews lists windows in the order they were added; reversing it puts the newest, top
			// one first.
			Field f = WindowManagerGlobal.class.getDeclaredField("mViews");
			f.setAccessible(true);
			for (Object v : new ArrayList<Object>((List<?>) f.get(WindowManagerGlobal.getInstance()))) {
				if (((View) v).isShown()) {
					roots.add((View) v);
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		Collections.reverse(roots);
		return roots;
	}

	public View top() {
		return windows().get(0);
	}

	/** a finger down and up at a point of the screen, delivered to the top window */
	public void tap(float x, float y) {
		View root = top();
		long t = SystemClock.uptimeMillis();
		// Down and up share the down time t, with an 80 ms hold between them.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		idle(80);
		root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle(100);
	}

	/** a quick swipe from one point to another */
	public void fling(float x1, float y1, float x2, float y2) {
		View root = top();
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		for (int i = 1; i <= 5; i++) {
			// The moves are 10 ms apart on the game's clock, not in real time, so the swipe is
			// fast. For example, 400 → 100 covers 300 px in 50 ms, or 6000 px/s.
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2, 0));
		idle(100);
	}

	/** the shown view of that id name (the game's, else Android's: button1 of a dialog), in the top-most window that has one */
	public View find(String idName) {
		// 0 means the name is not an id of the game.
		int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
		if (id == 0) {
			id = app.getResources().getIdentifier(idName, "id", "android");
		}
		for (View root : windows()) {
			View v = root.findViewById(id);
			if (v != null && v.isShown()) {
				return v;
			}
		}
		throw new AssertionError("no shown view " + idName);
	}

	public void click(String idName) {
		View v = find(idName);
		v.requestFocus();
		// a text field answers by taking the focus, a check box by toggling
		if (!v.performClick() && !v.isFocused() && !(v instanceof android.widget.Checkable)) {
			throw new AssertionError(idName + " does not answer a click");
		}
		idle(100);
	}

	/** a tap on an item of a list, grid or gallery */
	public void item(String idName, int position) {
		AdapterView<?> list = (AdapterView<?>) find(idName);
		// Only items on screen have a child view, so the position is taken relative to the first
		// visible item.
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(child, position, list.getItemIdAtPosition(position));
		idle(100);
	}

	/** typing into the focused field of the top window */
	public void type(String text) {
		View focused = top().findFocus();
		if (!(focused instanceof TextView)) {
			throw new AssertionError("no focused field");
		}
		((TextView) focused).append(text);
		idle(100);
	}

	public void back() {
		key(KeyEvent.KEYCODE_BACK);
	}

	private void key(int code) {
		View root = top();
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle(100);
	}

	/** the Menu key, then the options menu's item of that title (the game opens it on the main menu only) */
	public void menu(String title) {
		// A true result means the game consumed Menu, so no options menu opens.
		if (app.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))) {
			throw new AssertionError("no options menu here");
		}
		RoboMenu menu = new RoboMenu(app);
		app.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equalsIgnoreCase(title)) {
				app.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
				idle(100);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	// ---------------------------------------------------------------- what the user sees

	public int screenWidth() {
		return app.getResources().getDisplayMetrics().widthPixels;
	}

	public int screenHeight() {
		return app.getResources().getDisplayMetrics().heightPixels;
	}

	/** the screen: the 3-D scene (black), the game's canvas, the Android views and the dialogs over them */
	public Bitmap screenshot() {
		int w = screenWidth(), h = screenHeight();
		Bitmap screen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(screen);
		c.drawColor(Color.BLACK);
		GameView gv = app.GV;
		if (gv != null && gv.isShown() && gv._uicontainer != null) {
			Bitmap layer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			gv.printScren(layer);
			c.drawBitmap(layer, 0, 0, null);
		}
		List<View> windows = windows();
		// Draws bottom first, so dialogs end up over the game.
		Collections.reverse(windows);
		for (View root : windows) {
			// The activity's window is drawn from RV's children. Other windows are centred on the
			// screen.
			if (root == app.getWindow().getDecorView()) {
				drawViews(c, app.RV);
			} else {
				c.save();
				c.translate((w - root.getWidth()) / 2f, (h - root.getHeight()) / 2f);
				root.draw(c);
				c.restore();
			}
		}
		return screen;
	}

	/** the views of a layout, without the surface views (their holes would erase the canvas) */
	private static void drawViews(Canvas c, ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof SurfaceView || v.getVisibility() != View.VISIBLE) {
				continue;
			}
			c.save();
			c.translate(v.getLeft(), v.getTop());
			v.draw(c);
			c.restore();
		}
	}

	public void screenshot(File png) throws IOException {
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			screenshot().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** the log lines since the last call */
	public List<String> log() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			lines.add(item.tag + ": " + item.msg + (item.throwable != null ? " " + item.throwable : ""));
		}
		// Cleared so the next call returns only newer lines.
		ShadowLog.clear();
		return lines;
	}
}
