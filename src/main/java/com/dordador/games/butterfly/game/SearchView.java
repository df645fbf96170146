/*
 * Runs a keyword search over the butterfly table and shows the matches as a scrolling list whose
 * icons load in the background. Typing or pressing the search button calls search(), which queries
 * tbBasicInfo, swaps in resultBtf and resizes cache. It then posts to handler, which refreshes the
 * list and starts an ImgTask if none is running. ImgTask fills cache slots for rows near the
 * visible window, and ListAdapter draws each row from resultBtf and cache, falling back to defPic.
 * show(), hide() and scrolling pause or resume the task through its running flag, and release()
 * cancels it and recycles the cached bitmaps.
 */
package com.dordador.games.butterfly.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dordador.games.butterfly.data.TBLbtfBasicInfo;
import com.dordador.games.butterfly.data.TBLsearch_history;
import com.dordador.games.butterfly.en.R;
import com.dordador.games.butterfly.start.MainBtf;
import com.dordador.games.butterfly.tool.LogHelper;
import com.dordador.games.butterfly.tool.Utils;
import com.dordador.games.butterfly.tool.XResMgr;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Vector;

public class SearchView{
	/**
	 * Set to the newest instance by the constructor; search() posts its messages through this
	 * reference's handler.
	 */
	public static SearchView sf = null;
	public boolean isShow;
	public Bitmap defPic = null;
	public Context ctx = null;
	/**
	 * True when the previous search returned no rows; search() uses it so only the first empty
	 * result after a non-empty one triggers a list refresh.
	 */
	public boolean lastnull = true;
	
	/**
	 * Static, so it keeps the value chosen by the last constructed instance: 40, 64, 90 or 100
	 * pixels by screen type.
	 */
	public static int ICON_SIZE = 50;
	
	public ListView list=null;
	public FrameLayout fl = null;
	public View v = null;
	public TextView tv_remind=null;
	public AutoCompleteTextView atv =null;
	public Button btn_search = null;
	public Button bm_class = null;
	public Button bm_star = null;
	public Button bm_search = null;
	public Button bm_bookmark = null;
	/**
	 * search() returns early for a keyword equal to this, so repeating the same text does not
	 * re-query.
	 */
	public String lastKeyWord = "noMeaningString";
	
	public ListAdapter listAdapter = null;
	
	public TBLbtfBasicInfo tbBasicInfo = new TBLbtfBasicInfo();
	public TBLsearch_history tbHistory = new TBLsearch_history();
	
	public ImgTask task = null;
	
	public XResMgr resMgr = null;
	public ArrayAdapter<String> atvAdapter = null;
	public List<String> btfNames = new ArrayList<String>();
	/**
	 * Rows of the current search; the adapter, item clicks and ImgTask all look them up by list
	 * position.
	 */
	public Map<Integer,HashMap<String,String>> resultBtf = new HashMap<Integer,HashMap<String,String>>();
	/**
	 * One slot per result row, indexed by position; a null slot or a cleared or recycled bitmap
	 * means the row shows defPic until ImgTask loads it.
	 */
	public Vector<SoftReference<Bitmap>> cache = new Vector<SoftReference<Bitmap>>();

 	public ArrayList<Integer> arr = new ArrayList<Integer>();
 
 	/**
 	 * Positions whose cached icon has been drawn, oldest first; the adapter trims cache through
 	 * it.
 	 */
 	public Queue<Integer> loadQueue = new LinkedList<Integer>();
 	public LayoutInflater inflater;
	
	/**
	 * Each what code is a UI step posted by search() or the adapter: 0 rebinds suggestions, 1
	 * refreshes after new results, 2 hides the hint, 3 shows the no-data hint, 4 only refreshes.
	 */
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Log.e("dordador","handler : " + msg.what);
			switch(msg.what)
			{
			case 0:
				atv.setAdapter(atvAdapter);
				break;
			case 1:
				listAdapter.notifyDataSetChanged();
				// Queued positions belong to the previous result set, whose cache search() has
				// just cleared and resized.
				loadQueue.clear();
				if(task != null && task.getStatus() == AsyncTask.Status.RUNNING){
					Log.e("dordador","Running");
				}else{
					task = new ImgTask();
					task.execute();
					Log.e("dordador","New async task");
				}
				// Re-enables the inner loading loop that search() switched off before swapping
				// resultBtf.
				if(task!=null)task.loading = true;
				break;
			case 2:
				tv_remind.setVisibility(View.INVISIBLE);
				break;
			case 3:
				atv.setAdapter(atvAdapter);
				tv_remind.setText(ctx.getText(R.string.remind_nodata));
				tv_remind.setVisibility(View.VISIBLE);
				break;
			case 4:
				listAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	public SearchView()
	{
		ctx = MainBtf.getInstance().getApplicationContext();
		inflater = LayoutInflater.from(ctx);
		sf = this;
		resMgr = new XResMgr();

		// ICON_SIZE must be settled before defPic is scaled here and before ImgTask scales any
		// icon.
		if (MainBtf.getInstance().screen_type.equals("one")) {
			ICON_SIZE = 40;
		} else if(MainBtf.getInstance().screen_type.equals("two")) {
			ICON_SIZE = 64;
		}else if(MainBtf.getInstance().screen_type.equals("three")) {
			ICON_SIZE = 90;
		}else {
			ICON_SIZE = 100;
		}

		defPic = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.def_btf);
		defPic = GamePlay.setTransform(defPic, 345);
		defPic = Bitmap.createScaledBitmap(defPic, ICON_SIZE, ICON_SIZE, false);

		initView();
		
	}
	
	public void show()
	{
		isShow = true;
		fl.setVisibility(View.VISIBLE);
		atv.requestFocus();
		if (atv.getText().toString().equals("")) {
			tv_remind.setText(ctx.getText(R.string.remind_search));
			tv_remind.setVisibility(View.VISIBLE);
		}

		// Resumes the paused loader; running alone gates each ImgTask pass.
		if (task != null) {
			search(lastKeyWord);
			task.running = true;
		}

		GameBook.sf.back2Search = false;
		MainBtf.getInstance().gameState = GameDes.GS_BOOK;
	}
	
	public void hide()
	{
		isShow = false;
		MainBtf.getInstance().hideInput(atv);
		fl.setVisibility(View.INVISIBLE);
		if(task != null)task.running = false;
		// Before this, running is set false so the loader idles while the panel is hidden.
		Utils.gc(5000);	
	}
	
	public void release()
	{
		if (task != null) {
			// Passing true interrupts a sleeping doInBackground, which ends it through the catch
			// block.
			task.cancel(true);
		}
		task = null;
		for (SoftReference<Bitmap> b : cache) {
			if (b != null) {
				Bitmap bmp = b.get();
				if(bmp != null && !bmp.isRecycled())bmp.recycle();
			}
		}
		cache.clear();
	}

	public void initView() {
		if ("one".equals(MainBtf.getInstance().screen_type)) {
			v = View.inflate(MainBtf.getInstance().getApplicationContext(), R.layout.search_one, null);
		} else {
			v = View.inflate(MainBtf.getInstance().getApplicationContext(),R.layout.search, null);
		}

		fl = new FrameLayout(ctx);
		fl.addView(v);
		atv = (AutoCompleteTextView) v.findViewById(R.id.atv);
		atv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView exampleView, int actionId,
					KeyEvent event) {
				return false;
			}
		});
		// With no input type the soft keyboard does not open by itself, so the click listener
		// below opens it through MainBtf.
		atv.setInputType(InputType.TYPE_NULL);
		atv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				MainBtf.getInstance().showInput(atv);
			}
		});
		atv.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence cs, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence cs, int start,
					int count, int after) {
			}

			// Runs a search on every non-empty edit, so results follow the typing; clearing the
			// field leaves the old results shown.
			public void afterTextChanged(Editable e) {
				String word = e.toString();
				if (!word.equals("")) {
					search(word);
				}
			}
		});
		btn_search = (Button) v.findViewById(R.id.btn_search);
		list = (ListView) v.findViewById(R.id.searchList);
		bm_class = (Button) v.findViewById(R.id.btn_class);
		bm_star = (Button) v.findViewById(R.id.btn_star);
		bm_search = (Button) v.findViewById(R.id.btn_label_search);
		bm_bookmark = (Button) v.findViewById(R.id.btn_bookmark);
		tv_remind =(TextView) v.findViewById(R.id.tv_nodata);

		// AutoCompleteTextView treats a threshold of 0 or less as 1.
		atv.setThreshold(0);
		listAdapter = new ListAdapter();
		list.setAdapter(listAdapter);
		list.setDrawingCacheEnabled(false);
		list.setDividerHeight(0);
		list.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
		list.setBackgroundColor(Color.TRANSPARENT);
		list.setFadingEdgeLength(80);

		// not shown until the book's search tab adds it (MainBtf's Back asks)
		isShow = false;

		tv_remind.setVisibility(View.INVISIBLE);

		// Pads the vector with null slots; search() later resizes it to the result count.
		cache.setSize(3000);
		
		btn_search.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				String keyWord = atv.getText().toString();
				search(keyWord);
			}
		});

		bm_class.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainBtf.getInstance().hideInput(atv);
				// Each bookmark button hides the keyboard, tells the native side which tab to
				// open, then asks GameBook to close this panel.
				MainBtf.getInstance().nativeSendIntAction(GameDes.BOOKMARK, GameDes.BOOKMARK_CLASS);
				GameBook.sf.hideSearch();
			}
		});

		bm_star.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainBtf.getInstance().hideInput(atv);
				MainBtf.getInstance().nativeSendIntAction(GameDes.BOOKMARK, GameDes.BOOKMARK_STAR);
				GameBook.sf.hideSearch();
			}
		});

		bm_bookmark.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainBtf.getInstance().hideInput(atv);
				MainBtf.getInstance().nativeSendIntAction(GameDes.BOOKMARK, GameDes.BOOKMARK_BOOKMARK);
				GameBook.sf.hideSearch();
			}
		});

		bm_search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The row's "_id" column must parse as an int, or parseInt throws.
				int btfIdx = Integer.parseInt(resultBtf.get(position).get("_id"));
				MainBtf.getInstance().nativeSendIntAction(3, btfIdx);				
				// Passes the id as arg1 and this view as obj so GameBook can act on the chosen
				// butterfly.
				GameBook.sf.handler.obtainMessage(0,btfIdx,0,SearchView.this).sendToTarget();


			}
		});

		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			}
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (task != null) {
					// pause icon loading while the list is flinging
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
						task.running = false;
					} else {
						task.running = true;
					}
				}
			}
		});

}
	
	/**
	 * Both the button and the text watcher call this on the UI thread; view updates are left to
	 * handler messages.
	 */
	public void search(String keyWord)
	{

			if(keyWord.equals(""))return;
			if(keyWord.equals(lastKeyWord))return;
			lastKeyWord = keyWord;
			
			Log.e("dordador","search");
			// double quotes inside the quoted pattern are escaped by doubling them
			String pattern = keyWord.replace("\"", "\"\"");
			// For the keyword ab"c the pattern is ab""c and the clause becomes WHERE latin_name
			// LIKE "%ab""c%", matching any name containing it.
			String query = "  WHERE name LIKE " + "\"%" + pattern + "%\"";

			boolean english_version = true;
			// english_version is always true here, so the name clause is always replaced by the
			// latin_name clause.
			if(english_version) query = " WHERE latin_name LIKE " + "\"%" + pattern + "%\"";

			Map<Integer,HashMap<String,String>> result = tbBasicInfo.select(query);
			if (result != null) {
				
				// Stops ImgTask's inner loop before resultBtf changes under it; handler message 1
				// turns it back on.
				if(task!=null)task.loading = false;
				this.resultBtf = result;

				LogHelper.D.d(query+"\n"+resultBtf.size());
				// Every keyword that finds rows is recorded, both in btfNames and in the history
				// table.
				btfNames.add(keyWord);
				tbHistory.insert(keyWord);
				
				sf.handler.sendEmptyMessage(2);
				
				lastnull = false;
				LogHelper.D.d("start new task");
				// Old icons belong to the previous rows; one null slot per new row lets ImgTask
				// and getView index by position.
				cache.clear();
				cache.setSize(result.size());
				sf.handler.obtainMessage(1).sendToTarget();
				
			} else {
				// Refreshes the list only once per run of empty results; later misses just show
				// the no-data hint again.
				if (!lastnull) {
					lastnull = true;			
					LogHelper.D.d("void start");
					sf.handler.obtainMessage(1).sendToTarget();
			
				}
				sf.handler.sendEmptyMessage(3);
				resultBtf.clear();
			}
	}
	
	// loads the icons of the visible list rows in the background
	public class ImgTask extends AsyncTask<Void,Void,Void>
	{
		/**
		 * Read every pass; show(), hide() and fling scrolling toggle it to pause loading without
		 * ending the task.
		 */
		public boolean running ;
		BitmapFactory.Options options=new BitmapFactory.Options();
		public long interval = 100;
		public long preTick = 0;
		public long sleepTime = 0;
		/**
		 * The only flag that makes doInBackground return normally.
		 */
		public boolean stop = false;
		/**
		 * Cleared by search() while rows change; the loop over positions stops as soon as it is
		 * false.
		 */
		public boolean loading;
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			listAdapter.notifyDataSetChanged();
		}

		/**
		 * Loops until stop is set or an exception ends it, each pass loading icons for the visible
		 * rows plus up to 4 on each side.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			
			running = true;
			stop = false;
			
			loading = true;
			String base = "/sdcard/butterfly/res/butterfly/body";
			try {
				while (true) 
				{
					if(stop) return null;
					
					// With interval 100, if the last pass began 30 ms ago sleepTime is 70 and the
					// thread sleeps 170 ms before trying again.
					sleepTime = interval - (System.currentTimeMillis() - preTick);
					preTick = System.currentTimeMillis();
					if (sleepTime > 0) {
						Thread.sleep(sleepTime + interval);
						continue;
					}
					
					if (!running) {

						Thread.sleep(interval);
						continue;
					}
					
					// Reads the list's current window; t is -1 when no rows are laid out, so the
					// pass loads nothing.
					int h = list.getFirstVisiblePosition();
					int t = list.getLastVisiblePosition();
					
					if (t != -1) {
						// The window grows by 4 only where a full 4 fit: first 2, last 9, 20 rows
						// gives h 2 and t 13.
						if (h - 4 >= 0) {
							h = h - 4;
						}
						if (t + 4 <= listAdapter.getCount() - 1) {
							t = t + 4;
						}
						
						LogHelper.D.d("running h"+h+"t"+t);
						
						for (int i = h; ((i <= t) && (loading)); i++) 
						{
							// Positions past the cache's size have no slot to fill.
							if (i >= cache.size()){
								LogHelper.D.d("con:"+i);
								continue;
							}
	
							// A live cached bitmap means this row is done; a cleared or recycled
							// one is loaded again.
							if (cache.get(i) != null && cache.get(i).get() != null && !cache.get(i).get().isRecycled()){
								LogHelper.D.d("con:"+i);
								continue;
							}
							
							if (resultBtf.get(i) == null){
								LogHelper.D.d("con:"+i);
								LogHelper.D.d("i");
								continue;
							}
							
							String id = resultBtf.get(i).get("_id");
							// The path is only logged; the image itself comes from resMgr by file
							// name.
							String path = base + "/" + id + ".png";
					
							Bitmap bit = resMgr.getImg(id + ".png");
							LogHelper.D.d("img got:" + path);

							if (bit == null) {
								// Rows without their own image get the app icon, scaled like the
								// rest.
								bit = BitmapFactory.decodeResource(MainBtf.getInstance().getResources(), R.drawable.icon);
							}
							Bitmap cachebit = Bitmap.createScaledBitmap(bit,ICON_SIZE, ICON_SIZE, false);
							
							if(cache.size()>0)
							{
								cache.set(i, new SoftReference<Bitmap>(cachebit));
								
								// onProgressUpdate runs on the UI thread and refreshes the list so
								// the new icon appears.
								publishProgress();
								
								// Spaces out icons so the UI thread can redraw between loads.
								Thread.sleep(40);
							}
							bit.recycle();
							Utils.gc();
						}
					}
					
				}
			} catch (Exception e) {
				// Reached on any exception, including the interrupt from cancel(true) during a
				// sleep; the task then ends.
				LogHelper.D.d("search imgtask err");
				e.printStackTrace();
			}
			return null;
		}
		
	}

	/**
	 * Row count and content come straight from resultBtf, so the list changes only when
	 * notifyDataSetChanged runs after a swap.
	 */
	public class ListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return resultBtf.size();
		}

		@Override
		public Object getItem(int position)
		{
			return resultBtf.get(position);
		}
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder vh;
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.serach_list_item, parent, false);
				vh = new ViewHolder();
				vh.image = (ImageView) convertView.findViewById(R.id.img);
				vh.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				vh.ll=(LinearLayout)convertView.findViewById(R.id.list_item);
				
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder)convertView.getTag();
			}
			
			// Rows alternate two backgrounds, and an even last row gets a third: with 5 rows row 4
			// uses backgound2, with 4 rows the last row 3 is odd and uses backgound1.
			if(position%2==0)
			{
				if(position == getCount()-1)
					vh.ll.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.list_item_backgound2));
				else
					vh.ll.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.list_item_backgound0));
			}
			else
				vh.ll.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.list_item_backgound1));
			
			// A position with no row keeps the recycled view's old text and image.
			if (resultBtf.get(position)==null) return convertView;

			String name = resultBtf.get(position).get("latin_name");
			
			vh.tv_name.setText(name);
			
			if ((cache.get(position) != null) && (cache.get(position).get()!= null) && (!cache.get(position).get().isRecycled())) {
				vh.image.setImageBitmap(cache.get(position).get());
				
				// keep at most 100 cached icons, dropping the oldest
				if(!loadQueue.contains(position))loadQueue.offer(position);
				// A position is queued once; when the 101st distinct one arrives, the oldest slot
				// is nulled so ImgTask reloads it if it becomes visible again.
				if(loadQueue.size()>100)
				{
					int recIdx = loadQueue.poll();
					if(cache.get(recIdx) != null)
					{
						cache.set(recIdx,null);
						Utils.gc(1000);
					}
				}
			} else {
				// Rows whose icon is not loaded yet show the placeholder.
				vh.image.setImageBitmap(defPic);
			}
			return convertView;
		}

	}
	/**
	 * Caches a row's subviews on its view tag so a recycled row skips findViewById.
	 */
	public class ViewHolder
	{
		ImageView image;
		TextView tv_name;
		LinearLayout ll;
	}

	/**
	 * Only calls through to AutoCompleteTextView and adds no behaviour.
	 */
	public class XAutoCompleteTextView extends AutoCompleteTextView
	{
		public XAutoCompleteTextView(Context context)
		{
			super(context);
		}
		@Override
		public void onCommitCompletion(CompletionInfo completion)
		{
			super.onCommitCompletion(completion);
		}
	}
}
