/*
 * Holds the integer IDs for screen components and actions as constants. Most are a group base plus
 * an offset: buttons use 2xx and pictures 3xx, and the play and loading screens add 1000 and 2000.
 * So PLAY_BUTTON_SWITCH is 1000 + 201 = 1201 and LOAD_PIC_LOGO is 2000 + 301 = 2301.
 */
package com.dordador.games.butterfly.game;

/**
 * Values repeat across groups: PICTURE_ID and LABEL_ID are both 300, and CARD_PIC_TEST and
 * PROGRESSBAR_ID are both 400, so an ID alone does not tell which group it belongs to.
 */
public class UIList {
	/** 不存在的ID */
	public static final int isnull = -1;
	// ----------------------------------------------
	/** 当前操作的种类 */
	public static final int play = 1;
	/** 结束 */
	public static final int exit = 2;
	// ----------------------------------------------- button
	/** ID增量 */
	public static final int BUTTON_ID = 200;
	/** 搜索 */
	public static final int CARD_BUTTON_SEARCH = BUTTON_ID + 1;
	/** 搜集卡 */
	public static final int CARD_BUTTON_COLLECT = BUTTON_ID + 2;
	/** 交换机制 */
	public static final int CARD_BUTTON_TRANS = BUTTON_ID + 3;
	/** 好友 */
	public static final int CARD_BUTTON_FRIENDS = BUTTON_ID + 4;
	// ---------------------------------------------------PictureImp
	/** ID增量 */
	public static final int PICTURE_ID = 300;
	/** 背景 */
	public static final int CARD_PIC_BG = PICTURE_ID + 1;
	/** 蝴蝶eyes + 卡 */
	public static final int CARD_PIC_BTF = PICTURE_ID + 2;
	/** 测试图 */
	public static final int CARD_PIC_TEST = 400;
	// ---------------------------------------------------Label
	/** ID增量 */
	public static final int LABEL_ID = 300;
	// -----------------------------------------------------Loading
	/** ID增量 */
	public static final int LOAD_ID_PLUS = 2000;
	/** logo */
	public static final int LOAD_PIC_LOGO = LOAD_ID_PLUS + 301;
	/** 背景 */
	public static final int LOAD_PIC_BACK = LOAD_ID_PLUS + 302;
	/** 进度条 */
	public static final int LOAD_BAR = 2401;

	// ------------------------------------------------playUI
	/** ID增量 */
	public static final int PLAY_ID_PLUS = 1000;
	/** 按钮切换 */
	public static final int PLAY_BUTTON_SWITCH = PLAY_ID_PLUS + 201;
	/** 按钮照相 */
	public static final int PLAY_BUTTON_PHOTO = PLAY_ID_PLUS + 202;
	/** 按钮捕捉 */
	public static final int PLAY_BUTTON_CATCH = PLAY_ID_PLUS + 203;
	/** 主界面背景图 */
	public static final int PLAY_PIC_BG = PLAY_ID_PLUS + 301;
	/** 主界面左logo */
	public static final int PLAY_PIC_LOGO_LEFT = PLAY_ID_PLUS + 302;
	/** 主界面右logo */
	public static final int PLAY_PIC_LOGO_RIGHT = PLAY_ID_PLUS + 303;
	/** 进度条 */
	public static final int PROGRESSBAR_ID = 400;

	// ---------------------------------------------------cardUI
	/** 测试卡 */
	public static final int CARD_TEST = 301;
	/**
	 * Shares 302 with CARE_LB_FAMILY and CARD_PIC_BTF, just as CARD_TEST shares 301 with
	 * CARE_LB_NAME and CARD_PIC_BG.
	 */
	public static final int CARD_TEST1 = 302;
	/** 蝴蝶名字 */
	public static final int CARE_LB_NAME = 301;
	/** 蝴蝶家族和子家族 */
	public static final int CARE_LB_FAMILY = 302;
	/** 发现的地点 */
	public static final int CARE_LB_AREA = 303;
	/** 发现的日期 */
	public static final int CARE_LB_DATE = 304;
	/** 描述 */
	public static final int CARE_LB_NOTE = 305;

}
