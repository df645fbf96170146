/*
 * Shows the user's saved photos as a four-column grid of square thumbnails inside a FrameLayout,
 * and returns to the menu or the running game when the screen is left. The constructor picks icon
 * sizes by screen type, then initView lists the matching photo files newest first and binds
 * GridAdapter. show() posts START_TASK, whose Handler case restarts ImgTask. That background loop
 * decodes the visible, uncached cells into the shared soft-reference cache while the grid is idle,
 * and publishes progress so the adapter redraws. GridAdapter reads the same cache, shows defPic
 * for empty slots, and trims the cache through loadQueue.
 */
package com.dordador.games.butterfly.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordador.games.butterfly.en.R;
import com.dordador.games.butterfly.start.MainBtf;
import com.dordador.games.butterfly.tool.LogHelper;
import com.dordador.games.butterfly.tool.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;
import java.util.regex.Pattern;

public class PhotoView {

	/**
	 * Directory prefix joined directly to each file name, so it must end with its separator; the
	 * constructor sets it from GameDes.USER_PHOTO.
	 */
	public static String BASE = "";
	/**
	 * Last constructed instance; show() posts its restart message through it.
	 */
	public static PhotoView sf = null;
	public final static int NOTIFY_ADAPTER = 0;
	public final static int START_TASK = 1;
	/**
	 * These defaults are replaced per screen type in the constructor; ICON_HEIGHT is the side of
	 * every square thumbnail and of defPic.
	 */
	public static int ICON_SIZE = 50 ;// 图片大小
	public static int ICON_WIDTH = 50;// 图片宽度
	public static int ICON_HEIGHT = 50;// 图片高度
	public int numColumns = 0;
	public View v = null;
	public GridView gv = null;
	public GridAdapter ga = null;
	public LayoutInflater inflater = null;
	public FrameLayout fl = null;
	public Vector<View> ghs = new Vector<View>();
	public Button btn_back = null;
	public Button btn_catch = null;
	public Bitmap defPic = null;
	public boolean rotate = false;
	/**
	 * Grid position of the last clicked photo, -1 before any click.
	 */
	public int lastSelectItemID = -1;

	public ImgTask task = null;

	/**
	 * Holds one slot per entry of photoPaths and is sized by getPhotoPaths. A null slot means not
	 * loaded, so ImgTask decodes it, and GridAdapter nulls any slot whose bitmap was collected or
	 * recycled.
	 */
	public Vector<SoftReference<Bitmap>> cache = new Vector<SoftReference<Bitmap>>();
	/**
	 * Positions whose thumbnails were shown, oldest first; GridAdapter clears the cache slot at
	 * the head once the queue holds more than 100.
	 */
	public Queue<Integer> loadQueue = new LinkedList<Integer>();

	public String[] photoPaths = null;

	/**
	 * START_TASK cancels a running task with interruption before it starts a fresh one, so the old
	 * loop is interrupted before the new one begins.
	 */
	public Handler handle = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_ADAPTER:
				if (null != ga && null != gv) {
					ga.notifyDataSetChanged();
				}
				break;
			case START_TASK:
				if (null != task){
					if (task.getStatus() == AsyncTask.Status.RUNNING){
						task.cancel(true);
					}
				}
				ga.notifyDataSetChanged();
				task = new ImgTask();
				task.execute();
				break;
			}
		}
	};

	public PhotoView() {
		defPic = BitmapFactory.decodeResource(MainBtf.getInstance()
				.getResources(), R.drawable.def_btf);
		BASE = GameDes.USER_PHOTO ;
		// For "three", ICON_WIDTH is 153/3*5 = 255; for an unknown type it is 111/3*5 = 185.
		if (MainBtf.getInstance().screen_type.equals("one")) {
			ICON_SIZE = 64;
			ICON_WIDTH =80;
			ICON_HEIGHT =60;
		}else if(MainBtf.getInstance().screen_type.equals("two")){
			ICON_SIZE = 90;
			ICON_HEIGHT =111;
			ICON_WIDTH =185;
		}else if(MainBtf.getInstance().screen_type.equals("three")){
			ICON_SIZE = 128;
			ICON_HEIGHT =153;
			ICON_WIDTH =ICON_HEIGHT/3*5;
		} else {
			ICON_SIZE = 90;
			ICON_HEIGHT =111;
			ICON_WIDTH =ICON_HEIGHT/3*5;
		}
		numColumns = 4;
		rotate = false;
		// defPic is scaled to the same ICON_HEIGHT square as the decoded thumbnails, so
		// placeholders and photos share one cell size.
		defPic = Bitmap.createScaledBitmap(defPic, ICON_HEIGHT, ICON_HEIGHT,
				false);
		inflater = LayoutInflater.from(MainBtf.getInstance()
				.getApplicationContext());
		initView();
		sf = this;
		// pl is created after initView; the item click listener reads it only when a cell is
		// tapped.
		pl = new PhotoLook() ;
	}

	public void initView() {
		// 该布局作为最终的整个滑动图的容器
		fl = new FrameLayout(MainBtf.getInstance());
		fl.setVisibility(View.INVISIBLE);

		// 获取整个的分享布局
		if ("one".equals(MainBtf.getInstance().screen_type)) {
			v = View.inflate(
					MainBtf.getInstance().getApplicationContext(),
					R.layout.photo_share_one, null);
		} else {
			v = View.inflate(
					MainBtf.getInstance().getApplicationContext(),
					R.layout.photo_share, null);
		}
		fl.addView(v);

		gv = (GridView) v.findViewById(R.id.grid_photo);
		// Paths are loaded before the adapter is bound so getCount and the cache size agree.
		getPhotoPaths();
		ga = new GridAdapter();
		gv.setAdapter(ga);
		gv.setNumColumns(numColumns);
		gv.setDrawSelectorOnTop(true);
		gv.setScrollingCacheEnabled(false);
		gv.setSelector(R.drawable.select_full);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clearing running ends the current decode pass while the viewer opens the photo;
				// the loop sets it again after its next throttle sleep.
				task.running = false;
				lastSelectItemID = position;
				pl.show(position , BASE + photoPaths[position]) ;
				LogHelper.D.d("lastSelectItemID:" + position);
			}
		});
		gv.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Thumbnails are decoded only while the grid is idle; any other scroll state
				// clears loading and ends the current pass.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					task.loading = true;
				} else {
					task.loading = false;
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		btn_catch = (Button) v.findViewById(R.id.btn_catch);
		btn_catch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				resumePlay() ;
			}
		});
	}

	public MainBtf at = MainBtf.getInstance() ;
	public PhotoLook pl = null ;
	/**
	 * If the activity was resumed, the 3D view is resumed and play() is posted 10 ms later on
	 * _handle; otherwise the GL view is added and play starts at once. isResume is cleared first
	 * so the resume branch runs once per resume.
	 */
	public void resumePlay(){
		GameMenu.sf.notCallNativeSence = true;
		MainBtf.getInstance().photo2Play();
		if (MainBtf.isResume) {
			MainBtf.isResume = false;
			at.resume3D(0);
			LogHelper.D.d("at.resume3D()===================;");
			at._handle.postDelayed(new Runnable() {
				public void run() {
					GameMenu.sf.play();
				}
			}, 10);
		} else {
			at.addGLView() ;
			GameMenu.sf.play();
		}
	}
	
	public void onBackClicked(){
		LogHelper.D.d("preView:" + MainBtf.getInstance().preView);
		// Returns to the menu unless the screen was opened from a running game.
		if (MainBtf.getInstance().preView != GameDes.GS_PLAYING){
			MainBtf.getInstance().photoBack2Menu();
		}else{
			resumePlay() ;
		}
	}

	public void getPhotoPaths() {
		File dir = new File(BASE);
		final String base = BASE ;
		final Vector<String> files = new Vector<String>();
		// The filter accepts names that match the photoNamePattern resource and also copies them
		// into files, so files holds exactly the accepted names. The pattern is read and compiled
		// again for each name.
		photoPaths = dir.list(new FilenameFilter() {
			public boolean accept(File directory,
					String filename) {
				String strPattern = MainBtf.res.getString(R.string.photoNamePattern);
				LogHelper.D.d("filename:" + filename);
				Pattern pattern = Pattern.compile(strPattern);
				boolean ret = pattern.matcher(filename).matches() ;
				if (ret) {
					files.add(filename);
					return true;
				}else{
					return false ;
				}
			}
		});
		// A sort is needed only for two or more names. files is ordered newest first by
		// modification time and copied back into photoPaths; their lengths are equal, so toArray
		// fills the same array.
		if (photoPaths != null && 1 < photoPaths.length) {
			Collections.sort(files, new Comparator<String>() {
				@Override
				public int compare(String strA, String strB) {
					File a = new File(base + strA) ;
					File b = new File(base + strB) ;
					return Long.compare(b.lastModified(), a.lastModified());
				}
			});
			photoPaths = files.toArray(photoPaths);
		}
		// dir.list returns null when the directory cannot be listed; the cache then keeps its old
		// size and getCount reports 0.
		if (photoPaths != null)
		{
			cache.clear();
			// setSize pads the cache with nulls, which marks every photo as unloaded.
			cache.setSize(photoPaths.length);
		}
		handle.sendEmptyMessage(NOTIFY_ADAPTER);
	}

	public void show() {
		getFocus();
		fl.setVisibility(View.VISIBLE);
		// Restarts the loader; gameState switches to GS_PHOTO below.
		sf.handle.obtainMessage(START_TASK).sendToTarget();
		refreshFocus();
		MainBtf.getInstance().gameState = GameDes.GS_PHOTO;
		handle.sendEmptyMessage(NOTIFY_ADAPTER);
	}

	public void hide() {
		// Setting stop ends the loader loop after its current pass; the view itself stays visible
		// here.
		if (null != task)
			task.stop = true;
		releaseFocus();
	}

	public void refreshFocus() {
		
	}

	/**
	 * 给照片界面获取焦点
	 */
	public void getFocus() {
		fl.setLongClickable(true);
		fl.setFocusable(true);
		fl.setFocusableInTouchMode(true);
		fl.requestFocus();
		fl.setClickable(true);

	}

	/**
	 * 释放照片界面的焦点
	 */
	public void releaseFocus() {
		fl.setLongClickable(false);
		fl.setFocusable(false);
		fl.setFocusableInTouchMode(false);
		fl.setClickable(false);
		fl.setFocusable(false);
		gv.setClickable(false);
	}

	public class ImgTask extends AsyncTask<Void, Void, Void> {

		/**
		 * running is cleared by a grid click, loading follows the scroll state and stop is set by
		 * hide(); the loop checks these flags between decodes.
		 */
		public boolean running = false;
		public boolean loading = false;

		public BitmapFactory.Options options = new BitmapFactory.Options();

		/**
		 * Target length of one outer pass.
		 */
		public long interval = 500; // ms
		public long preTick = 0;
		public long sleepTime = 0;

		public boolean rotate = false;

		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			ga.notifyDataSetChanged();
		}

		public boolean stop = false;

		protected Void doInBackground(Void... params) {
			running = true;
			stop = false;
			loading = true;
			// rotate is copied once, so later changes only reach a new task.
			rotate = PhotoView.this.rotate;
			String base = BASE;
			try {
				while (!stop) {
					// Sleeps for the rest of interval since the previous pass: a pass that took
					// 200 ms is followed by a 300 ms sleep, and one that took over 500 ms by none.
					sleepTime = interval - (System.currentTimeMillis() - preTick);
					preTick = System.currentTimeMillis();
					if (sleepTime > 0) {
						Thread.sleep(sleepTime);
						running = true;
					}
					// Reached only after a click when no throttle sleep ran; it waits one extra
					// interval.
					if (!running) Thread.sleep(interval);

					int firstVisible = gv.getFirstVisiblePosition();
					int lastVisible = gv.getLastVisiblePosition();
					// -1 means the grid has not laid out any cell yet.
					if (lastVisible == -1) {
						continue;
					}
					int index = 0;
					Bitmap bit = null;
					SoftReference<Bitmap> cachebit = null;
					for (index = firstVisible; index <= lastVisible && loading && running; index++) {
						// Skips positions beyond the cache size, for example before getPhotoPaths
						// has sized it.
						if (index >= cache.size()) {
							LogHelper.D.d();
							continue;
						}
						
						if (null != cache.get(index))
							continue;

						// The first decode reads only the bounds; the fields are reset because
						// options is reused for every photo.
						options.inJustDecodeBounds = true;
						options.outWidth = 0;
						options.outHeight = 0;
						options.inSampleSize = 1;

						String path = base	+ photoPaths[index];
						BitmapFactory.decodeFile(path, options);
						if (options.outWidth <= 0 || options.outHeight <= 0) // 元素素材文件不存在，尚未生成。
							continue;
						
						// The sample size is the larger of the width and height ratios to the
						// icon, rounded up and at least 1. Note that the width ratio divides by
						// ICON_WIDTH. With a 185x111 icon, a 1280x720 photo gives (1280+110)/185 =
						// 7 and (720+110)/111 = 7, so 7.
						int newSize = ((options.outWidth + ICON_HEIGHT - 1) / ICON_WIDTH);
						newSize = Math.max(
								Math.max(newSize, ((options.outHeight + ICON_HEIGHT - 1) / ICON_HEIGHT)),
								1);
						// The loop clears low bits until one bit remains, then doubles it: 7
						// becomes 6, then 4, then 8.
						if (newSize > 1 && (newSize - 1 & newSize) != 0) {
							for (; (newSize - 1 & newSize) != 0; newSize &= newSize - 1);
							newSize <<= 1;
						}
						options.inSampleSize = newSize;
						options.inJustDecodeBounds = false;
						bit = BitmapFactory.decodeFile(path,options);
						// An unreadable file falls back to the app icon so the slot still fills.
						if (bit == null)
							bit = BitmapFactory.decodeResource(MainBtf
									.getInstance().getResources(),
									R.drawable.icon);
						// Crops the centered square: a 160x90 decode gives side 90, x offset 35
						// and y offset 0.
						int height = Math.min(bit.getWidth(), bit.getHeight()); // the middle square
						int offset = (bit.getWidth() - height)/2 ;
						LogHelper.D.d("height:" + height + "offset:" + offset) ;
						bit = Bitmap.createBitmap(bit, offset, (bit.getHeight() - height) / 2, height, height) ;
						if (rotate)
							bit = GamePlay.setTransform(bit, 345);
						// A SoftReference lets the collector reclaim thumbnails; GridAdapter then
						// finds null and resets the slot for reloading.
						cachebit = new SoftReference<Bitmap>(Bitmap.createScaledBitmap(bit,
								ICON_HEIGHT, ICON_HEIGHT, false));
						cache.set(index, cachebit);
						// Runs onProgressUpdate on the UI thread, which redraws the grid.
						publishProgress();
						Thread.sleep(60);
						if (bit != cachebit.get()) // the scaled one may be this very bitmap
							bit.recycle();
						Utils.gc();
					}
				}
				return null;
			} catch (InterruptedException e) {
				LogHelper.D.d("thread interred");
			} catch (Exception e) {
				LogHelper.D.e("res error", e);
				e.printStackTrace();
			}
			return null ;
		}
	}

	class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reports 0 when the directory could not be listed.
			return photoPaths == null
					? 0
					: photoPaths.length;
		}

		@Override
		public Object getItem(int position) {
			return photoPaths[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				GridHolder gh = null;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.photo_grid_item,
							parent, false);
					gh = new GridHolder();
					gh.iv_btf_pic = (ImageView) convertView
							.findViewById(R.id.itemImage);
					convertView.setTag(gh);
				} else {
					gh = (GridHolder) convertView.getTag();
				}
				
				gh.bufferIdx = position;
				// A missing, collected or recycled bitmap resets the slot to null so ImgTask
				// decodes it again; defPic shows in the meantime.
				if (null == cache.get(position)
						|| null == cache.get(position).get()
						|| cache.get(position).get().isRecycled()) {
					cache.set(position, null);
					gh.iv_btf_pic.setImageBitmap(defPic);
				} else {
					gh.iv_btf_pic.setImageBitmap(cache.get(position).get());
					// Keeps about the last 100 shown positions cached: once the queue holds more
					// than 100, the oldest position's slot is cleared, so its cell reloads when
					// seen again.
					if (loadQueue.size() > 100) {
						int recIdx = loadQueue.poll();
						if (cache.get(recIdx) != null) {
							cache.set(recIdx, null);
							Utils.gc();
						}
					}
					// Each position is queued once, so repeated redraws do not crowd the queue.
					if (!loadQueue.contains(position)) {
						loadQueue.offer(position);
					}
				}

				return convertView;
			} catch (Exception e) {
				e.printStackTrace();
				LogHelper.D.d("ghs size:" + ghs.size()) ;
				return convertView;
			}
		}
	}

	/**
	 * Per-cell holder stored as the view tag, so recycled cells skip findViewById.
	 */
	class GridHolder {
		String btf_id;
		public ImageView iv_btf_pic;
		TextView tv_count;
		TextView tv_btf_name;
		int bufferIdx;
		int pic_state;
	}

}
