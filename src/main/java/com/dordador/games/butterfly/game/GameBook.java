/*
 * Drives the butterfly book screen, which shows three entry slots per spread. The slots are filled
 * from a bean list loaded from tableBasic, either in id order (PAGE) or from a list of starred ids
 * read from a file (STAR). Native code reports actions through nativeBackIntAction: star adds and
 * deletes are queued, and any other action becomes the new state. logic() runs each frame: it
 * plays the cover fade, then applies queued data in dataChange() and the state switch in
 * actionChange(). Flings call pNumLeft/pNumRight to update the page counter label, and
 * pageLeft/pageRight to move tableCur or starCur, slide picTurnPage and redraw the slots through
 * showOnePage.
 */
package com.dordador.games.butterfly.game;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.dordador.games.butterfly.data.BtfBean;
import com.dordador.games.butterfly.data.TBLbtfBasicInfo;
import com.dordador.games.butterfly.data.TBLbtfInfo;
import com.dordador.games.butterfly.data.TBLstar;
import com.dordador.games.butterfly.en.R;
import com.dordador.games.butterfly.obj.XAimation;
import com.dordador.games.butterfly.obj.XLabel;
import com.dordador.games.butterfly.obj.XMoveToAnimation;
import com.dordador.games.butterfly.obj.XPicture;
import com.dordador.games.butterfly.start.IrrlichtGLView;
import com.dordador.games.butterfly.start.MainBtf;
import com.dordador.games.butterfly.tool.LogHelper;
import com.dordador.games.butterfly.tool.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.Vector;

public class GameBook extends GameUI {
	private static long animStart;
	public int changeState = 0;
	public int changeValue = 0;
	public static final String mEmptyStr = "";

	/**
	 * Set to the latest instance only by the two-argument constructor.
	 */
	public static GameBook sf = null;

	/**
	 * Action codes arriving in nativeBackIntAction. ADD and DEL change the stars list; the others
	 * are stored in state.
	 */
	public static final int COVER = 1;
	public static final int CONTENT = 2;
	public static final int PAGE = 3;
	public static final int STAR = 4;
	public static final int SEARCH = 5;
	public static final int ADD = 7;
	public static final int DEL = 6;
	public static final int read = 8;

	public int tableStart = 1;
	/**
	 * Total bean count; ids from 0 through tableEnd index bbs directly.
	 */
	public int tableEnd = 0;
	/**
	 * After showOnePage this holds the id just past the last entry drawn, not the first one shown.
	 */
	public int tableCur = 1;
	public int starCur = -1;//三个stars为一页，cur指向左页对应的BtfBean在stars中的索引 用于pageleft和pageright

	/**
	 * Frame counter for the cover fade, driven by logic() once _show3D is set.
	 */
	public int acuMoveCover = 0;
	public int state = 0;
	
	public static final float VALUE_SPEED = 20.0f;
	/**
	 * A fling must cover more than a tenth of the canvas width and exceed VALUE_SPEED to turn a
	 * page.
	 */
	public static final float VALUE_DISTANCE = (float) (0.1 * GameDes.CANVAS_WIDTH);

	/**
	 * Each pair below feeds the "cur / total" text of pNum: cp in CONTENT, pp in PAGE, sp in STAR.
	 */
	public int cpCur = 0;
	public int cpTotal = 3;// in content,and back from search case3
	public int ppCur = 0;
	public int ppTotal = 0;// in page
	public int spCur = 0;
	public int spTotal = 0;// in star

	public boolean isMoveCover = false;
	public boolean canTouch = false;
	public boolean back2Search = false;
	public boolean readStar = false;
	public boolean isM9 = false;
	public boolean isBbsInited = false;

	public Timer timer = new Timer();
	public static final String SEPARATOR = " / ";
	public String spNum = "";
	public String sEtc = null;
	public String sArea = null;

	public XPicture backPic = null;
	public XPicture picTurnPage = null;
	public XMoveToAnimation pageLeft = null;
	public XMoveToAnimation pageRight = null;
	public XLabel pNum = null;

	public TBLbtfInfo tableInfo = new TBLbtfInfo();
	public TBLbtfBasicInfo tableBasic = new TBLbtfBasicInfo();
	public TBLstar tableStar = new TBLstar();

	public IrrlichtGLView.X3DMouseEvent lastEvent;

	public Info[] info = new Info[3];
	public class Info {
		public XLabel name = null;
		public XLabel ename = null;
		public XLabel area = null;
		public XLabel area0 = null;
		public XLabel area1 = null;
		public XLabel area2 = null;

		public XLabel have = null;
	}

	public boolean dataChanged;
	public boolean actionChanged;
	public int[] dataPerChange = new int[2];
	public Vector<Integer> stars = new Vector<Integer>();
	public Queue<int[]> change = new LinkedList<int[]>();
	public Vector<BtfBean> bbs = new Vector<BtfBean>();
	public int stateValue;

	/**
	 * Set by pageRight while a backward slide runs and cleared in its onDone. It blocks further
	 * flings until then.
	 */
	public boolean lockTurnRight;

	/**
	 * Accepts a tap only if more than 300 ms have passed since the last accepted one. Rejected
	 * taps don't move the timestamp, so taps at 0, 200 and 350 ms give accept, reject, accept.
	 */
	public long preColckSingleTapUp;
	public boolean colckSingleTapUp() {
		long now = System.currentTimeMillis();
		long interval = now - preColckSingleTapUp;
		boolean ret = interval > 300;
		if(ret){
			preColckSingleTapUp = now;
		}else{
			LogHelper.D.d("interval:"+interval);
		}
		return ret;
	}

	public GameBook(MainBtf activity) {
		super(activity);
		_show3D = false;
	}

	public GameBook(MainBtf activity, String path) {
		super(activity, path);
		sf = this;
	}

	/**
	 * Rebuilds stars from the star file, which holds one integer id per line. A trailing newline
	 * is harmless because split drops trailing empty strings.
	 */
	public void init() {
		long start = System.currentTimeMillis(); 
		stars.clear();
		File f = new File(GameDes.STAR_PATH);
		// One byte larger than the file so a single read can take it all; readFlag is the count
		// actually read. A missing file ends in the FileNotFoundException branch with stars left
		// empty.
		byte[] data = new byte[(int) (f.length() + 1)];
		try {
			FileInputStream in = new FileInputStream(f);
			int readFlag = in.read(data);
			in.close();
			if (readFlag > 0) {
				String strStars = new String(data, 0, readFlag);
				String[] strsStars = strStars.split("\n");
				for (String s : strsStars) {
					stars.add(Integer.parseInt(s.trim()));
				}
			} else {
				// 文件为空
				stars.clear();
			}
		} catch (FileNotFoundException e) {
			_at.msg(_at.getText(R.string.err_file).toString());
		} catch (IOException e) {
			_at.msg(_at.getText(R.string.err_file).toString());
		}
		long end = System.currentTimeMillis();
		LogHelper.D.d("read use:"+(end-start)); 
	}

	@Override
	public void initialize() {
		tableEnd = tableBasic.getTotalCount();
		// Rounds up to whole pages of three, e.g. 10 entries give 3 + 1 = 4 pages and 9 give 3.
		ppTotal = tableEnd/3+Math.min(1, tableEnd%3);
		
		LogHelper.D.d("table end :"+tableEnd);
		isMoveCover = false;
		acuMoveCover = 0;
		// ------------------------------------------
		canTouch = false;
		// pageLeft doubles the duration on its first turn only, so the first slide takes 520 ms.
		firstTurnPage = true;
		durationTurnPage = 260;

		lastEvent = MainBtf.getInstance().mGLView.new X3DMouseEvent();

		MainBtf.getInstance().curView = GameDes.GS_BOOK;

		_show3D = false;
		backPic = (XPicture) get("pic_back");
		backPic.set_is_show(true);

		picTurnPage = (XPicture) get("pic_turnpage");
		picTurnPage.set_is_show(false);
		pNum = (XLabel) get("page_count");
		pNum.set_is_show(false);

		// screen_type picks the slide offsets for picTurnPage; pageLeft runs from a right-hand x
		// to a left one and pageRight the reverse.
		if (_at.screen_type.equals("two")) {
			pageLeft = XMoveToAnimation.make(durationTurnPage, 278, 0, -182, 0);
			pageRight = XMoveToAnimation.make(durationTurnPage, -182, 0, 278,
					0);
		} else if (_at.screen_type.equals("one")) {
			pageLeft = XMoveToAnimation.make(durationTurnPage, 202, 0, -91, 0);
			pageRight = XMoveToAnimation.make(durationTurnPage, -91, 0, 202, 0);
		} else if (_at.screen_type.equals("three")) {
			pageLeft = XMoveToAnimation.make(durationTurnPage, 408, 0, -182, 0);
			pageRight = XMoveToAnimation.make(durationTurnPage, -182, 0, 408,
					0);
		} else {
			pageLeft = XMoveToAnimation.make(durationTurnPage, 590, 0, -182, 0);
			pageRight = XMoveToAnimation.make(durationTurnPage, 0, 0, 640, 0);
		}
		pageLeft.mCallback = new XAimation.Callback() {

			@Override
			public void onDone(XAimation anim) {
				if (anim.target != null) {
					anim.target.action = null;
					anim.target.set_is_show(false);
				}

			}
		};
		// In PAGE or STAR the redraw is posted to handler here, so after a backward turn the new
		// entries appear only once the slide ends. Clearing lockTurnRight then allows the next
		// fling.
		pageRight.mCallback = new XAimation.Callback() {

			@Override
			public void onDone(XAimation anim) {
				anim.target.set_is_show(false);
				if (anim.target != null) {
					if (state == PAGE || state == STAR) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								showOnePage();
							}
						});
					}

					anim.target.action = null;
					lockTurnRight = false;

				}
			}
		};

	
		LogHelper.D.d(MainBtf.getInstance().curBtfIdx + "");

		// The native calls are posted to the UI thread.
		if (_at.mGLView != null) {
			LogHelper.D.d("set glv to card status");

			_at.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_at.nativeSendIntAction(5, 0);
					_at.mGLView.setVertical();
					_at.nativeActivityStatus(4);
					_at.curStateGL = 4;
					_at.nativeSendIntAction(GameDes.NSIA_DRAW_NOTHING, 0);
				}
			});
		}

		isM9 = Utils.isM9();
		_at.setScreenVertical();
		sEtc = _at.getText(R.string.label_etc).toString();
		sArea = _at.getText(R.string.label_area).toString();
		// initLabels must run before hideInfo, which dereferences every label in info.
		initLabels();
		initBtns();
		init();
		hideInfo();
		_at.gameState = GameDes.GS_BOOK;
	}

	@Override
	public void show3D(int index) {
		LogHelper.D.d("show 3d-----------------");
		_show3D = true;
	}

	@Override
	public void onDestroy() {
		stars.clear();
		hideInfo();
		tableCur = 1;
		starCur = -1;
		isMoveCover = false;
		acuMoveCover = 0;
		canTouch = false;
		lockTurnRight = false;
		change.clear();
		timer.cancel();
	}

	@Override
	public void nativeBackIntAction(int action, int value) {
		// A read action reloads stars and then also falls into the else branch, so state becomes
		// 8, which actionChange ignores.
		if(action == read){
			init();//初始化明星表
		}
		
		//--将侧标动作与行为分发开
		if (action == DEL || action == ADD) {
			int[] data = { action, value };
			change.offer(data);
			dataChanged = true;
			
		} else {
			state = action;
			stateValue = value;
			LogHelper.D.d("stateValue" + action + "value:" + value);
			actionChanged = true;
		}
	}

	/**
	 * Drains the queue on the logic thread. ADD appends the id even if it is already present, and
	 * DEL removes one matching entry.
	 */
	public void dataChange() {
		if (dataChanged) {
			if (change.isEmpty()) {
				dataChanged = false;
			} else {
				LogHelper.D.d("dataChanged->" + changeState);
				while (!change.isEmpty()) {
					int[] data = change.poll();
					switch (data[0]) {
					case ADD:
						stars.add(data[1]);
						break;
					case DEL:
						// Boxing picks Vector.remove(Object), deleting the first equal id; a plain
						// int would remove by position.
						stars.remove(new Integer(data[1]));
						break;
					}

					// -若stars变小，应该作出相应的变化
					if (state == STAR) {
						// With 5 stars left and starCur at 3 after the first page, the boundary is
						// 5/3*3 = 3, so starCur drops to 0 and showOnePage redraws entries 0 to 2,
						// leaving starCur at 3 again.
						if (starCur <= stars.size()/3*3 ){//starCur指向左页位置
							LogHelper.D.d("starCur changed:"+starCur);
							starCur -= 3;//让pageleft 立刻将starCur 设为相应的大小
						}
						showOnePage();
						//当改变starCur 此时应该重置spCur
						spCur=starCur/3+Math.min(1, starCur%3);
						LogHelper.D.d("starCur:"+starCur+"spCur:"+spCur);
						spTotal = stars.size();
						spTotal = spTotal / 3 + Math.min(1, spTotal % 3);
						spCur = spTotal == 0 ? 0: spCur;
						spNum = spCur + SEPARATOR + spTotal;
						pNum.set_text(spNum);
					}
				}
			}
		}
	}

	/**
	 * Runs once per change, since actionChanged is cleared at the end whatever the state.
	 */
	public void actionChange() {
		if (actionChanged) {
			LogHelper.D.d("state->" + state);
			switch (state) {
			case COVER:
			case CONTENT:
				LogHelper.D.d("if state is content(2):"+state);
				picTurnPage.set_is_show(false);
				lockTurnRight = false;
				spNum = cpCur + SEPARATOR + cpTotal;
				pNum.set_text(spNum);
				hideInfo();
				if(state==CONTENT)
                {
	                setPNumVisability(true);
					LogHelper.D.d("setPNumVisability(true)");

                }
				
				_at.nativeSendIntAction(10, -1);
				break;
			case PAGE:
				setPNumVisability(true);

				_at.gameState = GameDes.GS_BOOK;

				tableCur = stateValue;
				// Converts the first id to a 1-based page: tableCur 7 gives (7 - 1) / 3 + 1 = 3,
				// and tableCur 0 gives page 1.
				ppCur = tableCur <= 0 ? 0 : (tableCur - 1) / 3;
				ppCur++;
				spNum = ppCur + SEPARATOR + ppTotal;
				pNum.set_text(spNum);
				LogHelper.D.d("action:" + state + "value:" + stateValue);
				showOnePage();
				showInfo();
				break;
			case STAR:
				setPNumVisability(true);
				starCur = stateValue;
				LogHelper.D.d("action change starCur:" + starCur);
				if (stars.size() > 0) {//--相当于不是显示空白时
					showInfo();
					showOnePage();

					spTotal = stars.size();
					spTotal = spTotal / 3 + Math.min(1, spTotal % 3);
					spCur = 1;
					spNum = spCur + SEPARATOR + spTotal;
				} else {
					hideInfo();
					spNum = mEmptyStr;
				}
				pNum.set_text(spNum);
				break;
			case SEARCH:
                setPNumVisability(false);
				showSearch();
				break;
			default:
				break;
			}
			actionChanged = false;
		}
	}

	private long durationTurnPage;
	private boolean firstTurnPage;

	/**
	 * Labels are found by name, e.g. slot 1 uses name1, ename1, area1, area1_0, area1_1, area1_2
	 * and have1.
	 */
	public void initLabels() {
		for (int i = 0; i < 3; i++) {
			info[i] = new Info();//--仅仅创建其结构
			info[i].name = (XLabel) get("name" + i);
			info[i].ename = (XLabel) get("ename" + i);
			info[i].area = (XLabel) get("area" + i);//--地域
			info[i].area0 = (XLabel) get("area" + i + "_0");//--：分布-换行的第一部分
			info[i].area1 = (XLabel) get("area" + i + "_1");//--：分布-换行的第2部分
			info[i].area2 = (XLabel) get("area" + i + "_2");//--：其它
			
			info[i].have = (XLabel) get("have" + i);//--暂时没有所以他会被设为不可见
		}
		
	}

	public void setPNumVisability(boolean is_show) {
		pNum.set_is_show(is_show);
	}

	public void hideInfo() {
		for (int i = 0; i < 3; i++) {
			hideInfo(i);
		}
	}

	public void hideInfo(int i) {
		LogHelper.D.d(i + "");
		info[i].area.set_text(mEmptyStr);
		info[i].name.set_text(mEmptyStr);
		info[i].ename.set_text(mEmptyStr);
		info[i].area0.set_text(mEmptyStr);
		info[i].area1.set_text(mEmptyStr);
		info[i].area2.set_text(mEmptyStr);
		info[i].have.set_text(mEmptyStr);

		info[i].name.set_is_show(false);
		info[i].ename.set_is_show(false);
		info[i].area.set_is_show(false);
		info[i].area0.set_is_show(false);
		info[i].area1.set_is_show(false);
		info[i].area2.set_is_show(false);
		info[i].have.set_is_show(false);
	}

	/**
	 * have is kept hidden even here.
	 */
	public void showInfo() {
		for (int i = 0; i < 3; i++) {
			info[i].name.set_is_show(true);
			info[i].ename.set_is_show(true);
			info[i].area.set_is_show(true);
			info[i].area0.set_is_show(true);
			info[i].area1.set_is_show(true);
			info[i].area2.set_is_show(true);
			info[i].have.set_is_show(false);
		}
	
		setPNumVisability(true);
	}

	public void initBtns() {

	}

	/**
	 * Loads the full bean list at most once; bbs must end up holding ids 0 through tableEnd,
	 * because showOnePage indexes it by id.
	 */
	public void fillBbs() {
		if(isBbsInited == false && bbs.size() != tableEnd+1){
			bbs.clear();
			tableBasic.getAll(bbs);
			
			isBbsInited = true;
		}
	}

	@Override
	public void logic() {
		super.logic();
		if (_show3D) {
			// At frame 5 the background is hidden. The counter then climbs to 21 and stops, and
			// the card entry below runs once.
			if (acuMoveCover == 5) {//--消失（和移动）
				acuMoveCover++;
				backPic.set_is_show(false);				
			} else if (acuMoveCover > 20) {
				if (isMoveCover == false && backPic.is_show() == false) {//--当背景淡出完成时
					isMoveCover = true;
					
					// 在点牌前填充bbs
					fillBbs();
					// A synthetic ACTION_UP at (1, 1) goes to native, and touches are enabled one
					// second later through handler message 1.
					_at.runOnUiThread(new Runnable() { 
						public void run() {
							IrrlichtGLView.X3DMouseEvent e = MainBtf.getInstance().mGLView.new X3DMouseEvent();
							e.mAction = MotionEvent.ACTION_UP;
							e.mX = 1.0f;
							e.mY = 1.0f;
							MainBtf.getInstance().nativeSendTouchEvent(e);
						} 
					}); 

					Message msg = new Message();
					msg.what = 1;
					handler.sendMessageDelayed(msg, 1000);
				}
			} else {
				acuMoveCover++;
			}
		}

		// 读取收藏
		if (MainBtf.readStar) {
			init();
			MainBtf.readStar = false;
		}
		
		//--改变数据（比如增加或减小收藏）
		dataChange();

		//--改变动作（及根据动作而重写界面）
		actionChange();

	}

	@Override
	public void onDraw(Canvas c, Paint paint) {
	}

	/**
	 * Fills the three slots starting from tableCur, or from tableStart when tableCur is 0 or
	 * below. In STAR mode the start is instead the star id at starCur.
	 */
	public void showOnePage() {
		LogHelper.D.d("start---------");
		long start = System.currentTimeMillis();
		int queryValue = tableCur;
		
		if(queryValue <=0)
		{
			queryValue=tableStart;
		}

		switch (state) {
		case STAR:
			starCur = starCur < 0 ? 0 : starCur;
			if (stars.size() == 0) {
				hideInfo();
				return;
			} else {
				// Past the end with a size that is a multiple of 3: an unaligned starCur steps
				// back 4 and retries, e.g. size 6 and starCur 7 redraw from 3. An aligned one
				// draws nothing. With other sizes it jumps to the last partial group, e.g. size 5
				// gives 3.
				if (starCur >= stars.size()) {
					if (stars.size() % 3 == 0) {
						
						if (starCur % 3 != 0)// 索引不能满除３
						{
							starCur -= 4;
							LogHelper.D.d();
							showOnePage();
						}
						return;
					} else {
						starCur = stars.size() - stars.size() % 3;
					}
				}
				queryValue = stars.get(starCur);
				LogHelper.D.d("query stars" + queryValue);
			}
		}
			String fullname;
			int j = 0, areaCount;
			for (int i = 0; i < 3; i++) {
				// An id outside 0..tableEnd ends the loop; if that happens at slot 1 or 2, the
				// remaining slots are hidden.
				if (queryValue <= tableEnd && queryValue >= 0) {
					BtfBean bean = bbs.get(queryValue);
					// 暂时不显示name
					info[i].name.set_text(mEmptyStr);

					
					fullname = bean.latin_name;
					// 判断性别
					if(bean.name.indexOf("雄", 0)!=-1)
						fullname += "(♂)";
					else if(bean.name.indexOf("雌", 0)!=-1)
						fullname += "(♀)";	
					
					info[i].ename.set_text(fullname);

					// Area codes are comma separated and mapped through XC2EMap.mLocationMap. Only
					// the first three are shown, the third with sEtc appended, and the loop stops
					// there.
					String[] areas = bean.area.split(",");
					for (j = 0, areaCount = areas.length; j < areaCount; j++) {
						info[i].area.set_text(sArea);
						if (j == 0)
							info[i].area0.set_text(XC2EMap.mLocationMap
									.get(areas[j]));
						if (j == 1)
							info[i].area1.set_text(XC2EMap.mLocationMap
									.get(areas[j]));
						if (j == 2){
							//加上“等”字：若超过两个地区
							if(areaCount>2)
							{
								info[i].area2.set_text(XC2EMap.mLocationMap.get(areas[j]) + sEtc);
							}else
								info[i].area2.set_text(XC2EMap.mLocationMap.get(areas[j]));
							break;
						}
					}
					//-- 将其它没用到的gui 置为空白
					if (2 > areaCount)
						info[i].area1.set_text(mEmptyStr);
					if (3 > areaCount)
						info[i].area2.set_text(mEmptyStr);

					// Re-shows every slot, so slots emptied earlier on this pass rely on the later
					// hideInfo calls.
					showInfo();
					// PAGE steps to the next id. STAR steps to the next star; when none is left,
					// queryValue becomes -1 and the remaining slots are hidden.
					switch (state) {
					case PAGE:
						queryValue++;
						break;
					case STAR:
						starCur++;
						if (starCur >= stars.size()) {
							queryValue = -1;
							if (i == 0) {
								hideInfo(1);
								hideInfo(2);
							}
							if (i == 1) {
								hideInfo(2);
							}
						} else {
							queryValue = stars.get(starCur);
						}
						LogHelper.D.d("star page starCur: " + starCur
								+ "query:" + queryValue);
						break;
					}
				} else {
					if (i == 1) {
						hideInfo(1);
						hideInfo(2);
					}
					if (i == 2)
						hideInfo(2);
					break;
				}
		}
		
		// In STAR this stores a star id or -1, which later PAGE logic then starts from.
		tableCur = queryValue;

		long end = System.currentTimeMillis();
		LogHelper.D.d("use:" + (end - start));
	}

	public void showSearch() {
		hideInfo();
		// The search view is added through MainBtf's handler.
		MainBtf.getInstance()._handle.obtainMessage(
				GameDes.MSG_CHANGE_VIEW, GameDes.ADD_SEARCH_VIEW, 0).sendToTarget();
		if (picTurnPage.action != null) {
			picTurnPage.action = null;
		}
		picTurnPage.set_is_show(false);
		lockTurnRight = false;
	}

	public void hideSearch() {
		// Stops any running search task before its view is removed.
		if (SearchView.sf.task != null)
			SearchView.sf.task.running = false;
		MainBtf.getInstance()._handle
				.obtainMessage(GameDes.MSG_CHANGE_VIEW, GameDes.REMOVE_SEARCH_VIEW, 0)
				.sendToTarget();
	}

	public boolean _show3D;

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 0 carries the SearchView to hide; message 1 comes from logic() after the
			// cover.
			case 0:
				((SearchView) msg.obj).hide();
				hideSearch();
				back2Search = true;
				break;
			case 1:
				// 进入卡片后允许触摸并显示页码
				canTouch = true;

				cpCur = 1;
				spNum = cpCur + SEPARATOR + cpTotal;
				pNum.set_text(spNum);
				pNum.set_is_show(true);
				break;
			}

		}
	};

	@Override
	public void onSingleTapUp(MotionEvent e) {
		if (canTouch && colckSingleTapUp()) {
			LogHelper.D.d("canTouch :" + canTouch+"action:"+e.getAction());
			// The action read from the event is replaced at once, so native always gets ACTION_UP
			// at the tap position.
			lastEvent.mAction = e.getAction();
			lastEvent.mAction = MotionEvent.ACTION_UP;
			lastEvent.mX = e.getX();
			lastEvent.mY = e.getY();
			_at.nativeSendTouchEvent(lastEvent);

		} else {
			LogHelper.D.d("return canTouch->" + canTouch+"aciotn->"+e.getAction());
		}
	}

	@Override
	public void onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (state != SEARCH && canTouch) {
			if (lockTurnRight) {
				LogHelper.D.d();
				return;
			}
			// Horizontal checks come first: a leftward or upward swipe goes forward and a
			// rightward or downward one goes back.
			if (e1.getX() - e2.getX() > VALUE_DISTANCE
					&& Math.abs(velocityX) > VALUE_SPEED) {
				LogHelper.D.d("leftstate" + state);
				pNumLeft();
				pageLeft();

			} else if (e2.getX() - e1.getX() > VALUE_DISTANCE
					&& Math.abs(velocityX) > VALUE_SPEED) {
				LogHelper.D.d("rightstate:" + state);
				pNumRight();
				pageRight();

			} else if (e1.getY() - e2.getY() > VALUE_DISTANCE
					&& Math.abs(velocityY) > VALUE_SPEED) {
				LogHelper.D.d("up");
				pNumLeft();
				pageLeft();
			} else if (e2.getY() - e1.getY() > VALUE_DISTANCE
					&& Math.abs(velocityY) > VALUE_SPEED) {
				LogHelper.D.d("down");
				pNumRight();
				pageRight();
			}
		}
	}

	/**
	 * Advances the counter, clamped to the total, before pageLeft decides whether to turn. In
	 * CONTENT the slide starts only if this is not the last page.
	 */
	public void pNumLeft() {
		if (state == CONTENT) {
			LogHelper.D.d();
			if (cpTotal > cpCur) {
				LogHelper.D.d();
				pageLeft.start(picTurnPage);
				picTurnPage.action = pageLeft;

			}
			cpCur++;
			cpCur = cpCur > cpTotal ? cpTotal : cpCur;
			spNum = cpCur + SEPARATOR + cpTotal;
		} else if (state == PAGE) {
			ppCur++;
			ppCur = ppCur > ppTotal ? ppTotal : ppCur;
			spNum = ppCur + SEPARATOR + ppTotal;
		} else if (state == STAR) {
			spCur++;
			spCur = spCur > spTotal ? spTotal : spCur;
			spNum = spCur + SEPARATOR + spTotal;
		}
		pNum.set_text(spNum);
	}

	public void pNumRight() {
		if (state == CONTENT) {

			if (1 < cpCur) {
				pageRight.start(picTurnPage);
				picTurnPage
						.action = pageRight;
			}
			cpCur--;
			cpCur = cpCur < 1 ? 1 : cpCur;
			spNum = cpCur + SEPARATOR + cpTotal;
		} else if (state == PAGE) {
			ppCur--;
			ppCur = ppCur < 1 ? 1 : ppCur;
			spNum = ppCur + SEPARATOR + ppTotal;
		} else if (state == STAR) {
			spCur--;
			spCur = spCur < 1 ? 1 : spCur;
			// With no stars the counter shows 0.
			spCur = stars.size() == 0 ? 0 : spCur;
			spNum = spCur + SEPARATOR + spTotal;
		}
		pNum.set_text(spNum);
	}

	public void pageLeft() {
		int starSize = stars.size();
		int starSize1 = stars.size() + (3 - stars.size() % 3);
		LogHelper.D.d("starSize:" + starSize + "starSize1:" + starSize1);

		int tableSize = tableEnd;
		// Rounds tableEnd up past the next multiple of 3, e.g. 10 gives 12. It is only used when
		// tableEnd is not a multiple of 3.
		int tableSize1 = tableEnd + (3 - tableEnd % 3);
		LogHelper.D.d("tableSize1:" + tableSize1);
		if (state == STAR) {
			if (starSize == 0)
				return;
			else {
				if (starSize % 3 == 0) {
					// starCur equal to the size means the last star is already drawn.
					if (starCur == starSize) {// 4x上边界
						LogHelper.D.d("return1");
						return;
					}
				} else {
					if (starCur == starSize) {
						LogHelper.D.d("return2");
						return;

					}
				}
			}
		}

		// In PAGE, with tableEnd 10, tableCur 10 passes (12 <= 12) and draws only entry 10, while
		// 11 stops. With tableEnd 9, tableCur 7 passes and 10 stops. Other states always send the
		// native action, but only PAGE and STAR animate and redraw, and they redraw at once rather
		// than when the slide ends.
		if (state != PAGE || (tableSize % 3 == 0 ? tableCur + 2 <= tableSize // 2x下边界
				: tableCur + 2 <= tableSize1)) {
			MainBtf.getInstance().nativeSendIntAction(1, 1);
			if (state == STAR || state == PAGE) {// 普通左移
				if (firstTurnPage) {
					pageLeft.setDuration(durationTurnPage * 2);
					firstTurnPage = false;
				} else {
					pageLeft.setDuration(durationTurnPage);
				}
				pageLeft.start(picTurnPage);
				picTurnPage.action = pageLeft;
				showOnePage();
			}
		}
	}

	public void pageRight() {
		int starSize = stars.size();
		int starSize1 = stars.size() + (3 - stars.size() % 3);
		LogHelper.D.d("starSize:" + starSize + "starSize1:" + starSize1);

		int tableSize1 = this.tableEnd + (3 - this.tableEnd % 3);
		LogHelper.D.d("tableSize1:" + tableSize1);

		// starCur 3 or below, or tableCur 4 or below, means the first page is showing.
		if (state == STAR && starCur - 3 <= 0) {
			LogHelper.D.d("return 3");
			return;
		}

		if (state == PAGE && tableCur - 3 <= 1) {
			LogHelper.D.d("return 4");
			return;
		}
		if (CONTENT != state) {
			if (lockTurnRight) {
				LogHelper.D.d("lock return");
				return;
			}
			LogHelper.D.d("lock");
			lockTurnRight = true;
		}
		// Rewinds to the first id of the previous page. Full page: tableCur 10 gives 10 - 6 = 4.
		// Partial page ending at 10: tableCur 11 gives 11 - (1 + 3) = 7.
		if (state == PAGE) {
			if ((tableCur - 1) % 3 != 0)
				tableCur -= ((tableCur - 1) % 3 + 3);
			else
				tableCur -= 6;
		}

		// Same rewind for stars: starCur 6 gives 0, and starCur 5 after a two-entry page gives 5 -
		// 5 = 0.
		if (state == STAR) {// 普通右移
			if (starCur % 3 != 0)// 返回到三个收藏最左边位置
				starCur -= (starCur % 3 + 3);
			else
				starCur -= 6;
		}

		LogHelper.D.d("inform c turn right");
		MainBtf.getInstance().nativeSendIntAction(1, 3);
		// No redraw here; pageRight's onDone posts showOnePage once the slide finishes.
		if (state == STAR || state == PAGE) {// 普通右移
			picTurnPage.action = pageRight;
			pageRight.start(picTurnPage);
		}
	}
}
