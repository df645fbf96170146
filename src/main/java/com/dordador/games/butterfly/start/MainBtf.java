/*
 * Hosts the game in one Activity. It keeps a static singleton, a root FrameLayout RV that the
 * screen views are added to and removed from, and a Handler that moves work from native callbacks
 * and worker threads onto the main thread. Start-up runs in stages: onCreate places RV and GV,
 * then a MSG_INITVIEW message leads to init on a worker thread (folders, database copy from the
 * asset pak, device token), and finally initUI runs back on the handler (location updates, screen
 * views, resource managers, the GL view). Screen switches go through MSG_CHANGE_VIEW to
 * changeView, which keeps curView, gameState and the native scene in step. sendBtfId fills
 * playCache for a round, and catched moves caught entries into caughtCache.
 */
package com.dordador.games.butterfly.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Browser;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dordador.games.butterfly.Sensor.MAOSensor;
import com.dordador.games.butterfly.data.BtfBean;
import com.dordador.games.butterfly.data.TBLbtfBasicInfo;
import com.dordador.games.butterfly.data.TBLuser;
import com.dordador.games.butterfly.data.UserStatus;
import com.dordador.games.butterfly.en.R;
import com.dordador.games.butterfly.game.BtfCache;
import com.dordador.games.butterfly.game.CamBg;
import com.dordador.games.butterfly.game.CollectionView;
import com.dordador.games.butterfly.game.ExitView;
import com.dordador.games.butterfly.game.GameBook;
import com.dordador.games.butterfly.game.GameCard;
import com.dordador.games.butterfly.game.GameDes;
import com.dordador.games.butterfly.game.GameMenu;
import com.dordador.games.butterfly.game.GameView;
import com.dordador.games.butterfly.game.Login;
import com.dordador.games.butterfly.game.PhotoView;
import com.dordador.games.butterfly.game.PreLogin;
import com.dordador.games.butterfly.game.Regist;
import com.dordador.games.butterfly.game.SearchView;
import com.dordador.games.butterfly.game.Spread;
import com.dordador.games.butterfly.network.DownView;
import com.dordador.games.butterfly.network.MicroBlogSina;
import com.dordador.games.butterfly.network.NetFunctions;
import com.dordador.games.butterfly.tool.LogHelper;
import com.dordador.games.butterfly.tool.PhoneInfo;
import com.dordador.games.butterfly.tool.Utils;
import com.dordador.games.butterfly.tool.XResMgr;
import com.dordador.games.butterfly.tool.XResReader;

import dalvik.system.VMRuntime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainBtf extends Activity {
	/**
	 * Scene number last passed in by nativeShow3D. On the playing screen, show3D starts a new
	 * round only when this equals 1; on other screens it forwards the number to the current UI.
	 */
	public static int nativeScence = 0;

	public Browser BV;

	public View bv;

	public View FV;

	public View OV;

	public CollectionView collection;

	public FrameLayout collectionRoot;

	public Spread SV;

	public View sv;

	public ExitView mainExit;

	public Login login;

	public FrameLayout loginRoot;

	public Regist regist;

	public FrameLayout registRoot;

	public SearchView search;

	public PhotoView photoView;

	public PreLogin mainPreLogin;

	/**
	 * pressClockPre holds the time of the previous key press for pressClock. pressLock stays set
	 * while onKeyDown handles a key, so a press that arrives during handling is dropped.
	 */
	private boolean pressLock;
	private long pressClockPre;

	public int curState = 0;

	/**
	 * Last status passed to nativeActivityStatus or reset on the way back to the menu; this class
	 * only ever stores 0 or 2 here.
	 */
	public int curStateGL = -1;

	public boolean curOriAuto = false;

	/**
	 * Singleton set in onCreate. The static callbacks and the other screens reach the activity
	 * through it or through getInstance, so none of them may run before onCreate.
	 */
	private static MainBtf mainBtf = null;


	/**
	 * A single custom toast, built in initViews and reused by every MSG_MESSAGE.
	 * MSG_HIDE_SEARCH_TIP cancels it.
	 */
	private TextView tvToast;
	private View toastView;
	private Toast toast;

	public static Resources res = null;

	static long[] pattern = null;

	/**
	 * Fetched from the vibrator system service in init and used by viberate for a 50 ms pulse.
	 */
	public static Vibrator vib = null;

	/**
	 * isVib, isPhoto, isMicroPhoto, isShow3D and isBackAction are raised by the static callbacks
	 * below (vibrator, nativePhoto, nativeShow3D, nativeBackIntAction). This class only ever sets
	 * them to true.
	 */
	public static boolean isVib = false;

	public static boolean isPhoto = false;
	
	public static boolean isShow3D = false;
	
	public static boolean isMicroPhoto = false;

	/**
	 * Raised in onResume once the GL view exists, after recover has restored the current screen.
	 */
	public static boolean isResume = false;

	public static boolean readStar = false;

	public static boolean showCanFling = false;

	/**
	 * Raised by reSendBtf just before it requests a new round.
	 */
	public static boolean isResendBtf = false;

	public static boolean isBtfClear = false;

	public static boolean isFirstRun = true;
	
	public static boolean isBackAction = false;
	
	/**
	 * Latest action and value from nativeBackIntAction. They stay at -1 until the first call, and
	 * processAction forwards whatever pair is stored.
	 */
	public static int action = -1;
	
	public static int value = -1;

	// 被捕捉到的Btf
	public static int caughtBtfID = -1;

	/**
	 * Fallback butterfly ids, kept as strings. init parses them into libtfsID, and sendBtfId picks
	 * one at random for each slot the server leaves empty or fills with -1. Every entry must parse
	 * as an int and exist in the local basic-info table, because sendBtfId looks up each id there.
	 */
	public static String[] liteBtfs = {
		"380",
		"1109",
		"104",
		"440",
		"792",
		"1632",
		"1292",
		"338",
		"1332"
	};

	public static Queue<int[]> bookChange = new LinkedList<int[]>();

	public String getScreen_type() {
		return screen_type;
	}

	public void setScreen_type(String screen_type) {
		this.screen_type = screen_type;
	}

	/**
	 * Shows an error-report dialog on the UI thread; before onCreate has set the singleton it only
	 * prints the stack trace. Rethrowing inside the try lets the catch read the cause, the
	 * messages and every stack frame into msg, after pi.getAll(). The finally adds the buttons and
	 * shows the dialog, and any failure to show it is swallowed. OK passes msg to reportMail.
	 */
	public void XException(final Exception exception) {

		if (mainBtf == null) {
			exception.printStackTrace();
		} else {
			runOnUiThread(new Runnable() {

				public void run() {
					final AlertDialog.Builder builder = new AlertDialog.Builder(
							mainBtf);
					final StringBuilder msg = new StringBuilder();
					try {
						throw exception;
					} catch (final Exception e) {
						msg.append(pi.getAll());
						msg.append("cause:" + e.getCause() + "\n");
						msg.append("localizedMsg:"
								+ e.getLocalizedMessage() + "\n");
						msg.append("message:" + e.getMessage() + "\n");
						builder.setTitle("错误报告");
						StackTraceElement[] stes = e.getStackTrace();
						for (StackTraceElement ste : stes) {
							msg.append(ste.toString() + "\n");
						}
						builder.setMessage("蝶千寻在运行中遇到问题,您是否愿意将错误报告发送给我们,在此我们感谢您对蝶千寻的支持,我们将不断努力做出更好的应用");
					} finally {
						exception.printStackTrace();
						builder.setCancelable(true);
						builder.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int which) {
										dialog.cancel();

									}
								});

						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int which) {
										reportMail("我在使用中遇到如下问题:\n"
												+ msg.toString());
										dialog.cancel();
									}
								});
						AlertDialog alert = builder.create();
						try {
							alert.show();
						} catch (Throwable e) {

						}
					}
				}
			});
		}
	}

	/**
	 * Returns a value in the closed range min..max. For example, getRandom(2, 4) calls nextInt(3),
	 * which gives 0 to 2, then adds 2 to give 2, 3 or 4. max must be at least min, because nextInt
	 * rejects a bound of zero or less.
	 */
	public static int getRandom(final int min, final int max) {
		final Random random = new Random();

		return random.nextInt(max - min + 1) + min;
	}

	private int realOri;

	/**
	 * Orientation of the configuration as read in init. When it is landscape, init swaps the
	 * display width and height to size the canvas.
	 */
	private int startOri;

	/**
	 * Without an SD card, shows a dialog whose only button ends the process. With a card, it posts
	 * MSG_INITVIEW; that handler checks the card again and then calls doInit.
	 */
	public void checkSDCard() {
		if (Utils.isSdCardAvailable() == false) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(mainBtf);
			dialog.setTitle(R.string.kSdcardNotLoaded);
			dialog.setPositiveButton(R.string.kOkay,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							System.exit(0);
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					});
			dialog.show();
		} else {
			MainBtf.getInstance()._handle.obtainMessage(GameDes.MSG_INITVIEW).sendToTarget();
		}
	}

	/**
	 * Posts itself to the UI thread, so it can be called from the worker thread. The dialog offers
	 * exit, which ends the process, or opening the url_butterfly string in a viewer. It reads the
	 * static res, which init sets, so init must have run first.
	 */
	public void remindReInstall() {
		runOnUiThread(new Runnable() {

			public void run() {
				final AlertDialog.Builder dialog = new AlertDialog.Builder(mainBtf);
				dialog.setTitle(R.string.kResourceBroken);
				dialog.setPositiveButton(R.string.remind_exit,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								System.exit(0);
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						});
				dialog.setNegativeButton(R.string.kGetLastestVersion,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int whichButton) {
								final Uri uri = Uri.parse(res.getString(R.string.url_butterfly));
								final Intent i = new Intent(Intent.ACTION_VIEW,
										uri);
								MainBtf.getInstance().startActivity(i);
								dialog.dismiss();
							}
						});
				dialog.show();
			}
		});
	}

	/**
	 * Builds only the welcome screen: it locks portrait, sets the singleton, goes full screen and
	 * puts GV inside the new root RV. requestWindowFeature has to come before setContentView, and
	 * this order keeps that. initLock is set here; while it stays set, every key is swallowed and
	 * a pause ends the process.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setScreenVertical();
		mainBtf = this;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		RV = new FrameLayout(this);
		RV.setKeepScreenOn(true);
		RV.setLayoutParams(GameDes.LP_FP);
		this.setContentView(RV);
		GV = new GameView();
		GV.setId(GameDes.GV_ID);
		GV._isWelcome = true;
		RV.addView(GV, GameDes.LP_FP);
		GV.setKeepScreenOn(true);
		initLock = true;
	}

	/**
	 * Random value from 0 to 3, drawn by reSendBtf; this class only logs it.
	 */
	public int resendlen;
	public boolean initLock = false;
	private boolean isKeyDown;
	public View.OnClickListener exitSure = null;
	public View.OnClickListener exitCancel = null;
	/**
	 * Root content view. Each screen is added with GameDes.LP_FP and later found and removed by
	 * its GameDes id.
	 */
	public FrameLayout RV = null;
	public GameView GV = null;
	public CamBg CV = null;
	public Dialog preLogin = null;

	public Dialog exit = null;

	public Dialog switchNet = null;

	public Dialog updateD = null;

	public View exitView = null;
	public TextView exitWords = null;
	public Button btnExit = null;
	public Button btnCancel = null;
	public MicroBlogSina MV = null;
	public GLSurfaceView GLV = null;

	public GLSurfaceView.Renderer GLV_RENDER = null;
	public Bitmap defBit = null;

	// 状态

	public int gameState = 0;

	public int curView = 0;

	public int preView = 0;

	/**
	 * Copied into GameCard.dataIdx by change2CardView. A CARD_VIEW change sets it from arg2 first.
	 */
	public int curBtfIdx = 900;

	/**
	 * Butterflies offered in the current round, filled by sendBtfId on a worker thread. catched,
	 * on the main thread, stamps a matching entry with the date and moves it to caughtCache. As a
	 * Vector, each single call is synchronized.
	 */
	public Vector<BtfCache> playCache = new Vector<BtfCache>();

	public Vector<BtfCache> caughtCache = new Vector<BtfCache>();

	/**
	 * Integer form of liteBtfs. init clears it before refilling, so running init again does not
	 * duplicate entries.
	 */
	public Vector<Integer> libtfsID = new Vector<Integer>();

	public LocationManager lm = null;

	/**
	 * These two drive the repeating search toast. MSG_SHOW_SEARCH_TIP creates the timer.
	 * MSG_HIDE_SEARCH_TIP and removeCView clear the flag and cancel and drop the timer, and
	 * playBack2Menu clears the flag before sending the hide message.
	 */
	public boolean timerRunning = false;

	public Timer timer = null;

	/**
	 * Raw display pixels as read in init. GameDes.CANVAS_WIDTH and CANVAS_HEIGHT hold the same two
	 * values, swapped when init starts in landscape.
	 */
	public int screenW = 0;

	public int screenH = 0;

	public String screen_type = "";

	public UserStatus userStatus = null;

	public View dv = null;

	public DownView DV = null;

	/**
	 * Reads the singleton under the class lock. It returns null until onCreate has run.
	 */
	public static MainBtf getInstance() {
		synchronized (MainBtf.class) {
			return mainBtf;
		}
	}

	/**
	 * Created in init and read by XException for the report text.
	 */
	public PhoneInfo pi = null;
	
	/**
	 * Runs on the worker thread started by doInit; all view building is left to initUI, which it
	 * posts to the handler at the end. In order, it loads the native library, sizes the canvas,
	 * creates the data folders, deletes stale entries, and then installs the database and device
	 * token.
	 */
	@SuppressWarnings("deprecation")
	public void init() {
		isFirstRun = true;
		pi = new PhoneInfo(this);
		res = mainBtf.getResources();
		
		// A missing library is only reported on stderr. The native methods declared below would
		// then throw UnsatisfiedLinkError when first called.
		try {
			System.loadLibrary("nativeshell");
		} catch (UnsatisfiedLinkError e1) {
			System.err.print("Can<NOT>load lib nativeshell.so,Check the file.");
		}

		DisplayMetrics display = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay()
				.getMetrics(display);
		// Portrait is requested, but the orientation read next comes from the current
		// configuration and may still be landscape. In that case width and height are swapped: a
		// landscape display of 800x480 gives a canvas 480 wide and 800 high.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		startOri = this.getResources().getConfiguration().orientation;
		if (startOri == Configuration.ORIENTATION_LANDSCAPE) {
			GameDes.CANVAS_WIDTH = display.heightPixels;
			GameDes.CANVAS_HEIGHT = display.widthPixels;
		} else {
			GameDes.CANVAS_WIDTH = display.widthPixels;
			GameDes.CANVAS_HEIGHT = display.heightPixels;
		}
		screenW = display.widthPixels;
		screenH = display.heightPixels;
		// The screen type is derived from the canvas size, so it is the same whichever way the
		// device was held at start.
		screen_type = GameDes.getScreenType(GameDes.CANVAS_WIDTH,
				GameDes.CANVAS_HEIGHT);
		// mkdir creates only the last element of each path, and its result is ignored.
		File file = new File(GameDes.XIXUNFOLDER);
		if (!file.exists())
			file.mkdir();
		file = new File(GameDes.BASEFOLDER);
		if (!file.exists())
			file.mkdir();
		file = new File(GameDes.USER_FOLDER);
		if (!file.exists())
			file.mkdir();
		file = new File(GameDes.USER_PHOTO);
		if (!file.exists())
			file.mkdir();
		file = new File(GameDes.SHOW_FOLDER);
		if (!file.exists())
			file.mkdir();
		file = new File(GameDes.RES_PATH);
		if (!file.exists())
			file.mkdir();
		file = new File(GameDes.DOWNLOAD_FOLDER);
		if (!file.exists())
			file.mkdir();
		// 删除旧的临时文件
		File dFile = null;
		// Stale entries under RES_PATH are deleted before assets are unpacked and the database is
		// checked.
		delOutDataFile();
		TBLuser user = new TBLuser();
		user.select();
		try {
			// Timing starts before the assets are unpacked to the SD card, so the logged install
			// cost covers the unpacking and any database copy.
			final long start = System.currentTimeMillis();
			Utils.unpackOnSdCard(this.getAssets());
			user = new TBLuser();
			dFile = getDatabasePath("XButterfly.db");
			// The database is installed when the file is missing or has no marker row with the
			// fixed admin user_id. The marker is written last, so an install cut short before
			// user.insert is repeated on the next start.
			if (!dFile.exists() || null == user.select("user_id","dordador_admin")) {
				// The database is stored inside btfs.pak at the offset given in XResReader's file
				// table. The stream is skipped to that offset, and each chunk of up to 1024 bytes
				// goes through XResReader.makeBuffer before it is written, until read returns no
				// more bytes.
				final InputStream is = this.getAssets().open("btfs.pak");
				XResReader.initData();
				final long offset = XResReader.fileTable[XResReader.tableNames.indexOf("XButterfly.db")]
						.getOffSet();
				is.skip(offset);
				dFile.createNewFile();
				final OutputStream os = new FileOutputStream(dFile);
				try {
					final byte[] buffer = new byte[1024];
					int length = 0;
					while ((length = is.read(buffer)) > 0) {
						XResReader.makeBuffer(buffer, length);
						os.write(buffer, 0, length);
					}
					os.flush();
				} finally {
					os.close();
					is.close();
				}
				HashMap<String,String> installFlag = new HashMap<String,String>();
				installFlag.put("user_id", "dordador_admin");
				// A new random UUID becomes the device token and is stored in the marker row, so
				// later starts read it back instead of creating another.
				deviceVirtualId = UUID.randomUUID().toString();
				installFlag.put("token", deviceVirtualId);
				user.insert(installFlag);
			} else {	
				// On later starts the token comes from the row under key 0. An empty, null or
				// literal "null" token is replaced by a fresh UUID for this run only, because it
				// is not written back.
				Map<Integer,HashMap<String, String>> data = user.select("user_id","dordador_admin");
				deviceVirtualId = data.get(0).get("token");
				if(null == deviceVirtualId || "".equals(deviceVirtualId) || "null".equals(deviceVirtualId)){
					deviceVirtualId = UUID.randomUUID().toString();
				}
			}
			LogHelper.D.d("intall cost:"
					+ (System.currentTimeMillis() - start));
		} catch (final IOException e1) {
			e1.printStackTrace();
		}
		vib = (Vibrator) MainBtf.getInstance().getSystemService(
				VIBRATOR_SERVICE);
		userStatus = new UserStatus();
		libtfsID.clear();
		for (String id : liteBtfs) {
			libtfsID.add(Integer.parseInt(id));
		}
		// initUI is posted so that view creation happens on the handler's main thread, not on this
		// worker thread.
		_handle.post(new Runnable() {

			@Override
			public void run() {
				initUI();
			}
		});
	}

	/**
	 * Device token read or created in init. It stays null if init fails before reaching either
	 * assignment.
	 */
	public String deviceVirtualId = null;
	
	/**
	 * Runs on the main thread, posted from init. It asks for network location updates every 30000
	 * ms with no minimum distance, and the listener only logs positions. It then messages
	 * GameView._gv.gvHandle, builds the screen views, resets the 2D resource managers, adds the GL
	 * view and marks the menu as current.
	 */
	public void initUI() {
		lm = (LocationManager) MainBtf.getInstance()
				.getSystemService(Context.LOCATION_SERVICE);
		lm.getProvider(LocationManager.NETWORK_PROVIDER);
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 0f,
				new LocationListener() {

					@Override
					public void onStatusChanged(String provider, int status,
							Bundle extras) {

					}

					@Override
					public void onProviderEnabled(String provider) {

					}

					@Override
					public void onProviderDisabled(String provider) {

					}

					@Override
					public void onLocationChanged(Location location) {
						if (location != null) {
							LogHelper.D.d("Location changed : Lat: "
									+ location.getLatitude() + " Lng: "
									+ location.getLongitude());
						}
					}
				});
		GameView._gv.gvHandle.obtainMessage(GameDes.MSG_INITVIEW).sendToTarget();
		initViews();
		// 游戏用的一些资源初始化
		initRes();
		addGLView();
		setCurViewID(GameDes.GS_MENU);
	}
	/**
	 * Moves the slow start-up in init off the main thread, after clearing isKeyDown.
	 */
	public void doInit() {
		isKeyDown = false;
		new Thread(new Runnable() {
			public void run() {
				init();
			}
		}).start();
	}

	/**
	 * XResReader.pakPath is set before XResReader.init. The resource managers of CollectionView
	 * and SearchView are then replaced, and any existing one is destroyed first, so calling this
	 * again does not leave the old managers alive.
	 */
	public void initRes() {
		XResReader.pakPath = GameDes.PAK_PATH;
		XResReader.init();
		// collectionview
		if (CollectionView.sf.resMgr != null) {
			CollectionView.sf.resMgr.destroy();
		}
		CollectionView.sf.resMgr = new XResMgr();
		// search view
		if (SearchView.sf.resMgr != null) {
			SearchView.sf.resMgr.destroy();
		}
		SearchView.sf.resMgr = new XResMgr();
	}

	/**
	 * preView keeps the screen that was current before the change. gameState is not touched;
	 * callers set it separately.
	 */
	public void setCurViewID(final int id) {
		preView = curView;
		curView = id;
		LogHelper.D.d("curView:" + id);
	}

	/**
	 * Removes a fixed set of entries under RES_PATH: the ui folder, three resolution folders and
	 * three cfg files.
	 */
	public void delOutDataFile() {
		Utils.delFile(GameDes.RES_PATH + "ui");
		Utils.delFile(GameDes.RES_PATH + "320x480");
		Utils.delFile(GameDes.RES_PATH + "480x800");
		Utils.delFile(GameDes.RES_PATH + "640x960");
		Utils.delFile(GameDes.RES_PATH + "cfg1.dat");
		Utils.delFile(GameDes.RES_PATH + "cfg2.dat");
		Utils.delFile(GameDes.RES_PATH + "cfg3.dat");
	}

	/**
	 * 由Native调用，进入图片分享界面
	 */
	public static void nativePhotoShare() {
		// Portrait is requested first, then native action 5 with 0. The photo screen is then added
		// through the handler, so its view work runs on the main thread.
		MainBtf.getInstance().setScreenVertical();
		MainBtf.getInstance().nativeSendIntAction(5, 0);
		MainBtf.getInstance()._handle.obtainMessage(GameDes.MSG_CHANGE_VIEW,
				GameDes.ADD_PHOTO_VIEW, 0, null).sendToTarget();
	}

	/**
	 * Calls change2CardView directly on the calling thread. nativeGo2Card, by contrast, posts a
	 * change to the collection view.
	 */
	public static void nativeCardView() {
		MainBtf.getInstance().change2CardView();
	}

	/**
	 * Only stores the scene number and raises isShow3D. The focus lookup is used for logging
	 * alone.
	 */
	public static void nativeShow3D(int scence) {
		View v = MainBtf.getInstance().getCurrentFocus(); 
		if(v == null){
			LogHelper.D.d("no foucs view ");
		}
		Log.d("native", "nativeShow3D called");
		nativeScence = scence;
		isShow3D = true;
	}

	/**
	 * Records the id of the butterfly that native code reports as caught and raises isVib. The
	 * vibration itself happens in viberate.
	 */
	public static void vibrator(final int id) {
		caughtBtfID = id;
		isVib = true;
	}

	/**
	 * Vibrates for 50 ms, then posts MSG_CAUGHT; the handler runs catched on the main thread to
	 * move caughtBtfID's entry out of playCache. Any exception, including vib still being null, is
	 * printed, and the caught message is then not sent.
	 */
	public static void viberate() {
		try {
			vib.vibrate(50);
			informCaught();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Raises isMicroPhoto when GV is in game state 105. Otherwise it raises isPhoto, but only
	 * while the playing screen is current; in all other cases the call does nothing.
	 */
	public static void nativePhoto() {
		if (MainBtf.getInstance().GV.get_gameState() == 105) {
			isMicroPhoto = true;
		} else if (MainBtf.getInstance().curView == GameDes.GS_PLAYING) {
			isPhoto = true;
		}
	}

	/**
	 * Starts a new round only when playCache is empty, that is, when every offered butterfly has
	 * been caught. Otherwise it logs and returns.
	 */
	public void reSendBtf() {
		if (playCache.size() != 0) {
			LogHelper.D.d("resturn;");
		} else {
			resendlen = getRandom(0, 3);
			isResendBtf = true;
			LogHelper.D.d("len" + resendlen);
			sendBtfId();
		}
	}

	/**
	 * Builds a round of 2 to 4 butterflies. It asks userStatus.nf.getBtf for that many and reads
	 * template_id and code pairs from the JSON array. Slots left empty or set to -1 are filled
	 * with random liteBtfs ids whose code is "null". Each slot becomes a BtfCache in playCache,
	 * carrying names from the local table and the short city name. The search toast is shown while
	 * this runs, and the ids are then sent to native code.
	 */
	public void sendBtfId() {
		if (GameDes.GS_PLAYING == mainBtf.gameState) {
		}
		_handle.sendEmptyMessage(GameDes.MSG_SHOW_SEARCH_TIP);
		// For example, with len 3 and a reply holding one object, slot 0 uses the server pair and
		// slots 1 and 2 get random fallback ids.
		int len = getRandom(2, 4);
		BasicNameValuePair[] btfs = new BasicNameValuePair[len];
		int[] data = new int[len];
		int liteLen = liteBtfs.length;
		int random = 0;
		BasicNameValuePair btf = null;
		String id = "";
		JSONObject jo = null;
		int index = 0;
		int jaIdx = 0;
		String id_key = null;
		int btfID = -1;
		String sBtfs = null;
		BtfCache cache = null;
		String suffix = "";
		TBLbtfBasicInfo info = new TBLbtfBasicInfo();
		BtfBean bean = null;
		// Both caches are emptied first, so a round never mixes with the entries caught in the
		// previous one.
		playCache.clear();
		caughtCache.clear();
		suffix = "?num=" + len;
		// lite=1 is sent when either resource file is missing. With len 3 and both files present,
		// the suffix is ?num=3&lite=0.
		if (!resCheck()) {
			suffix += ("&lite=1");
		} else {
			suffix += ("&lite=0");
		}
		sBtfs = MainBtf.getInstance().userStatus.nf.getBtf(suffix);
		String area = NetFunctions.getShortCityName();
		if (sBtfs != null) {
			try {
				JSONArray ja = new JSONArray(sBtfs);
				String jas = null;
				int jlen = ja.length();
				LogHelper.D.d("ja len:" + len);
				if (jlen > 0) {
					for (jaIdx = 0; jaIdx < jlen; jaIdx++) {
						jas = ja.getString(jaIdx);
						LogHelper.D.d("ja " + jas);
						jo = ja.getJSONObject(jaIdx);
						id = jo.get("template_id").toString();
						id_key = jo.get("code").toString();
						btfs[jaIdx] = new BasicNameValuePair(id, id_key);
					}
				}
			} catch (final JSONException e) {
				e.printStackTrace();
			}
		}
		// 没有从网络得到的值用本地的Btf补上
		for (index = 0; index < len; index++) {
			btf = btfs[index];
			// A missing slot or a server id of -1 takes a fallback. getRandom(0, liteLen - 1)
			// covers every index, 0 to 8 for the nine entries.
			if (btf == null || "-1".equals(btf.getName())) {
				LogHelper.D.d("res");
				random = getRandom(0, liteLen - 1);
				btf = new BasicNameValuePair(liteBtfs[random], "null");
			}
			btfID = Integer.parseInt(btf.getName());
			// Any other negative id ends the loop, so the remaining slots of data stay 0.
			if (btfID < 0) {
				break;
			} else {
				LogHelper.D.d("name:" + btf.getName() + "value:"
						+ btf.getValue());
				cache = new BtfCache.Builder().id(btf.getName())
						.id_key(btf.getValue()).loc(GameDes.getLoc())
						.build();
				LogHelper.D.d();
				bean = info.getByID(btfID);
				cache.ename = bean.latin_name;
				cache.name = bean.name;
				cache.caughtArea = area;
				MainBtf.getInstance().playCache.add(cache);
				data[index] = Integer.parseInt(btf.getName());
			}
		}
		// The last parsed id decides the outcome. If the loop stopped on a negative id, draw3DFlag
		// on CV is cleared and nothing is sent. Otherwise data goes to native code with its full
		// length len.
		if (btfID > 0) {
			CV.draw3DFlag = true;
			nativeSendIntArray(GameDes.INT_ARRAY_ACTION_PLAY_ID, data.length, data);
		} else {
			CV.draw3DFlag = false;
		}
		_handle.sendEmptyMessage(GameDes.MSG_HIDE_SEARCH_TIP);
	}

	public static void nativeGo2Card() {
		cardView();
	}

	/**
	 * Stores the pair and raises isBackAction. processAction later hands the stored pair to the
	 * current UI of GV.
	 */
	public static void nativeBackIntAction(int action, int value) {
		isBackAction = true;
		Log.d("action","action:"+action+"value:"+value);
		MainBtf.action = action; 
		MainBtf.value = value;
	}
	
	/**
	 * 功能给Native提供在主线程上执行任务的接口
	 */
	public static void runOnMainLoop(Runnable r) {
		mainBtf._handle.post(r);
	}

	/**
	 * Posts MSG_MIRCO_PHOTO, so MV.preShow runs on the main thread.
	 */
	public static void microBlogPhoto() {
		MainBtf.getInstance()._handle.sendEmptyMessage(GameDes.MSG_MIRCO_PHOTO);
	}
	
	/**
	 * Forwards the stored action and value to the current UI of GV. It needs GV's UI container to
	 * exist.
	 */
	public static void processAction(){
		Log.d("action","action:"+action+"value:"+value);
		MainBtf.getInstance().GV._uicontainer.getCurrentUI().nativeBackIntAction(action,value);
	}
	
	/**
	 * Marks the collection as opened from play, so that collectionBackprocess resumes play on back
	 * instead of returning to the menu. It then posts a change to the collection view.
	 */
	public static void cardView(){
		MainBtf.getInstance().setScreenVertical();
		CollectionView.sf.preState = GameDes.GS_PLAYING;
		MainBtf.getInstance()._handle.obtainMessage(
				GameDes.MSG_CHANGE_VIEW, GameDes.ADD_COLLECTION_VIEW,
				0, null).sendToTarget();
	}

	public static void informCaught() {
		MainBtf.getInstance()._handle.obtainMessage(GameDes.MSG_CAUGHT)
				.sendToTarget();
	}

	/**
	 * Only posts MSG_CAM_TAKEPHOTO; the handler calls CV.takePhoto(null) later on the main thread.
	 * The logged time therefore covers only the posting.
	 */
	public static void takePhoto() {
		 long start = System.currentTimeMillis();
		try {
			LogHelper.D.d("called photo !");
			MainBtf.getInstance()._handle.sendEmptyMessage(GameDes.MSG_CAM_TAKEPHOTO);
		} catch (final Exception e) {
			Log.d("see", "err");
			e.printStackTrace();
		}
		long end = System.currentTimeMillis() - start;
		Log.d("see", "use:" + end);
	}

	/**
	 * Compares caughtBtfID, as a string, with the ids in playCache. The first match gets the
	 * current date, formatted as yyyy.MM.dd followed by the kHourPost string, and moves to
	 * caughtCache. The loop breaks right after the removal, so no entry is skipped; if nothing
	 * matches, both caches stay unchanged.
	 */
	public void catched() {
		try {
			String id = caughtBtfID + "";
			if (playCache.size() > 0) {
				if (playCache.firstElement() != null) {
					for (int i = 0; i < playCache.size(); i++) {
						LogHelper.D
								.d("id:" + id + "pid:" + playCache.get(i).id);
						if (id.equals(playCache.get(i).id)) {
							final String formatStr = "yyyy.MM.dd" + getString(R.string.kHourPost);
							final SimpleDateFormat sDateFormat = new SimpleDateFormat(
									formatStr);
							final String date = sDateFormat
									.format(new Date());
							playCache.get(i).caughtDate = date;
							caughtCache.add(playCache.remove(i));
							break;
						}
					}
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows kCatchFinish only once every butterfly of the round has left playCache.
	 */
	public void showClearToast() {
		if (playCache.size() == 0) {
			msg(this.getString(R.string.kCatchFinish));
		}
	}

	public void fakeData() {
	}

	/**
	 * On the playing screen, scene 1 starts a new round through MSG_SEND_BTF_ID, and any other
	 * scene is ignored. On other screens the scene goes to the current UI of GV, if GV and its UI
	 * container exist.
	 */
	public void show3D() {
		LogHelper.D.d("mainbtf show3D");
		if (curView == GameDes.GS_PLAYING) {
			if(nativeScence == 1){
				MainBtf.getInstance()._handle.obtainMessage(GameDes.MSG_SEND_BTF_ID).sendToTarget();
			}
		}else{
			if(GV != null && GV._uicontainer != null){
				LogHelper.D.d(" notify GV -------------");
				GV._uicontainer.getCurrentUI().show3D(nativeScence);
			}
		}
	}

	// handle of mainBtf
	public Handler _handle = new Handler() {

		// Runs on the main thread. The Handler is created in a field initializer with no Looper
		// argument, so it binds to the thread that constructs the activity.
		@Override
		public void handleMessage(Message msg) {

			int id, arg;
			Object obj;
			switch (msg.what) {
			case GameDes.MSG_CAM_TAKEPHOTO:
				CV.takePhoto(null);
				break;
			// Stops the camera and detaches CV through removeCView, which also stops the
			// search-tip timer.
			case GameDes.MSG_CAM_STOP:
				if (CV != null) {
					CV.stopCam();
					removeCView();
				}
				break;
			case GameDes.MSG_CAM_START:
				LogHelper.D.d();
				if (CV != null) {
					LogHelper.D.d();
					CV.startCam(CV.holder);
				}
				break;
			case GameDes.MSG_CAUGHT:
				catched();
				break;
			// arg1 chooses the screen in changeView and arg2 is passed along with it; for
			// CARD_VIEW, arg2 becomes curBtfIdx.
			case GameDes.MSG_CHANGE_VIEW:
				msg.getData().getInt("id");
				obj = msg.obj;
				id = msg.arg1;
				arg = msg.arg2;
				changeView(id, arg, obj);
				break;
			// Shows the text in the shared toast. Gravity is reset each time to horizontal centre
			// with a vertical offset of 600.
			case GameDes.MSG_MESSAGE:
				String content = (String) msg.obj;
				toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 600);
				tvToast.setText(content);
				toast.show();
				break;
			// sendBtfId makes its request on a new thread. The show and hide search-tip messages
			// it sends come back to this handler.
			case GameDes.MSG_SEND_BTF_ID:
				LogHelper.D.d();
				new Thread(new Runnable() {

					@Override
					public void run() {
						MainBtf.this.sendBtfId();
					}
				}).start();
				break;
			case GameDes.MSG_MIRCO_PHOTO:
				MainBtf.getInstance().MV.preShow();
				break;
			// Starts a timer that repeats the remind_catch_search toast every 2000 ms, the first
			// after 1 ms. Each run checks timerRunning, so clearing the flag silences the timer
			// even before it is cancelled.
			case GameDes.MSG_SHOW_SEARCH_TIP:
				MainBtf.mainBtf.timerRunning = true;
				MainBtf.this.timer = new Timer();
				MainBtf.this.timer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						if (MainBtf.mainBtf.timerRunning) {
							MainBtf.mainBtf.msg(MainBtf.mainBtf.getText(
									R.string.remind_catch_search).toString());
						}
					}
				}, 1, 2000);
				break;
			// Cancels the toast and, if a timer exists, cancels it and drops it. A cancelled Timer
			// cannot take new tasks, so the next show needs a fresh one.
			case GameDes.MSG_HIDE_SEARCH_TIP:
				toast.cancel();
				if (MainBtf.mainBtf.timer != null) {
					MainBtf.mainBtf.timerRunning = false;
					MainBtf.mainBtf.timer.cancel();
					MainBtf.mainBtf.timer = null;
				}
				break;
			// Checks the SD card again; without one, checkSDCard shows the exit dialog instead of
			// starting init.
			case GameDes.MSG_INITVIEW:
				if (Utils.isSdCardAvailable()) {
					MainBtf.this.doInit();
				} else {
					MainBtf.this.checkSDCard();
				}
				break;
			case GameDes.MSG_EXIT:
				MainBtf.this.preExit();
				break;
			default:
				break;
			}
		}
	};

	private void setCurScreenOri(int ori) {
		this.setRequestedOrientation(ori);
	}

	public void setScreenVertical() {
		setCurScreenOri(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public void setScreenHorizonal() {
		setCurScreenOri(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	/**
	 * Removes and re-adds GV so that it becomes the last child of RV. It then shows GV, sets it
	 * running and raises it with bringToFront and setZOrderOnTop(true).
	 */
	public void addGView() {
		LogHelper.D.d("add GV");
		RV.removeView(GV);
		RV.addView(GV, GameDes.LP_FP);
		View v = RV.findViewById(GameDes.GV_ID);
		if (v == null) {
			LogHelper.D.d("gv null");
		}
		GV._isWelcome = true;
		GV.setVisibility(View.VISIBLE);
		GV.set_Running(true);
		GV.bringToFront();
		GV.setZOrderOnTop(true);
	}

	/**
	 * Hides and stops GV without detaching it, and releases the menu's sound sensor. addGView
	 * reverses the first two steps.
	 */
	public void removeGView() {
		GV.setVisibility(View.INVISIBLE);
		GV.set_Running(false);
		GameMenu.sf.releaseSoundSendor();
	}

	/**
	 * Creates a new GL view on every call. mKeyEvent and mScreenChanged are inner-class objects
	 * bound to that view, so they are replaced along with it. Id 407 is the id onPause looks up to
	 * detach the view.
	 */
	public void initGL() {
		VMRuntime.getRuntime().setTargetHeapUtilization(0.75f);
		mGLView = new IrrlichtGLView(this);
		mGLView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		mGLView.setKeepScreenOn(true);
		mKeyEvent = mGLView.new X3DKeyEvent();
		mScreenChanged = mGLView.new SScreenChanged();
		mGLView.setId(407);
	}

	private IrrlichtGLView.X3DKeyEvent mKeyEvent;

	private IrrlichtGLView.SScreenChanged mScreenChanged;

	public IrrlichtGLView mGLView;

	/**
	 * Creates and attaches the GL view only when none exists yet; later calls only set rendering,
	 * which onConfigurationChanged checks.
	 */
	public void addGLView() {
		if (mGLView == null) {
			initGL();
			LogHelper.D.d();
			RV.addView(mGLView, GameDes.LP_FP);
		}
		rendering = true;
	}

	/**
	 * Leaves the GL view attached. It clears rendering and sends NSIA_DRAW_NOTHING with 1 to
	 * native code.
	 */
	public void removeGLView() {
		rendering = false;
		mainBtf.nativeSendIntAction(GameDes.NSIA_DRAW_NOTHING, 1);
	}

	public void addBrowserView() {
		removeCView();
		MainBtf.getInstance().setCurViewID(GameDes.GS_BROWSER);
		bv.bringToFront();
		bv.setVisibility(View.VISIBLE);
		removeGLView();
		removeGView();
	}

	/**
	 * Runs on the UI thread. The check for leaving the playing screen reads curView, so it happens
	 * before curView changes; in that case native status 9 is sent and the GL view is set
	 * vertical. The collection then takes the GS_BROWSER id, which onKeyDown and recover use to
	 * handle it.
	 */
	public void addCollectionView() {
		mainBtf.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				MainBtf.this.removeCView();
				MainBtf.getInstance().nativeSendIntAction(5, 0);
				if (MainBtf.getInstance().curView == GameDes.GS_PLAYING) {
					mainBtf.nativeActivityStatus(9);
					mainBtf.mGLView.setVertical();
				}
				MainBtf.getInstance().setCurViewID(GameDes.GS_BROWSER);
				RV.addView(collectionRoot);
				collection.show();
				GameMenu.sf.backPic.set_is_show(true);
				MainBtf.this.removeGView();
				MainBtf.this.removeGLView();
			}
		});
	}

	/**
	 * Hides the collection, sets stop on its running task if there is one, and detaches the view
	 * found by COLLECTION_ID.
	 */
	public void removeCollectionView() {
		collection.hide();
		if (collection.task != null) {
			collection.task.stop = true;
		}
		RV.removeView(RV.findViewById(GameDes.COLLECTION_ID));
	}

	/**
	 * Follows the same steps as addCollectionView, but marks GS_PHOTO and attaches photoView.fl.
	 */
	public void addPhotoView() {
		mainBtf.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				MainBtf.this.removeCView();
				MainBtf.getInstance().nativeSendIntAction(5, 0);
				if (MainBtf.getInstance().curView == GameDes.GS_PLAYING) {
					mainBtf.nativeActivityStatus(9);
					mainBtf.mGLView.setVertical();
				}
				MainBtf.getInstance().setCurViewID(GameDes.GS_PHOTO);
				RV.addView(photoView.fl);
				photoView.show();
				GameMenu.sf.backPic.set_is_show(true);
				MainBtf.this.removeGView();
				MainBtf.this.removeGLView();
			}
		});
	}

	public void removePhotoView() {
		photoView.hide();
		if (collection.task != null) {
			collection.task.stop = true;
		}
		RV.removeView(RV.findViewById(GameDes.PHOTO_ID));
	}

	/**
	 * Calls removeSearchView first, so a repeated call does not attach search.fl twice.
	 */
	public void addSearchView() {
		removeSearchView();
		search.show();
		RV.addView(search.fl);
	}

	public void removeSearchView() {
		search.hide();
		RV.removeView(RV.findViewById(GameDes.SEARCH_ID));
	}

	/**
	 * Unlike the collection and photo screens, it neither removes CV nor changes the GL status for
	 * play. It marks GS_SPREAD, attaches sv, brings it forward, and hides GV and the GL layer.
	 */
	public void addSpreadView() {
		mainBtf.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				MainBtf.getInstance().nativeSendIntAction(5, 0);
				MainBtf.getInstance().setCurViewID(
						GameDes.GS_SPREAD);
				RV.addView(sv);
				Spread.sf.show();
				sv.bringToFront();
				sv.setVisibility(View.VISIBLE);
				GameMenu.sf.backPic.set_is_show(true);
				MainBtf.this.removeGView();
				MainBtf.this.removeGLView();
			}
		});
	}

	public void removeSpreadView() {
		sv.setVisibility(View.INVISIBLE);
		RV.removeView(RV.findViewById(GameDes.SV_ID));
	}
	
	/**
	 * Uses the literal view id 401, which onKeyDown also tests to send the back key to
	 * DownloadBack2Menu. dv is made visible and brought forward in place.
	 */
	public void addDownloadView(){
		getInstance().setCurViewID(401);
		dv.bringToFront();
		dv.setVisibility(View.VISIBLE);
		DV.show();
		removeGLView();
		removeGView();
	}
	
	public void removeDownloadView(){
		dv.setVisibility(View.INVISIBLE);
		DV.hide();
	}

	/**
	 * Enters play. The GS_PLAYING id is set on the activity and on GV, any CV already attached is
	 * removed by id so it is not added twice, GV is hidden, and gameState follows last.
	 */
	public void addCView() {
		getInstance().setCurViewID(GameDes.GS_PLAYING);
		GV.changeState(GameDes.GS_PLAYING);
		RV.removeView(RV.findViewById(GameDes.CV_ID));
		RV.addView(CV, GameDes.LP_FP);
		GameMenu.sf.releaseSoundSendor();
		removeGView();
		mainBtf.gameState = GameDes.GS_PLAYING;
	}

	/**
	 * Releases GL focus, detaches CV and stops the search-tip timer. It dereferences mGLView, so
	 * addGLView must have run before.
	 */
	public void removeCView() {
		getInstance().mGLView.releaseFocus();
		RV.removeView(RV.findViewById(GameDes.CV_ID));
		// 停止提示
		mainBtf.timerRunning = false;
		if (mainBtf.timer != null) {
			mainBtf.timer.cancel();
			mainBtf.timer = null;
		}
	}

	public void setGameView() {
		addGView();
	}

	/**
	 * Builds a new GV that starts hidden and stopped, unlike the GV from onCreate, which starts on
	 * the welcome screen.
	 */
	public void initGV() {
		GV = new GameView();
		GV.setId(GameDes.GV_ID);
		GV.setKeepScreenOn(true);
		RV.addView(GV, GameDes.LP_FP);
		GV.set_Running(false);
		GV.setVisibility(View.INVISIBLE);
	}

	/**
	 * Acts only when GV exists and is stopped, so calling it again while the card screen runs does
	 * nothing. It restarts GV and the GL view and passes curBtfIdx to GameCard. If GV is in state
	 * 105, the GL view is switched to card status 2 on the UI thread. The card state is then
	 * written to GV, gameState and curView, and the collection is removed.
	 */
	public void change2CardView() {
		LogHelper.D.d();
		if (GV != null && !GV.is_Running()) {
			addGView();
			addGLView();
			GameCard.dataIdx = MainBtf.getInstance().curBtfIdx;
			if (GameCard.sf.is_ui_inited()) {
				GameCard.sf.showBtf(1);
			}

			if (GV.get_gameState() == 105)
				if (mainBtf.mGLView != null) {
					LogHelper.D.d("set glv to card status");
					mainBtf.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mainBtf.mGLView.setVertical();
							mainBtf.nativeActivityStatus(2);
							mainBtf.curStateGL = 2;
							mainBtf.nativeSendIntAction(GameDes.NSIA_DRAW_NOTHING, 0);
						}
					});
			}
			GV.changeState(GameDes.GS_CARDING);
			mainBtf.gameState = GameDes.GS_CARDING;
			setCurViewID(GameDes.GS_CARDING);
			removeCollectionView();
		}
	}

	/**
	 * GV and the GL view are restarted first, because change2BookView acts only while GV is
	 * running.
	 */
	public void Download2BookView() {
		LogHelper.D.d();
		addGView();
		addGLView();
		change2BookView();
	}

	public void change2BookView() {
		if (GV != null && GV.is_Running()) {
			GV.changeState(GameDes.GS_BOOK);
			setCurViewID(GameDes.GS_BOOK);
		}
	}

	/**
	 * Creates each screen once and tags it with its GameDes id, which is later used to find it in
	 * RV and remove it. The download and spread views start invisible. The shared toast is built
	 * here, so msg must not be called before initUI has run.
	 */
	public void initViews() {
		mainExit = new ExitView();
		mainPreLogin = new PreLogin();
		// 初始化相机底板
		CV = new CamBg(this);
		CV.setId(GameDes.CV_ID);
		CV.setKeepScreenOn(true);
		MV = new MicroBlogSina(this, this);
		MV.setId(GameDes.MV_ID);
		// 初始化下载布局
		DV = new DownView();
		dv = DV.download_view;
		dv.setKeepScreenOn(true);
		dv.setId(GameDes.DV_ID);
		RV.removeView(RV.findViewById(GameDes.DV_ID));
		dv.setVisibility(View.INVISIBLE);
		// 登录界面
		login = new Login();
		loginRoot = login.fl;
		loginRoot.setId(GameDes.LOGIN_ID);
		loginRoot.setKeepScreenOn(true);
		// 注册界面
		regist = new Regist();
		registRoot = regist.fl;
		registRoot.setId(GameDes.REIGST_ID);
		registRoot.setKeepScreenOn(true);
		// 收藏界面
		collection = new CollectionView();
		collectionRoot = collection.fl;
		collectionRoot.setId(GameDes.COLLECTION_ID);
		collectionRoot.setKeepScreenOn(true);
		// 搜索界面
		search = new SearchView();
		search.fl.setId(GameDes.SEARCH_ID);
		search.fl.setKeepScreenOn(true);
		// 照片展览界面
		photoView = new PhotoView();
		photoView.fl.setId(GameDes.PHOTO_ID);
		photoView.fl.setKeepScreenOn(true);
		SV = new Spread();
		sv = SV.v;
		sv.setKeepScreenOn(true);
		sv.setId(GameDes.SV_ID);
		RV.removeView(RV.findViewById(GameDes.SV_ID));
		sv.setVisibility(View.INVISIBLE);
		toastView = View.inflate(MainBtf.getInstance().getApplicationContext(), R.layout.toast, null);
		tvToast = (TextView) toastView.findViewById(R.id.tv_toast);
		toast = new Toast(mainBtf.getApplicationContext());
		toast.setView(toastView);
		toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 600);
		initExitView();
	}

	/**
	 * Reuses ExitView's shared dialog with new text and new listeners. OK opens the wireless
	 * settings screen by component name, and either button dismisses the dialog. Because the exit,
	 * update and no-network prompts share this one dialog, each caller calls prepare before show.
	 */
	public void showNoNetDialog() {
		View.OnClickListener sure = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent("/");
				ComponentName comp = new ComponentName(
						"com.android.settings",
						"com.android.settings.WirelessSettings");
				mIntent.setComponent(comp);
				mIntent.setAction("android.intent.android.view");
				MainBtf.getInstance().startActivity(mIntent);
				switchNet.dismiss();
			}
		};
		View.OnClickListener cancel = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchNet.dismiss();
			}
		};
		switchNet = ExitView.sf.exit;
		ExitView.sf.prepare(
				mainBtf.getText(R.string.remind_open_net).toString(), sure,
				cancel);
		switchNet.show();
	}

	/**
	 * Runs on the UI thread. OK opens url in a viewer without dismissing the dialog; Cancel
	 * dismisses it.
	 */
	public void showUpDateDialog(final String url) {
		runOnUiThread(new Runnable() {

			public void run() {
				View.OnClickListener sure = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LogHelper.D.d("new verions dl:" + url);
						if (url != null && "".equals(url)) {

						}
						Uri uri = Uri.parse(url);
						Intent i = new Intent(Intent.ACTION_VIEW, uri);
						mainBtf.startActivity(i);
					}
				};
				View.OnClickListener cancel = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						updateD.dismiss();
					}
				};
				updateD = ExitView.sf.exit;
				ExitView.sf.prepare(
						mainBtf.getText(R.string.remind_update_sure).toString(),
						sure, cancel);
				updateD.show();
			}
		});
	}

	/**
	 * Handles MSG_CHANGE_VIEW on the main thread and ignores unknown ids. MICROBLOG_VIEW replaces
	 * the whole content view with MV.si, so RV stops being shown after that.
	 */
	public void changeView(int viewId, int arg, final Object obj) {
		switch (viewId) {
		case GameDes.GAME_VIEW:
			// 切换到游戏
			setGameView();
			break;
		case GameDes.DOWNLOAD_VIEW:
			MainBtf.getInstance().nativeSendIntAction(5, 0);
			addDownloadView();
			break;
		case GameDes.MICROBLOG_VIEW:
			MV.preShow();
			setContentView(MV.si);
			break;
		case GameDes.PLAY_VIEW:
			setCurViewID(GameDes.GS_PLAYING);
			addCView();
			break;
		case GameDes.ADD_GLV_VIEW:
			addGLView();
			break;
		case GameDes.CARD_VIEW:
			MainBtf.getInstance().curBtfIdx = arg;
			change2CardView();
			break;
		case GameDes.REMOVE_GV_VIEW:
			removeGView();
			break;
		case GameDes.REMOVE_GV_GLV_VIEW:
			removeGLView();
			removeGView();
			break;
		case GameDes.ADD_COLLECTION_VIEW:
			setScreenVertical();
			addCollectionView();
			break;
		case GameDes.BROWSER_BACK_2_MENU:
			browserBack2Menu();
			break;
		case GameDes.ADD_SPREAD_VIEW:
			addSpreadView();
			break;
		case GameDes.SPREAD_BACK_2_MENU:
			spreadBack2Menu();
			break;
		case GameDes.ADD_SEARCH_VIEW:
			addSearchView();
			break;
		case GameDes.REMOVE_SEARCH_VIEW:
			removeSearchView();
			break;
		case GameDes.ADD_PHOTO_VIEW:
			addPhotoView();
			break;
		default:
			break;
		}
	}

	/**
	 * These methods are implemented in the nativeshell library that init loads. Calling any of
	 * them before the library is loaded throws UnsatisfiedLinkError.
	 */
	public static native int nativeGLDraw();

	public native void nativeActivityStatus(int status);

	public native void nativeInitGL(int x, int y, int device);

	public native void nativeOnCreate();

	public native void nativeOnDestroy();

	public native void nativeOnPause();

	public native void nativeOnResume();

	public native void nativeRequestPhoto();

	public native void nativeResize(int x, int y);

	public native void nativeSendInt(int code);

	public native void nativeSendIntAction(int action, int args);

	public native void nativeSendIntAction2params(int action, int args,
			int value);

	public native void nativeSendIntArray(int action, int length,
			int[] ids);

	public native void nativeSendKeyEvent(IrrlichtGLView.X3DKeyEvent event);

	public native void nativeSendSensorEvent(MAOSensor.XSensorEvent event);

	public native void nativeSendTouchEvent(IrrlichtGLView.X3DMouseEvent event);

	/**
	 * Only while rendering is set, it stores the new portrait or landscape orientation in
	 * mScreenChanged, which initGL created. The orientation is read from getResources, not from
	 * newConfig.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.rendering) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				mScreenChanged.mOritation = Configuration.ORIENTATION_PORTRAIT;
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mScreenChanged.mOritation = Configuration.ORIENTATION_LANDSCAPE;
			}
			getWindowManager().getDefaultDisplay().getOrientation();
			super.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * Builds the exit listeners once: OK ends the process through suicide, Cancel dismisses the
	 * dialog. preExit passes them to prepare every time, so the shared dialog regains the exit
	 * text and actions after other prompts have used it.
	 */
	public void initExitView() {
		exit = ExitView.sf.exit;
		this.exitSure = new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				MainBtf.this.suicide();
			}

		};
		this.exitCancel = new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				MainBtf.this.exit.dismiss();
			}

		};
	}

	/**
	 * Starts the logout thread, releases the sound sensor, calls onDestroy directly (which itself
	 * ends with System.exit(0)), and then kills the process.
	 */
	public void suicide() {
		logout();
		if (GameMenu.sf != null) {
			GameMenu.sf.releaseSoundSendor();
		}
		mainBtf.onDestroy();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		return super.onCreateDialog(id);
	}

	public void preExit() {
		ExitView.sf.prepare(mainBtf.getText(R.string.remind_exit).toString(),
				exitSure, exitCancel);
		exit.show();
	}

	/**
	 * Confirmation dialog: Cancel only closes it, while Sure runs onDestroy and kills the process.
	 */
	public void playContinue() {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(mainBtf);
		final Resources res = mainBtf.getResources();
		dialog.setMessage(res.getString(R.string.exit));
		dialog.setNegativeButton(res.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
					}
				});
		dialog.setPositiveButton(res.getString(R.string.sure),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int whichButton) {
						mainBtf.onDestroy();
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				});
		dialog.show();
	}

	/**
	 * Returns the milliseconds since the previous call and stores the current time. The first call
	 * measures from 0 and returns a large value, so the first key is never treated as a repeat.
	 * For presses at 1000 ms and 1300 ms, the second call returns 300, and onKeyDown drops that
	 * press.
	 */
	public long pressClock() {
		final long ret = System.currentTimeMillis() - pressClockPre;
		pressClockPre = System.currentTimeMillis();
		return ret;
	}

	/**
	 * Leaves play. The timer flag is cleared before the hide message, portrait is requested, and
	 * GV returns to the menu. Then the camera stops and CV is detached. If the GL view exists, it
	 * goes back to vertical with native status 0.
	 */
	public void playBack2Menu() {
		// 关闭timer
		mainBtf.timerRunning = false;
		_handle.sendEmptyMessage(GameDes.MSG_HIDE_SEARCH_TIP);
		mainBtf.setScreenVertical();
		mainBtf.addGView();
		setCurViewID(GameDes.GS_MENU);
		GV.changeState(GameDes.GS_MENU);
		removeCollectionView();
		CV.stopCam();
		LogHelper.D.d();
		GameMenu.sf.initSoundListener();
		mainBtf.removeCView();
		if (mGLView != null) {
			LogHelper.D.d();
			mGLView.setVertical();
			nativeActivityStatus(0);
			curStateGL = 0;
		}
	}

	/**
	 * GV and the GL view are restored first. Only when GV reports state 102 does it restart the
	 * menu music and reset the native scene on the UI thread. The menu state is set last in every
	 * case.
	 */
	public void browserBack2Menu() {
		addGView();
		addGLView();
		LogHelper.D.d("addGLV");
		if (mGLView != null) {
			if (GV.get_gameState() == 102) {
				LogHelper.D.d();
				GameMenu.sf.playBackMusic();
				mGLView.setVertical();
				mainBtf.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						MainBtf.getInstance().nativeSendIntAction(5, 0);
						MainBtf.this.curStateGL = 0;
						mainBtf.nativeSendIntAction(GameDes.NSIA_DRAW_NOTHING, 0);
					}
				});
			}
		}
		gameState = GameDes.GS_MENU;
		GV.changeState(GameDes.GS_MENU);
		GameMenu.sf.initSoundListener();
		setCurViewID(GameDes.GS_MENU);
	}

	/**
	 * The state changes happen on the calling thread. Removing the spread view and resetting the
	 * native scene are posted to the UI thread, so they run after GV is back on the menu.
	 */
	public void spreadBack2Menu() {
		setCurViewID(GameDes.GS_MENU);
		gameState = GameDes.GS_MENU;
		GV.changeState(GameDes.GS_MENU);
		GameMenu.sf.initSoundListener();
		GameMenu.sf.playBackMusic();
		addGView();
		addGLView();
		mainBtf.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mainBtf.nativeSendIntAction(GameDes.NSIA_DRAW_NOTHING, 0);
				removeSpreadView();
				LogHelper.D.d("addGLV");
				if (MainBtf.this.mGLView != null) {
					LogHelper.D.d("notify to change sence ");
					MainBtf.this.mGLView.setVertical();
					MainBtf.getInstance().nativeSendIntAction(5, 0);
					MainBtf.this.curStateGL = 0;
				}
			}
		});
	}


	/**
	 * When GameMenu.sf.notCallNativeSence is set, the menu music and the native scene reset are
	 * skipped and the GL scene is left as it is. The other steps match the remaining back-to-menu
	 * paths.
	 */
	public void photoBack2Menu() {
		setCurViewID(GameDes.GS_MENU);
		gameState = GameDes.GS_MENU;
		GV.changeState(GameDes.GS_MENU);
		if (!GameMenu.sf.notCallNativeSence) {
			GameMenu.sf.playBackMusic();
		}
		GameMenu.sf.initSoundListener();
		addGView();
		addGLView();
		GV.changeState(GameDes.GS_MENU);
		removePhotoView();
		if (!GameMenu.sf.notCallNativeSence) {
			mainBtf.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mainBtf.nativeSendIntAction(GameDes.NSIA_DRAW_NOTHING, 0);
					LogHelper.D.d("addGLV");
					if (MainBtf.this.mGLView != null) {
						LogHelper.D.d("notify to change sence ");
						MainBtf.this.mGLView.setVertical();
						MainBtf.getInstance().nativeSendIntAction(5, 0);
						MainBtf.this.curStateGL = 0;
					}
				}
			});
		}
		gameState = GameDes.GS_MENU;
	}

	/**
	 * Sets the GL view horizontal, sends draw-nothing with 1, re-adds the GL layer and removes the
	 * photo screen. curView and gameState are set to the menu id, not to play.
	 */
	public void photo2Play() {
		LogHelper.D.d("=====================================");
		setCurViewID(GameDes.GS_MENU);
		gameState = GameDes.GS_MENU;
		LogHelper.D.d("=====================================");
		mainBtf.mGLView.setHorizontal();
		mainBtf.nativeSendIntAction(GameDes.NSIA_DRAW_NOTHING, 1);
		addGLView();
		removePhotoView();		
		LogHelper.D.d("=====================================");
		gameState = GameDes.GS_MENU;
	}
	/**
	 * Restores GV and the GL layer on the calling thread. Closing the download view and resetting
	 * the native scene are posted to the UI thread.
	 */
	public void DownloadBack2Menu() {
		setCurViewID(GameDes.GS_MENU);
		gameState = GameDes.GS_MENU;
		GV.changeState(GameDes.GS_MENU);
		GameMenu.sf.initSoundListener();
		addGView();
		addGLView();
		mainBtf.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mainBtf.nativeSendIntAction(GameDes.NSIA_DRAW_NOTHING, 0);
				// 关闭界面
				removeDownloadView();
				LogHelper.D.d("addGLV");
				if (MainBtf.this.mGLView != null) {
					LogHelper.D.d("notify to change sence ");
					MainBtf.this.mGLView.setVertical();
					MainBtf.getInstance().nativeSendIntAction(5, 0);
					MainBtf.this.curStateGL = 0;
				}
			}
		});
		LogHelper.D.d();
	}

	/**
	 * Handles back for the collection. In the LOGIN or COLLECTION state it resumes play if
	 * cardView opened the collection from play, and otherwise returns to the menu. REGIST always
	 * returns to the menu, and other states ignore the key.
	 */
	public void collectionBackprocess() {
		switch (CollectionView.state) {
		case CollectionView.LOGIN:
		case CollectionView.COLLECTION:
			if (CollectionView.sf.preState == GameDes.GS_PLAYING) {
				PhotoView.sf.resumePlay();
				removeCollectionView();
			} else {
				removeCollectionView();
				browserBack2Menu();
			}
			break;
		case CollectionView.REGIST:
			removeCollectionView();
			browserBack2Menu();
			break;
		default:
			break;
		}
	}

	/**
	 * Swallows every key while initLock is set; after that, search and menu are still swallowed.
	 */
	@Override
	public boolean onKeyMultiple(final int keyCode, final int repeatCount,
			final KeyEvent event) {
		if (initLock) {
			return true;
		} else {
			LogHelper.D.d("keyCode" + keyCode);
			switch (keyCode) {
			case KeyEvent.KEYCODE_SEARCH:
				return true;
			case KeyEvent.KEYCODE_MENU:
				return true;
			default:
				return super.onKeyMultiple(keyCode, repeatCount, event);
			}
		}
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		if (initLock) {
			return true;
		} else {
			LogHelper.D.d("keyCode" + keyCode);
			switch (keyCode) {
			case KeyEvent.KEYCODE_SEARCH:
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
		if (initLock) {
			return true;
		} else {
			LogHelper.D.d("keyCode" + keyCode);
			switch (keyCode) {
			case KeyEvent.KEYCODE_FOCUS:
				return true;
			case KeyEvent.KEYCODE_SEARCH:
				return true;
			case KeyEvent.KEYCODE_MENU:
				return true;
			}
			return super.onKeyLongPress(keyCode, event);
		}
	}

	/**
	 * Ignores keys while initLock is set, and any press within 500 ms of the previous one, as
	 * measured by pressClock. Every return path below clears pressLock, so a press that arrives
	 * while another is being handled is dropped, not queued.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (initLock) {
			return true;
		}
		LogHelper.D.d("keyCode" + keyCode);
		// 500毫秒内的重复按键被忽略
		if (pressClock() < 500 || pressLock) {
			return true;
		}
		pressLock = true;
		switch (keyCode) {
		// Back is routed by curView, and each screen id has its own way back; 401 is the download
		// screen id set by addDownloadView.
		case KeyEvent.KEYCODE_BACK:
			_handle.sendEmptyMessage(GameDes.MSG_HIDE_SEARCH_TIP);
			if (curView == GameDes.GS_BROWSER) {
				collectionBackprocess();
			} else if (curView == GameDes.GS_SPREAD) {
				spreadBack2Menu();
			} else if(curView == GameDes.GS_PHOTO){
				PhotoView.sf.onBackClicked();
			} else if (curView == 401) {
				DownloadBack2Menu();
			} else if (curView == GameDes.GS_PLAYING) {
				playBack2Menu();
			} else if (curView == GameDes.GS_BOOK) {
				if (SearchView.sf.isShow) {
					SearchView.sf.hide();
					getInstance().nativeSendIntAction(GameDes.BOOKMARK, GameDes.BOOKMARK_CLASS);
				} else {
					if (GameBook.sf.back2Search) {
						GameBook.sf.showSearch();
					} else {
						LogHelper.D.d();
						Log.e("ButterflyApp","MainBtf keydown event");
						GameBook.sf.hideInfo();
						SearchView.sf.resultBtf.clear();
						SearchView.sf.handler.sendEmptyMessage(4);
						SearchView.sf.cache.clear();
						SearchView.sf.lastKeyWord = "";
						GV.changeState(GameDes.GS_MENU);
						curView = GameDes.GS_MENU;
					}
				}
			} else if(curView == GameDes.GS_CARDING){
				LogHelper.D.d("back to collecion view");
				MainBtf.getInstance()._handle
				.obtainMessage(GameDes.MSG_CHANGE_VIEW,
						GameDes.ADD_COLLECTION_VIEW, 105, null)
				.sendToTarget();
				mainBtf.nativeSendIntAction(8, 0);
				GameCard.sf.canfling = true;
			} else if (GV != null && !GV.is_Running()) {
				setCurViewID(GameDes.GS_MENU);
				addGView();
			} else {
				// In state 102 the exit prompt opens and the key still reaches GV.keyDown, because
				// the second test diverts only state 105, which goes to the menu.
				if (GV.get_gameState() == 102) {
					preExit();
				}
				if (GV.get_gameState() == 105) {
					GV.changeState(GameDes.GS_MENU);
				} else {
					GV.keyDown(keyCode, event);
				}
			}
			isKeyDown = false;
			pressLock = false;
			try {
				Thread.sleep(16);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
			return true;
		case KeyEvent.KEYCODE_SEARCH:
			if (GameDes.GS_PLAYING == mainBtf.gameState) {
			}
			isKeyDown = false;
			pressLock = false;
			try {
				Thread.sleep(16);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
			return true;
		// Only records ACTION_DOWN and the focus key code in mKeyEvent.
		case KeyEvent.KEYCODE_FOCUS:
			mKeyEvent.mAction = KeyEvent.ACTION_DOWN;
			mKeyEvent.mKeyCode = KeyEvent.KEYCODE_FOCUS;
			LogHelper.D.d("kkckckckckckkckckckckkckckckckckckckckckckkcckkckckckckckck");
			isKeyDown = false;
			pressLock = false;
			try {
				Thread.sleep(16);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
			return true;
		// Menu reaches the superclass, and with it the options menu, only on the menu screen.
		case KeyEvent.KEYCODE_MENU:
			if (curView != GameDes.GS_MENU) {
				isKeyDown = false;
				pressLock = false;
				try {
					Thread.sleep(16);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
				return true;
			} else {
				isKeyDown = false;
				pressLock = false;
				try {
					Thread.sleep(16);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
				return super.onKeyDown(keyCode, event);
			}
		default:
		}
		isKeyDown = false;
		pressLock = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			LogHelper.D.d("curView" + curView);
		}
		try {
			Thread.sleep(16);
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		LogHelper.D.d("activity state");
		super.onRestart();
	}

	/**
	 * Starts logout, shuts down the native side and GV, and frees XResReader. It then ends the VM
	 * with System.exit(0), so the process never outlives the activity.
	 */
	@Override
	protected void onDestroy() {
		logout();
		LogHelper.D.d("activity state");
		nativeOnDestroy();
		if (GV != null) {
			GV.destroy();
		}
		XResReader.destroy();
		super.onDestroy();
		System.exit(0);
	}

	/**
	 * Runs nf.logout on a new thread, and only when the singleton, userStatus and its nf are all
	 * set; it returns at once.
	 */
	public void logout(){
		if(mainBtf != null && userStatus != null && userStatus.nf != null){
			new Thread(new Runnable()
			{
				@Override
				public void run() {
					getInstance().userStatus.nf.logout();
				}
			}).start();
		}
	}
	
	/**
	 * Logs out on every pause. While initLock is set, the process ends through suicide and
	 * super.onPause is not called. Otherwise GL rendering pauses, pause stops the current screen,
	 * native code is told, and the view with id 407 is detached from RV.
	 */
	@Override
	protected void onPause() {
		LogHelper.D.d("activity state");
		logout();
		if (initLock) {
			suicide();
		} else {
			if (mainBtf.mGLView != null) {
				mainBtf.mGLView.onPause();
			}
			pause();
			nativeOnPause();
			super.onPause();
			RV.removeView(RV.findViewById(407));
		}
	}

	/**
	 * Does nothing after super.onResume until the GL view exists. Then recover restores the screen
	 * named by gameState, and isResume is raised.
	 */
	@Override
	protected void onResume() {
		LogHelper.D.d("activity state");
		super.onResume();
		if (mainBtf.mGLView != null) {
			recover();
			isResume = true;
		}
	}

	public boolean rendering = false;

	/**
	 * For each gameState, it clears the screen's _show3D flag, shows its backdrop picture again
	 * and restarts sound where needed; a resume during play goes back to the menu. It always
	 * returns false.
	 */
	public boolean recover() {
		boolean ret = false;
		switch (gameState) {
		case GameDes.GS_MENU:
			GameMenu.sf._show3D = false;
			if (GameMenu.sf.backPic != null) {
				GameMenu.sf.backPic.set_is_show(true);
			}
			GameMenu.sf.playBackMusic();
			GameMenu.sf.initSoundListener();
			break;
		case GameDes.GS_PLAYING:
			playBack2Menu();
			break;
		case GameDes.GS_CARDING:
			GameCard.sf._show3D = false;
			if (GameCard.sf.backPic != null) {
				GameCard.sf.backPic.set_is_show(true);
			}
			break;
		case GameDes.GS_BROWSER:
		case GameDes.GS_SPREAD:
		case GameDes.GS_PHOTO:
			GameMenu.sf._show3D = false;
			if (GameMenu.sf.backPic != null) {
				GameMenu.sf.backPic.set_is_show(true);
			}
			GameMenu.sf.initSoundListener();
			Spread.sf.checkInstall();
			break;
		case GameDes.GS_BOOK:
		case GameDes.GS_SEARCH:
			GameBook.sf.acuMoveCover = 0;
			GameBook.sf.showInfo();
			GameBook.sf._show3D = false;
			if (GameBook.sf.backPic != null) {
				GameBook.sf.backPic.set_is_show(true);
			}
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * Counterpart of recover. Depending on gameState, it stops the menu music, leaves play by
	 * stopping the camera and detaching CV, hides book info, or pauses downloads. In every state
	 * it then releases the menu's sound sensor, and it returns false.
	 */
	public boolean pause() {
		boolean ret = false;
		switch (gameState) {
		case GameDes.GS_MENU:
			// 停止声音
			GameMenu.sf.backMusic.stop();
			break;
		case GameDes.GS_PLAYING:
			CV.stopCam();
			LogHelper.D.d();
			setCurViewID(GameDes.GS_MENU);
			mainBtf.removeCView();
			break;
		case GameDes.GS_BOOK:
		case GameDes.GS_SEARCH:
			GameBook.sf.acuMoveCover = 0;
			GameBook.sf.hideInfo();
			break;
		case GameDes.GS_DWONLOAD:
			DownView.sf.pauseDownload();
			break;
		default:
			break;
		}
		if(GameMenu.sf != null){
			GameMenu.sf.releaseSoundSendor();
		}
		return ret;
	}

	/**
	 * After 500 ms, on the main thread, builds a new GL view and attaches it in place of the old
	 * one. The overload takes the delay in milliseconds.
	 */
	public void resume3D() {
		mainBtf._handle.postDelayed(new Runnable() {
			public void run() {
				initGL();
				LogHelper.D.d();
				RV.removeView(mGLView);
				RV.addView(mGLView, GameDes.LP_FP);
			}
		}, 500);
	}

	public void resume3D(long x) {
		mainBtf._handle.postDelayed(new Runnable() {
			public void run() {
				initGL();
				LogHelper.D.d();
				RV.removeView(mGLView);
				RV.addView(mGLView, GameDes.LP_FP);
			}
		}, x);
	}

	/**
	 * Adds three items whose ids 0, 1 and 2 are the cases in onMenuItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 0, 0, R.string.kAbout);
		menu.add(1, 1, 0, R.string.kUpdate);
		menu.add(2, 2, 0, R.string.kShare);
		return true;
	}

	/**
	 * Item 0 opens the spread screen through GameMenu. Item 1 checks for updates, or asks to
	 * enable the network when there is no connection. Item 2 shares a text through a chooser.
	 * Every selection still reaches the superclass afterwards.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			if (GameMenu.sf != null) {
				GameMenu.sf.change2Spread();
			}
			break;
		case 1:
			if (NetFunctions.isConnect()) {
				NetFunctions.getUpdateInfo(true);
			} else {
				MainBtf.getInstance().showNoNetDialog();
			}
			break;
		case 2:
			// 分享一下蝶千寻
			Intent intent=new Intent(Intent.ACTION_SEND); 
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, mainBtf.getString(R.string.share_subject));
			intent.putExtra(Intent.EXTRA_TEXT,mainBtf.getString(R.string.share_content));
			mainBtf.startActivity(Intent.createChooser(intent, mainBtf.getString(R.string.share_title)));
			break;
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * 功能：反馈
	 */
	public void reportMail(final String content) {
		final Uri uri = Uri.parse("mailto:support@feedback.example");
		final Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.putExtra(Intent.EXTRA_SUBJECT, "问题反馈");
		intent.putExtra(Intent.EXTRA_TEXT, content);
		mainBtf.startActivity(intent);
	}

	/**
	 * Posts the download-view change, so it can be called from any thread.
	 */
	public void showDownLoadView() {
		MainBtf.getInstance()._handle.obtainMessage(GameDes.MSG_CHANGE_VIEW, GameDes.DOWNLOAD_VIEW, 0, null).sendToTarget();
	}

	public void addOView() {
		RV.addView(OV, GameDes.LP_FP);
	}

	public void removeOView() {
		RV.removeView(OV
				.findViewById(GameDes.OV_ID));
	}

	/**
	 * Can be called from any thread: the text is posted to the handler, which shows it in the
	 * shared toast.
	 */
	public void msg(final String msg) {
		_handle.obtainMessage(GameDes.MSG_MESSAGE, 0, 0, msg).sendToTarget();
	}

	public void hideInput(final View v) {
		final InputMethodManager imm = (InputMethodManager) MainBtf.getInstance()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Toggles rather than forces the soft keyboard, so calling it while the keyboard is open hides
	 * it.
	 */
	public void showInput(final View v) {
		v.requestFocus();
		final InputMethodManager inputManager = (InputMethodManager) MainBtf
				.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * True only when GameDes.PAK_PATH and RES3D_PATH both exist as regular files; sendBtfId then
	 * asks with lite=0.
	 */
	public boolean resCheck() {
		boolean ret = false;
		final String res2D = GameDes.PAK_PATH;
		final String res3D = GameDes.RES3D_PATH;
		final File zaibu = new File(res2D);
		final File zaima = new File(res3D);
		if (zaibu.exists() && zaibu.isFile() && zaima.exists()
				&& zaima.isFile()) {
			ret = true;
		}
		return ret;
	}

	/**
	 * The settings value is appended as it is, so the result ends in "null" when the setting is
	 * absent.
	 */
	public String getLoctionConfig() {
		String ret = "LoctionProviders:";
		ret += Settings.Secure.getString(this.getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		return ret;
	}

	/**
	 * Returns true only when the allowed-providers setting includes the network provider.
	 * Otherwise it shows a dialog on the UI thread and returns false at once, without waiting for
	 * the choice. Disable closes the dialog and calls GameMenu.sf.play. Enable opens the location
	 * settings, or the general settings screen if no activity handles the first.
	 */
	public boolean checkLocationService() {
		String loc = Settings.Secure.getString(this.getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		if (loc != null && loc.contains(LocationManager.NETWORK_PROVIDER)) {
			return true;
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mainBtf);
					builder.setTitle(R.string.download_secret);
					builder.setMessage(MainBtf.this.getText(R.string.hint_turnon_location).toString());
					builder.setCancelable(true);
					builder.setNegativeButton(R.string.kDisable,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									GameMenu.sf.play();
								}
							});
					builder.setPositiveButton(R.string.kEnable,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent();
									intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									try {
										startActivity(intent);
									} catch (ActivityNotFoundException ex) {
										// 找不到定位设置时打开通用设置
										intent.setAction(Settings.ACTION_SETTINGS);
										try {
											startActivity(intent);
										} catch (Exception e) {
										}
									}
									dialog.cancel();

								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}

			});

		}
		return false;
	}
}
