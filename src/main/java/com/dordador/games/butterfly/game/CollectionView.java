/*
 * Builds and drives the butterfly collection screen: a grid of the current user's caught
 * butterflies, each with a count badge and a lazily loaded icon, plus login, logout and catch
 * buttons. Logging in through userLoged starts a background thread that first stores catches and
 * then reloads the list. synchro pulls server catches newer than the latest local row,
 * insertNewCatch reports and saves the locally queued ones, and fillData reads the caught table.
 * Background work does not touch views; it posts numbered messages to handle, which updates the
 * grid, loading bar and empty text. ImgTask polls the visible grid range and fills the bitmap
 * cache while GridAdapter reads it, and data and cache are swapped under a lock on the adapter
 * instance.
 */
package com.dordador.games.butterfly.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordador.games.butterfly.Sensor.MAOSensor;
import com.dordador.games.butterfly.data.BtfBean;
import com.dordador.games.butterfly.data.TBLbtfBasicInfo;
import com.dordador.games.butterfly.data.TBLcaught;
import com.dordador.games.butterfly.data.TBLregions;
import com.dordador.games.butterfly.en.R;
import com.dordador.games.butterfly.start.MainBtf;
import com.dordador.games.butterfly.tool.Image;
import com.dordador.games.butterfly.tool.LogHelper;
import com.dordador.games.butterfly.tool.Utils;
import com.dordador.games.butterfly.tool.XResMgr;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own buttons and to keys on the root frame; the constructor stores the instance in
 * sf so threads and other screens reach it statically.
 */
public class CollectionView implements View.OnClickListener, View.OnKeyListener {

	public static final int LOGIN = 0x0001;
	public static final int REGIST = 0x0002;
	public static final int COLLECTION = 0x0003;
	public static CollectionView sf = null;
	/**
	 * Holds one of LOGIN, REGIST or COLLECTION; hideLogin, hideRegist and show set it.
	 */
	public static int state = 0;
	/**
	 * Edge in pixels of each cached icon and of the default picture; the constructor raises it per
	 * screen type, and 50 stays for any other type.
	 */
	public static int ICON_SIZE = 50;
	public static int ICON_SIZE_W = 50;
	public static int ICON_SIZE_H = 50;

	/**
	 * Cell width given to each grid item's layout params.
	 */
	public static int GRID_W = 50;
	/**
	 * Position last opened from the grid, -1 before any click; show tries to refocus it.
	 */
	public int lastSelectItemID = -1;
	public View v = null;
	public GridView gv = null;
	public TextView tv_nodata = null;
	public GridAdapter ga = null;
	public LayoutInflater inflater = null;
	public FrameLayout fl = null;
	public TextView tvAccount = null;
	public Button btnLogout = null;
	public FrameLayout loginRoot;
	public Regist regist;
	public Login login;
	public Button btnLogin = null;
	public Button btnCatch = null;
	public Button btnSina = null;
	public ProgressBar proLoad = null;
	/**
	 * Padded with nulls to data's size by fillData; getItem returns its entries.
	 */
	public Vector<View> ghs = new Vector<View>();
	public Bitmap defPic = null;
	public Drawable numRed = null;
	public Drawable numGray = null;
	public Animation ala = null;
	public boolean rotate = false;
	/**
	 * Item clicks are ignored while false; getFocus sets it and releaseFocus clears it.
	 */
	public boolean isFocus = true;
	public boolean isHaveRes = true;
	public int preState = 0;
	public ImgTask task = null;
	public int dataLenFlag;
	public String userID = null;
	public TBLcaught tableCaught = new TBLcaught();
	public TBLregions tableRegions = new TBLregions();

	public Vector<Integer> newBtfIDs = new Vector<Integer>();
	/**
	 * One icon per data position, same index as data; the soft reference lets the VM drop a bitmap
	 * under memory pressure, which getView then treats like a miss.
	 */
	public Vector<SoftReference<Bitmap>> cache = new Vector<SoftReference<Bitmap>>();
	/**
	 * Size recorded at the last cache reset, -1 before the first fill.
	 */
	public int cacheSizePre = -1;
	/**
	 * Positions whose cached icon was shown, oldest first; getView recycles from the head.
	 */
	public Queue<Integer> loadQueue = new LinkedList<Integer>();
	public Timer timer = null;
	public XResMgr resMgr = null;
	/**
	 * Every step reads MainBtf, so its resources, screen_type, login and regist must be ready
	 * before this runs; it ends by publishing itself in sf.
	 */
	public CollectionView() {

		resMgr = new XResMgr();
		LogHelper.D.d("init mgr filesize:"+resMgr.fileBuff.length);
		defPic=BitmapFactory.decodeResource(MainBtf.getInstance().getResources(),R.drawable.def_btf);
		
		// Screen type picks icon and cell size: "one" gives 64 px icons in 76 px cells, "two" 85
		// in 113, "three" 115 in 151.
		if(MainBtf.getInstance().screen_type.equals("one")){
			ICON_SIZE = 64;
			rotate = false;
			GRID_W=76;
		}else if(MainBtf.getInstance().screen_type.equals("two")){
			GRID_W=113;
			ICON_SIZE = 85;
			rotate = false;
			}else if(MainBtf.getInstance().screen_type.equals("three")){
			GRID_W=151;
			ICON_SIZE = 115;
			rotate = false;
		}
		
		// The default picture goes through GamePlay.setTransform with 345 and is then scaled to
		// the same ICON_SIZE square as loaded icons.
		defPic=GamePlay.setTransform(defPic, 345);
		defPic=Bitmap.createScaledBitmap(defPic, ICON_SIZE,ICON_SIZE,false);
		
		numRed=MainBtf.res.getDrawable(R.drawable.num_circle);
		numGray=MainBtf.res.getDrawable(R.drawable.num_circle_gray);
		inflater = LayoutInflater.from(MainBtf.getInstance()
				.getApplicationContext());
		MainBtf.getInstance().fakeData();
		initView();
		sf = this;
	}

	/**
	 * Inflates the screen into a hidden frame, wires the buttons and grid listeners, and hides the
	 * login and register roots; show makes the frame visible later.
	 */
	public void initView() {
		login = MainBtf.getInstance().login;
		regist = MainBtf.getInstance().regist;
		fl = new FrameLayout(MainBtf.getInstance());
		fl.setVisibility(View.INVISIBLE);

		// The "one" screen type has its own layout; all other types share the collection layout.
		if("one".equals(MainBtf.getInstance().screen_type)){
			v = View.inflate(MainBtf.getInstance().getApplicationContext(),
					R.layout.collection_one, null);
		}else{
			v = View.inflate(MainBtf.getInstance().getApplicationContext(),
					R.layout.collection, null);
		}
		
		fl.addView(v);

		proLoad = (ProgressBar) v.findViewById(R.id.pro_load);

		tvAccount = (TextView) v.findViewById(R.id.tv_account);

		btnLogout = (Button) v.findViewById(R.id.btn_loginout);
		btnLogout.setOnClickListener(this);
		btnLogout.setVisibility(View.INVISIBLE);

		btnLogin = (Button) v.findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(this);
		btnLogin.setVisibility(View.INVISIBLE);

		btnCatch = (Button) v.findViewById(R.id.btn_catch);
		btnCatch.setOnClickListener(this);

		btnSina = (Button) v.findViewById(R.id.btn_sina);
		btnSina.setOnClickListener(this);
		gv = (GridView) v.findViewById(R.id.collection_grid);
		ga = new GridAdapter();
		gv.setAdapter(ga);

		gv.setDrawSelectorOnTop(true);// 选择图片显示在上
		gv.setDrawingCacheEnabled(false);// 关闭绘图缓存
		gv.setScrollingCacheEnabled(false);
		gv.setSelector(R.drawable.select);
		gv.setFadingEdgeLength(0);// 设置边缘渐隐效果长度为0

		fl.setOnKeyListener(this);

		ala = AnimationUtils.makeInAnimation(MainBtf.getInstance()
				.getApplicationContext(), true);

		tv_nodata = (TextView) v.findViewById(R.id.tv_nodata);
		tv_nodata.setVisibility(View.INVISIBLE);
		gv.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				LogHelper.D.d();
			}
		});

		gv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				LogHelper.D.d(position+"");
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Cached result of the resource check, refreshed again on show and on a failing click.
		isHaveRes = MainBtf.getInstance().resCheck();

		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {

				// Clicks while focus is released, such as after hide, do nothing.
				if(isFocus){
					
				
				MainBtf.getInstance().nativeSendIntAction(5, 0);
				BtfInfo see = data.get(position);
				MainBtf.getInstance().curBtfIdx = Integer
						.parseInt(see.no);
				// Breaks ImgTask out of its current loading pass while the card view opens.
				task.running = false;
				GameCard.curtableIdx = Integer.parseInt(see.no);
				GameCard.dataIdx = position;

				// Without the data package only ids listed in libtfsID can open, and the check is
				// retried once in case the package was installed meanwhile. Example: isHaveRes
				// false and id 12 absent from libtfsID, with a second failing check, shows the
				// not-installed message and no card view.
				if (!isHaveRes
						&& !MainBtf.getInstance().libtfsID
								.contains(GameCard.curtableIdx)) {
					isHaveRes = MainBtf.getInstance().resCheck();
					if (!isHaveRes
							&& !MainBtf.getInstance().libtfsID
									.contains(GameCard.curtableIdx)) {
						MainBtf
								.getInstance()
								.msg(
										MainBtf
												.getInstance()
												.getResources()
												.getString(
														R.string.kDataPackageNotInstall));
					} else {
						sf.handle.obtainMessage(0).sendToTarget();
						MainBtf
								.getInstance()._handle
								.obtainMessage(
										GameDes.MSG_CHANGE_VIEW,
										GameDes.CARD_VIEW, position,
										null).sendToTarget();
					}
				} else {
					MainBtf
							.getInstance()._handle
							.obtainMessage(
									GameDes.MSG_CHANGE_VIEW,
									GameDes.CARD_VIEW,
									position, null)
							.sendToTarget();
				}

				// Marks the entry seen both in the caught table and in memory, so its badge turns
				// gray on the next getView; this runs even when the card view was refused.
				tableCaught
						.update("saw", "true", userID,
								" AND template_id = "
										+ data.get(position).no);
				data.get(position).saw = true;
				lastSelectItemID = position;
				LogHelper.D.d("lastSelectItemID:"+position);
				}
			}

		});

		gv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Icons load only while the grid is idle, so decoding does not compete with a
				// fling.
				if (scrollState == SCROLL_STATE_IDLE) {
					task.loading = true;			
				} else {
					task.loading = false;
				}
			}

		});
		
		MainBtf.getInstance().registRoot.setVisibility(View.INVISIBLE);
		MainBtf.getInstance().loginRoot.setVisibility(View.INVISIBLE);
	
	}

	/**
	 * Current rows from the caught table; replaced whole by fillData and set to null on logout.
	 */
	public Vector<BtfInfo> data = new Vector<BtfInfo>();
	/**
	 * Runs on the login background thread: reads the user's rows, swaps them in under the adapter
	 * lock and posts messages so every view change goes through handle.
	 */
	public void fillData() {
		LogHelper.D.d();
		if(data==null||data.size()==0){
			handle.obtainMessage(3, View.VISIBLE, -1).sendToTarget(); // show loading
		}
		LogHelper.D.d();
		
		TBLcaught tbcaught = new TBLcaught();
		Vector<BtfInfo> caught = tbcaught.selectForCollection(new String[] { "user_id" },
				new String[] { userID });
		synchronized (ga) { // the grid and the icon task read data and cache together
			data = caught;
			if (data != null) {
				sf.handle.obtainMessage(0).sendToTarget();
				// Cached icons are dropped when this size check differs; setSize below then pads
				// or trims both vectors to one slot per row, new slots being null.
				if (cache.size() != cacheSizePre) {
					cache.clear();
					cacheSizePre = data.size();
				}
				cache.setSize(data.size());
				ghs.setSize(data.size());
				// An open card view receives the same vector and, when showing 3D, is told through
				// its handler to redraw.
				if (GameCard.sf != null) {
					GameCard.sf.data = sf.data;
					if (GameCard.sf._show3D) {
						if (GameCard.sf.handler != null) {
							LogHelper.D.d("send data");
							GameCard.sf.handler.sendEmptyMessage(0);
						}	
					}
				}
				LogHelper.D.d("datasize:"+data.size());
				LogHelper.D.d("ghssize:"+ghs.size());
			
				handle.obtainMessage(0, -1, -1).sendToTarget();
				handle.obtainMessage(2, View.INVISIBLE, -1).sendToTarget();
			} else {
				if(GameCard.sf!=null){
					if(GameCard.sf.data!=null)
						GameCard.sf.data.clear();
				}
				LogHelper.D.d();
				handle.obtainMessage(2, 1, -1).sendToTarget();
			}
		}
		handle.obtainMessage(3, View.INVISIBLE, -1).sendToTarget(); // hide loading
	}

	/**
	 * Pulls catches newer than the latest local row from the server and inserts them with saw
	 * false.
	 */
	public void synchro() {
		TBLbtfBasicInfo info = new TBLbtfBasicInfo();
		Map<String, String> val = new HashMap<String, String>();
		String user = MainBtf.getInstance().userStatus.getCurrentUser();
		TBLcaught tbcaught = new TBLcaught();
		BtfInfo last = tbcaught.getLast(new String[]{"user_id"}, new String[]{userID});
		// The server is asked from "0" when there is no local row, its date is null, or it holds
		// the text "null"; otherwise from that row's date.
		String lastDate=null;
		if(last!=null){
			if(last.date!=null){
				if("null".equals(last.date)){
					lastDate = "0";
				}else{
					lastDate = last.date ;
				}
			}else{
				lastDate = "0";
			}
		}else{
			lastDate = "0";
		}
		String result = MainBtf.getInstance().userStatus.nf.getBtfs(lastDate);
		LogHelper.D.d("result:"+result);
		if (result != null) {
			try {
				// Each element must carry template_id, created_at and city_name, while the name
				// and Latin name come from the basic-info table; a JSONException stops the loop
				// but keeps rows already inserted.
				JSONArray ja = new JSONArray(result);

				JSONObject jo;
				String jas;
				int len=ja.length();
				LogHelper.D.d("ja len:"+len);
				if(len>0){
					for (int i = 0; i < len; i++) {
						jas = ja.getString(i);
						LogHelper.D.d("ja "+jas);
						jo = ja.getJSONObject(i);
						String bid = jo.getString("template_id");
						BtfBean bn = info.getByID(bid);
						String name = bn.getName();
						String ename = bn.getLatin_name();
	
						val.put("user_id", user);
						val.put("template_id", jo.getString("template_id"));
						val.put("name", name);
						val.put("created_at", jo.getString("created_at"));
						val.put("caught_area", jo.getString("city_name"));
						val.put("saw", "false");
						val.put("latin_name", ename);
	
						tbcaught.insert(val);
						// val is reused for every row, so it is cleared after each insert.
						val.clear();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Local accounts skip the server pull; queued catches are saved in both cases.
	 */
	public void insertNewBtf() {

		if (!Login.strLocalName.equals(userID)) {
			synchro();
		}
		insertNewCatch();
	}
	
	/**
	 * Saves the catches queued in MainBtf.caughtCache: for a non-local user each keyed entry is
	 * first reported to the server, then the cached catches are inserted into the caught table and
	 * their ids collected in newBtfIDs.
	 */
	public void insertNewCatch(){
		TBLcaught tbcaught = new TBLcaught();
		new TBLbtfBasicInfo();
		Map<String, String> val = new HashMap<String, String>();
		String user = MainBtf.getInstance().userStatus.getCurrentUser();

		newBtfIDs.clear();
		Vector<BtfCache> caught = MainBtf.getInstance().caughtCache;
		String created_at = null;
		try {
			// A null userID throws here; the catch below logs it and the queue is kept.
			if (!userID.equals(Login.strLocalName)) {

				for (BtfCache c : caught) {
					String id = c.id;
					String id_key = c.id_key;
	
					if (!"null".equals(id_key)) {
						String[] caughtInfo = MainBtf.getInstance().userStatus.nf
								.catchBtf(id, id_key);
						// A normal reply is server id, creation date and area, written back to the
						// cache entry before the local insert.
						if (caughtInfo != null && !"reinsert".equals(caughtInfo[0])) {
							String btf_id = caughtInfo[0];
							created_at = caughtInfo[1];
							c.btf_id = btf_id;
							c.caughtDate = created_at;
							c.caughtArea = caughtInfo[2];
							continue;
						}
						// the server asked for the catches to be sent again
						if (caughtInfo != null && "reinsert".equals(caughtInfo[0])) {
							LogHelper.D.d("reinsert");
							// Restarts the whole method, clearing newBtfIDs and reporting every
							// cached entry again; this call then returns without inserting
							// anything.
							insertNewCatch();
							return;
						}
					}
				}
			}
			for (BtfCache c : caught) {
				newBtfIDs.add(Integer.parseInt(c.id));
				val.put("user_id", user);
				val.put("template_id", c.id);
				val.put("name", c.name);
				val.put("caught_area", c.caughtArea);
				val.put("saw", "false");
				val.put("latin_name", c.ename);

				// created_at holds the reply date of the last reported catch, not of this entry;
				// updated_at is set to "null" only for unkeyed entries or when no usable date came
				// back.
				if ("null".equals(c.id_key) || created_at == null
						|| "null".equals(created_at)) {
					val.put("created_at", c.caughtDate);
					val.put("updated_at", "null");
				} else {
					val.put("created_at", c.caughtDate); // its own date from the server
				}
				LogHelper.D.d(c.caughtDate);
				tbcaught.insert(val);
				val.clear();
			}	
			// The queue is emptied only after all inserts went through; an exception leaves it for
			// the next login.
			MainBtf.getInstance().caughtCache.clear();
		} catch (Exception e) {
			LogHelper.D.e("err", e);
			e.printStackTrace();
		}
	}

	public void hideLogin() {
		login.hide();
		state = CollectionView.COLLECTION;
	}

	/**
	 * Returns from the register form to login, taking focus back first.
	 */
	public void hideRegist() {
		getFocus();
		regist.hide();
		login.show();
		state = CollectionView.LOGIN;
	}
	
	/**
	 * Makes the collection screen current: refreshes the resource check, shows login or the user's
	 * grid, posts message 1 to restart icon loading and starts a new sensor that forwards readings
	 * to native code.
	 */
	public void show() {
		isHaveRes = MainBtf.getInstance().resCheck();
		MainBtf.getInstance().curView = GameDes.GS_BROWSER;

		getFocus();
		if (!login.isLoginSuccess) {
			btnLogout.setVisibility(View.INVISIBLE);
			btnLogin.setVisibility(View.VISIBLE);
			login.show();
		} else {
			userLoged(userID);
			btnLogout.setVisibility(View.VISIBLE);
			btnLogin.setVisibility(View.INVISIBLE);
		}
		fl.setVisibility(View.VISIBLE);
		regist.hide();
		sf.handle.obtainMessage(1).sendToTarget();
		state = COLLECTION;
		// Position 0 is never refocused, since only values above 0 pass.
		if(lastSelectItemID>0){
		LogHelper.D.d();
		if(gv.getItemAtPosition(lastSelectItemID)!=null){
					((View)gv.getItemAtPosition(lastSelectItemID)).requestFocusFromTouch();
			}
		}
		
		MainBtf.getInstance().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// widen the logout button's touch area downwards
				Rect btnLogoutRect = new Rect();
				// Posted to the UI thread so the hit rect comes from the laid-out button; the
				// parent's delegate then routes touches in the rect, 450 px deeper, to the button.
				btnLogout.getHitRect(btnLogoutRect);
				btnLogoutRect.bottom+=450;
				LogHelper.D.d(btnLogoutRect.left+"/"+btnLogoutRect.top+"/"+btnLogoutRect.right+"/"+btnLogoutRect.bottom);

				TouchDelegate td = new TouchDelegate(btnLogoutRect, btnLogout);
				((View) btnLogout.getParent()).setTouchDelegate(td);
			}});
		
		
		
		MainBtf.getInstance().gameState = GameDes.GS_BROWSER;
		// Each show creates a fresh sensor; hide destroys it.
		sensor = new MAOSensor(sensorLitener);
	}
	
	private MAOSensor sensor = null;
	public MAOSensor.XSensorEventListener sensorLitener =
            new MAOSensor.XSensorEventListener() {

				@Override
				public void onSensorChanged(MAOSensor.XSensorEvent event) {
					MainBtf.getInstance().nativeSendSensorEvent(event);
				}

                
			};
	/**
	 * Counterpart of show: the stop flag ends ImgTask at its next loop check, the sensor is
	 * destroyed and grid clicks are disabled.
	 */
	public void hide() {
		if (task != null) {
			task.stop = true;
		}
		if(sensor != null){
			LogHelper.D.d();
			sensor.destroy();
		}
		if (ga != null) {
			ga.datasetChanged = false;
		}
		releaseFocus();
	}
	
	/**
	 * Makes the root frame focusable and focused so key events reach onKey.
	 */
	public void getFocus(){
		 fl.setLongClickable(true);
		  fl.setFocusable(true);
		  fl.setFocusableInTouchMode(true);
		  fl.requestFocus();
          fl.setClickable(true);
		  isFocus=true;
		}
	
	public void releaseFocus(){
		 fl.setLongClickable(false);
		 fl.setFocusable(false);
		 fl.setFocusableInTouchMode(false);
		 fl.setClickable(false);
		 fl.setFocusable(false);
		 gv.setClickable(false);
		 isFocus=false;
	}

	/**
	 * Sets the account, shows the grid frame and loads data off the UI thread; insertNewBtf runs
	 * before fillData so fresh catches are in the table before it is read.
	 */
	public void userLoged(String userID) {
		if(data==null||data.size()==0){
			handle.obtainMessage(3, View.VISIBLE, -1).sendToTarget(); // show loading
		}
		btnLogout.setVisibility(View.VISIBLE);
		btnLogin.setVisibility(View.INVISIBLE);
		fl.setVisibility(View.VISIBLE);
		this.userID = userID;
		tvAccount.setText(userID);
		new Thread(new Runnable() {

			@Override
			public void run() {
				insertNewBtf();
				fillData();
			}

		}).start();

		getFocus();
		
		// PreLogin.sf must already be set, since its dialog is dismissed unconditionally.
		PreLogin.sf.preLogin.dismiss();

		login.hide();
 
	}

	 public void release() {
	 }

	/**
	 * Background icon loader started by handle message 1. About every 500 ms it reads the visible
	 * grid range and, for each row whose image_state is not 1, decodes an icon, stores a scaled
	 * copy in cache and calls publishProgress so the adapter redraws on the UI thread.
	 */
	public class ImgTask extends AsyncTask<Void, Void, Void> {
		BitmapFactory.Options options = new BitmapFactory.Options();

		/**
		 * Cleared by a grid click to break the current pass; set again after the next paced sleep.
		 */
		public boolean running;
		/**
		 * Mirrors the grid's scroll state: true only while idle.
		 */
		public boolean loading;
		public long interval = 500;
		public long preTick = 0;
		public long sleepTime = 0;
		public boolean rotate = false;
		/**
		 * Set by hide; the loop returns at its next check.
		 */
		public boolean stop = false;
		public boolean haveRes = true;

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			ga.notifyDataSetChanged();
		}

		@Override
		protected Void doInBackground(Void... params) {

			running = true;
			stop = false;
			loading = true;
			rotate = CollectionView.this.rotate;
			haveRes = MainBtf.getInstance().resCheck();
			try {
				while (true) {
					LogHelper.D.d("running"+running);
					if (stop) {
						return null;
					}
					// Pacing example: with interval 500 and the previous pass 200 ms ago,
					// sleepTime is 300, so passes start about 500 ms apart; a pass longer than 500
					// ms gives a negative value and no sleep.
					sleepTime = interval - (System.currentTimeMillis() - preTick);
					preTick = System.currentTimeMillis();
					if (sleepTime > 0) {
						Thread.sleep(sleepTime);
						running = true;
					}

					// While running is false, each pass waits one more interval.
					if (!running)
						Thread.sleep(interval);
				 int h = gv.getFirstVisiblePosition();
				 int t = gv.getLastVisiblePosition();
				// -1 means no visible item, as with an empty or not yet laid out grid, so the pass
				// is skipped.
				if (t == -1) {
				  continue; 
				 }
				// load icons for the visible items that are not cached yet
				for(int i=h;i<=t&&loading&&running&&data!=null&&i<data.size()&&data.get(i)!=null;i++){

						if(data.get(i).image_state!=1){
							String id=data.get(i).no;
							
							Bitmap bit = null;
							
							// Icon sources in order: the resource manager if the package check
							// passed, then common/<id>.png in assets for ids in libtfsID, then the
							// app icon.
							if(haveRes){
								bit = resMgr.getImg(id+".png");
							}
							LogHelper.D.d("id:"+id);
							
							if(bit==null){
								LogHelper.D.d("id:"+id);
								if (MainBtf.getInstance().libtfsID
										.contains(Integer.parseInt(id))) {
									LogHelper.D.d("id:"+id);
									LogHelper.D.d(id+ ".png");
									bit = Image
											.getFromAssets(
													MainBtf.getInstance(), "common/" + id +".png");
									
								}

								if (bit == null) {
									bit = BitmapFactory.decodeResource(MainBtf.getInstance().getResources(),
											R.drawable.icon);
								}
							}
								if(rotate){
		    					    bit=GamePlay.setTransform(bit, 345);
		    				    }
								// Only the scaled copy is kept, softly referenced; the decoded
								// bitmap is recycled below.
								SoftReference<Bitmap> cachebit = new SoftReference<Bitmap>(Bitmap.createScaledBitmap(bit, ICON_SIZE,ICON_SIZE,false));
								if(data!=null&&data.size()>0){
									synchronized (ga) { // the data may have been reloaded or cleared while the icon loaded
										// Stored only if slot i still holds the same id, so an
										// icon never lands on a row that changed meanwhile.
										if(data!=null&&i<data.size()&&id.equals(data.get(i).no)){
											cache.set(i, cachebit);
											data.get(i).image_state=1;
										}
									}
									publishProgress();
									Utils.gc(); 
									// The 60 ms pause spaces out redraws between icons.
									Thread.sleep(60);
								}
								bit.recycle();
						}

					}					
				}
				
				
			} catch (Exception e) {
				// Any exception ends the task; handle message 1 starts a new one.
				LogHelper.D.e("res error", e);
				e.printStackTrace();
			}
			return null;
		}

	}


	/**
	 * View holder kept in each grid cell's tag so reused cells skip findViewById.
	 */
	class GridHolder { public ImageView iv_btf_pic; TextView tv_btf_name; int
	pic_state;
	int bufferIdx;
	String btf_id; TextView tv_count;
	}

	/**
	 * Serves data to the grid; getView is synchronized on the adapter, the same lock fillData,
	 * ImgTask and logout take, so it never sees data and cache half swapped.
	 */
	class GridAdapter extends BaseAdapter {

		public boolean datasetChanged = false;

		@Override
		public synchronized int getCount() {
			// Null and empty data both give 0 cells.
			return (data != null && data.size() != 0) ? data.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return ghs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public synchronized View getView(final int position, View convertView, ViewGroup parent) {
			View convert=convertView;
			
			if(data.size()<=0){
				convert=null;
				return convert;
			}
			try {
				GridHolder gh = null;
				// A new cell is inflated only when the grid has none to reuse; its holder is
				// stored in the tag.
				if (convertView == null) {

					if("one".equals(MainBtf.getInstance().screen_type)){
						convertView = inflater.inflate(
								R.layout.grid_item_one, parent, false);
					}else{
					convertView = inflater.inflate(
							R.layout.grid_item, parent, false);
					}
					gh = new GridHolder();
					gh.iv_btf_pic = (ImageView) convertView
							.findViewById(R.id.itemImage);

					gh.tv_btf_name = (TextView) convertView
							.findViewById(R.id.itemText);
					
					gh.tv_count = (TextView) convertView
					.findViewById(R.id.tv_count);
					
					convertView.setLayoutParams(new AbsListView.LayoutParams(
							GRID_W, ViewGroup.LayoutParams.WRAP_CONTENT));
					convertView.setTag(gh);

				} else {
					gh = (GridHolder) convertView.getTag();
				}

				gh.bufferIdx = position;
				gh.btf_id = data.get(position).no;
				gh.tv_btf_name.setText(data.get(position).name.toLowerCase().trim());
				
				int count = data.get(position).count;
				// The badge caps at 99, so a count of 150 shows 99; red means not yet seen, gray
				// seen.
				if(count>99){
					count=99;
				}
				gh.tv_count.setText(""+count);
				if (!data.get(position).saw) {
					gh.tv_count.setBackgroundDrawable(numRed);
				} else {
					gh.tv_count.setBackgroundDrawable(numGray);
				}
				gh.tv_btf_name.setText(data.get(position).name.trim());
				
				gh.tv_count.setText(""+count);
				
				gh.bufferIdx = position;
				// A hit needs a slot, a live soft reference and an unrecycled bitmap; anything
				// else shows defPic.
				if ((cache.size() > 0) && (cache.get(position) != null) && (cache.get(position).get() != null)
						&& (!cache.get(position).get().isRecycled())) {

					gh.iv_btf_pic.setImageBitmap(cache.get(position).get());
					
					// keep at most 200 cached icons, recycling the oldest one
					if (loadQueue.size() > 200) {
						// Example: with 201 positions queued, the next hit takes the oldest; its
						// bitmap is recycled, the slot nulled and image_state set to 2 so ImgTask
						// reloads it once visible again.
						int recIdx = loadQueue.poll();
						if ((cache.get(recIdx) != null) && (!cache.get(recIdx).get().isRecycled())) {
							data.get(recIdx).image_state = 2;
							cache.get(recIdx).get().recycle();
							cache.set(recIdx, null);
							Utils.gc();
							LogHelper.D.d("do recycleeeeeeeeeeeeeeeeeeeeeeeee");
						}
					}
					if (!loadQueue.contains(position)) {
						loadQueue.offer(position);
					}

				} else {
					gh.iv_btf_pic.setImageBitmap(defPic);
					// State 2 marks the row for ImgTask, which loads each visible row not in state
					// 1.
					data.get(position).image_state = 2;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

	}

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that
	 * constructs CollectionView. Message 0 refreshes the grid, 1 restarts ImgTask, 2 and 3 set the
	 * empty text's and loading bar's visibility from arg1.
	 */
	public Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				ga.notifyDataSetChanged();
				gv.requestFocus();
				gv.requestLayout();
				break;
			case 1:
				// restart the icon loading task
				if(task!=null&&task.getStatus()==AsyncTask.Status.RUNNING)
				task.cancel(true);
				ga.notifyDataSetChanged();
				// An AsyncTask executes only once, so each restart builds a new ImgTask.
				task = new ImgTask();
				task.execute();
				break;
			case 2:
				tv_nodata.setVisibility(msg.arg1);
				break;
			case 3:
				proLoad.setVisibility(msg.arg1);
				break;
			}

		}
	};


    /**
     * Login and logout share one branch that clears the user's rows and icons and returns to
     * login; only the logout button also notifies the server, and only for a non-local account.
     */
    public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_loginout:
		case R.id.btn_login:
			login.isLogout = true;
			tvAccount.setText("");
			btnLogout.setVisibility(View.INVISIBLE);
			btnLogin.setVisibility(View.VISIBLE);
			synchronized (ga) {
				if(data!=null){
					data.clear();
					// data becomes null here; getCount returns 0 for it until fillData assigns new
					// rows.
					data=null;
				}
			
				if(cache!=null)
				{
					cache.clear();
					cache.setSize(0);;
				}
			}
			if(R.id.btn_loginout==v.getId()){
				if(!Login.strLocalName.equals(userID))
					MainBtf.getInstance().userStatus.nf.logout();
			}
			handle.sendEmptyMessage(0);
			handle.obtainMessage(2, View.INVISIBLE, -1).sendToTarget();
			
			MainBtf.getInstance().userStatus.logout();
			MainBtf.getInstance().userStatus.setAutoLogin(false);
			login.show();
			break;
		case R.id.btn_catch:
			// Records GS_PLAYING in preState before handing off to collectionBackprocess.
			sf.preState = GameDes.GS_PLAYING;
			MainBtf.getInstance().collectionBackprocess();
			break;
		}
	}
    
	@Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
    	LogHelper.D.d();
        return false;
    }
}
