/*
 * Shows photos in a full-screen dialog: one large image decoded at screen scale, above a gallery
 * strip of thumbnails that fill in from a background task. show() copies the path list from
 * PhotoView.sf through refreshDataSource, then decodes the chosen photo on a worker thread with
 * getPhoto, which posts REFRESH_PHOTO. After that it posts START_TASK, which starts ImgTask to
 * decode thumbnails for the visible gallery positions into cache and publish progress so
 * GridAdapter redraws. photoPaths, cache and ghs are index-aligned and resized together, and
 * lastSelect with lastSelectID track which item shows its selection frame. Delete goes through a
 * confirm dialog, DELETE_PHOTO, file removal and a rescan by PhotoView.
 */
package com.dordador.games.butterfly.game;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordador.games.butterfly.en.R;
import com.dordador.games.butterfly.network.MicroBlogSina;
import com.dordador.games.butterfly.network.NetFunctions;
import com.dordador.games.butterfly.start.MainBtf;
import com.dordador.games.butterfly.tool.Image;
import com.dordador.games.butterfly.tool.LogHelper;
import com.dordador.games.butterfly.tool.Utils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

/**
 * 相片展示
 * 
 */
public class PhotoLook {
	public MainBtf at = null;
	public Resources res = MainBtf.getInstance().getResources();
	public Context ctx = MainBtf.getInstance().getApplicationContext();
	public static final int NOTIFY_ADAPTER = 0;
	public static final int START_TASK = 1;
	public static final int REFRESH_PHOTO = 2;
	public static final int DELETE_PHOTO = 3;
	/**
	 * Points to the most recently constructed instance; the constructor sets it.
	 */
	public static PhotoLook sf = null;

	public Dialog rootView;
	public View v = null;
	public ImageView iv = null;
	public Dialog dialogDel = null;
	public Bitmap photo = null;

	/**
	 * Holds the previous full-size bitmap while getPhoto decodes a new one, so the ImageView keeps
	 * a live bitmap until REFRESH_PHOTO sets the new one and recycles this one.
	 */
	public Bitmap photoCopy = null;
	public WeakReference<Bitmap> seePhoto = null;
	public String photoPath = null;
	public Dialog sinaView = null;

	public Button btn_back = null, btn_catch = null, btn_del = null, btn_share;
	// 最近选中
	public Queue<Integer> lastSelect = new LinkedList<Integer>();
	public int lastSelectID = 0;
	public View.OnClickListener sure = null;
	public View.OnClickListener cancel = null;

	/**
	 * Picks thumbnail sizes from screen_type before initView. Integer division runs first, so for
	 * "two" the width is 111 / 3 * 5 = 37 * 5 = 185, and for "three" it is 150 / 3 * 5 = 250. Any
	 * other value keeps the static defaults of 50, and since the fields are static, every instance
	 * shares them.
	 */
	public PhotoLook() {
		at = MainBtf.getInstance();
		sf = this;
		if (MainBtf.getInstance().screen_type.equals("one")) {
			ICON_SIZE = 64;
			ICON_WIDTH = 120;
			ICON_HEIGHT = 90;
		} else if (MainBtf.getInstance().screen_type.equals("two")) {
			ICON_SIZE = 90;
			ICON_HEIGHT = 111;
			ICON_WIDTH = ICON_HEIGHT / 3 * 5;
		} else if (MainBtf.getInstance().screen_type.equals("three")) {
			ICON_SIZE = 90;
			ICON_HEIGHT = 150;
			ICON_WIDTH = ICON_HEIGHT / 3 * 5;
		}
		inflater = LayoutInflater.from(MainBtf.getInstance()
				.getApplicationContext());
		initView();
	}

	/**
	 * Bound to the looper of the thread that builds this object. Work posted from the decode
	 * thread in show() and from the confirm dialog therefore runs its view updates here.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_ADAPTER:
				if (ga != null && gv != null) {
					ga.notifyDataSetChanged();
					gv.requestFocus();
					gv.postInvalidate();
				}
				break;
			case START_TASK:
				// cancel(true) interrupts the old task's thread, and its sleeps then throw
				// InterruptedException, which ends its loop before a new task starts.
				if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
					task.cancel(true);
				}
				ga.notifyDataSetChanged();
				task = new ImgTask();
				task.execute();
				break;
			case REFRESH_PHOTO:
				LogHelper.D.d("set photo");
				if (photo != null && !photo.isRecycled()) {
					iv.setImageBitmap(photo);
					iv.postInvalidate();
					if (photoCopy != null) {
						photoCopy.recycle();
						photoCopy = null;
						Utils.gc();
					}
				} else if (photo != null) { // recycled: read again (a file that does not decode is not read again)
					getPhoto(photoPath);
				}

				break;
			// The delete button stays hidden until a gallery item is clicked or show() runs again,
			// because both re-enable it.
			case DELETE_PHOTO:
				delPhoto();
				btn_del.setEnabled(false);
				btn_del.setVisibility(View.INVISIBLE);
				break;
			}
		}
	};

	public void initView() {
		if ("one".equals(MainBtf.getInstance().screen_type)) {
			v = View.inflate(ctx, R.layout.photo_look_one, null);
		} else {
			v = View.inflate(ctx, R.layout.photo_look, null);
		}
		btn_share = (Button) v.findViewById(R.id.btn_sina_share);
		btn_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (NetFunctions.isConnect()) {
					showBtns(false);
					showSinaView();
				} else {
					MainBtf.getInstance().showNoNetDialog();
				}
			}
		});
		btn_del = (Button) v.findViewById(R.id.btn_delete);
		btn_del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				//创建确定删除此相片的弹出框
				ExitView.sf.prepare(
						at.getText(R.string.remind_delete).toString(),
						sure, cancel);
				dialogDel.show();
			}
		});

		// This is the shared dialog held by ExitView; prepare fills its message and buttons before
		// each show.
		dialogDel = ExitView.sf.exit;

		sure = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				handler.sendEmptyMessage(DELETE_PHOTO);
				dialogDel.dismiss();
			}
		};

		cancel = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialogDel.dismiss();

			}
		};
		iv = (ImageView) v.findViewById(R.id.iv_photo);
		btn_catch = (Button) v.findViewById(R.id.btn_catch);
		btn_catch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Dismissing fires the dismiss listener below, which tells PhotoView to redraw and
				// restart its own task; resumePlay follows 500 ms later.
				rootView.dismiss();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						PhotoView.sf.resumePlay();
					}
				}, 500);
			}
		});
		gv = (XGallery) v.findViewById(R.id.gallery);
		ga = new GridAdapter();
		gv.setAdapter(ga);
		gv.setSpacing(20);

		gv.setFadingEdgeLength(0);
		gv.setUnselectedAlpha(0.4f);

		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				LogHelper.D.d();
				if (btn_del.isEnabled() == false) {
					btn_del.setEnabled(true);
					btn_del.setVisibility(View.VISIBLE);
				}
				hideLastSelect();
				handler.sendEmptyMessage(NOTIFY_ADAPTER);
				// The entry stays null until getView has recorded a view for this position.
				if (ghs.get(position) != null) {
					View itemView = ghs.get(position);
					// 图片的选中框
					ImageView frame = (ImageView) itemView
							.findViewById(R.id.iv_frame);
					frame.setVisibility(View.VISIBLE);
					lastSelect.add(position);
				}
				lastSelectID = position;

				// Entries in photoPaths are relative to PhotoView.BASE.
				getPhoto(PhotoView.BASE + photoPaths[position]);
			}
		});

		// Selection callbacks wait until a fling ends. Selecting sets task.loading to true, and
		// the scroller sets it to false, which ends ImgTask's inner loop so no thumbnails decode
		// while scrolling.
		gv.setCallbackDuringFling(false);
		gv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (task != null) {
					LogHelper.D.d();
					task.loading = true;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				LogHelper.D.d();
			}
		});

		gv.setScroller(new XGallery.Scroller() {

			@Override
			public void scrolling() {
				if (task != null) {
					LogHelper.D.d();
					task.loading = false;
					Utils.gc(200);
				}
			}
		});

		rootView = new Dialog(MainBtf.getInstance(), R.style.themes_dialog_one);
		Window wd = rootView.getWindow();
		android.view.WindowManager.LayoutParams lp = wd.getAttributes();
		// FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the windows behind it.
		wd.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		wd.setGravity(Gravity.FILL_VERTICAL);
		wd.setAttributes(lp);
		rootView.setContentView(v);
		rootView.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				PhotoView.sf.handle.sendEmptyMessage(PhotoView.NOTIFY_ADAPTER);
				PhotoView.sf.handle.sendEmptyMessage(PhotoView.START_TASK);
			}
		});
		sinaView = MainBtf.getInstance().MV.sinaView;
	}

	/**
	 * Empties the queue of highlighted positions. Passing null to getView makes it inflate a new
	 * item view, which it also stores in ghs at lastID, so both visibility calls act on that new
	 * view.
	 */
	public void hideLastSelect() {
		while (lastSelect.size() != 0) {
			int lastID = lastSelect.poll();
			LogHelper.D.d("lastID:" + lastID);
			if (lastID >= 0 && ghs.size() != 0
					&& lastID < ghs.size() && ghs.get(lastID) != null) {
				LogHelper.D.d();
				View itemView = ga.getView(lastID, null, gv);
				// 图片的选中框
				ImageView frame = (ImageView) itemView
						.findViewById(R.id.iv_frame);
				frame.setVisibility(View.INVISIBLE);
				((GridHolder) ghs.get(lastID).getTag()).iv_frame
						.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Reached from the share button only after NetFunctions.isConnect() succeeds, and passes the
	 * photo currently shown.
	 */
	public void showSinaView() {
		/**
		 * 参数说明： 第一个:数据来源 2.表示从幻灯片浏览时点击分享按钮传过来 第二个:照片路径
		 */
		MicroBlogSina.sf.show(2, photoPath);
		MicroBlogSina.sf.saveCameraPhoto("");
		MainBtf.getInstance().MV.handler.sendEmptyMessage(0);
	}

	/**
	 * Calling clear and then setSize leaves every cache slot null, so all thumbnails reload.
	 * ghs.setSize keeps existing views up to the new length and pads with nulls, so both vectors
	 * match photoPaths.length, which getView and ImgTask check indices against.
	 */
	public void refreshDataSource() {
		photoPaths = PhotoView.sf.photoPaths;
		cache.clear();
		cache.setSize(photoPaths.length);
		ghs.setSize(photoPaths.length);
		handler.sendEmptyMessage(NOTIFY_ADAPTER);
	}

	/**
	 * The large decode runs off the handler thread, and START_TASK is sent only after it, so
	 * thumbnail loading starts once the big image is ready. The selection frame is set 40 ms later
	 * on the handler thread.
	 */
	public void show(final int idx, final String path) {
		refreshDataSource();

		new Thread(new Runnable() {
			@Override
			public void run() {
				getPhoto(path);
				handler.obtainMessage(START_TASK).sendToTarget();
			}
		}).start();
		rootView.show();

		if (btn_del.isEnabled() == false) {
			btn_del.setEnabled(true);
			btn_del.setVisibility(View.VISIBLE);
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				gv.setSelection(idx, true);
				hideLastSelect();
				if (ghs.get(idx) != null) {
					View gallery_touxiang = ghs.get(idx);
					// 图片的选中框
					ImageView galleryHead = (ImageView) gallery_touxiang
							.findViewById(R.id.iv_frame);
					galleryHead.setVisibility(View.VISIBLE);
					lastSelect.add(idx);
				}
				lastSelectID = idx;
			}
		}, 40);
		MainBtf.getInstance().gameState = GameDes.GS_PHOTO_LOOK;
	}

	/**
	 * The old bitmap moves to photoCopy instead of being recycled, since the ImageView may still
	 * draw it. If decodeFile returns null, photo stays null and REFRESH_PHOTO changes nothing.
	 */
	public void getPhoto(String path) {
		LogHelper.D.d(path);
		photoPath = path;
		if (photo != null) {
			photoCopy = photo;
			photo = null;
		}
		BitmapFactory.Options ops = new BitmapFactory.Options();
		ops.inJustDecodeBounds = false;
		int size = Image.getSampleSize(path, at.screenW, at.screenH);
		ops.inSampleSize = size;
		LogHelper.D.d("show photo size:" + size);
		photo = BitmapFactory.decodeFile(path, ops);
		handler.sendEmptyMessage(REFRESH_PHOTO);
	}

	/**
	 * Decodes in two passes: first only the bounds, then the pixels at a power-of-two inSampleSize
	 * no smaller than the size ratio. It returns null if the bounds cannot be read.
	 */
	public Bitmap getBitmap(int width, int height, String path) {
		Bitmap bitmap = null;
		BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
		bitmapFactoryOptions.inJustDecodeBounds = true;

		bitmapFactoryOptions.outWidth = 0;
		bitmapFactoryOptions.outHeight = 0;
		bitmapFactoryOptions.inSampleSize = 1;
		BitmapFactory.decodeFile(path, bitmapFactoryOptions);
		if (bitmapFactoryOptions.outWidth > 0
				&& bitmapFactoryOptions.outHeight > 0) {
			int widthRatio = (bitmapFactoryOptions.outWidth + width - 1)
					/ width;
			int heightRatio = (bitmapFactoryOptions.outHeight + height - 1)
					/ height;

			int sampleSize = Math.max(Math.max(widthRatio, heightRatio), 1);
			// For a value that is not a power of two, the loop clears low bits down to the highest
			// set bit, then doubles it. For a 1000x800 file and a 120x90 target, the ratios are
			// 1119/120 = 9 and 889/90 = 9; 9 becomes 8 and then 16, so both sides end up at or
			// below the target.
			if (sampleSize > 1 && (sampleSize - 1 & sampleSize) != 0) {

				while ((sampleSize - 1 & sampleSize) != 0) {

					sampleSize &= sampleSize - 1;
				}
				sampleSize <<= 1;
			}
			bitmapFactoryOptions.inSampleSize = sampleSize;
			bitmapFactoryOptions.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(path, bitmapFactoryOptions);
		}
		return bitmap;
	}

	/**
	 * The ImageView is cleared before the file is deleted. getPhotoPaths rescans, and
	 * refreshDataSource then copies the new list and drops every cached thumbnail.
	 */
	public void delPhoto() {
		if (photoPath != null) {
			File file = new File(photoPath);
			if (file != null && file.exists() && file.isFile()) {
				iv.setImageBitmap(null);
				file.delete();
				// 删除一张后 需要重新扫描sd卡上的照片
				PhotoView.sf.getPhotoPaths();
				// 从重新扫描得到的数据源刷新缓存及显示
				refreshDataSource();
			}
		}
	}

	/**
	 * @param isShow
	 *            true显示按钮,false隐藏按钮
	 */
	public void showBtns(boolean isShow) {
		// Only the share and catch buttons change here; the delete button is not touched.
		if (null != btn_share && null != btn_catch) {
			if (isShow) {
				btn_share.setVisibility(View.VISIBLE);
				btn_catch.setVisibility(View.VISIBLE);
			} else {
				btn_share.setVisibility(View.INVISIBLE);
				btn_catch.setVisibility(View.INVISIBLE);
			}
		}

	}

	/**
	 * 隐藏窗口
	 */
	public void hide() {
		// The bitmap is detached from the view before it is recycled, so the view never draws a
		// recycled bitmap. task.stop is checked only at the top of the outer loop, so the current
		// pass finishes first.
		if (photo != null) {
			iv.setImageBitmap(null);
			photo.recycle();
			photo = null;
		}
		if (task != null) {
			task.stop = true;
		}
		rootView.dismiss();
	}

	// 幻灯片片尺寸
	public static int ICON_SIZE = 50;
	public static int ICON_WIDTH = 50;
	public static int ICON_HEIGHT = 50;

	// 缩略图缓存
	public Vector<SoftReference<Bitmap>> cache = new Vector<SoftReference<Bitmap>>();
	// 载出队列
	public Queue<Integer> loadQueue = new LinkedList<Integer>();
	// 相片信息
	public String photoPaths[] = null;
	public GridAdapter ga = null;
	public XGallery gv = null;
	// 保存各位置的View
	public Vector<View> ghs = new Vector<View>();
	public LayoutInflater inflater = null;

	/**
	 * Stored as the item view's tag; getView fills iv_btf_pic, iv_frame and bufferIdx.
	 */
	class GridHolder {
		public ImageView iv_btf_pic;
		public ImageView iv_frame; // 幻灯片选中框
		TextView tv_btf_name;
		String btf_id;
		TextView tv_count;
		int pic_state;
		int bufferIdx;
	}

	class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return photoPaths == null ? 0 : photoPaths.length;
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			GridHolder gh = null;
			LogHelper.D.d("position" + position);
			try {
				if (convertView == null) {
					convertView = inflater.inflate(
							R.layout.photo_gallery_item, parent, false);
					gh = new GridHolder();

					gh.iv_btf_pic = (ImageView) convertView
							.findViewById(R.id.itemImage);
					gh.iv_frame = (ImageView) convertView
							.findViewById(R.id.iv_frame);
					FrameLayout fl = (FrameLayout) convertView
							.findViewById(R.id.fl_wrap);
					fl.setLayoutParams(new Gallery.LayoutParams(ICON_WIDTH + 10,
							ICON_HEIGHT + 10));
					convertView.setTag(gh);
				} else {
					gh = (GridHolder) convertView.getTag();
				}

				// The bounds check keeps set from throwing if getView runs before
				// refreshDataSource has sized ghs.
				if (position < ghs.size()) {
					ghs.set(position, convertView);
				}
				// A reused view may still carry another position's frame, so the frame is reset
				// from lastSelectID every time.
				if (lastSelectID != position) {
					convertView.findViewById(R.id.iv_frame).setVisibility(
							View.INVISIBLE);
				} else {
					convertView.findViewById(R.id.iv_frame).setVisibility(
							View.VISIBLE);
				}
				gh.bufferIdx = position;
				if (position < cache.size() && cache.get(position) != null
						&& cache.get(position).get() != null
						&& !cache.get(position).get().isRecycled()) {
					gh.iv_btf_pic.setImageBitmap(cache.get(position).get());
					// When a 101st entry exists, the oldest position's slot is nulled before this
					// position is queued. The contains check keeps duplicates out of the queue.
					if (loadQueue.size() > 100) {
						int recIdx = loadQueue.poll();
						if (cache.get(recIdx) != null) {
							cache.set(recIdx, null);
						}
						Utils.gc();
					}
					if (!loadQueue.contains(position)) {
						loadQueue.offer(position);
					}
				} else {
					// The slot is nulled because ImgTask skips non-null slots, and a cleared soft
					// reference would otherwise never be reloaded.
					gh.iv_btf_pic.setImageBitmap(PhotoView.sf.defPic);
					if (position < cache.size()) {
						cache.set(position, null);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogHelper.D.d("ghs size:" + ghs.size() + "position:"
						+ position);
				return convertView;
			}

			return convertView;
		}
	}

	// 后台加载可见位置的缩略图
	public class ImgTask extends AsyncTask<Void, Void, Void> {

		public BitmapFactory.Options ops = new BitmapFactory.Options();
		public SoftReference<Bitmap> cachebit;
		public boolean running;
		public boolean loading;
		public long interval = 500;
		public long preTick = 0, sleepTime = 0;
		public boolean rotate = false;
		public boolean stop = false;

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			ga.notifyDataSetChanged();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			this.running = true;
			this.stop = false;
			this.loading = true;
			String base = PhotoView.BASE;
			try {
				int i;
				do {
					if (stop) {
						break;
					}
					// Spaces passes about interval apart. preTick starts at 0, so the first pass
					// does not sleep; if the last pass began 200 ms ago, this one sleeps 300 ms.
					sleepTime = interval - (System.currentTimeMillis() - preTick);
					preTick = System.currentTimeMillis();
					if (sleepTime > 0) {
						Thread.sleep(sleepTime);
						this.running = true;
					}
					if (!this.running) {
						Thread.sleep(interval);
					}
					int firstVisible = gv.getFirstVisiblePosition();
					int lastVisible = gv.getLastVisiblePosition();
					// A value of -1 means the gallery has no laid-out children. continue still
					// loops, because the do-while condition is true.
					if (lastVisible == -1) {
						continue;
					}
					for (i = firstVisible; i <= lastVisible && this.loading
							&& this.running; i++) {
						if (i >= cache.size()) {
							LogHelper.D.d();
							continue;
						}
						// A non-null slot counts as loaded even if its soft reference has been
						// cleared; only getView nulling it triggers a reload.
						if (cache.get(i) != null) {
							continue;
						}
						LogHelper.D.d("running");
						ops.inJustDecodeBounds = true;
						ops.outWidth = 0;
						ops.outHeight = 0;
						ops.inSampleSize = 1;
						String path = base + photoPaths[i];
						LogHelper.D.d("path:" + path);
						BitmapFactory.decodeFile(path, ops);
						// Files whose bounds cannot be read are skipped and stay null, so every
						// pass tries them again.
						if (ops.outWidth > 0 && ops.outHeight > 0) {
							// This is the same ceiling-ratio and power-of-two rounding as
							// getBitmap, applied against ICON_WIDTH and ICON_HEIGHT.
							int widthRatio = (ops.outWidth + ICON_WIDTH - 1)
									/ ICON_WIDTH;
							int heightRatio = (ops.outHeight + ICON_HEIGHT - 1)
									/ ICON_HEIGHT;
							int sampleSize = Math.max(
									Math.max(widthRatio, heightRatio), 1);
							if (sampleSize > 1
									&& (sampleSize - 1 & sampleSize) != 0) {
								while ((sampleSize - 1 & sampleSize) != 0) {
									sampleSize &= sampleSize - 1;
								}
								sampleSize <<= 1;
							}

							ops.inSampleSize = sampleSize;
							ops.inJustDecodeBounds = false;

							LogHelper.D.d("sampleSize:" + sampleSize);

							Bitmap bit = BitmapFactory.decodeFile(path, ops);

							// If the full decode fails, the app icon resource is used instead, so
							// the slot is still filled.
							if (null == bit) {
								bit = BitmapFactory.decodeResource(MainBtf
										.getInstance().getResources(),
										R.drawable.icon);
							}

							int height = bit.getHeight();
							int offset = (bit.getWidth() - height) / 2;
							LogHelper.D.d("height:" + height + "offset:"
									+ offset);
							// Scales to exactly ICON_WIDTH by ICON_HEIGHT without keeping aspect
							// ratio; filter false selects unfiltered scaling.
							cachebit = new SoftReference<Bitmap>(
									Bitmap.createScaledBitmap(bit, ICON_WIDTH,
											ICON_HEIGHT, false));

							cache.set(i, cachebit); // 装入图像
							publishProgress();

							if (bit != cachebit.get()) // the scaled one may be this very bitmap
								bit.recycle();
							bit = null;
							// An interrupt from cancel(true) during this sleep lands in the
							// InterruptedException handler and ends the task.
							Thread.sleep(30);
							Utils.gc();
						}
					}
				} while (true);
			} catch (InterruptedException e) {
				LogHelper.D.d("thread interred");
			} catch (Exception e) {
				LogHelper.D.e("res error", e);
				e.printStackTrace();
			}
			return null;
		}
	}
	/**
	 * Replaced on every START_TASK; hide stops it through the stop flag.
	 */
	public ImgTask task = null;

}
