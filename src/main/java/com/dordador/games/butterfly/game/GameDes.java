/*
 * Gathers the shared codes that screens, handlers and the native side exchange: game, menu and
 * button states, screen-size tags, message and view ids, native action codes, network endpoints,
 * storage paths and layout parameters. getScreenType maps an exact portrait resolution to a size
 * tag and records that resolution in SCREEN. getLoc reads the last location from the network
 * provider. Every member is static, and SCREEN, CANVAS_WIDTH and CANVAS_HEIGHT are the only fields
 * that can change.
 */
package com.dordador.games.butterfly.game;

import android.location.Location;
import android.os.Environment;
import android.widget.TableLayout;

import com.dordador.games.butterfly.start.MainBtf;

public class GameDes
{
	// 游戏状态
	public final static int GAME_STATE = 100;

	/**
	 * States count up from 101 above the base GAME_STATE and must stay distinct, since GameCard
	 * stores GS_CARDING in gameState and also sends it as a message argument.
	 */
	public final static int GS_LODING = 101;

	public final static int GS_MENU = 102;

	public final static int GS_PLAYING = 103;

	public final static int GS_ABOUT = 104;

	public final static int GS_CARDING = 105;
	
	public final static int GS_UPDATING = 106;
	
	public final static int GS_TEST = 107;
	
	public final static int GS_DWONLOAD = 108;
	
    public final static int GS_LOGIN = 109;
    
    public final static int GS_FREE = 110;
    
    public final static int GS_BROWSER = 111;
    
    public final static int GS_SPREAD = 112;
    
    public final static int GS_BOOK = 113;
    
    public final static int GS_PHOTO = 114;
    
    public final static int GS_PHOTO_LOOK = 115;
    
    public final static int GS_SEARCH = 116;
    
    public final static int GS_REGIST = 117;
    
    public final static int GS_FEEDBACK = 118;
    
	// 菜单游戏状态
	public final static int MENU_CARDING = 102;

	/**
	 * Menu states are numbered on their own from 101 and reuse values of the GS_ set (MENU_CARDING
	 * is 102, the same as GS_MENU), so a bare value does not show which set it belongs to.
	 */
	public final static int MENU_PLAYING = 101;
	
	public final static int MENU_TESTING = 103;
	
	public final static int MENU_UPDATEING = 104;
	
	public final static int MENU_DOWNLOADING = 105;
	
    public final static int MENU_LOGIN = 106;
    
    public final static int MENU_FREE = 107;
    
	public final static int MENU_LOADING = 108;

    public final static int MENU_OPTION = 109;
    
	// 按钮状态
	public final static int BTN_STATE = 500;

	/**
	 * Button states 501 to 503 sit above the base BTN_STATE of 500.
	 */
	public final static int BTN_WAIT = 501;

	public final static int BTN_FOCUS = 502;

	public final static int BTN_CLICKED = 503;

	// 屏幕大小标识
	public static final String SCREEN_ONE = "one";

	/**
	 * Tags returned by getScreenType; SCREEN_TWO is also its result for any unmatched size.
	 */
	public static final String SCREEN_TWO = "two";

	public static final String SCREEN_THREE = "three";

	
	// ---package name---
	public final static String pname_bt = "com.dordador.games.butterfly.en" ;
	public final static String pname_tt = "com.dordador.tiantian" ;
	public final static String pname_gm = "com.dordador.games.goldminer" ;
	
	// ---dordador package ---
	public final static String APP_NAME = "com.dordador.games.butterfly";
	//buildNumber
	public final static int APP_VERSION_CODE = 4 ;
	
	
	/**
	 * BOOKMARK and BOOKMARK_STAR share the value 2.
	 */
	public static final int BOOKMARK = 2;
	public static final int BOOKMARK_CLASS = 1;
	public static final int BOOKMARK_BOOKMARK = 4 ;
	public static final int BOOKMARK_SEARCH = 3 ;
	public static final int BOOKMARK_STAR = 2 ;
	///////////////////////////////////////
	//MSG IN GAME
	///////////////////////////
	public static final int MSG_CAM_STOP = 201;
	/**
	 * Values 201 to 213 for Message.what on the app handler; GameCard.change2BrowserView sends
	 * MSG_CHANGE_VIEW.
	 */
	public static final int MSG_CAM_START = 202;
	public static final int MSG_CHANGE_VIEW = 203;
	public static final int MSG_CAM_TAKEPHOTO = 204;
	public static final int MSG_EXIT = 205;
	public static final int MSG_INITVIEW = 206;
	public static final int MSG_CAUGHT = 207;
	public static final int MSG_MESSAGE = 208;
	public static final int MSG_FILL_ADAPTER = 209;
	public static final int MSG_SEND_BTF_ID = 210;
	public static final int MSG_MIRCO_PHOTO = 211;
	public static final int MSG_SHOW_SEARCH_TIP = 212;
	public static final int MSG_HIDE_SEARCH_TIP = 213;
	///////////////////////////////////////
	//key id in xml
	///////////////////////////
	public static final int RV_ID = 400 ;
	/**
	 * Consecutive ids from 400 to 415; each must stay unique to find its view.
	 */
	public static final int DV_ID = 401 ;
	public static final int LV_ID = 402 ;
	public static final int OV_ID = 403 ;
	public static final int CV_ID = 404 ;
	public static final int MV_ID = 405 ;
	public static final int FV_ID = 406 ;
	public static final int TV_ID = 407 ;
	public static final int GV_ID = 408 ;
	public static final int BV_ID = 409 ;
	public static final int SV_ID = 410 ;
	public static final int COLLECTION_ID = 411 ;
	public static final int REIGST_ID = 412 ;
	public static final int LOGIN_ID = 413 ;
	public static final int SEARCH_ID = 414 ;
	public static final int PHOTO_ID = 415 ;
	///////////////////////////////////////
	//addActivity
	///////////////////////////
	//////////////////////////////////////
	public final static int GAME_VIEW = 301; //home page
	/**
	 * View-switch codes 301 to 319; GameCard passes ADD_COLLECTION_VIEW as arg1 of
	 * MSG_CHANGE_VIEW.
	 */
	public final static int DOWNLOAD_VIEW = 302;
	public final static int LOGIN_VIEW = 303;
	public final static int OPTION_VIEW = 304;
	public final static int MICROBLOG_VIEW = 305;
	public final static int PLAY_VIEW = 306;
	// addGLView
	public final static int ADD_GLV_VIEW = 307;
	// removeGLView
	public final static int REMOVE_GLV_VIEW = 308;
	public final static int CARD_VIEW = 309; //card page
    public final static int REMOVE_GV_VIEW = 310;
	public static final int REMOVE_GV_GLV_VIEW = 311;
	public static final int ADD_COLLECTION_VIEW = 312;
	public static final int BROWSER_BACK_2_MENU = 313;
	public static final int ADD_SPREAD_VIEW = 314;
	public static final int SPREAD_BACK_2_MENU = 315;
	public static final int ADD_SEARCH_VIEW = 316;
	public static final int REMOVE_SEARCH_VIEW = 317;
	public static final int ADD_PHOTO_VIEW = 318;
	public static final int REMOVE_PHOTO_VIEW = 319;
	
	///////////////////////////////////////////////////
	// paras from native
	//////////////////////////////////////
	public static final int NATIVE_SEND_INT_ACTION = -1;
	/**
	 * paras
	 */
	public static final int NSIA_8 = 8;
	/**
	 * NSIA_8 and NAS_8 share the value 8.
	 */
	public static final int NAS_8 = 8;
	public static final int NAS_9 = 9;
	public static final int NSIA_MOVE_COVER = 7;
	/******
	 * draw nothing to the origin view
	 */
	public static final int NSIA_DRAW_NOTHING = 6;
    /**
     * nia and NAS_ACTIVITY both equal NATIVE_SEND_INT_ACTION, -1.
     */
    public static final int nia = -1;
	
    public static final int nia_5 = 5;
    public static final int nia_5_1 = 1;
    public static final int nia_5_0 = 0;
    
	/**
	 * The code that GameCard.nativeBackIntAction treats as permission to fling again.
	 */
	public static final int nia_10 = 10;
	public static final int NAS_ACTIVITY = -1;
	public static final int NAS_PLAY = 1;
    ///////////////////////////////////////
    //SEARCH TYPE LIST: CLASS/STAR/SEARCH
    //////////////////////////////////////
    public static final int SEARCH_RESULT = 3;
    ///////////////////////////////////////
	
	public final static int INT_ARRAY_ACTION_PLAY_ID = 1;
	/**
	 * Tags the id list that GameCard's handler sends through nativeSendIntArray.
	 */
	public final static int INT_ARRAY_ACTION_SHOW_ID = 2;
	
	/**
	 * Matches only exact portrait pairs of width and height, each checked by its own if; the pairs
	 * differ, so at most one matches. For example, 320 by 480 sets SCREEN to "320x480" and returns
	 * SCREEN_ONE, while 800 by 480 matches nothing, leaves SCREEN unchanged and returns
	 * SCREEN_TWO.
	 */
	public static String getScreenType(int aScWidth, int aScHeigth)
	{
		String RET = SCREEN_TWO ;
		 if(800 == aScHeigth && 480 == aScWidth)
	     {
			 SCREEN = "480x800" ;
			 RET = SCREEN_TWO ;
	     }
	     if(480 == aScHeigth && 320 == aScWidth)
	     {
	    	 SCREEN = "320x480" ;
	    	 RET = SCREEN_ONE ;
	     }
	     if(960 == aScHeigth && 640 == aScWidth)
	     {
	            SCREEN = "640x960" ;
	            RET = SCREEN_THREE ;
	     }
		return RET ;
	}
	
	public static final String net_base = "http://api.vendor.example/" ;
	
	/**
	 * Download endpoints; net_find_pwd is joined onto net_base when the class loads.
	 */
	public static final String net_dl_tt = "http://www.vendor.example/dl/1" ;
	public static final String net_dl_gm = "http://m.vendor.example/games/download/1" ;
	public static final String net_dl_btf_res = "http://www.vendor.example/dl/9" ;
	public static final String net_find_pwd = net_base + "accounts/recovery" ;
	
	/////////////////////////////////////////////
	// basic start
	/////////////////////////////////////////////
	//path
	
	public static final String XIXUNFOLDER = Environment.getExternalStorageDirectory().toString()+"/dordador";
	/**
	 * Every storage path below derives from the external storage root, read once when the class
	 * loads; a later change of storage location does not reach these constants.
	 */
	public static final String BASEFOLDER = XIXUNFOLDER+"/butterfly";
	public static final String USER_FOLDER = GameDes.BASEFOLDER + "//user//";
	public static final String USER_PHOTO = GameDes.BASEFOLDER + "//user//photo//";
	public static final String SHOW_FOLDER = GameDes.BASEFOLDER + "//user//photo//show//";
	public static final String SHOW_PIC = GameDes.BASEFOLDER + "//user//photo//show//show.jpg" ;
	public static final String SHOT_PIC = GameDes.BASEFOLDER + "//res//screenshot.png" ;
	public static final String RES_PATH = GameDes.BASEFOLDER + "//res//" ;
	public static final String PAK_PATH = GameDes.BASEFOLDER + "//res//butterfly.pak" ;
	public static final String RES3D_PATH = GameDes.BASEFOLDER + "//res//butterfly2.pak" ;
	public static final String STAR_PATH = GameDes.BASEFOLDER + "//res//star.dat" ;
	public static final String DOWNLOAD_FOLDER = GameDes.BASEFOLDER +"//download//";
	/////////////////////////////////////////////
	// basic end
	/////////////////////////////////////////////
	
	///////////////////////////////////////////////////
	/// basic info
	//////////////////////////////////////////////////
	public static String SCREEN = "" ;
	
    /**
     * Single shared instances, so any caller that changes their fields changes them for every view
     * that uses them.
     */
    public static final TableLayout.LayoutParams LP_FP	= new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,TableLayout.LayoutParams.FILL_PARENT);
	public static final TableLayout.LayoutParams LP_WC	= new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,TableLayout.LayoutParams.WRAP_CONTENT);
		
    
    //////////////////////////////////////////////////
    // location info
    ////////////////////////////////////////////////
    //[0]: latitude, [1]: longitude
    public static double[] getLoc()
    {
    	// A new double array starts at 0.0, so without a cached fix the result is {0.0, 0.0}; only
    	// the network provider's last known location is read, and no new fix is requested.
    	double[] ret = new double[2] ;
    	Location loc = MainBtf.getInstance().lm.getLastKnownLocation("network");
    	if(loc != null)
    	{
    		ret[0] = loc.getLatitude() ;
    		ret[1] = loc.getLongitude() ;
    	}

    	return ret ;
    }
    
    /**
     * Canvas size in pixels; both start at zero.
     */
    public static int CANVAS_WIDTH = 0 ;
    public static int CANVAS_HEIGHT = 0 ;
}
