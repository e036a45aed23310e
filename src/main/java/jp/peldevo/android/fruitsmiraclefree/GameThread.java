/*
 * Runs a timed match-three fruit puzzle on its own thread: each run() loop steps the game through
 * main() while Running, renders the scene into the 336 by 576 bitmap imgVd, scales it onto the
 * surface and sleeps out a 50 ms cycle. doTouchEvent, called from another thread, turns touches
 * into board cells and one key_input for keyScan. The board is four parallel 7 by 16 grids (vd
 * codes, vd2 snapshot, vd3 working copy, vd4 highlights) with rows 0–7 hidden. mainBlockDrop steps
 * clearing, falling and refilling frame by frame. The SurfaceHolder is the shared lock, setState
 * reports states to the Handler, and SharedPreferences hold the continue snapshot.
 */
package jp.peldevo.android.fruitsmiraclefree;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

public class GameThread extends Thread
{

//	定数定義
	private static final boolean DEBUG_GUIDE = false;
	/**
	 * Virtual canvas size that the whole scene is drawn at: 336 is NUMX columns of UNITSIZE, and
	 * 576 is twelve units, two above the board (Y_OFS), eight visible board rows and two for the
	 * stock tray at VD_H - 2*UNITSIZE. setSurfaceSize scales this rectangle onto the screen.
	 */
	private static final int VD_W = 336 ;
	private static final int VD_H = 576 ;

	private static final int UNITSIZE = 48;		// 単位ブロック１つの寸法
	private static final int FOB_PNT = 192;
	/**
	 * Size of one digit cell in the number strip img123; dispText cuts digit d at x = d*NUM_W, so
	 * '7' is taken from x 98 to 112.
	 */
	private static final int NUM_W = 14;
	private static final int NUM_H = 18;

	private static final int NUM_START_LEVEL = 1;
	/**
	 * Number of frames over which the time gauge winds from time_cnt down to time_cnt_def after a
	 * start or stage change; see vd2bmpGage.
	 */
	private static final int LVUP_CNT_NUM = 10;
	/**
	 * Request codes for getRndBlock: REQ_NORMAL may yield specials and overlays, REQ_FRUITS only
	 * plain fruit, REQ_SPECIAL only a loupe, star or ring.
	 */
	private static final int REQ_NORMAL = 1;
	private static final int REQ_FRUITS = 2;
	private static final int REQ_SPECIAL = 3;

	/**
	 * Target frame length in milliseconds; run() sleeps CYCLE_TIME minus the frame's work, and
	 * playSound and the DST_LVUP stage turn frame counts into milliseconds with it.
	 */
	private static final int CYCLE_TIME = 50;
	/**
	 * Only feeds the refund formula in timeCntDec.
	 */
	private static final int CYCLE_NUM 	= 20;
	/**
	 * Frame length of the DST_RMV1 vanish stage, also the flight time of collected specials to the
	 * tray.
	 */
	private static final int RMV1_CNT_NUM = 10;
	/**
	 * Frame length of the DST_NOMOV deadlock burst.
	 */
	private static final int NOMOV_CNT_NUM = 16;

	/**
	 * Cap on the stage-clear threshold in mainBlockDrop; vd2bmpGage uses one more than it.
	 */
	private static final int LEVEL_UP_REMOVE_NUM_MAX = 24;
	/**
	 * star_cnt runs 0 to 23 and wraps in doDraw; sprite frame cycling, the bobbing overlay sprite
	 * and each phase of the floating sprite in vd2bmpObake are timed against this period.
	 */
	private static final int STAR_CNT_NUM = 24;
	/**
	 * Logic frames a finger must stay down before a drag is reported as KEY_TMOVE; a release
	 * before that counts as a tap or flick in keyScan.
	 */
	private static final int FLICK_TIME = 8;
	private static final int X_OFS = 0;
	/**
	 * Top of visible row NUMVY on the virtual canvas, so visible row y is drawn at (y -
	 * NUMVY)*UNITSIZE + Y_OFS.
	 */
	private static final int Y_OFS = UNITSIZE * 2;
	/**
	 * Timer pacing: stay_cnt climbs each frame and the time counter advances once it passes
	 * STAY_MAX, then restarts at setStayCnt(), so a tick comes every STAY_MAX - setStayCnt() + 1
	 * frames, 4 at levels 1–2 and 1 at level 12.
	 */
	private static final int STAY_MAX = 3;
	private static final float TIME_DEC_TIME = 3.0f;
	private static final int TIME_START_E = 0;
	/**
	 * time_cnt counts up toward this; once it is exceeded while the board is idle, timerCountUp
	 * ends the game. Values above 90 percent of it trigger the warning shake and alarm.
	 */
	private static final int TIME_MAX = 300;
	/**
	 * Frame count of one swap animation; vdReload swaps the data on its last frame and
	 * vd2bmpChangeFruits interpolates the sprites in sixths.
	 */
	private static final int ROT_NUM = 5;

	/**
	 * Cell codes stored in vd, vd2 and vd3: 1 to 8 are plain fruits, 9 to 11 the special pieces
	 * below.
	 */
	private static final int FRUITSNULL = 0;
	private static final int FRUITS1 = 1;
	private static final int FRUITS2 = 2;
	private static final int FRUITS3 = 3;
	private static final int FRUITS4 = 4;
	private static final int FRUITS5 = 5;
	private static final int FRUITS6 = 6;
	private static final int FRUITS7 = 7;
	private static final int FRUITS8 = 8;
	private static final int FRUITSS = 10;	//　スター
	private static final int FRUITSY = 9;	//　ルーペ
	private static final int FRUITSX = 11;	//　ミラクルリング

	/**
	 * Marker codes: FRUITSC marks a cell picked for removal while it animates, FRUITSBW a greyed
	 * cell at game over, FRUITSREMOVE a cell to be collapsed (also a temporary filler in
	 * createBlock), FRUITSRESERVE a vertical run found by checkRemoveBlock in vd3.
	 */
	private static final int FRUITSC = 18;
	private static final int FRUITSBW = 19;
	private static final int FRUITSREMOVE = 20;
	private static final int FRUITSRESERVE = 21;
	/**
	 * Added on top of a plain fruit code to flag an overlay sprite on that fruit; code tests for a
	 * value above FRUITSOBAKE and strips it by subtraction or by masking with 0xff, so fruit 3
	 * with overlay is stored as 259. FRUITSOBAKE alone is passed to drawBitmapC to draw the sprite
	 * itself.
	 */
	private static final int FRUITSOBAKE = 256;
	/**
	 * Frame counts of the effect played after each special piece is used; splFruitsGo applies the
	 * effect when the countdown reaches 1.
	 */
	private static final int FRUITSS_SPL_NUM = 16;
	private static final int FRUITSY_SPL_NUM = 16;
	private static final int FRUITSX_SPL_NUM = 16;

	/**
	 * Entry types in cb: RM_TATE a vertical run, RM_YOKO a horizontal run, RM_SPL a special
	 * removal; type 0 ends the list.
	 */
	private static final int RM_TATE = 1;
	private static final int RM_YOKO = 2;
	private static final int RM_SPL = 5;
	private static final int RM_NULL = 0;
	
	/**
	 * Rows 0 to NUMVY-1 are a hidden buffer where refill fruit is generated, rows NUMVY to NUMY-1
	 * the eight visible rows; a touch row of NUMY means the stock tray below the board.
	 */
	private static final int NUMX = 7;	// Ｘ幅の単位ブロック数
	private static final int NUMIY = 0;	// Y幅の単位ブロック数(非表示部)
	private static final int NUMVY = 8;	// Ｙ幅の単位ブロック数(上部非表示)
	private static final int NUMY = 16;	// Y幅の単位ブロック数

	/**
	 * key_input codes handed from doTouchEvent to keyScan.
	 */
	private static final int KEY_NULL = 0;
	private static final int KEY_TDOWN  = 1;
	private static final int KEY_TUP  = 2;
	private static final int KEY_TMOVE = 3;
	/**
	 * Frames during which swaps stay refused after a clear settles.
	 */
	private static final int KEY_MASK_NUM = 2;

	/**
	 * States of the mainBlockDrop machine; the DST_C_ ones form the refill path, the rest
	 * clearing, stage clear and deadlock.
	 */
	private static final int DST_NULL 	 = 0;
	private static final int DST_SRCH 	 = 1;
	private static final int DST_RMV1 	 = 2;
	private static final int DST_RMV2 	 = 3;
	private static final int DST_PRESORT = 4;
	private static final int DST_SORT 	 = 5;
	private static final int DST_C_RMV2  = 6;
	private static final int DST_C_MAKEBLK = 7;
	private static final int DST_C_PRESORT = 8;
	private static final int DST_C_SORT = 9;
	private static final int DST_WAIT = 10;
	private static final int DST_LVUP = 20;
	private static final int DST_LVUP2 = 21;
	private static final int DST_NOMOV = 25;
	
	/**
	 * Row capacity of cb.
	 */
	private static final int TAG_MAX = 10;

	/**
	 * Left x of each stock stack in the tray; a stack fans its icons 6 px (UNITSIZE/8) apart from
	 * here.
	 */
	private static final int POS_STOCK_FRUITSX = UNITSIZE * 3;
	private static final int POS_STOCK_FRUITSY = UNITSIZE * 1;
	private static final int POS_STOCK_FRUITSS = UNITSIZE * 5;
	
	/**
	 * Only Running lets run() call main(); Pause keeps the previous state in eLastState for
	 * unpause.
	 */
	public static enum EnumState 
	{
	    Start,
	    Running,
	    Pause,
	    Win,
	    Lose,
	    Ready,
	};
	private EnumState eCurrentState = EnumState.Start;
	/**
	 * Recorded only by pause(), for both Running and Win.
	 */
	private EnumState eLastState;

	/**
	 * Keeps run() looping; clearing it ends the thread and releases the SoundPool.
	 */
	private boolean flag_running = false;
	/**
	 * Requests a full board fill: main() keeps flag_dropped set, mainBlockDrop goes straight to
	 * DST_C_RMV2 instead of searching, and keyScan is skipped while it is set.
	 */
	private boolean flag_start = false;
	/**
	 * Set when a swap starts; playSound plays the swap sound from it and clears it on every call.
	 */
	private boolean flag_rotation = false;
	/**
	 * Keeps mainBlockDrop stepping each frame; main() clears it when the machine is back at
	 * DST_NULL with no start pending.
	 */
	private boolean flag_dropped = true;
	private boolean flag_dropped_sound = true;
	private boolean flag_block_sel = false;
	/**
	 * Set when a swap produced no match; while set, keyScan is skipped and vdReload runs the
	 * reverse swap, which clears it when done.
	 */
	private boolean flag_chng_lost = false;
	private boolean flag_chng = false;
	/**
	 * Set when a touch is consumed as a button outside Running; doTouchEvent drops the rest of
	 * that gesture until its ACTION_UP clears it.
	 */
	private boolean flag_key_lock = false;
	private boolean flag_rm_block = false;
	private boolean flag_display_ready = false;
	/**
	 * Allows one star from getRndBlock; the first star clears it, and doStart and a stage clear
	 * set it again.
	 */
	private boolean flag_special = false;
	/**
	 * Starts true so saveSetting writes no snapshot before a game begins; initGame clears it.
	 */
	private boolean flag_game_over = true;
	private boolean flag_level_clear = false;
	private boolean flag_warning = false;
	private boolean flag_warning_sound = false;
	private boolean flag_no_move = false;
	private boolean flag_time_go = false;
	private boolean flag_search_now = false;
	private boolean flag_star_now = false;
	private boolean flag_special_go  = false;
	private boolean flag_special_out = false;
	private boolean flag_gyogun_go = false;
	private boolean flag_obake_go = false;
	private boolean flag_menu_change = false;
	/**
	 * Set when the floating sprite finishes a pass; it raises getRndBlock's overlay chance until
	 * one overlay is made.
	 */
	private boolean flag_obake_ready = false;
	private boolean flag_special_sound = false;
	private boolean flag_levelup = false;
	private boolean flag_ranking = false;
	
	/**
	 * Mirrors the stored "set_continue" key; saveSetting writes a snapshot only while it is false
	 * and then sets it true, so repeated saves keep the first snapshot until unpause, startGame or
	 * game over clears it.
	 */
	private boolean set_continue;
	private boolean set_sound;
	private boolean set_guide;
	
	/**
	 * doTouchEvent sets values 1 to 5 as listed at its switch; only 1, 2, 4 and 5 lead anywhere in
	 * Running, and 3 is ignored.
	 */
	private int touch_st = KEY_NULL ;				// リアルタイムタッチ状態
	private int pos_vx = 0, pos_vy = 0;				// 現在タッチ座標(仮想)
	private int old_vx = 0, old_vy = 0;				// 直前タッチ座標(仮想)

	/**
	 * Written by doTouchEvent, read and reset to KEY_NULL by keyScan once per logic frame, so a
	 * second event in the same frame replaces the first.
	 */
	private int key_input = KEY_NULL;				// タッチキーイベント
	/**
	 * flick_cnt counts logic frames since the last press, stopping at FLICK_TIME; key_mask_cnt
	 * counts down the frames during which swaps are refused.
	 */
	private int flick_cnt = 0;						// フリック判定カウンタ
	private int key_mask_cnt = 0;					// フリックマスクカウンタ

	/**
	 * fukidashi_num is the bubble on screen and fukidashi_next the queued one; any step may set
	 * fukidashi_next and vdFukidashi swaps it in when the current bubble ends.
	 */
	private int fukidashi_cnt = 0;					// 吹き出し表示カウンタ
	private int fukidashi_num = 0;					// 表示中の吹き出し番号
	private int fukidashi_next = 0;					// 次に表示する吹き出し番号

	private int touch_block_size = UNITSIZE;		// タッチ判定用ブロックサイズ
	/**
	 * sel is the selected cell, fst the cell where the current touch started, chng the swap
	 * partner; rows count from the top of the hidden buffer.
	 */
	private int sel_block_vx = 0, sel_block_vy = 0;		// 移動するブロック座標
	private int fst_block_vx = 0, fst_block_vy = 0;		// タッチしたブロック座標
	/**
	 * flash_cnt is a triangle wave 0 to 16 advanced in doDraw, used for pulsing highlight and
	 * selection alpha.
	 */
	private int flash_cnt = 0;						// アニメカウンタ
	private int flash_add = 2;						// アニメカウンタ
	private int chng_block_vx = 0, chng_block_vy = 0;	// スワップ先ブロック座標
	
	/**
	 * Cell or tray position where a special piece was used; a y of NUMY means it came from the
	 * stock.
	 */
	private int spl_block_vx = 0, spl_block_vy = 0;		// 特殊フルーツ使用座標

	/**
	 * Remaining swap animation frames, ROT_NUM down to 0.
	 */
	private int rot_cnt = 0;						// ブロック交換アニメカウンタ

	/**
	 * Indexed [column][row] with row 0 at the top of the hidden buffer.
	 */
	private int vd[][] = new int[NUMX][NUMY];		// 盤面データ
	/**
	 * Copied from vd by restoreVd before each match search and at game over; vd2bmpFruits draws
	 * vanishing and greyed cells from it, and removeBlockChange scores overlays from it.
	 */
	private int vd2[][] = new int[NUMX][NUMY];		// 消去前の盤面コピー
	/**
	 * keyScan checks this grid for swappable pieces; checkRemoveBlock and the removal steps blank
	 * entries so cells in play cannot be picked, and checkMovable rebuilds it from vd.
	 */
	private int vd3[][] = new int[NUMX][NUMY];		// 判定用盤面
	/**
	 * Filled by checkMovable with every cell taking part in a possible move; drawn as highlights
	 * when the guide or loupe search is on.
	 */
	private boolean vd4[][] = new boolean[NUMX][NUMY];		// 表示デバイス (動かせるブロック) 
	
	/**
	 * A row with speed -1 ends the list and a row with speed 0 has left the screen; lsInit empties
	 * the list.
	 */
	private int vo[][] = new int[30][4];							// 背景のおばけ群 0:x 1:y 2:速度 3:サイズ
	/**
	 * Phase of the floating sprite: 0 idle, 1 grow, 2 drift, 3 shrink, each lasting one star_cnt
	 * period.
	 */
	private int ob_cnt = 0;
	private int ob_base_y = 0;
	private int ob_base_dx = 0;
	private int ob_base_dy = 0;
	private float ob_base_r = 0;
	
	/**
	 * Bit NUMX-1-x set means column x released an overlay from the bottom row; ob_out_cnt counts
	 * the frames of that sprite's fall.
	 */
	private int ob_out_pos = 0;
	private int ob_out_cnt = 0;
	
	private Handler handler;

	private Bitmap imgBg = null;
	private Bitmap imgLogo = null;
	private Bitmap imgTxtSearch = null;
	private Bitmap imgTxtRenewal = null;
	private Bitmap imgTxtDeadlock = null;
	private Bitmap imgTxtRensa = null;
	private Bitmap imgTxtStockArea = null;
	private Bitmap imgTxtGameOver = null;
	private Bitmap imgTxtPause = null;
	private Bitmap imgTxtStageClear = null;
	private Bitmap imgTxtNextStage = null;
	private Bitmap imgTxtTime = null;
	private Bitmap imgSpeaker = null;
	private Bitmap imgSpeakerx = null;
	private Bitmap imgFukidashi = null;
	private int fukidashi_w, fukidashi_h;

	private Bitmap imgVd = null;
	private Bitmap imgFruit[] = new Bitmap[9];
	private Bitmap imgFruitBW[] = new Bitmap[9];
	private Bitmap imgHilight = null;
	private Bitmap imgObake = null;
	private Bitmap imgGirl = null;
	private Bitmap imgBack[] = new Bitmap[6];
	private Bitmap imgStar[] = new Bitmap[3];
	private Bitmap imgStarBW[] = new Bitmap[3];
	private Bitmap imgLoupe[] = new Bitmap[4];
	private Bitmap img123 = null;
	private Bitmap imgScore = null;
	private Bitmap imgStage = null;
	
	private SoundPool soundPool = null;
	/**
	 * Ids returned by SoundPool.load, indexed by effect number in playSound.
	 */
	private int[] soundIds = new int[10];
	/**
	 * Frames since the warning alarm started; it is stopped after 2500 ms worth of frames.
	 */
	private int rm_wrn = 1;
	private int wrn_sound_id = 0;
	private int last_sound_id = 0;
    
	/**
	 * src covers the whole virtual canvas and dst the letterboxed area on screen, both set by
	 * setSurfaceSize.
	 */
	private Rect src, dst;
	private SurfaceHolder holder;
	private Context view;
	private int disp_w,disp_h;
	
	/**
	 * Holds one tenth of the shown score: dispScore appends a "0" and setForRanking sends
	 * game_score*10.
	 */
	private int game_score = 0;
	private int game_combo = 0;
	private int disp_level = NUM_START_LEVEL;
	private int add_score = 0;
	/**
	 * One more than the current chain length: reset to 1 before a move and raised on each match
	 * round, so rensa_cnt - 1 feeds the chain label and score multiplier.
	 */
	private int rensa_cnt = 1;
	/**
	 * remove_cnt counts scoring moves in this stage; remove_cnt_add is 1 while such a move is
	 * still cascading and is banked once the board settles.
	 */
	private int remove_cnt = 0;
	private int remove_cnt_add = 0;
	private int stay_cnt = 0;
	/**
	 * Stocked ring, loupe and star counts; vd2bmpFruits raises them as collected pieces reach the
	 * tray.
	 */
	private int stock_fruitsx_num = 0;
	private int stock_fruitsy_num = 0;
	private int stock_fruitss_num = 0;
	/**
	 * Elapsed-time counter from 0 to TIME_MAX where higher is worse; time_cnt_def is where the
	 * gauge settles after winding, time_cnt_dec the refund pending for the current fall.
	 */
	private int time_cnt = 0;
	private int time_cnt_def = 0;
	private int time_cnt_dec = 0;
	
	/**
	 * Frame timestamp that run() compares against to decide whether to sleep; doStart, doContinue,
	 * reStart and unpause set it 100 ms ahead.
	 */
	private long lastTime = 0;
	private long delta = 0;
	private long sleep = 0;
	private int star_cnt = 0;
	/**
	 * Cycles 1..kinds once per vd2bmp call; a ring is drawn as this fruit, and using a ring fixes
	 * the value shown at that moment in fruits_magic.
	 */
	private int fruits_cnt = 1;
	private int fruits_magic = 0;
	/**
	 * fruits_spl is the special in use and fruits_spl_cnt its remaining effect frames.
	 */
	private int fruits_spl = 0;
	private int fruits_spl_cnt = 0;
	/**
	 * Number of plain fruit kinds in play, from getKinds.
	 */
	private int kinds = 3;
	private int droping_st = 0;
	/**
	 * rm_cnt is the frame counter inside the current droping_st stage, rm_num the rows to fall,
	 * rm_dwn the fall offset in pixels.
	 */
	private int rm_cnt = 1;
	private int rm_num = 1;
	private int rm_dwn = 1;
	private int rm_rnd = 100;
	/**
	 * Gauge winding frame: 0 when idle, 1 to LVUP_CNT_NUM while winding.
	 */
	private int lvup_cnt = 0;
	/**
	 * Removal list filled by searchRemoveBlock as [type, x, y, count]; for RM_SPL count holds a
	 * fruit code, and x, y of 0, 0 means every cell of that fruit.
	 */
	private int cb[][] = new int[TAG_MAX][4];
	
	/**
	 * Row being greyed by mainGameOver, counting from NUMY-1 down.
	 */
	private int go_block_y;
		
	/**
	 * Reads the sound and continue flags from default SharedPreferences; guide highlighting is
	 * forced off.
	 */
	public void restoreSetting()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(view);
		set_sound = pref.getBoolean("set_sound", true);
		set_continue = pref.getBoolean("set_continue", false);
		set_guide = false;
	}

	/**
	 * Restores the snapshot written by saveSetting key by key, with grid cells under keys such as
	 * "vd_3_12"; keys here must match saveSetting's, since a missing one falls back to the default
	 * given. flag_levelup read here decides whether doContinue moves to the next stage.
	 */
	private void loadSetting()
	{
		SharedPreferences	pref;
		String	txt;
		int i,j;
		
		pref = PreferenceManager.getDefaultSharedPreferences(view);
		
		flag_start = pref.getBoolean("flag_start", false);
		flag_rotation = pref.getBoolean("flag_rotation", false);
		flag_dropped = pref.getBoolean("flag_dropped", false);
		flag_dropped_sound = pref.getBoolean("flag_dropped_sound", false);
		flag_block_sel = pref.getBoolean("flag_block_sel", false);
		flag_chng_lost = pref.getBoolean("flag_chng_lost", false);
		flag_chng = pref.getBoolean("flag_chng", false);
		flag_rm_block = pref.getBoolean("flag_rm_block", false);
		flag_special = pref.getBoolean("flag_special", false);
		flag_level_clear = pref.getBoolean("flag_level_clear", false);
		flag_warning = pref.getBoolean("flag_warning", false);
		flag_warning_sound = pref.getBoolean("flag_warning_sound", false);
		flag_no_move = pref.getBoolean("flag_no_move", false);
		flag_time_go = pref.getBoolean("flag_time_go", false);
		flag_search_now = pref.getBoolean("flag_search_now", false);
		flag_star_now = pref.getBoolean("flag_star_now", false);
		flag_special_go  = pref.getBoolean("flag_special_go", false);
		flag_special_out = pref.getBoolean("flag_special_out", false);
		flag_gyogun_go = pref.getBoolean("flag_gyogun_go", false);
		flag_obake_go = pref.getBoolean("flag_obake_go", false);
		flag_levelup = pref.getBoolean("flag_levelup", false);
		flag_ranking = pref.getBoolean("flag_ranking", false);

		key_mask_cnt = pref.getInt("key_mask_cnt", 0);
		
		sel_block_vx = pref.getInt("sel_block_vx", 0);
		sel_block_vy = pref.getInt("sel_block_vy", 0);
		fst_block_vx = pref.getInt("fst_block_vx", 0);
		fst_block_vy = pref.getInt("fst_block_vy", 0);
		chng_block_vx = pref.getInt("chng_block_vx", 0);
		chng_block_vy = pref.getInt("chng_block_vy", 0);
		spl_block_vx = pref.getInt("spl_block_vx", 0);
		spl_block_vy = pref.getInt("spl_block_vy", 0);
		rot_cnt = pref.getInt("rot_cnt", rot_cnt);
		
		for (i=0; i<NUMX; i++) {
			for (j=0; j<NUMY; j++) {
				txt = "vd_" + i + "_" + j;
				vd[i][j] = pref.getInt(txt, 0);
				txt = "vd2_" + i + "_" + j;
				vd2[i][j] = pref.getInt(txt, 0);
				txt = "vd3_" + i + "_" + j;
				vd3[i][j] = pref.getInt(txt, 0);
				txt = "vd4_" + i + "_" + j;
				vd4[i][j] = pref.getBoolean(txt, false);
			}
		}

		for (i=0; i<30; i++) {
			for (j=0; j<4; j++) {
				txt = "vo_" + i + "_" + j;
				vo[i][j] = pref.getInt(txt, 0);
			}
		}
		ob_cnt = pref.getInt("ob_cnt", 0);
		ob_base_y = pref.getInt("ob_base_y", 0);
		ob_base_dx = pref.getInt("ob_base_dx", 0);
		ob_base_dy = pref.getInt("ob_base_dy", 0);
		ob_base_r = pref.getFloat("ob_base_r", 0);
		
		rm_wrn = pref.getInt("rm_wrn", 0);
		wrn_sound_id = pref.getInt("wrn_sound_id", 0);
		last_sound_id = pref.getInt("last_sound_id", 0);

		game_score = pref.getInt("game_score", 0);
		game_combo = pref.getInt("game_combo", 0);
		disp_level = pref.getInt("disp_level", 0);
		add_score = pref.getInt("add_score", 0);
		rensa_cnt = pref.getInt("rensa_cnt", 0);
		remove_cnt = pref.getInt("remove_cnt", 0);
		remove_cnt_add = pref.getInt("remove_cnt_add", 0);
		stay_cnt = pref.getInt("stay_cnt", 0);
		
		stock_fruitsx_num = pref.getInt("stock_fruitsx_num", 0);
		stock_fruitsy_num = pref.getInt("stock_fruitsy_num", 0);
		stock_fruitss_num = pref.getInt("stock_fruitss_num", 0);
		time_cnt = pref.getInt("time_cnt", 0);
		time_cnt_def = pref.getInt("time_cnt_def", 0);
		time_cnt_dec = pref.getInt("time_cnt_dec", 0);
		
		star_cnt = pref.getInt("star_cnt", 0);
		fruits_cnt = pref.getInt("fruits_cnt", 0);
		fruits_magic = pref.getInt("fruits_magic", 0);
		fruits_spl = pref.getInt("fruits_spl", 0);
		fruits_spl_cnt = pref.getInt("fruits_spl_cnt", 0);
		kinds = pref.getInt("kinds", 3);
		
		fukidashi_cnt = pref.getInt("fukidashi_cnt", 0);
		fukidashi_num = pref.getInt("fukidashi_num", 0);
		fukidashi_next = pref.getInt("fukidashi_next", 0);
		
		droping_st = pref.getInt("droping_st", 0);
		rm_cnt = pref.getInt("rm_cnt", 0);
		rm_num = pref.getInt("rm_num", 0);
		rm_dwn = pref.getInt("rm_dwn", 0);
		rm_rnd = pref.getInt("rm_rnd", 0);
		lvup_cnt = pref.getInt("lvup_cnt", 0);
		go_block_y = pref.getInt("go_block_y", 0);
		
		for (i=0; i<TAG_MAX; i++) {
			for (j=0; j<4; j++) {
				txt = "cb_" + i + "_" + j;
				cb[i][j] = pref.getInt(txt, 0);
			}
		}
	}
	
	/**
	 * Writes only while set_continue is false, holding the holder lock so the game loop cannot
	 * change state mid-write; afterwards set_continue is true and later calls write nothing until
	 * it is cleared. With no game in progress it only stores set_continue as false.
	 */
	public void saveSetting()
    {
		String	txt;
		int i,j;
		
		synchronized (holder) {
			// 不要な場合はデータ消去
			if(set_continue == false) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(view);
				SharedPreferences.Editor ed = pref.edit();

				// A game counts as in progress when it is not over and the score or the time
				// counter is non-zero.
				if((flag_game_over == false) && ((game_score != 0)
						|| (game_score == 0 && time_cnt != 0)))
				{
					ed.putBoolean("set_continue", true);
					set_continue = true;
					ed.putBoolean("set_sound", set_sound);

					ed.putBoolean("flag_start", flag_start);
					ed.putBoolean("flag_rotation", flag_rotation);
					ed.putBoolean("flag_dropped", flag_dropped);
					ed.putBoolean("flag_dropped_sound", flag_dropped_sound);
					ed.putBoolean("flag_block_sel", flag_block_sel);
					ed.putBoolean("flag_chng_lost", flag_chng_lost);
					ed.putBoolean("flag_chng", flag_chng);
					ed.putBoolean("flag_rm_block", flag_rm_block);
					ed.putBoolean("flag_special", flag_special);
					ed.putBoolean("flag_level_clear", flag_level_clear);
					ed.putBoolean("flag_warning", flag_warning);
					ed.putBoolean("flag_warning_sound", flag_warning_sound);
					ed.putBoolean("flag_no_move", flag_no_move);
					ed.putBoolean("flag_time_go", flag_time_go);
					ed.putBoolean("flag_search_now", flag_search_now);
					ed.putBoolean("flag_star_now", flag_star_now);
					ed.putBoolean("flag_special_go", flag_special_go );
					ed.putBoolean("flag_special_out", flag_special_out);
					ed.putBoolean("flag_gyogun_go", flag_gyogun_go);
					ed.putBoolean("flag_obake_go", flag_obake_go);
					// Saving during Win stores flag_levelup so a continued game resumes through
					// reStart at the next stage.
					if(eCurrentState == EnumState.Win) {
						ed.putBoolean("flag_levelup", true);
					}
					else {
						ed.putBoolean("flag_levelup", false);
					}
					ed.putBoolean("flag_ranking", flag_ranking);

					ed.putInt("key_mask_cnt", key_mask_cnt);
					
					ed.putInt("sel_block_vx", sel_block_vx);
					ed.putInt("sel_block_vy", sel_block_vy);
					ed.putInt("fst_block_vx", fst_block_vx);
					ed.putInt("fst_block_vy", fst_block_vy);
					ed.putInt("chng_block_vx", chng_block_vx);
					ed.putInt("chng_block_vy", chng_block_vy);
					ed.putInt("spl_block_vx", spl_block_vx);
					ed.putInt("spl_block_vy", spl_block_vy);
					ed.putInt("rot_cnt", rot_cnt);
					
					for (i=0; i<NUMX; i++) {
						for (j=0; j<NUMY; j++) {
							txt = "vd_" + i + "_" + j;
							ed.putInt(txt, vd[i][j]);
							txt = "vd2_" + i + "_" + j;
							ed.putInt(txt, vd2[i][j]);
							txt = "vd3_" + i + "_" + j;
							ed.putInt(txt, vd3[i][j]);
							txt = "vd4_" + i + "_" + j;
							ed.putBoolean(txt, vd4[i][j]);
						}
					}

					for (i=0; i<30; i++) {
						for (j=0; j<4; j++) {
							txt = "vo_" + i + "_" + j;
							ed.putInt(txt, vo[i][j]);
						}
					}
					ed.putInt("ob_cnt", ob_cnt);
					ed.putInt("ob_base_y", ob_base_y);
					ed.putInt("ob_base_dx", ob_base_dx);
					ed.putInt("ob_base_dy", ob_base_dy);
					ed.putFloat("ob_base_r", ob_base_r);
					
					ed.putInt("rm_wrn", rm_wrn);
					ed.putInt("wrn_sound_id", wrn_sound_id);
					ed.putInt("last_sound_id", last_sound_id);

					ed.putInt("game_score", game_score);
					ed.putInt("game_combo", game_combo);
					ed.putInt("disp_level", disp_level);
					ed.putInt("add_score", add_score);
					ed.putInt("rensa_cnt", rensa_cnt);
					ed.putInt("remove_cnt", remove_cnt);
					ed.putInt("remove_cnt_add", remove_cnt_add);
					ed.putInt("stay_cnt", stay_cnt);

					ed.putInt("stock_fruitsx_num", stock_fruitsx_num);
					ed.putInt("stock_fruitsy_num", stock_fruitsy_num);
					ed.putInt("stock_fruitss_num", stock_fruitss_num);
					
					ed.putInt("time_cnt", time_cnt);
					ed.putInt("time_cnt_def", time_cnt_def);
					ed.putInt("time_cnt_dec", time_cnt_dec);
					
					ed.putInt("star_cnt", star_cnt);
					ed.putInt("fruits_cnt", fruits_cnt);
					ed.putInt("fruits_magic", fruits_magic);
					ed.putInt("fruits_spl", fruits_spl);
					ed.putInt("fruits_spl_cnt", fruits_spl_cnt);
					ed.putInt("kinds", kinds);
					
					ed.putInt("fukidashi_cnt", fukidashi_cnt);
					ed.putInt("fukidashi_num", fukidashi_num);
					ed.putInt("fukidashi_next", fukidashi_next);
					
					ed.putInt("droping_st", droping_st);
					ed.putInt("rm_cnt", rm_cnt);
					ed.putInt("rm_num", rm_num);
					ed.putInt("rm_dwn", rm_dwn);
					ed.putInt("rm_rnd", rm_rnd);
					ed.putInt("lvup_cnt", lvup_cnt);
					ed.putInt("go_block_y", go_block_y);
					
					for (i=0; i<TAG_MAX; i++) {
						for (j=0; j<4; j++) {
							txt = "cb_" + i + "_" + j;
							ed.putInt(txt, cb[i][j]);
						}
					}
				}
				else {
					ed.putBoolean("set_continue", false);
					set_continue = false;
				}
			
				// commit() writes synchronously; the four 7 by 16 grids alone are 448 keys.
				ed.commit();
			}
		}
    }

	/**
	 * Clearing display readiness makes run() skip doDraw until the view calls
	 * setDisplayReady(true) again.
	 */
	public void setRunning(boolean b) {
    	flag_running = b;
    	setDisplayReady(false);
    }
	/**
	 * Starts a game under the lock: the stored continue flag is cleared, initGame resets
	 * everything, then Continue overwrites that with the saved snapshot while Ranking and Endless
	 * start fresh with flag_ranking set or cleared.
	 */
	public void startGame(EnumGameMode mode) {
    	synchronized (holder) {

    		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(view);
    		SharedPreferences.Editor ed = pref.edit();

    		// ゲームコンテニューはもう無い
    		set_continue = false;
    		ed.putBoolean("set_continue", set_continue);
    		ed.commit();

    		initGame();
    		// Queues the flock and floating sprite; a rensa_cnt of 50 is where vd2ObakeGyogun uses
    		// its fixed count of 29, and main() resets rensa_cnt to 1 on its next pass that finds
    		// flag_dropped set at DST_NULL.
    		flag_gyogun_go = true;
    		flag_obake_go = true;
    		rensa_cnt = 50;
    		
    		// ゲーム開始モード
    		if(EnumGameMode.Continue == mode) {
    			loadSetting();
    			doContinue();
    		}
    		else if(EnumGameMode.Ranking == mode) {
    			// ゲーム開始のみ
    			flag_ranking = true;

    			doStart();
    		}
    		else if(EnumGameMode.Endless == mode) {
    			// ゲーム開始のみ
    			flag_ranking = false;

    			doStart();
    		}
    	}
    }
    /**
     * Returns to Start, for which setState posts gamesel 0.
     */
    public void setInit() {		
    	setState(EnumState.Start);
    }
    public void setDisplayReady(boolean b) {
    	flag_display_ready = b;
    }

    /**
     * Loads every bitmap and sound once. The fruit arrays are indexed by cell code, so index 0
     * stays null and codes 1 to 8 map to the resources as listed; the settings are read last.
     */
    public GameThread(SurfaceHolder surfaceHolder,Context context,Handler handler) {

    	super();
    	holder = surfaceHolder;
    	view = context;
    	this.handler = handler;
		
    	Resources r = view.getResources();
		imgBg = BitmapFactory.decodeResource(r, R.drawable.bg );
		imgLogo = BitmapFactory.decodeResource(r, R.drawable.logo );
		imgTxtSearch = BitmapFactory.decodeResource(r, R.drawable.search );
		imgTxtRenewal = BitmapFactory.decodeResource(r, R.drawable.renewal );
		imgTxtDeadlock = BitmapFactory.decodeResource(r, R.drawable.deadlock );
		imgTxtRensa = BitmapFactory.decodeResource(r, R.drawable.rensa );
		imgTxtStockArea = BitmapFactory.decodeResource(r, R.drawable.stockarea );
		imgTxtGameOver = BitmapFactory.decodeResource(r, R.drawable.gameover );
		imgTxtPause = BitmapFactory.decodeResource(r, R.drawable.pause );
		imgTxtStageClear = BitmapFactory.decodeResource(r, R.drawable.stageclear );
		imgTxtNextStage = BitmapFactory.decodeResource(r, R.drawable.nextstage );
		imgTxtTime = BitmapFactory.decodeResource(r,R.drawable.time);
		imgSpeaker = BitmapFactory.decodeResource(r,R.drawable.speaker );
		imgSpeakerx = BitmapFactory.decodeResource(r,R.drawable.speaker_x );
		imgFukidashi = BitmapFactory.decodeResource(r,R.drawable.fukidashi );
		// Offscreen canvas of VD_W by VD_H that vd2bmp draws into each frame.
		imgVd = Bitmap.createBitmap( VD_W , VD_H , Bitmap.Config.ARGB_8888 );

    	imgFruit[FRUITS1] = BitmapFactory.decodeResource(r, R.drawable.fruits1);
    	imgFruit[FRUITS2] = BitmapFactory.decodeResource(r, R.drawable.fruits8);
    	imgFruit[FRUITS3] = BitmapFactory.decodeResource(r, R.drawable.fruits6);
    	imgFruit[FRUITS4] = BitmapFactory.decodeResource(r, R.drawable.fruits5);
    	imgFruit[FRUITS5] = BitmapFactory.decodeResource(r, R.drawable.fruits2);
    	imgFruit[FRUITS6] = BitmapFactory.decodeResource(r, R.drawable.fruits4);
    	imgFruit[FRUITS7] = BitmapFactory.decodeResource(r, R.drawable.fruits7);
    	imgFruit[FRUITS8] = BitmapFactory.decodeResource(r, R.drawable.fruits3);
    	imgFruitBW[FRUITS1] = BitmapFactory.decodeResource(r, R.drawable.fruits1bw);
    	imgFruitBW[FRUITS2] = BitmapFactory.decodeResource(r, R.drawable.fruits8bw);
    	imgFruitBW[FRUITS3] = BitmapFactory.decodeResource(r, R.drawable.fruits6bw);
    	imgFruitBW[FRUITS4] = BitmapFactory.decodeResource(r, R.drawable.fruits5bw);
    	imgFruitBW[FRUITS5] = BitmapFactory.decodeResource(r, R.drawable.fruits2bw);
    	imgFruitBW[FRUITS6] = BitmapFactory.decodeResource(r, R.drawable.fruits4bw);
    	imgFruitBW[FRUITS7] = BitmapFactory.decodeResource(r, R.drawable.fruits7bw);
    	imgFruitBW[FRUITS8] = BitmapFactory.decodeResource(r, R.drawable.fruits3bw);
    	imgHilight = BitmapFactory.decodeResource(r, R.drawable.hilight);
    	imgObake = BitmapFactory.decodeResource(r, R.drawable.obake);
    	imgGirl = BitmapFactory.decodeResource(r, R.drawable.girl3);

    	imgBack[0] = BitmapFactory.decodeResource(r, R.drawable.back1s);
    	imgBack[1] = BitmapFactory.decodeResource(r, R.drawable.back2s);
    	imgBack[2] = BitmapFactory.decodeResource(r, R.drawable.back3s);
    	imgBack[3] = BitmapFactory.decodeResource(r, R.drawable.back4s);
    	imgBack[4] = BitmapFactory.decodeResource(r, R.drawable.back5s);
    	imgBack[5] = BitmapFactory.decodeResource(r, R.drawable.back6s);
    	imgStar[0] = BitmapFactory.decodeResource(r, R.drawable.star1);
    	imgStar[1] = BitmapFactory.decodeResource(r, R.drawable.star2);
    	imgStar[2] = BitmapFactory.decodeResource(r, R.drawable.star3);
    	imgStarBW[0] = BitmapFactory.decodeResource(r, R.drawable.star1bw);
    	imgStarBW[1] = BitmapFactory.decodeResource(r, R.drawable.star2bw);
    	imgStarBW[2] = BitmapFactory.decodeResource(r, R.drawable.star3bw);
    	imgLoupe[0] = BitmapFactory.decodeResource(r, R.drawable.loupe1);
    	imgLoupe[1] = BitmapFactory.decodeResource(r, R.drawable.loupe2);
    	imgLoupe[2] = BitmapFactory.decodeResource(r, R.drawable.loupe3);
    	imgLoupe[3] = BitmapFactory.decodeResource(r, R.drawable.loupe4);

    	img123 = BitmapFactory.decodeResource(r, R.drawable.number);
    	imgScore = BitmapFactory.decodeResource(r, R.drawable.score);
    	imgStage = BitmapFactory.decodeResource(r, R.drawable.stage);

    	// At most two sound streams play at once.
    	soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
	 
    	soundIds[0] = soundPool.load(view, R.raw.ani_ta_biyon02 , 1);
        soundIds[1] = soundPool.load(view, R.raw.ata_a44 , 1);
        soundIds[2] = soundPool.load(view, R.raw.ata_a49 , 1);
        soundIds[3] = soundPool.load(view, R.raw.ata_a52 , 1);
        soundIds[4] = soundPool.load(view, R.raw.muci_bara_18 , 1);
        soundIds[5] = soundPool.load(view, R.raw.muci_fan_02 , 1);
        soundIds[6] = soundPool.load(view, R.raw.meka_ge_keihou03 , 1);
        soundIds[7] = soundPool.load(view, R.raw.meka_ge_tokei_r01 , 1);
        soundIds[8] = soundPool.load(view, R.raw.ata_a06 , 1);
        soundIds[9] = soundPool.load(view, R.raw.ta_ta_sharara02 , 1);

        fukidashi_w = imgFukidashi.getWidth();
        fukidashi_h = imgFukidashi.getHeight();

        restoreSetting();
	}

    /** 初期化処理 */
    private void doStart() {
    	synchronized (holder) {
        	lastTime = System.currentTimeMillis() + 100; // スリープ時間考慮して処理開始
    		flag_special = true;
    		flag_start = true;
    		setState(EnumState.Running);
    	}
    }
    /**
     * Resumes a loaded snapshot: one saved during Win moves on through reStart, anything else
     * returns to Running.
     */
    private void doContinue() {
    	synchronized (holder) {
        	lastTime = System.currentTimeMillis() + 100; // スリープ時間考慮して処理開始
        	if(flag_levelup) {
        		reStart();
        	}
        	else {
        		setState(EnumState.Running);
        	}
    	}
    }

    /** ゲームデータ初期化 */
    private void initGame() {
    	synchronized (holder) {

    		vdInit();
    		lsInit();

    		flag_dropped = true;
    		flag_dropped_sound = true;
    		flag_block_sel = false;
    		flag_rm_block = false;
    		flag_game_over = false;
    		flag_warning = false;
    		flag_warning_sound = false;
    		flag_no_move = false;
    		flag_special_go = false;
    		flag_search_now = false;
    		flag_star_now = false;
    		flag_gyogun_go = false;
    		flag_obake_go = false;
    		flag_obake_ready = false;
    		flag_special_sound = false;
    		
    		game_score = 0;
    		game_combo = 0;
    		disp_level = NUM_START_LEVEL;
    		remove_cnt = 0;
    		remove_cnt_add = 0;
    		lvup_cnt = 0;
    		stock_fruitsx_num = 0;
    		stock_fruitsy_num = 0;
    		stock_fruitss_num = 0;

    		last_sound_id = 0;
    		time_cnt_def = 0;
    		time_cnt = TIME_MAX;

    		droping_st = 0;
    		fruits_spl = 0;
    		fruits_spl_cnt = 0;

    		fukidashi_cnt = 0;
    		fukidashi_num = 0;
    		fukidashi_next = 0;
    		
    		kinds = getKinds(disp_level);
    		
    		ob_out_pos = 0;
    		ob_out_cnt = 0;
    	}
    }
    

    /** ゲーム再スタート(次レベルへ) */
    private void reStart() {
		synchronized (holder) {
    		lastTime = System.currentTimeMillis() + 100; // スリープ時間考慮して処理開始
    		flag_start = true;
			disp_level++;
    		lvup_cnt = 1;
    		kinds = getKinds(disp_level);
    		setState(EnumState.Running);
    	}
    }

    /** ポーズ */
    public void pause() {
    	synchronized (holder) {
            if (EnumState.Running == eCurrentState) {
    			saveSetting();
    			eLastState = eCurrentState;
                setState(EnumState.Pause);
            }
            else if (EnumState.Win == eCurrentState) {
    			saveSetting();
    			eLastState = eCurrentState;
            }
    	}
    }
    
    /** リジューム*/
    public void unpause() {
    	synchronized (holder) {
        	if (EnumState.Pause == eCurrentState) {
                // ポーズ解除
        		set_continue = false;

        		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(view);
        		SharedPreferences.Editor ed = pref.edit();
        		ed.putBoolean("set_continue", false);
        		ed.commit();
        		
        		lastTime = System.currentTimeMillis() + 100; // スリープ時間考慮して処理開始
        		setState(eLastState);
        	}
            else if (EnumState.Win == eCurrentState) {
                // Win解除
        		set_continue = false;

        		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(view);
        		SharedPreferences.Editor ed = pref.edit();
        		ed.putBoolean("set_continue", false);
        		ed.commit();
            }
    	}
    }

    /** ポーズ判定 */
    public boolean checkPause() {
		boolean rv = false;
		synchronized (holder) {
        	if (EnumState.Pause == eCurrentState) {
        		rv = true;
            }
    	}
    	return rv;
    }

    /** ポーズ前の状態が実行中か */
    public boolean checkLastStateRunning() {
		boolean rv = false;
		synchronized (holder) {
        	if (EnumState.Running == eLastState) {
        		rv = true;
            }
    	}
    	return rv;
    }

    /** 終了判定 */
    public boolean isExit() {
		boolean rv = true;
    	if (EnumState.Lose == eCurrentState) {
    		rv = false;
    	}
    	return rv;
    }

    /** 状態設定 */
    private void setState(EnumState mode) {
    	synchronized (holder) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(view);
            SharedPreferences.Editor ed = pref.edit();
            ed.putBoolean("set_sound", set_sound);
            ed.commit();
    		
    		int gamesel = 4;
    		int adm = View.VISIBLE;
    		eCurrentState = mode;
            if (EnumState.Running == eCurrentState){
            	adm = View.INVISIBLE;
            }        		
            else if (EnumState.Start == eCurrentState){
            	gamesel = 0;
            }

            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putBoolean("gsmsg",true);
            b.putInt("gamesel", gamesel);
            b.putBoolean("admmsg",true);
            b.putInt("adm", adm);
            msg.setData(b);
            handler.sendMessage(msg);
        }
    }
    
    /**
     * Letterboxes the virtual canvas: the larger of the two virtual-to-screen ratios is used so
     * the whole canvas fits, then the scaled rectangle is centred. For 720 by 1280, mult_w 0.467
     * beats mult_h 0.45, giving dst (0, 23, 720, 1257) and touch_block_size 720/7 = 102.
     */
    public void setSurfaceSize(int width, int height) {
    	int	x1, y1, x2, y2;
    	float mult;
    	
        synchronized (holder) {
        	disp_w = width;
        	disp_h = height;

        	float mult_w = (float)VD_W / disp_w;
        	float mult_h = (float)VD_H / disp_h;
        	if(mult_w < mult_h) {
        		mult = mult_h;
        	}
        	else {
        		mult = mult_w;
        	}
        	
    		x2 = (int) ((float)VD_W / mult);
    		y2 = (int) ((float)VD_H / mult);
    		
    		x1 = (int)((float)disp_w/2 - (float)x2/2);
    		y1 = (int)((float)disp_h/2 - (float)y2/2);
    		
    		x2 += x1;
    		y2 += y1;
        	
            src = new Rect(0, 0, VD_W, VD_H);
            dst = new Rect(x1, y1, x2, y2);

        	touch_block_size = ((x2 - x1) / NUMX);
        }
    }
    /**
     * Classifies the event under the lock. Start ignores touches; in Lose, Win and Pause any touch
     * acts as a button (report score and return to Start, next stage, resume); in Running the
     * point becomes a board cell and a key_input for keyScan.
     */
    boolean doTouchEvent(MotionEvent event){ 
    	boolean rv = true;

    	synchronized (holder) {
        	int action = event.getAction();
        	int count = event.getPointerCount();
		
        	int pos_x = 0, pos_y = 0;

    		// touch_st: 1=押下 2=移動 3=複数タッチ移動 4=複数タッチ解除 5=離した
    		switch (action & MotionEvent.ACTION_MASK) {
      		case MotionEvent.ACTION_DOWN:
          		touch_st = 1;
      			pos_x = (int) event.getX();
      			pos_y = (int) event.getY();
      			break;
      		case MotionEvent.ACTION_UP:
      			// A lifted finger after a button press only releases the lock and is not reported.
      			if(flag_key_lock) {
      				touch_st = KEY_NULL ;
      				flag_key_lock = false;
      			}
      			else {
      				touch_st = 5 ;
      			}
      			pos_x = (int) event.getX();
      			pos_y = (int) event.getY();
      			break;
      		case MotionEvent.ACTION_MOVE:
      			pos_x = (int) event.getX(0);
      			pos_y = (int) event.getY(0);
      			if(count > 1) {
      				touch_st = 3;		// 複数タッチ
      				break;
      			}
          		touch_st = 2;
      			break;
      		case MotionEvent.ACTION_POINTER_UP:
          		touch_st = 4 ;
          		break;
          	default:
          		break;
          	}

    		// While locked, presses and moves of the consumed gesture are dropped as well.
    		if(flag_key_lock) {
    			touch_st = KEY_NULL;
    		}

    		if (KEY_NULL != touch_st && EnumState.Start != eCurrentState) {
                if (EnumState.Lose == eCurrentState){
        			setForRanking();
        			setInit();
        			flag_key_lock = true;
                }
                else if (EnumState.Win == eCurrentState){
        			reStart();
        			flag_key_lock = true;
                }
                else if (EnumState.Pause == eCurrentState) {
                	unpause();
        			flag_key_lock = true;
                }
                else if (EnumState.Running == eCurrentState){
    				// 仮想表示デバイス座標に変換
            		pos_vx = (pos_x - dst.left) / touch_block_size;
            		// Column is the screen x minus dst.left divided by the cell size, clamped to
            		// 0..NUMX-1; x 500 in the 720-wide example gives column 4.
            		if(pos_vx >= NUMX) {
            			pos_vx = NUMX-1;
            		}
            		else if(pos_vx < 0) {
            			pos_vx = 0;
            		}
            		// The visible rows are centred on screen like the canvas, so their top is
            		// disp_h/2 minus four cells; adding NUMVY gives a grid row, clamped to NUMVY
            		// above and NUMY (the tray) below. In the 1280 example the board top is 232
            		// and y 1200 gives 9 + 8 = 17, clamped to 16.
            		pos_vy = (pos_y - 
            				(disp_h/2 - touch_block_size * NUMVY/2)) / touch_block_size;
            		pos_vy += NUMVY;
            		if(pos_vy > NUMY) {
                		pos_vy = NUMY;
            		}
            		else if(pos_vy < NUMVY) {
            			pos_vy = NUMVY;
            		}
	
            		// タップ動作処理
            		if(touch_st == 1) {
            			key_input = KEY_TDOWN;

            			old_vx = pos_vx;
            			old_vy = pos_vy;
            		}
            		else if(touch_st == 2) {
            			// A drag becomes KEY_TMOVE only after FLICK_TIME logic frames since the
            			// press and only when the cell under the finger changed.
            			if((flick_cnt >= FLICK_TIME) && 
            			   (old_vx != pos_vx || old_vy != pos_vy)) {
            				key_input = KEY_TMOVE;
            				old_vx = pos_vx;
            				old_vy = pos_vy;
            			}
            		}
            		else if(touch_st == 4) {
            			touch_st = KEY_NULL;
            		}
            		else if(touch_st == 5) {
           				key_input = KEY_TUP;
           				touch_st = KEY_NULL;
            		}
                }
            }
		}
		
    	return rv;
    }
    
    /**
     * Sends the final score (times ten, as displayed), level, best chain and ranking flag to the
     * Handler; a zero score sends nothing. Returns true in every case.
     */
    private boolean setForRanking() {
    	boolean rv = true;
    	if(game_score > 0) {
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putBoolean("hsmsg", true);

            b.putBoolean("flag_ranking", flag_ranking);
            b.putInt("game_score", game_score*10);
            b.putInt("disp_level", disp_level);
            b.putInt("game_combo", game_combo);
            msg.setData(b);
            handler.sendMessage(msg);
    	}
    	return rv;
	}

	public void onCompletion(MediaPlayer mediaPlayer) {

	}

    /**
     * Composites one screen frame: black fill, the scaled canvas, level and score, the bubble
     * after Start, and for Pause, Lose and Win a centred caption with a one-pixel shadow. It also
     * advances flash_cnt and star_cnt, so those animations move only on frames that are drawn.
     */
    private void doDraw(Canvas canvas) {
    	
    	Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(24);
		paint.setColor(Color.argb(255, 255, 255, 255));

		canvas.drawColor(Color.argb(255, 0, 0, 0));
		canvas.drawBitmap(imgVd, src, dst, paint);
		
		// Line spacing in screen pixels, 60/1152 of the height; 66 at 1280 high.
		dispScore(canvas, (int)(disp_h * 60/1152.0f));

		if(eCurrentState != EnumState.Start) {
			vdFukidashi(canvas);
		}

		// ポーズ時の表示は別枠
		if (eCurrentState == EnumState.Pause) {
			int x = disp_w/2  - imgTxtPause.getWidth()/2 ;
			int y = disp_h/2  - imgTxtPause.getHeight()/2 ;
			canvas.drawBitmap(imgTxtPause, x , y, paint);
			
			Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
			tp.setTextSize(18);
			tp.setAntiAlias(true);	//フォントのジャギー対策
			String txt = view.getResources().getText(R.string.mode_pause).toString();
			int w = (int)tp.measureText(txt);
			x = disp_w/2 - w/2 ;
			y = (int)((float)y + (float)imgTxtPause.getHeight()*1.5f + 10);

			tp.setColor(Color.argb(255, 0, 0, 0));
			canvas.drawText(txt,x,y,tp);

			tp.setColor(Color.argb(255, 246, 241, 154));
			canvas.drawText(txt,x-1,y-1,tp);
		}
		else if (eCurrentState == EnumState.Lose) {
			int x = disp_w/2  - imgTxtGameOver.getWidth()/2 ;
			int y = disp_h/2  - imgTxtGameOver.getHeight()/2 ;
			canvas.drawBitmap(imgTxtGameOver, x , y, paint);
			
			Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
			tp.setTextSize(18);
			tp.setAntiAlias(true);	//フォントのジャギー対策
			String txt = view.getResources().getText(R.string.mode_lose).toString();
			int w = (int)tp.measureText(txt);
			x = disp_w/2 - w/2 ;
			y = (int)((float)y + (float)imgTxtGameOver.getHeight()*1.5f + 10);

			tp.setColor(Color.argb(255, 0, 0, 0));
			canvas.drawText(txt,x,y,tp);

			tp.setColor(Color.argb(255, 255, 0, 204));
			canvas.drawText(txt,x-1,y-1,tp);
		}
		else if (eCurrentState == EnumState.Win) {
			int x = disp_w/2  - imgTxtStageClear.getWidth()/2 ;
			int y = disp_h/2  - imgTxtStageClear.getHeight()/2 ;
			canvas.drawBitmap(imgTxtStageClear, x , y, paint);
			
			Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
			tp.setTextSize(18);
			tp.setAntiAlias(true);	//フォントのジャギー対策
			String txt = view.getResources().getText(R.string.mode_win).toString();
			int w = (int)tp.measureText(txt);
			x = disp_w/2 - w/2 ;
			y = (int)((float)y + (float)imgTxtStageClear.getHeight()*1.5f + 10);

			tp.setColor(Color.argb(255, 0, 0, 0));
			canvas.drawText(txt,x,y,tp);

			tp.setColor(Color.argb(255, 1, 251, 255));
			canvas.drawText(txt,x-1,y-1,tp);
		}

		// flash_cnt rises by 2 up to 16, then falls by 1 down to 0: 0, 2 … 16, 15 … 0, 2 …
		if (flash_cnt >=  16) {
			flash_add = -1;
		}
		if (flash_cnt <= 0) {
			flash_add = 2;
		}
		flash_cnt += flash_add;
		
		star_cnt++;
		if (star_cnt >=  STAR_CNT_NUM) {
			star_cnt = 0;
		}
    }
    /**
     * Draws the stage and score labels at the canvas's left edge with digits beside them. Scale r
     * follows dy/22: above 2 it is truncated to a whole number, above 1.5 it is 1.5, else used as
     * is; dy 66 gives r 3 and digits 54 px high.
     */
    private void dispScore(Canvas canvas, int dy) {

		int x, y;
		String disp_text;
		x = dst.left;
		y = 2;
		
		float r1 = ((float)dy/22f);
		float r;
		if(r1 > 2.0f) {
			r = (int)r1;
		}
		else if(r1 > 1.5f) {
			r = 1.5f;
		}
		else {
			r = r1;
		}
		int numh = (int)(NUM_H * r);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(24);
		paint.setColor(Color.argb(255, 255, 255, 255));

		int w = imgStage.getWidth();
		int h = imgStage.getHeight();
		Rect src = new Rect(0, 0, w, h);
		Rect dst = new Rect(x, y, (int)(w*r)+x, (int)(h*r)+y);
		canvas.drawBitmap(imgStage, src, dst, paint);

		disp_text = "" + disp_level;
		dispText(canvas, disp_text, numh, x+(int)(w*r+10*r), y, paint);
		
		y += dy;
		w = imgScore.getWidth();
		h = imgScore.getHeight();
		src = new Rect(0, 0, w, h);
		dst = new Rect(x, y, (int)(w*r)+x, (int)(h*r)+y);
		canvas.drawBitmap(imgScore, src, dst, paint);

		// Zero shows as one digit; otherwise the stored tenths get a trailing 0.
		if(game_score == 0) {
			disp_text = "0";
		}
		else {
			disp_text = game_score + "0";
		}
		dispText(canvas, disp_text, numh, x+(int)(w*r+10*r), y, paint);
	}
	
    /**
     * Draws a string with the digit strip; only '0' to '9' are drawn, but every character still
     * takes a slot. Width keeps the 14:18 ratio, so h 18 places "120" at x, x+14 and x+28.
     */
    private void dispText(Canvas canvas, String txt, int h, int x, int y, Paint paint)
	{
		int i;
		int c;
		int length = txt.length();
		Rect src;
		Rect dst;
		int w = h*NUM_W/NUM_H;			// 形状変えないよう直す

		for(i=0; i < length; i++) {
			c = txt.charAt(i);
			if(c >= 0x30 && c <= 0x39) {
				c = (c-0x30)*NUM_W;
				src = new Rect(c, 0, c+NUM_W, NUM_H);
				dst = new Rect(i*w + x, y, i*w + x + w, y + h);
				canvas.drawBitmap(img123, src, dst, paint);
			}
		}
	}
    /**
     * Draws the bubble and its text at screen scale and advances its timer: alpha fades in over
     * counts 0–9, holds to 30, fades out by 50 and stays clear to 60, after which fukidashi_next,
     * possibly 0, takes over. With nothing showing, a queued bubble starts at once.
     */
    private void vdFukidashi(Canvas canvas) {
    	
    	if(fukidashi_num == 0 && fukidashi_next == 0) {
    		return;
    	}

    	int alpha;
    	if(fukidashi_cnt < 10) {
    		// Count 5 gives alpha 141; count 40 gives 10*255/19 = 134.
    		alpha = fukidashi_cnt * 255 / 9;
    	}
    	else if(fukidashi_cnt > 30 && fukidashi_cnt < 51) {
    		alpha = (50- fukidashi_cnt) * 255 / 19;
    	}
    	else if(fukidashi_cnt > 50) {
    		alpha = 0;
    	}
    	else {
    		alpha = 255;
    	}
    	
    	if(fukidashi_cnt > 60 || fukidashi_num == 0) {
    		fukidashi_cnt = 0;
    		fukidashi_num = fukidashi_next;
    		fukidashi_next = 0;
    	}
    	else {
    		fukidashi_cnt++;
    	}

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.argb(alpha, 255, 255, 255));

		int y = (int)(disp_h*60/(float)VD_H) - fukidashi_h;
		canvas.drawBitmap(imgFukidashi, disp_w - fukidashi_w, y, paint);
		
		Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
		tp.setTextSize(12);
		tp.setAntiAlias(true);	//フォントのジャギー対策
		Resources res = view.getResources();
		String txt;
		// Numbers 1 to 13 select comment strings; any other value shows comment1.
		if(fukidashi_num == 1) {
			txt = res.getText(R.string.comment1).toString();
		}
		else if(fukidashi_num == 2) {
			txt = res.getText(R.string.comment2).toString();
		}
		else if(fukidashi_num == 3) {
			txt = res.getText(R.string.comment3).toString();
		}
		else if(fukidashi_num == 4) {
			txt = res.getText(R.string.comment4).toString();
		}
		else if(fukidashi_num == 5) {
			txt = res.getText(R.string.comment5).toString();
		}
		else if(fukidashi_num == 6) {
			txt = res.getText(R.string.comment6).toString();
		}
		else if(fukidashi_num == 7) {
			txt = res.getText(R.string.comment7).toString();
		}
		else if(fukidashi_num == 8) {
			txt = res.getText(R.string.comment8).toString();
		}
		else if(fukidashi_num == 9) {
			txt = res.getText(R.string.comment9).toString();
		}
		else if(fukidashi_num == 10) {
			txt = res.getText(R.string.comment10).toString();
		}
		else if(fukidashi_num == 11) {
			txt = res.getText(R.string.comment11).toString();
		}
		else if(fukidashi_num == 12) {
			txt = res.getText(R.string.comment12).toString();
		}
		else if(fukidashi_num == 13) {
			txt = res.getText(R.string.comment13).toString();
		}
		else {
			txt = res.getText(R.string.comment1).toString();
		}

		int w = (int)tp.measureText(txt);
		int x = disp_w - fukidashi_w/2 - w/2 ;
		int y2 = y + 24;

		tp.setColor(Color.argb(alpha, 0, 0, 255));
		canvas.drawText(txt,x,y2,tp);
    }
		
	/**
	 * Renders the whole scene into imgVd; run() calls it every loop, outside the lock and in every
	 * state. It also advances fruits_cnt and sets flag_warning from the gauge each time.
	 */
	private void vd2bmp() {
		boolean	flag_pre_wrn;

		fruits_cnt++;
		if(fruits_cnt > kinds)
			fruits_cnt = 1;

		Canvas canvas = new Canvas(imgVd);
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// 画面クリア
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.argb(255, 0, 0, 32));
		canvas.drawRect(
				new RectF(0, 0, VD_W, VD_H), paint);

		canvas.drawBitmap(imgBg, 0, Y_OFS, paint);
		// Background changes every two levels and repeats after twelve: levels 1–2 and 13–14 both
		// use imgBack[0].
		int bg_num = ((disp_level-1)/2) % 6;
		canvas.drawBitmap(imgBack[bg_num], 0, 0, paint);

	    if(set_sound) {
	    	canvas.drawBitmap(imgSpeaker, UNITSIZE/6.0f, UNITSIZE/6.0f + VD_H - UNITSIZE*2, paint);
	    }
	    else {
	    	canvas.drawBitmap(imgSpeakerx, UNITSIZE/6.0f, UNITSIZE/6.0f + VD_H - UNITSIZE*2, paint);
	    }

		// ゲージ、強制時間終了判定
	    flag_pre_wrn = vd2bmpGage(canvas);
		
		// playSound reads this to start the warning alarm.
		flag_warning = flag_pre_wrn;
		
		vd2bmpGirl(canvas, flag_pre_wrn);

		// Pause and Win show only the background, speaker icon, gauges and imgGirl, hiding the
		// board.
		if (eCurrentState == EnumState.Pause || eCurrentState == EnumState.Win) {
			return;
		}
		// 特殊フルーツ、ブロック描画
		vd2bmpMagicFruits(canvas);
		vd2bmpFruits(canvas, flag_pre_wrn);

		// 変化するフルーツ描画
		if (rot_cnt > 0 && flag_level_clear == false && flag_game_over == false) {
			vd2bmpChangeFruits(canvas);
		}
		
	    vd2ObakeGyogun(canvas);
	    vd2bmpObake(canvas, false);

		// 連鎖表記
		if((droping_st == DST_RMV1 	  ||
			droping_st == DST_RMV2  ||
			droping_st == DST_PRESORT) && (rensa_cnt > 2) &&
			flag_special_out == false) {
			// The chain label shows only for chains of two or more during vanish and fall, not
			// while collected specials fly to the tray.
			vd2bmpRensa(canvas);
		}
		
		// スター、ルーペ処理
		if (fruits_spl_cnt > 0) {
			vd2bmpSpecial(canvas);
		}

		// デッドロック
		if (flag_no_move && flag_star_now == false) {
			vd2bmpNoMoreMove(canvas);
		}
	}
	

	/**
	 * Draws the time gauge and the stage-progress gauge and returns whether the time counter is
	 * above 90 percent outside winding. The time fill ends at x = (TIME_MAX -
	 * time_pos)*234/TIME_MAX + UNITSIZE + 2, so time_pos 150 ends at 167. It also steps the
	 * winding, setting time_cnt to time_cnt_def after LVUP_CNT_NUM frames.
	 */
	private boolean vd2bmpGage(Canvas canvas) {
		boolean rv = false;
		
		int x;
		Paint paint = new Paint();
		int x_min = UNITSIZE;

		if(time_cnt > (double)TIME_MAX*0.9 && lvup_cnt == 0) {
			rv = true;
			if(eCurrentState == EnumState.Running) {
				fukidashi_next = 5;
			}
		}

		int time_pos;
		if(lvup_cnt > 0) {
			// Winding drops time_pos by tenths: from 300 it shows 300, 270 … 30, then time_cnt
			// becomes time_cnt_def.
			time_pos = time_cnt - time_cnt*(lvup_cnt-1)/LVUP_CNT_NUM;
			lvup_cnt++;
			if(lvup_cnt > LVUP_CNT_NUM)
			{
				lvup_cnt = 0;
				time_cnt = time_cnt_def;
			}
		}
		else if(droping_st == DST_PRESORT) {
			// During a fall the refund is previewed, up to all of time_cnt_dec as rm_cnt reaches
			// 7.
			int i = rm_cnt<8 ? rm_cnt:7;
			time_pos = time_cnt - time_cnt_dec*i/7;
		}
		else {
			time_pos = time_cnt;
		}
		if(time_pos < 0) {
			time_pos = 0;
		}
		if(time_pos > TIME_MAX) {
			time_pos = TIME_MAX;
		}
		x = ((TIME_MAX-time_pos)*234/(TIME_MAX)) + UNITSIZE + 2;
		
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.argb(128, 0, 0, 32));
		canvas.drawRect(
				new RectF(x_min, 72+14, UNITSIZE*6-2, 72+14+12), paint);

		paint.setColor(Color.argb(192, 239, 153, 183));
		canvas.drawRect(
				new RectF(UNITSIZE+2, 72+14+2, x,82+14), paint);

		paint.setColor(Color.argb(192, 255, 255, 255));
		canvas.drawBitmap(imgTxtTime, 0, 72+12, paint);
		
		// One more than mainBlockDrop's threshold, which needs remove_cnt to exceed it, so the bar
		// fills exactly when the stage clears: level 1 uses 4 here and clears at remove_cnt 4.
		int level_up_remove_num = ((disp_level-1) % 12)*2 + 3 + 1;
		if(level_up_remove_num > LEVEL_UP_REMOVE_NUM_MAX) {
			level_up_remove_num = LEVEL_UP_REMOVE_NUM_MAX+1;
		}

		int added_remove_cnt = remove_cnt + remove_cnt_add;
		// 瞬間レベルアップ時は表記を送る
		if((rensa_cnt-1) == 1 && droping_st == DST_PRESORT && 
				flag_special_out == false && 
				remove_cnt >= 0 &&
				added_remove_cnt <= level_up_remove_num
				) {
			// On the first fall of a move the pending remove_cnt_add grows into the bar over seven
			// frames.
			int i = rm_cnt<8 ? rm_cnt:7;
			x = (int)(remove_cnt*234/level_up_remove_num + UNITSIZE + 2 +
					(remove_cnt_add*234*(float)i)/(level_up_remove_num*7)
					);
		}
		else if(remove_cnt < 0) {
			x = x_min + 2;
		}
		else if(added_remove_cnt > level_up_remove_num) {
			x = UNITSIZE + 2 + 234;
		}
		else {
			x = (added_remove_cnt)*234/level_up_remove_num + UNITSIZE + 2;
		}
		
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.argb(128, 0, 0, 32));
		canvas.drawRect(
				new RectF(x_min, 72, UNITSIZE*6-2, 72+12), paint);
		
		paint.setColor(Color.argb(192, 113, 209, 239));
		canvas.drawRect(
				new RectF(UNITSIZE+2, 72+2, x, 82), paint);
		paint.setColor(Color.argb(192, 255, 255, 255));
		canvas.drawBitmap(imgTxtNextStage, 0, 72-12, paint);

		return rv;
	}

	/**
	 * Phase 1 grows the sprite to ob_base_r times size around x 224, phase 2 drifts it left, phase
	 * 3 shrinks it around x 112, each along an ellipse of radii ob_base_dx, ob_base_dy. ob_cnt
	 * advances when star_cnt reaches 23; a pass starts from flag_obake_go with random scale 2–5,
	 * offsets and centre. Passing flag true requests a pass; with flag false, the end of a pass
	 * sets flag_obake_ready.
	 */
	private void vd2bmpObake(Canvas canvas, boolean flag) {
	    
		int ox = 0, oy = 0;
	    float r = 1.0f;
	    
	    Paint paint = new Paint();
		paint.setAntiAlias(true);

		Rect src1;
		Rect dst1;

		src1 = new Rect(0, 0, UNITSIZE, UNITSIZE);
	    switch(ob_cnt) {
	    	case 0:
	    		break;
	    	case 1:
	    		r = ob_base_r*(float)star_cnt/(float)STAR_CNT_NUM;
	    		ox = (int)(Math.cos(-6.28*star_cnt/(double)STAR_CNT_NUM)*(double)ob_base_dx + VD_W*2/3);
	    		oy = (int)(Math.sin(6.28*star_cnt/(double)STAR_CNT_NUM)*(double)ob_base_dy + ob_base_y);
	    		break;
	    	case 2:
	    		r = ob_base_r;
	    		ox = (int)(Math.cos(-6.28*star_cnt/(double)STAR_CNT_NUM)*(double)ob_base_dx + VD_W*2/3 - star_cnt*VD_W/72);
	    		oy = (int)(Math.sin(6.28*star_cnt/(double)STAR_CNT_NUM)*(double)ob_base_dy + ob_base_y);
	    		break;
	    	case 3:
	    		r = ob_base_r*(STAR_CNT_NUM-star_cnt)/(float)STAR_CNT_NUM;
	    		ox = (int)(Math.cos(-6.28*star_cnt/(double)STAR_CNT_NUM)*(double)ob_base_dx + VD_W*1/3);
	    		oy = (int)(Math.sin(6.28*star_cnt/(double)STAR_CNT_NUM)*(double)ob_base_dy + ob_base_y);
	    		break;
	    	default:
	    		if(!flag) {
	    			flag_obake_ready = true;
	    		}
	    		ob_cnt = 0;
	    		break;
	    }
 		if(ob_cnt != 0) {
    		int w1 = (int)((float)UNITSIZE * r);
    		int h1 = (int)((float)UNITSIZE * r);
    		int x1 = ox-w1/2;
    		int y1 = oy-h1/2;
    		dst1 = new Rect(x1, y1, x1 + w1, y1 + h1);
    		
    		paint.setColor(Color.argb(192, 255, 255, 255));
    		canvas.drawBitmap(imgObake, src1, dst1, paint);
		}
	    
	    if(flag && ob_cnt == 0) {
	    	flag_obake_go = true;
	    }
	    
	    if((flag_obake_go || ob_cnt != 0) && star_cnt >= STAR_CNT_NUM -1) {
	    	flag_obake_go = false;
	    	if(ob_cnt == 0) {
	    		ob_base_r = (float)(Math.random()*3 + 2);
	    		ob_base_dx = (int)(Math.random()*VD_W - (VD_W/2));
	    		ob_base_y = (int)((Math.random()*VD_H/2) + VD_H/4);
	    		ob_base_dy = (int)(Math.random()*VD_H - (VD_H/2));
	    	}
	    	ob_cnt++;
	    }
	}

	/**
	 * When flag_gyogun_go is set, spawns num sprites at x 470, right of the canvas, with speeds
	 * 10–29 px per frame and sizes 24–139 px; num is random below rensa_cnt, random below 30 from
	 * 30, and 29 from 50. Each frame moves them left, retires those past the left edge with speed
	 * 0, and empties the list once none is drawn, which DST_SORT checks before launching another.
	 */
	private void vd2ObakeGyogun(Canvas canvas) {

	    Paint paint = new Paint();
		paint.setAntiAlias(true);
		if(rensa_cnt > 20) {
			paint.setColor(Color.argb(255, 255, 255, 255));
		}
		else {
			paint.setColor(Color.argb(192, 255, 255, 255));
		}

		Rect src1;
		Rect dst1;

		src1 = new Rect(0, 0, UNITSIZE, UNITSIZE);

		if(flag_gyogun_go) {
			int num;
			if(rensa_cnt < 30) {
				num = (int)(Math.random()*rensa_cnt);
			}
			else if(rensa_cnt < 50) {
				num = (int)(Math.random()*30);
			}
			else {
				num = 29;
			}
			
			int i;
			for(i=0; i<num; i++) {
				vo[i][0] = 470;		//x
			    vo[i][1] = (int)((Math.random()*(NUMY-NUMVY)*UNITSIZE) + Y_OFS - (UNITSIZE/2));	//y
			    vo[i][2] = (int)((Math.random()*20)+10);			//速度
			    vo[i][3] = (int)((Math.random()*25)+5);		//r
			}
			// Row num is the terminator; with num 29 that is the last row.
			vo[i][2] = -1;			//終端

			flag_gyogun_go = false;
		}
		int i = 0;
		int j = 0;
	    while(i<30 && vo[i][2] != -1) {
	    	if(vo[i][2] != 0) {
			    int x = vo[i][0] - vo[i][2];
			    int y = vo[i][1];
			    int r = vo[i][3]*UNITSIZE/10;
			    vo[i][0] = x;
			    if(x + r < 0) {
			    	vo[i][2] = 0;
			    }
			    else {
			    	dst1 = new Rect(x, y, x + r, y + r);
			    	canvas.drawBitmap(imgObake, src1, dst1, paint);
				    j++;
			    }
	    	}
	    	i++;
	    }
	    if(j == 0) {
	    	vo[0][2] = -1;
	    }
	}

	/**
	 * With flag set the sprite shakes by up to one pixel each way.
	 */
	private void vd2bmpGirl(Canvas canvas, boolean flag) {

	    Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.argb(255, 255, 255, 255));
		
		int ox = UNITSIZE*6;
		int oy = UNITSIZE*1;
		if(flag) {
			int f = (int)(Math.random()*3) - 1;
			ox += f;
			f = (int)(Math.random()*3) - 1;
			oy += f;
		}
		oy += 4;
		
		canvas.drawBitmap(imgGirl, ox, oy, paint);
	}

	/**
	 * Draws the stock tray: an empty stock shows a placeholder, a filled one up to nine icons
	 * fanned 6 px apart plus an "xN" count with a one-pixel black shadow. Ring icons step through
	 * the fruit kinds from fruits_cnt, and icons switch to the grey set after game over.
	 */
	private void vd2bmpMagicFruits(Canvas canvas) {

		int sx,sy;
		int stock_y = VD_H - UNITSIZE*2;			// ストック表示のY座標
		int stock_text_y = stock_y + UNITSIZE/2;	// ストック数表記の中心Y座標
		
		Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
		tp.setTextSize(24);
		tp.setColor(Color.WHITE);     // 白色に設定
		tp.getFontMetrics();
		tp.setAntiAlias(true);	//フォントのジャギー対策

		
	    Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.argb(255, 255, 255, 255));

		int i;
		int fruits_dmy = fruits_cnt;

		if(stock_fruitsx_num == 0) {
			for(i=0; i<=8; i++) {
				sx = (i*(UNITSIZE)/8) + POS_STOCK_FRUITSX;
				sy = stock_y;
				canvas.drawBitmap(imgFruitBW[(i%8)+1], sx, sy, paint);
			} 
		}

		if(stock_fruitss_num == 0) {
			canvas.drawBitmap(imgStarBW[0],
					POS_STOCK_FRUITSS+(UNITSIZE/2), stock_y, 
					paint);
		}
		if(stock_fruitsy_num == 0) {
			canvas.drawBitmap(imgLoupe[0],
					POS_STOCK_FRUITSY + (UNITSIZE/2), stock_y, 
					paint);
		}

		paint.setColor(Color.argb(192, 255, 255, 255));
		sx = (POS_STOCK_FRUITSX + UNITSIZE) - imgTxtStockArea.getWidth()/2 ;
		sy = stock_text_y - imgTxtStockArea.getHeight()/2 ;
		canvas.drawBitmap(imgTxtStockArea, sx , sy, paint);
		
		paint.setColor(Color.argb(255, 255, 255, 255));

		String num;
		int text_w,text_h;
		for(i=0; i<stock_fruitsx_num && i<=8; i++) {
			sx = (i*(UNITSIZE)/8) + POS_STOCK_FRUITSX;
			sy = stock_y;
			if(flag_game_over == false) {
				drawBitmapC(canvas, fruits_dmy, sx, sy, paint);
			}	
			else {
				drawBitmapBW(canvas, fruits_dmy, sx, sy, paint);
			}
			fruits_dmy++;
			if(fruits_dmy > kinds)
				fruits_dmy = 1;
		}
		if(stock_fruitsx_num > 0) {
			//	フォントの設定、作成
			tp.setTextSize(24);
			tp.setColor(Color.BLACK);     // 黒色に設定
			Paint.FontMetrics fontMetrics = tp.getFontMetrics();
			tp.setAntiAlias(true);	//フォントのジャギー対策

			num = "x" + stock_fruitsx_num;
			text_h = (int)(fontMetrics.ascent + fontMetrics.descent);
			text_w = (int)tp.measureText(num);
			sx = (POS_STOCK_FRUITSX + UNITSIZE) - text_w/2 ;
			sy = stock_text_y - text_h/2 ;
			
			canvas.drawText(num, sx+1, sy+1, tp);

			tp.setColor(Color.WHITE);     // 白色に設定
			canvas.drawText(num, sx, sy, tp);
		}
				
		for(i=0; i<stock_fruitsy_num && i<=8; i++) {
			sx = (i*(UNITSIZE)/8) + POS_STOCK_FRUITSY;
			sy = stock_y;
			if(flag_game_over == false) {
				drawBitmapC(canvas, FRUITSY, sx, sy, paint);
			}	
			else {
				drawBitmapBW(canvas, FRUITSY, sx, sy, paint);
			}
		}
		if(stock_fruitsy_num > 0) {
			//	フォントの設定、作成
			tp.setTextSize(24);
			tp.setColor(Color.BLACK);     // 黒色に設定
			Paint.FontMetrics fontMetrics = tp.getFontMetrics();
			tp.setAntiAlias(true);	//フォントのジャギー対策

			num = "x" + stock_fruitsy_num;
			text_h = (int)(fontMetrics.ascent + fontMetrics.descent);
			text_w = (int)tp.measureText(num);
			sx = (UNITSIZE*2) - text_w/2 ;
			sy = stock_text_y - text_h/2 ;
			
			canvas.drawText(num, sx+1, sy+1, tp);

			tp.setColor(Color.WHITE);     // 白色に設定
			canvas.drawText(num, sx, sy, tp);
		}
		
		for(i=0; i<stock_fruitss_num && i<=8; i++) {
			sx = (i*(UNITSIZE)/8) + POS_STOCK_FRUITSS;
			sy = stock_y;
			if(flag_game_over == false) {
				drawBitmapC(canvas, FRUITSS, sx, sy, paint);
			}	
			else {
				drawBitmapBW(canvas, FRUITSS, sx, sy, paint);
			}
		}
		if(stock_fruitss_num > 0) {
			//	フォントの設定、作成
			tp.setTextSize(24);
			tp.setColor(Color.BLACK);     // 黒色に設定
			Paint.FontMetrics fontMetrics = tp.getFontMetrics();
			tp.setAntiAlias(true);	//フォントのジャギー対策

			num= "x" + stock_fruitss_num;
			text_h = (int)(fontMetrics.ascent + fontMetrics.descent);
			text_w = (int)tp.measureText(num);
			sx = (UNITSIZE*6) - text_w/2 ;
			sy = stock_text_y - text_h/2 ;
			
			canvas.drawText(num, sx+1, sy+1, tp);

			tp.setColor(Color.WHITE);     // 白色に設定
			canvas.drawText(num, sx, sy, tp);
		}
		
	}

	/**
	 * Draws the kinds legend, then the board column by column from the bottom row up, choosing per
	 * cell among vanish, fly-to-tray, fall, stage-clear slide, deadlock burst, grey, selected and
	 * normal drawing; the fall and slide branches draw the rest of the column and break. Overlays
	 * released from the bottom row are drawn last.
	 */
	private void vd2bmpFruits(Canvas canvas, boolean flag_pre_wrn) {
		
		int dn, dn2;
		int	ofsx, ofsy;
		boolean flag_obake, flag_obake2;

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.argb(255, 255, 255, 255));
		int x,y;
		int i,j;

		Rect src1;
		Rect dst1;

		// 出現するフルーツの一覧表示
		src1 = new Rect(0, 0, UNITSIZE, UNITSIZE);
		// Legend fruit i is drawn at half size at x 336 - 24*i, so three kinds sit at 312, 288 and
		// 264.
		for(i=1; i<=kinds; i++) {
			j = VD_W - i*UNITSIZE/2;
			dst1 = new Rect(j, 0, j+UNITSIZE/2, UNITSIZE/2);
			drawBitmapC(canvas, i, src1, dst1, paint);
		}
		
		for(x=0; x<NUMX; x++) {
			for(y = (NUMY-1); y >= NUMVY; y--) {
				dn = vd[x][y];
				dn2 = vd2[x][y];
				flag_obake = false;
				flag_obake2 = false;
				// Strips the overlay flag and shows a ring as the current cycling fruit.
				if(dn > FRUITSOBAKE) {
					flag_obake = true;
					dn -= FRUITSOBAKE;
				}
				if(dn2 > FRUITSOBAKE) {
					flag_obake2 = true;
					dn2 -= FRUITSOBAKE;
				}
				if(dn == FRUITSX) {
					dn = fruits_cnt;
				}
				if(dn2 == FRUITSX) {
					dn2 = fruits_cnt;
				}
				 ofsx = x*UNITSIZE + X_OFS;
				 ofsy = (y-NUMVY)*UNITSIZE + Y_OFS;

				// 動かせるフルーツの背景
				if((set_guide || flag_search_now) &&
				   vd4[x][y] &&
				   flag_level_clear == false
				   ) {
					// Alpha (flash_cnt+24)*255/40 pulses between 153 and 255.
					paint.setColor(Color.argb((flash_cnt+24)*255/40,255,255,255));
					canvas.drawBitmap(imgHilight, ofsx, ofsy, paint);
				}
				
				if(dn != FRUITSNULL) {
					if(dn == FRUITSC && flag_game_over == false) {
						if(flag_special_out == false) 
						{
							// disappear script
							paint.setColor(Color.argb(255, 255, 255, 255));
							// Vanish over rm_cnt 1–10: frame 2 shows the original fruit from vd2,
							// frames 4 on grow it 24 px per side per frame and fade alpha from 255
							// at 4 to 0 at 10; frames 1 and 3 show only the points.
							if(rm_cnt == 2) {
								drawBitmapC(canvas, dn2, ofsx, ofsy, paint);
								if(flag_obake2) {
									paint.setColor(Color.argb(192, 255, 255, 255));
									drawBitmapC(canvas, FRUITSOBAKE, ofsx, ofsy, paint);
								}
							}
							else if(rm_cnt > 3) {
								paint.setColor(Color.argb(
										(6-(rm_cnt-4))*255/6, 255, 255, 255));
								int rect_size = (rm_cnt-3) * 24;
								
								dst1 = new Rect(
										ofsx-rect_size, ofsy-rect_size, 
										ofsx+UNITSIZE+rect_size, ofsy + UNITSIZE+rect_size);
								drawBitmapC(canvas, dn2, src1, dst1, paint);

								if(flag_obake2) {
									paint.setColor(Color.argb(
											(6-(rm_cnt-4))*192/6, 255, 255, 255));
									drawBitmapC(canvas, FRUITSOBAKE, src1, dst1, paint);
								}
							}
							// 獲得点数表示
							if(flag_game_over == false) {
								// At chain 3 a plain cell shows "30" and an overlay cell "300",
								// matching the 1 and 10 per cell removeBlockChange adds to
								// add_score and the x10 display.
								if(flag_obake2) {
									String add_pts = (rensa_cnt-1) + "00";
									if(rensa_cnt-1 < 10) {
										dispText(canvas, add_pts, 18, ofsx+24-21, ofsy+24-9, paint);
									}
									else {
										dispText(canvas, add_pts, 14, ofsx+24-20, ofsy+24-7, paint);
									}
								}
								else {
									String add_pts = (rensa_cnt-1) + "0";
									if(rensa_cnt-1 < 10) {
										dispText(canvas, add_pts, 18, ofsx+24-14, ofsy+24-9, paint);
									}
									else if(rensa_cnt-1 < 100) {
										dispText(canvas, add_pts, 18, ofsx+24-21, ofsy+24-9, paint);
									}
									else {
										dispText(canvas, add_pts, 14, ofsx+24-20, ofsy+24-7, paint);
									}
								}
							}
						}
						// 特殊フルーツのストックへの移動
						else if(droping_st == DST_RMV1) {
							// Collected specials slide from their cell to the next slot of their
							// stack over RMV1_CNT_NUM frames; the stock count is raised here on
							// the last frame, and a stack above 8 aims at its end.
							int sx, sy;
							paint.setColor(Color.argb(255, 255, 255, 255));
							switch(vd2[x][y]) {
								case FRUITSY:
									if(stock_fruitsy_num >  8) {
										sx = POS_STOCK_FRUITSY + UNITSIZE;
									}
									else {
										sx = POS_STOCK_FRUITSY + ((stock_fruitsy_num*UNITSIZE/8));
									}
									if(rm_cnt == RMV1_CNT_NUM) {
										stock_fruitsy_num++;
									}
									break;
								case FRUITSS:
									if(stock_fruitss_num >  8) {
										sx = POS_STOCK_FRUITSS + UNITSIZE;
									}
									else {
										sx = POS_STOCK_FRUITSS + ((stock_fruitss_num*UNITSIZE/8));
									}
									if(rm_cnt == RMV1_CNT_NUM) {
										stock_fruitss_num++;
									}
									break;
								case FRUITSX:
									if(stock_fruitsx_num >  8) {
										sx = POS_STOCK_FRUITSX + UNITSIZE;
									}
									else {
										sx = POS_STOCK_FRUITSX + ((stock_fruitsx_num*UNITSIZE/8));
									}
									if(rm_cnt == RMV1_CNT_NUM) {
										stock_fruitsx_num++;
									}
									break;
								default:
									sx = 0;
									break;
							}
							sy = VD_H - UNITSIZE*2;
							int px;
							int py;
							
							if(sx > ofsx) {
								// Linear path: at rm_cnt 5 of 10 the sprite is halfway.
								px = ((sx-ofsx) * rm_cnt/RMV1_CNT_NUM) + ofsx;
							}
							else {
								px = (ofsx - ((ofsx-sx)*rm_cnt/RMV1_CNT_NUM));
							}
							py = ((sy-ofsy) * rm_cnt/RMV1_CNT_NUM) + ofsy;
							drawBitmapC(canvas,dn2, px, py, paint);
						}
					}
					else {
						// First removed cell seen from the bottom: every fruit above it is drawn
						// lowered by rm_dwn but not past its landing row, the j-th fruit landing j
						// rows above this cell; with one gap, the fruit just above stops at the
						// gap's row.
						if(dn == FRUITSREMOVE) {
							j = 0;
							for(i = y; i>=NUMVY; i--)
							{
								flag_obake = false;
								dn = vd[x][i];
								if(dn > FRUITSOBAKE) {
									flag_obake = true;
									dn -= FRUITSOBAKE;
								}
								if(dn == FRUITSX) {
									dn = fruits_cnt;
								}

								if(dn > FRUITSNULL && dn < FRUITSX) {
									ofsy = (i-NUMVY)*UNITSIZE + rm_dwn + Y_OFS;
									if(ofsy > (y-NUMVY-j)*UNITSIZE + Y_OFS) {
										ofsy = (y-NUMVY-j)*UNITSIZE + Y_OFS;
									}
									paint.setColor(Color.argb(255, 255, 255, 255));
									drawBitmapC(canvas, dn, ofsx, ofsy, paint);
									
									if(flag_obake) {
										paint.setColor(Color.argb(192, 255, 255, 255));
										drawBitmapC(canvas, FRUITSOBAKE, ofsx, ofsy, paint);
									}
									j++;
								}
							}
							break;
						}
						// Stage clear: the rest of the column slides down by rm_dwn as one block.
						if(flag_level_clear) {
							for(i = y; i>=NUMVY; i--) {
								flag_obake = false;
								dn = vd[x][i];
								if(dn > FRUITSOBAKE) {
									flag_obake = true;
									dn -= FRUITSOBAKE;
								}
								if(dn == FRUITSX) {
									dn = fruits_cnt;
								}
								if(dn != FRUITSNULL) {
									ofsy = (i-NUMVY)*UNITSIZE + rm_dwn + Y_OFS;
									paint.setColor(Color.argb(255, 255, 255, 255));
									drawBitmapC(canvas, dn, ofsx, ofsy, paint);
									if(flag_obake) {
										paint.setColor(Color.argb(192, 255, 255, 255));
										drawBitmapC(canvas, FRUITSOBAKE, ofsx, ofsy, paint);
									}
								}
							}
							break;
						}
						// Deadlock burst for rm_cnt 8–16: each fruit grows 12 px per side per
						// frame and fades out by 16.
						if(flag_no_move && rm_cnt >= 8) {
							int rm_cnt_max = 16;
							paint.setColor(Color.argb((rm_cnt_max-rm_cnt)*255/8, 255, 255, 255));
							int rect_size = (rm_cnt-8) * 12;
							dst1 = new Rect(
									ofsx-rect_size, ofsy-rect_size, 
									ofsx+UNITSIZE+rect_size, ofsy + UNITSIZE+rect_size);
							drawBitmapC(canvas, dn, src1, dst1, paint);

							if(flag_obake) {
								paint.setColor(Color.argb((rm_cnt_max-rm_cnt)*192/8, 255, 255, 255));
								drawBitmapC(canvas, FRUITSOBAKE, src1, dst1, paint);
							}
						}
						else {
							// Warning shake of up to one pixel.
							if(flag_pre_wrn) {
								int f = (int)(Math.random()*3) - 1;
								ofsx += f;
								f = (int)(Math.random()*3) - 1;
								ofsy += f;
							}

							paint.setColor(Color.argb(255, 255, 255, 255));
							// Greyed cells are drawn from the vd2 snapshot taken when time ran
							// out.
							if(dn == FRUITSBW) {
								drawBitmapBW(canvas, dn2, ofsx, ofsy, paint);
								if(flag_obake2) {
									paint.setColor(Color.argb(192, 255, 255, 255));
									drawBitmapBW(canvas, FRUITSOBAKE, ofsx, ofsy, paint);
								}
							}
							else if(rot_cnt == 0) {
								// The selected cell is drawn 12 px larger per side with alpha
								// pulsing between 127 and 255.
								if(flag_block_sel && 
								   x == sel_block_vx &&
								   y == sel_block_vy) {
									paint.setColor(Color.argb((flash_cnt+16)*255/32,255,255,255));
									dst1 = new Rect(ofsx-UNITSIZE/4, ofsy-UNITSIZE/4,
											ofsx + UNITSIZE + UNITSIZE/4, ofsy + UNITSIZE + UNITSIZE/4);
									drawBitmapC(canvas, dn, src1, dst1, paint);
									if(flag_obake) {
										paint.setColor(Color.argb((flash_cnt+16)*192/32,255,255,255));
										drawBitmapC(canvas, FRUITSOBAKE, src1, dst1, paint);
									}
								}
								else if(dn >= 1 && dn <= FRUITSX){
									drawBitmapC(canvas, dn, ofsx, ofsy, paint);
									if(flag_obake) {
										paint.setColor(Color.argb(192, 255, 255, 255));
										drawBitmapC(canvas, FRUITSOBAKE, ofsx, ofsy, paint);
									}
								}
							}
							else {
								// During a swap the two moving cells are left to
								// vd2bmpChangeFruits.
								if(((x != sel_block_vx) || (y != sel_block_vy)) &&
								   ((x != chng_block_vx) || (y != chng_block_vy)) &&
								    (dn >= 1 && dn <= FRUITSX)) {
									drawBitmapC(canvas, dn, ofsx, ofsy, paint);
									if(flag_obake) {
										paint.setColor(Color.argb(192, 255, 255, 255));
										drawBitmapC(canvas, FRUITSOBAKE, ofsx, ofsy, paint);
									}
								}
							}
						}
					}
				}
				else if((droping_st == DST_C_PRESORT) || (droping_st == DST_C_SORT)) {
					// 新規フルーツの落下
					j = 0;
					// Refill fall: the column is drawn from this empty cell up through the hidden
					// rows, hidden fruit starting two extra rows higher so it enters from above
					// the board; DST_C_PRESORT falls rm_num + 2 rows to match.
					for(i = y; i>=0; i--)
					{
						flag_obake = false;
						dn = vd[x][i];
						if(dn > FRUITSOBAKE) {
							flag_obake = true;
							dn -= FRUITSOBAKE;
						}
						if(dn == FRUITSX) {
							dn = fruits_cnt;
						}

						if(dn != FRUITSNULL) {
							int k;
							if(i < NUMVY) {
								k = 2;
							}
							else {
								k = 0;
							}
							ofsy = (i-k-NUMVY)*UNITSIZE + rm_dwn + Y_OFS;
							if(ofsy > (y-NUMVY-j)*UNITSIZE + Y_OFS) {
								ofsy = (y-NUMVY-j)*UNITSIZE + Y_OFS;
							}
							paint.setColor(Color.argb(255, 255, 255, 255));
							drawBitmapC(canvas, dn, ofsx, ofsy, paint);
							
							if(flag_obake) {
								paint.setColor(Color.argb(192, 255, 255, 255));
								drawBitmapC(canvas, FRUITSOBAKE, ofsx, ofsy, paint);
							}
							j++;
						}
					}
					break;
				}
			}
			// Column x owns bit NUMX-1-x, so column 0 is bit 64; the sprite falls from y 432,
			// accelerating by ob_out_cnt²/2, and the mask clears once it passes the canvas bottom.
			if(ob_out_pos > 0 && (ob_out_pos & (1<<(NUMX-1-x))) > 0) {
				int ofsx2 = x*UNITSIZE + X_OFS;
				int ofsy2 = (ob_out_cnt*ob_out_cnt/2) + 336 + Y_OFS;
				paint.setColor(Color.argb(255, 255, 255, 255));
				drawBitmapC(canvas, FRUITSOBAKE, ofsx2, ofsy2, paint);
				if(ofsy2 > VD_H) {
					ob_out_pos = 0;
				}
			}
		}
		if(ob_out_pos > 0) {
			ob_out_cnt++;
		}
	}
	/**
	 * Draws the chain count and label at double size centred on x 168. In DST_RMV1 it rises from y
	 * 273 to 144 and fades in (alpha 36 at frame 1, full from frame 7); in DST_PRESORT it stays at
	 * 144 and fades out by frame 8.
	 */
	private void vd2bmpRensa(Canvas canvas) {
		int cnt;
		if(droping_st == DST_RMV1) {
			cnt = rm_cnt;
		}
		else {
			cnt = RMV1_CNT_NUM;
		}

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		int alpha;
		if(droping_st == DST_PRESORT) {							// (初期位置に帰還時に消える)
			alpha = (8-rm_cnt)*255/7;
			if(alpha < 0)
				alpha = 0;
		}
		else if(droping_st == DST_RMV1) {
			alpha = (rm_cnt)*255/7;
			if(alpha > 255)
				alpha = 255;
		}
		else {
			alpha = 255;
		}
		paint.setColor(Color.argb(alpha, 255, 255, 255));

		int ofsx, ofsy;
		int w1, h1;
		int x1, y1;
		int w0, h0;

		w0 = imgTxtRensa.getWidth();
		h0 = imgTxtRensa.getHeight();
		
		int rm_rnd = this.rm_rnd;

		float r=2.0f;			// 倍率
		ofsx = 168*UNITSIZE/48;
		ofsy = (RMV1_CNT_NUM - cnt)*(3*UNITSIZE)/RMV1_CNT_NUM + 3*UNITSIZE;
		w1 = (int)((float)w0 * r);
		h1 = (int)((float)h0 * r);
		
		int wt;
		// Digit block width grows with the digit count; the number sits left of the label and the
		// pair is centred.
		if(rensa_cnt-1 < 10) {
			wt = h1*NUM_W/NUM_H;
		}
		else if(rensa_cnt-1 < 100) {
			wt = h1*NUM_W/NUM_H * 2;
		}
		else {
			wt = h1*NUM_W/NUM_H * 3;
		}
		x1 = ofsx - (w1+wt)/2;
		y1 = ofsy - h1/2;
		
		Rect src1 = new Rect(0, 0, w0, h0);
		Rect dst1 = new Rect(x1 + wt, y1, x1 + wt + w1, y1 + h1);

		canvas.drawBitmap(imgTxtRensa, src1, dst1, paint);

		String combo = "" + (rensa_cnt-1);
        dispText(canvas, combo, h1, x1, y1, paint);
	}
	
	/**
	 * Plays the effect of the special in use while fruits_spl_cnt counts down from 16: the loupe
	 * caption circles the centre, the star caption sweeps in from the right while fading in, and
	 * the ring's chosen fruit and the logo grow at the centre.
	 */
	private void vd2bmpSpecial(Canvas canvas) {

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.argb(255, 255, 255, 255));
		
		switch(fruits_spl) {
		case FRUITSY:
			{
				paint.setColor(Color.argb(255, 255, 255, 255));
				int w = imgLogo.getWidth();
				int h =imgLogo.getHeight();
				// One revolution over the 16 frames on an ellipse of a quarter canvas each way;
				// the caption is sized from two thirds of imgLogo's dimensions.
				int x = (int)(Math.cos(6.28*fruits_spl_cnt/(double)FRUITSY_SPL_NUM)*VD_W/4.0)+(VD_W/2);
				int y = (int)(Math.sin(6.28*fruits_spl_cnt/(double)FRUITSY_SPL_NUM)*VD_H/4.0)+(VD_H/2);
				Rect src1 = new Rect(0, 0, w, h);
				Rect dst1 = new Rect(x - w/3 , y - h/3, x + w/3, y + h/3);
				canvas.drawBitmap(imgTxtSearch, src1, dst1, paint);
			}
			break;
		case FRUITSS:
			{
				// Alpha 255*(cnt+1)*2/16, clipped to 255 from cnt 7.
				int alpha = 255 * (fruits_spl_cnt+1)*2/FRUITSS_SPL_NUM;
				if(alpha > 255) {
					alpha = 255;
				}
				paint.setColor(Color.argb(alpha, 255, 255, 255));
				
				int w = imgLogo.getWidth();
				int h = imgLogo.getHeight();
				// The division is done in integers before the float conversion, so the scale is a
				// whole number.
				float r =(disp_h*3/4)/h;
				// x starts at the right edge, 336 at cnt 16, and moves left by 1/16 of the travel
				// per frame.
				int x = (int)((VD_W+w*r) * fruits_spl_cnt /FRUITSS_SPL_NUM - w*r);
				Rect src1 = new Rect(0, 0, w, h);
				Rect dst1 = new Rect(x , (int)(VD_H/2 -h*r/2), (int)(x + w*r), (int)(VD_H/2 + h*r/2));
				canvas.drawBitmap(imgTxtRenewal, src1, dst1, paint);
			}
			break;
		case FRUITSX:
			{
				int alpha = 255 * (fruits_spl_cnt+1)*2/FRUITSX_SPL_NUM;
				if(alpha > 255) {
					alpha = 255;
				}
				paint.setColor(Color.argb(alpha, 255, 255, 255));

				// Half size of the fruit, (NUMX + 1 - cnt/2)*24: 0 at cnt 16 and 192 at cnt 1.
				float r = (NUMX+1 - fruits_spl_cnt/2)*24;
				Rect src1 = new Rect(0, 0, UNITSIZE, UNITSIZE);
				Rect dst1 = new Rect((int)(VD_W/2-r), (int)(VD_H/2-r),
						(int)(VD_W/2+r), (int)(VD_H/2+r));
				drawBitmapC(canvas, fruits_magic, src1, dst1, paint);

				paint.setColor(Color.argb(255, 255, 255, 255));
				int w = imgLogo.getWidth();
				int h =imgLogo.getHeight();
				// Logo scale 4/((cnt+1)*2): about 0.12 at cnt 16, 1.0 at cnt 1.
				r = 4/(((float)fruits_spl_cnt+1)*2);
				Rect src11 = new Rect(0, 0, w, h);
				Rect dst11 = new Rect((int)(VD_W/2-w*r), (int)(VD_H/4-h*r), 
						(int)(VD_W/2+w*r), (int)(VD_H/4+h*r));
				canvas.drawBitmap(imgLogo, src11, dst11, paint);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Draws the two swapping pieces passing each other: each position mixes its own cell and the
	 * partner's with weights rot_cnt/6 and (6 - rot_cnt)/6, so at rot_cnt 3 both sit at the
	 * midpoint.
	 */
	private void vd2bmpChangeFruits(Canvas canvas) {
	    Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.argb(255, 255, 255, 255));

	    int dn = vd[sel_block_vx][sel_block_vy];
	    int dn2 = vd[chng_block_vx][chng_block_vy];
		if(dn == FRUITSX) {
			dn = fruits_cnt;
		}
		if(dn2 == FRUITSX) {
			dn2 = fruits_cnt;
		}
		
		int dx = sel_block_vx*UNITSIZE + X_OFS;
		int dy = (sel_block_vy - NUMVY)*UNITSIZE + Y_OFS;
		int sx = chng_block_vx*UNITSIZE + X_OFS;
		int sy = (chng_block_vy - NUMVY)*UNITSIZE + Y_OFS;
		int px = (rot_cnt*dx + (6-rot_cnt)*sx)/6;
		int py = (rot_cnt*dy + (6-rot_cnt)*sy)/6;

		drawBitmapC(canvas, dn, px, py, paint);

		px = (rot_cnt*sx + (6-rot_cnt)*dx)/6;
		py = (rot_cnt*sy + (6-rot_cnt)*dy)/6;
		drawBitmapC(canvas, dn2, px, py, paint);
	}
	
	/**
	 * Below rm_cnt 8 the caption drops from the top to the centre at 1.5x; after that it grows by
	 * 1.5*rm_cnt/8 and fades, so rm_cnt 12 gives scale 2.25 and alpha 127.
	 */
	private void vd2bmpNoMoreMove(Canvas canvas) {
	    Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.argb(255, 255, 255, 255));

		int w = imgTxtDeadlock.getWidth();
		int h = imgTxtDeadlock.getHeight();
		int alpha;
		float r;
		int x,y;
		if(rm_cnt < 8) {
			alpha = 255;
			r = 1.5f;
			x = (int)((VD_W/2) - (w/2*r));
			y = (int)(((rm_cnt*(VD_H/2)/8) - (h/2)*r));
		}
		else {
			alpha = 255 * (NOMOV_CNT_NUM-rm_cnt)/8;
			r = 1.5f*rm_cnt/8;
			x = (int)(((VD_W/2) - (w/2*r)));
			y = (int)(((VD_H/2) - (h/2*r)));
		}
		paint.setColor(Color.argb(alpha, 255, 255, 255));
		Rect src1 = new Rect(0, 0, w, h);
		Rect dst1 = new Rect(x, y, (int)(x + w*r), (int)(y + h*r));
		canvas.drawBitmap(imgTxtDeadlock, src1, dst1, paint);
	}
	
	/**
	 * Draws one piece by cell code: plain fruit directly, star and loupe as animations switching
	 * every 4 and 3 counts of star_cnt, FRUITSOBAKE as the sprite circling a 5 by 3 px ellipse.
	 * Any other code, including raw FRUITSX and overlay-flagged values, draws nothing, so callers
	 * convert those first.
	 */
	private void drawBitmapC(Canvas canvas, int dn, int x, int y, Paint paint) {

		int dx,dy;

		if(dn >= 1 && dn <= FRUITS8) {
			canvas.drawBitmap(imgFruit[dn], x, y, paint);
		}
		else if (dn == FRUITSS) {
			canvas.drawBitmap(imgStar[((star_cnt/4))%3],x, y, paint);
		}
		else if (dn == FRUITSY) {
			canvas.drawBitmap(imgLoupe[((star_cnt/3))%4],x, y, paint);
		}
		else if (dn == FRUITSOBAKE) {
			dx = (int)(5*Math.cos((star_cnt*-6.28)/(double)STAR_CNT_NUM));
			dy = (int)(3*Math.sin((star_cnt*-6.28)/(double)STAR_CNT_NUM));
			canvas.drawBitmap(imgObake, x+dx, y+dy, paint);
		}
	}
	
	/**
	 * Same mapping scaled into d; for FRUITSOBAKE the bobbing offset is applied to d itself and
	 * stays after return.
	 */
	private void drawBitmapC(Canvas canvas, int dn, Rect s, Rect d, Paint paint) {

		int dx,dy;
		
		if(dn >= 1 && dn <= FRUITS8) {
			canvas.drawBitmap(imgFruit[dn], s, d, paint);
		}
		else if (dn == FRUITSS) {
			canvas.drawBitmap(imgStar[((star_cnt/4))%3], s, d, paint);
		}
		else if (dn == FRUITSY) {
			canvas.drawBitmap(imgLoupe[((star_cnt/3))%4], s, d, paint);
		}
		else if (dn == FRUITSOBAKE) {
			dx = (int)(5*Math.cos((star_cnt*-6.28)/(double)STAR_CNT_NUM));
			dy = (int)(3*Math.sin((star_cnt*-6.28)/(double)STAR_CNT_NUM));
			d.left += dx;
			d.right += dx;
			d.top += dy;
			d.bottom += dy;
			canvas.drawBitmap(imgObake, s, d, paint);
		}
	}

	/**
	 * Grey variant; the loupe has no grey set and uses its colour frames.
	 */
	private void drawBitmapBW(Canvas canvas, int dn, int x, int y, Paint paint) {

		int dx,dy;

		if(dn >= 1 && dn <= FRUITS8) {
			canvas.drawBitmap(imgFruitBW[dn], x, y, paint);
		}
		else if (dn == FRUITSS) {
			canvas.drawBitmap(imgStarBW[((star_cnt/4))%3],x, y, paint);
		}
		else if (dn == FRUITSY) {
			canvas.drawBitmap(imgLoupe[((star_cnt/3))%4],x, y, paint);
		}
		else if (dn == FRUITSOBAKE) {
			dx = (int)(5*Math.cos((star_cnt*-6.28)/(double)STAR_CNT_NUM));
			dy = (int)(3*Math.sin((star_cnt*-6.28)/(double)STAR_CNT_NUM));
			canvas.drawBitmap(imgObake, x+dx, y+dy, paint);
		}
	}

	/**
	 * Empties vd, vd3 and vd4; vd2 keeps its last snapshot.
	 */
	private void vdInit() {
		int x,y;

		for(x=0; x < NUMX; x++) {
			for(y=0; y < NUMY; y++) {
				vd[x][y] = vd3[x][y] = FRUITSNULL;
				vd4[x][y] = false;
			}
		}
	}
	
	/**
	 * Moves each visible row eight rows up into the hidden buffer and empties the visible rows,
	 * clearing vd2, vd3 and vd4. The next fill creates fruit only where both a visible cell and
	 * the hidden cell above it are empty, so the lifted board falls back in.
	 */
	private void vdLvup() {
		int x,y;

		for(x=0; x < NUMX; x++) {
			for(y=NUMY-1; y >= NUMVY; y--) {
				vd[x][y-NUMVY] = vd[x][y];
				vd[x][y] = 0;

				vd2[x][y-NUMVY] = 0;
				vd2[x][y] = 0;

				vd3[x][y-NUMVY] = 0;
				vd3[x][y] = 0;

				vd4[x][y-NUMVY] = false;
				vd4[x][y] = false;
			}
		}
	}
	
	/**
	 * Empties the flock list and stops the floating sprite.
	 */
	private void lsInit() {
		vo[0][2] = -1;
		ob_cnt = 0;
	}
	
	/**
	 * Advances the swap animation. On its last frame (rot_cnt 1) the two cells swap in vd and vd3;
	 * a forward swap that makes a match starts the drop machine and refuses swaps for KEY_MASK_NUM
	 * frames, one that does not sets flag_chng_lost, and the reverse swap clears it. Stage-clear
	 * states skip the data swap.
	 */
	private void vdReload() {
		// スワップ処理
		if(rot_cnt > 0) {
			if(rot_cnt == 1 && 
			   droping_st != DST_LVUP && 
			   droping_st != DST_LVUP2
			   ) {
			    int dn = vd[sel_block_vx][sel_block_vy];
			    vd[sel_block_vx][sel_block_vy] = vd[chng_block_vx][chng_block_vy];
			    vd[chng_block_vx][chng_block_vy] = dn;
			    
			    vd3[sel_block_vx][sel_block_vy] = vd[sel_block_vx][sel_block_vy];
			    vd3[chng_block_vx][chng_block_vy] = vd[chng_block_vx][chng_block_vy];
			    
				// スワップ先で消去可能か判定
				if(!flag_chng_lost) {
					if(checkRemoveBlock()) {
						flag_dropped = true;
						flag_chng = true;
						key_mask_cnt = KEY_MASK_NUM;
					}
				    // 消失スワップ
					else {
						flag_chng_lost = true;
					}
				} 
				// 元に戻すスワップの完了
				else {
					flag_chng_lost = false;
				}
			}
		    rot_cnt--;
		}
		// 消えなかったので元に戻す
		else if(flag_chng_lost) {
			// A failed swap plays back: the restarted countdown swaps the pieces back on its last
			// frame.
			flag_rotation = true;
	    	rot_cnt = ROT_NUM;
		}
	}

	/**
	 * After a swap, looks for runs of three or more plain fruits in the columns and rows the two
	 * cells span, reading vd3. Vertical runs are found bottom up and marked FRUITSRESERVE,
	 * horizontal runs set to FRUITSNULL in vd3, so matched cells stop counting as pieces in
	 * keyScan.
	 */
	private boolean checkRemoveBlock() {
		boolean rv = false;
		int x,y;
		int st,ed;
		int dn;
		int cnt,db;

		if(sel_block_vx > chng_block_vx) {
			st = chng_block_vx;
			ed = sel_block_vx;
		}
		else {
			st = sel_block_vx;
			ed = chng_block_vx;
		}
		for(x = st; x<= ed; x++) {
			db = 0;
			cnt = 1;
			// The column scan stops at the first non-piece; specials 9–11 continue the scan but
			// end any run.
			for(y = (NUMY-1); y>=NUMVY; y--) {
				dn = vd3[x][y];
				if(dn > FRUITSOBAKE) {
					dn -= FRUITSOBAKE;
				}

				if(FRUITS1 <= dn && dn <= FRUITSX) {
					if(dn == db && dn >= FRUITS1 && dn <= FRUITS8) {
						cnt++;
					}
					else {
						// A run of cnt cells ending above row y is marked at rows y+1 to y+cnt:
						// rows 15, 14 and 13 of one fruit followed by another at 12 mark 13 to 15.
						if(cnt >= 3) {
							rv = true;		// スワップ成立
							for(int i = y+1; i<= (y+cnt); i++) {
								vd3[x][i] = FRUITSRESERVE;
							}
						}
						db = dn;
						cnt = 1;
					}
				}
				else {
					break;
				}
			}
			if(cnt >= 3) {
				rv = true;	// スワップ成立
				for(int i = y+1; i<= (y+cnt); i++) {
					vd3[x][i] = FRUITSRESERVE;
				}
			}
		}

		if(sel_block_vy > chng_block_vy) {
			st = chng_block_vy;
			ed = sel_block_vy;
		}
		else {
			st = sel_block_vy;
			ed = chng_block_vy;
		}
		for(y = ed; y>= st; y--) {
			dn = db = 0;
			cnt = 1;
			for(x = 0; x<NUMX; x++) {
				dn = vd3[x][y];
				if(dn > FRUITSOBAKE) {
					dn -= FRUITSOBAKE;
				}
				// A reserved cell reads its real code from vd, so a cell in both a vertical and a
				// horizontal run still counts toward the row.
				if(dn == FRUITSRESERVE) {
					vd3[x][y] = FRUITSNULL;
					dn = vd[x][y];
				}

				if(dn == db && dn >= FRUITS1 && dn <= FRUITS8) {
					cnt++;
				}
				else {
					if(cnt >= 3) {
						rv = true;		// スワップ成立
						for(int i = x-1; i>= (x-cnt); i--) {
							vd3[i][y] = FRUITSNULL;
						}
					}
					db = dn;
					cnt = 1;
				}
			}
			if(cnt >= 3) {
				rv = true;	// スワップ成立
				for(int i = x-1; i>= (x-cnt); i--) {
					vd3[i][y] = FRUITSNULL;
				}
			}
		}
		return rv;
	}
	
	/**
	 * Called after each frame. While Running with sound on it plays at most one event effect in
	 * priority order (swap, special start, vanish start, fall start, deadlock, stage clear, game
	 * over), then manages the warning alarm; flag_rotation is cleared on every call.
	 */
	private void playSound() {

		if(set_sound && eCurrentState == EnumState.Running) {
			soundPool.stop(soundIds[0]);
			if(flag_rotation) {
				stopSoundPool(last_sound_id);
				last_sound_id = soundPool.play(soundIds[0], 0.25f, 0.25f, 1, 0, 1.0f);
			}
			else if (fruits_spl_cnt > 0)
			{
				// The special sound plays on the effect's first frame and rearms when its
				// countdown reaches 1.
				if(flag_special_sound == false) {
					stopSoundPool(last_sound_id);
					last_sound_id = soundPool.play(soundIds[9], 0.5f, 0.5f, 1, 0, 1.0f);
					flag_special_sound = true;
				}
				else if(fruits_spl_cnt == 1) {
					flag_special_sound = false;
				}
			}
			else if(droping_st == DST_RMV1 && rm_cnt == 1) {
				stopSoundPool(last_sound_id);
				last_sound_id = soundPool.play(soundIds[2], 0.5f, 0.5f, 1, 0, 1.0f);
			}
			else if(droping_st == DST_PRESORT && rm_cnt == 1) {
				stopSoundPool(last_sound_id);
				last_sound_id = soundPool.play(soundIds[3], 0.5f, 0.5f, 1, 0, 1.0f);
			}
			else if(droping_st == DST_NOMOV && rm_cnt == 0) {
				stopSoundPool(last_sound_id);
				last_sound_id = soundPool.play(soundIds[8], 0.5f, 0.5f, 1, 0, 1.0f);
			}
			else if(droping_st == DST_LVUP && rm_dwn == 1) {
				stopSoundPool(last_sound_id);
				last_sound_id = soundPool.play(soundIds[3], 0.5f, 0.5f, 1, 0, 1.0f);
			}
			else if(droping_st == DST_LVUP2) {
				stopSoundPool(last_sound_id);
				last_sound_id = soundPool.play(soundIds[5], 0.5f, 0.5f, 1, 0, 1.0f);
			}
			else if(flag_game_over && go_block_y == (NUMY-2)) {
				stopSoundPool(last_sound_id);
				last_sound_id = soundPool.play(soundIds[4], 0.5f, 0.5f, 1, 0, 1.0f);
			}
			else if(flag_dropped == false) {
				flag_dropped_sound = false;
			}
			
			// The alarm stops after 2500 ms worth of frames or at game over; while the counter
			// stays above 90 percent, vd2bmp sets flag_warning again, so the alarm restarts about
			// every 51 frames.
			if(flag_warning && 
					flag_warning_sound == false && 
					flag_game_over == false) {
				rm_wrn = 0;
				flag_warning_sound = true;
				wrn_sound_id = soundPool.play(soundIds[6], 0.25f, 0.25f, 1, 0, 1.0f);
			}
			rm_wrn++;
			if(flag_warning_sound && 
					((rm_wrn * CYCLE_TIME) > 2500 || flag_game_over)) {
				flag_warning_sound = false;
				flag_warning = false;
				stopSoundPool(wrn_sound_id);
			}
		}
		else if (set_sound && eCurrentState == EnumState.Ready) {
			if(flag_menu_change) {
				flag_menu_change = false;
				stopSoundPool(last_sound_id);
				last_sound_id = soundPool.play(soundIds[7], 0.5f, 0.5f, 1, 0, 1.0f);
			}
		}
		flag_rotation = false;
	}
	private void stopSound() {

	}
	
	private void stopSoundPool(int id) {
		soundPool.stop(id);
	}
	
	/**
	 * One logic step under the lock: reset the chain at idle, advance the timer, read input, tick
	 * any special effect, advance the swap, step the drop machine and grey the board after game
	 * over, in that order.
	 */
	private void main() {
		// At idle without a start pending the machine stops until a swap or special sets
		// flag_dropped again; with one pending, input state is reset and the gauge winding begins.
		if(flag_dropped && droping_st == DST_NULL) {
			rensa_cnt = 1;

			if(flag_start == false) {
				flag_dropped = false;
				flag_dropped_sound = true;
			}
			else {
				stay_cnt = setStayCnt();

				flag_time_go = false;
				flag_chng_lost = false;
				flag_chng = false;
				flag_block_sel = false;
				fukidashi_next = 1;
				lvup_cnt = 1;
			}
			flag_rotation = false;			// 回転中ではない
		}
		
		// 時間経過
		if(DST_PRESORT != droping_st && !flag_game_over && 
		   flag_time_go &&
		   fruits_spl_cnt == 0 &&
		   lvup_cnt == 0) {
			// Time runs only on a playable board: not during a fall, a special effect, gauge
			// winding or before a settled board has set flag_time_go.
			timerCountUp();
		}

		// キー操作
		if((!flag_chng_lost) && (!flag_game_over) && !flag_start) {
			// Input is ignored while a failed swap plays back, after game over and during a start
			// fill.
			keyScan();
		}

		//　特殊フルーツ発動
		if(fruits_spl_cnt > 0) {
			splFruitsGo();
		}

		// 表示デバイス内容を実デバイスに反映
		vdReload();
		
    	// 自動ブロック落とし
    	if(flag_dropped) {
    		mainBlockDrop();
    	}

		// Game Over CHECK
		if(flag_game_over) {
			mainGameOver();
		}
	}

	/**
	 * Counts the effect down and applies it on its last frame, count 1. A y below NUMY means the
	 * piece was on the board, and its vd3 cell is blanked so it cannot be picked again.
	 */
	private void splFruitsGo() {
    	if(fruits_spl_cnt == 1) {
    		switch(fruits_spl) {
    		// ルーペ発動
    		case FRUITSY:
    			// Loupe on the board: searchRemoveBlock then removes the loupe cell and turns on
    			// movable highlights; from the tray it only turns the highlights on.
    			if(spl_block_vy < NUMY) {
					vd3[spl_block_vx][spl_block_vy] = FRUITSNULL;
    				flag_special_go = true;
    				flag_dropped = true;
    				flag_chng = true;
    	    	}
    	    	else {
    		    	fruits_spl = 0;
    	    		flag_search_now = true;
    	    	}
    			break;
    		// スター発動
    		case FRUITSS:
    			// Star: flag_star_now makes the next DST_SRCH enter the deadlock sequence, which
    			// empties and refills the board.
    			if(spl_block_vy < NUMY) {
					vd3[spl_block_vx][spl_block_vy] = FRUITSNULL;
    	    	}
    	    	fruits_spl = 0;
        		flag_star_now = true;
    			flag_dropped = true;
    			break;
    		// フルーツリングフルーツ設定
    		case FRUITSX:
    			// Ring: the used cell becomes the chosen fruit, every cell of that fruit is
    			// blanked in vd3, and searchRemoveBlock then removes them all.
    			if(spl_block_vy < NUMY) {
					vd[spl_block_vx][spl_block_vy] = fruits_magic;
    			}
    			int dn;
    			for(int x = 0; x<NUMX; x++) {
    				for(int y = (NUMY-1); y >= NUMVY; y--) {
    					dn = vd3[x][y];
    					if(dn > FRUITSOBAKE) {
    						dn -= FRUITSOBAKE;
    					}
    					if(dn == fruits_magic) {
    						vd3[x][y] = FRUITSNULL;
    					}
    				}
    			}
       			flag_special_go = true;
    			flag_dropped = true;
    			flag_chng = true;
    			break;
	    	default:
	    		break;
    		}
    	}
    	if(fruits_spl_cnt > 0) {
    		fruits_spl_cnt--;
    	}
	}

    /**
     * Every STAY_MAX - setStayCnt() + 1 frames adds 2 to time_cnt, or 2 times the 12-level round
     * in ranking mode. At level 1 in endless mode time passes 300 after 151 ticks of 4 frames,
     * about 30 s at 50 ms. Running out ends the game only when nothing is moving.
     */
    private void timerCountUp() {

		stay_cnt++;
		if(stay_cnt > STAY_MAX) {
	    	// 時間経過
			if(time_cnt >= 0 &&
			   time_cnt <= TIME_MAX) {
				if(flag_ranking) {
					time_cnt += ((((disp_level-1)/12)+1) * 2);
				}
				else {
					time_cnt += 2;
				}
			}

			if(time_cnt > TIME_MAX &&
			   droping_st == DST_NULL && rot_cnt == 0 &&
			   !flag_chng_lost
			   ) {
	    		// Greying starts at the bottom row, vd2 keeps the board for grey drawing, and the
	    		// stored continue flag is cleared so this game cannot be resumed.
	    		go_block_y = NUMY-1;
	    		restoreVd();

	    		// ゲームコンテニューはもう無い
	    		set_continue = false;

	    		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(view);
	    		SharedPreferences.Editor ed = pref.edit();
	    		ed.putBoolean("set_continue", false);
	    		ed.commit();

	    		flag_game_over = true;
			}
			else {
				stay_cnt = setStayCnt();
			}
    	}
    }

	/**
	 * Copies every cell of vd into vd2, hidden rows included.
	 */
	private void restoreVd() {
		for(int x = 0; x<NUMX; x++) {
			for(int y = 0; y < NUMY; y++) {
				vd2[x][y] = vd[x][y];
			}
		}	
	}
	
	/**
	 * Greys one row per frame from go_block_y up to row 0, hidden rows included, then on the
	 * following call switches to Lose; from row 15 that is 16 greying frames.
	 */
	private void mainGameOver() {

		int dn;
		for(int x = 0,y = go_block_y; x<NUMX && go_block_y >= 0; x++) {
			dn = vd[x][y];
			if(dn > FRUITSOBAKE) {
				dn -= FRUITSOBAKE;
			}
			if(FRUITS1 <= dn && dn <= FRUITSX) {
    			vd[x][y] = FRUITSBW;
    			vd3[x][y] = FRUITSBW;
    		}
    	}
		if(go_block_y < 0) {
			setState(EnumState.Lose);
		}
		go_block_y--;
	}
	
	/**
	 * Consumes the pending key_input. A press records the start cell; a release on the tray uses a
	 * stocked special or toggles sound; a tap on a board special fires it; a tap beside the
	 * selected cell or a quick flick swaps; other releases select. Swaps are refused while a swap
	 * animates, key_mask_cnt runs or a special effect is active.
	 */
	private void keyScan() {

		// dmy_y2 keeps the tray row NUMY while dmy_y is clamped to the last board row for grid
		// access.
		int	dmy_x = pos_vx, dmy_y = pos_vy, dmy_y2 = pos_vy;
		if(dmy_y >= NUMY) {
			dmy_y = NUMY-1;
		}
		
		boolean flag_disable_rotate = false;
		if(flick_cnt < FLICK_TIME) {
			flick_cnt++;
		}
		if((rot_cnt != 0) || 
		   (key_mask_cnt != 0) ||
		   (fruits_spl_cnt != 0)
		   ) {
			flag_disable_rotate = true;
		}
		if((key_mask_cnt > 0)
		   ) {
			key_mask_cnt--;
		}
		
    	switch(key_input) {
		case KEY_NULL:
			break;
		case KEY_TDOWN:		// タッチ開始位置の記録
			flag_search_now = false;
			fst_block_vx = dmy_x;
			fst_block_vy = dmy_y2;
			flick_cnt = 0;
			break;
		case KEY_TUP:		// スワップ
			{
				flag_search_now = false;
				int diff = Math.abs(sel_block_vx - dmy_x) + Math.abs(sel_block_vy - dmy_y);
				int diff2= Math.abs(fst_block_vx - dmy_x) + Math.abs(fst_block_vy - dmy_y);
				// ミラクルリングフルーツを使用
				if((dmy_y2 >= NUMY) && (stock_fruitsx_num > 0) && 
						fruits_spl_cnt == 0 &&
						dmy_x == fst_block_vx && dmy_y2 == fst_block_vy &&
						(dmy_x >= 3 && dmy_x <= (4))
						
						) {
					// Tray releases must start and end on the same cell: columns 3–4 use a ring
					// with the fruit fruits_cnt shows now, 1–2 a loupe, 5–6 a star, column 0
					// toggles sound.
					stock_fruitsx_num--;
					spl_block_vx = dmy_x;
					spl_block_vy = dmy_y2;
					fruits_magic = fruits_cnt;
					fruits_spl = FRUITSX;
					fruits_spl_cnt = FRUITSX_SPL_NUM;
					fukidashi_next = 3;
					break;
				}
				// ルーペフルーツを使用
				else if((dmy_y2 >= NUMY) && (stock_fruitsy_num > 0) && 
						fruits_spl_cnt == 0 &&
						dmy_x == fst_block_vx && dmy_y2 == fst_block_vy &&
						(dmy_x >= 1 && dmy_x <= (2))
						) {
					stock_fruitsy_num--;
					spl_block_vx = dmy_x;
					spl_block_vy = dmy_y2;
					fruits_spl = FRUITSY;
					fruits_spl_cnt = FRUITSY_SPL_NUM;
					fukidashi_next = 2;
					break;
				}
				// スターフルーツを使用
				else if((dmy_y2 >= NUMY) && (stock_fruitss_num > 0) && 
						fruits_spl_cnt == 0 &&
						dmy_x == fst_block_vx && dmy_y2 == fst_block_vy &&
						(dmy_x >= 5 && dmy_x <= (6))
						) {
					stock_fruitss_num--;
					spl_block_vx = dmy_x;
					spl_block_vy = dmy_y2;
					fruits_spl = FRUITSS;
					fruits_spl_cnt = FRUITSS_SPL_NUM;
					fukidashi_next = 4;
					break;
				}
				// サウンド切替
				else if((dmy_y2 >= NUMY) && 
						dmy_x == fst_block_vx && dmy_y2 == fst_block_vy &&
						(dmy_x == 0)
						) {
					set_sound = set_sound ? false:true;
					break;
				}
				else if((dmy_x >= 0 && dmy_x < NUMX) && (dmy_y >= NUMVY && dmy_y < NUMY) &&
					    (dmy_x == fst_block_vx && dmy_y == fst_block_vy) &&
						(FRUITSY <= vd3[dmy_x][dmy_y] && vd3[dmy_x][dmy_y] <= FRUITSX) &&
						fruits_spl_cnt == 0
						) {
					// A tap on a special on the board fires it in place.
					spl_block_vx = dmy_x;
					spl_block_vy = dmy_y;
					switch(vd3[dmy_x][dmy_y]) {
					case FRUITSY:
						fruits_spl = FRUITSY;
						fruits_spl_cnt = FRUITSY_SPL_NUM;
						fukidashi_next = 2;
						break;
					case FRUITSS:
						fruits_spl = FRUITSS;
						fruits_spl_cnt = FRUITSS_SPL_NUM;
						fukidashi_next = 4;
						break;
					case FRUITSX:
						fruits_magic = fruits_cnt;
						fruits_spl = FRUITSX;
						fruits_spl_cnt = FRUITSX_SPL_NUM;
						fukidashi_next = 3;
						break;
					}
					break;
				}
				else if (diff == 0 && diff2 == 0 && flag_block_sel) {	// タッチ解除 または 連ブロック選択
					// Tapping the selected cell again ends with flag_block_sel false, since a
					// special with no effect running was taken by the branch above.
					if((dmy_x >= 0 && dmy_x < NUMX) && (dmy_y >= NUMVY && dmy_y < NUMY)) {
						sel_block_vx = dmy_x;
						sel_block_vy = dmy_y;
						int dn = vd3[sel_block_vx][sel_block_vy];
					    if(dn > FRUITSX || dn < FRUITSY || fruits_spl_cnt != 0)
					    {	// 同じフルーツを連続選択した場合
						    flag_block_sel = false;
						}
					}
					else {
					    flag_block_sel = false;
					}
				}
				else if (diff == 1 && diff2 == 0 && flag_block_sel && !flag_disable_rotate) {			// スワップ
					// Tapping a neighbour of the selected cell swaps when both cells hold pieces
					// 1–11 in vd3.
					if((dmy_x >= 0 && dmy_x < NUMX) && (dmy_y >= NUMVY && dmy_y < NUMY)) {
						chng_block_vx = dmy_x;
						chng_block_vy = dmy_y;
					}
					if((sel_block_vx >= 0 && sel_block_vx < NUMX) && (sel_block_vy >= NUMVY && sel_block_vy < NUMY)) {
						int dn = vd3[sel_block_vx][sel_block_vy];
						int dn2 = vd3[chng_block_vx][chng_block_vy];
						
						if(FRUITS1 <= dn && dn <= FRUITSX && 
						   FRUITS1 <= dn2 && dn2 <= FRUITSX) {
							flag_rotation = true;
					    	rot_cnt = ROT_NUM;
						}
					}
				}
				else if(diff2 > 0 && diff2 < 15 && !flag_disable_rotate) {		// フリックによるスワップ
					// A release 1–14 cells from the press is a flick: the partner is the neighbour
					// toward the release cell along the dominant axis, ties going sideways; the
					// release cell is clamped to the board, so the neighbour is too.
					if((fst_block_vx >= 0 && fst_block_vx < NUMX) && (fst_block_vy >= NUMVY && fst_block_vy < NUMY)) {
						sel_block_vx = fst_block_vx;
						sel_block_vy = fst_block_vy;
						chng_block_vx = fst_block_vx;
						chng_block_vy = fst_block_vy;
						
						if(Math.abs(dmy_y - fst_block_vy) > Math.abs(dmy_x - fst_block_vx)) {
							if(dmy_y > fst_block_vy) {
								chng_block_vy = fst_block_vy + 1;
							}
							else {
								chng_block_vy = fst_block_vy - 1;
							}
						}
						else {
							if(dmy_x > fst_block_vx) {
								chng_block_vx = fst_block_vx + 1;
							}
							else {
								chng_block_vx = fst_block_vx - 1;
							}
						}
						flag_block_sel = true;
						
						int dn = vd3[sel_block_vx][sel_block_vy];
						int dn2 = vd3[chng_block_vx][chng_block_vy];
						
						if(FRUITS1 <= dn && dn <= FRUITSX && 
							   FRUITS1 <= dn2 && dn2 <= FRUITSX) {
	 							flag_rotation = true;
	 					    	rot_cnt = ROT_NUM;
						}
					}
				}
				else if(flag_rotation == false && rot_cnt == 0) {
				    // Any other release selects the cell under it unless a swap is animating.
				    sel_block_vx = dmy_x;
				    sel_block_vy = dmy_y;
				    flag_block_sel = true;
				}
			}
			break;
		case KEY_TMOVE:
			flag_search_now = false;
			// Parks the press cell at (28, 64), far off the grid, so after a drag diff2 is at
			// least 70 and the release cannot count as a tap or flick.
			fst_block_vx = 28;
			fst_block_vy = 64;

			if(dmy_x >= 0 && dmy_x < NUMX && dmy_y >= NUMVY && dmy_y < NUMY) {
				sel_block_vx = dmy_x;
				sel_block_vy = dmy_y;
				if(!flag_disable_rotate) {
					flag_block_sel = true;
				}
			}
			break;
    	}
		key_input = KEY_NULL;
	}

	/**
	 * One machine step per frame. From DST_SRCH a star goes to DST_NOMOV; matches and collected
	 * bottom-row specials go DST_RMV1 (vanish), DST_RMV2, DST_PRESORT (fall), DST_SORT and back to
	 * search; after removals the board refills through DST_C_RMV2, DST_C_MAKEBLK, DST_C_PRESORT
	 * and DST_C_SORT; a settled board clears the stage via DST_LVUP or returns to DST_NULL.
	 * DST_WAIT holds until swaps and effects finish.
	 */
	private void mainBlockDrop() {
		switch(droping_st) {
		case DST_NULL:
			if(flag_start) {
				droping_st = DST_C_RMV2;
				flag_start = false;
			} 
			else { 
				droping_st = DST_SRCH;
			}
			break;
		case DST_SRCH:
			add_score = 0;
			
			// 最下段のおばけを解放
			checkObakeBottom();
			// Star: records the chain and starts the deadlock burst at frame 8; the deadlock
			// caption is not drawn for stars.
			if(flag_star_now) {
				flag_block_sel = false;
				flag_chng = false;
				flag_rm_block = false;
				if((rensa_cnt-1) > game_combo) {
					game_combo = rensa_cnt-1;
				}
				rm_cnt = 8;
				flag_no_move = true;
				droping_st = DST_NOMOV;
			}
			else if(searchRemoveBlock()) {
				// Each match round lengthens the chain; rm_rnd gets a random 0–10.
				rensa_cnt++;
				flag_special_out = false;
				flag_rm_block = true;
				removeBlockChange();
				rm_cnt = 1;
	    		flag_chng = false;
    			rm_rnd = (int)(Math.random()*11);
				droping_st = DST_RMV1;
			}
			else if(checkSpecialBottom()) {
				flag_special_out = true;
				flag_rm_block = true;
				rm_cnt = 1;
	    		flag_chng = false;
				droping_st = DST_RMV1;
			}
			else if(flag_rm_block) {
				flag_rm_block = false;
				if((rensa_cnt-1) > game_combo) {
					game_combo = rensa_cnt-1;
				}
				droping_st = DST_C_RMV2;			// 新規フルーツの補充へ
			}
			else {
				// Settled: the move's single remove_cnt_add is banked, and the stage clears once
				// remove_cnt exceeds ((level-1)%12)*2 + 3, capped at 24; level 1 needs 4 scoring
				// moves, level 2 needs 6.
				remove_cnt += remove_cnt_add;
				remove_cnt_add = 0;
				int level_up_remove_num = ((disp_level-1) % 12)*2 + 3;
				if(level_up_remove_num > LEVEL_UP_REMOVE_NUM_MAX) {
					level_up_remove_num = LEVEL_UP_REMOVE_NUM_MAX;
				}

				if(remove_cnt > level_up_remove_num) {
					flag_level_clear = true;
					flag_special = true;
					remove_cnt = 0;
					rm_cnt = 1;
					rm_dwn = 0;
					fukidashi_next = 12;
					droping_st = DST_LVUP;
				}
				else {
					droping_st = DST_NULL;
				}
			}
			break;
		case DST_RMV1:
			// Vanish lasts until rm_cnt reaches RMV1_CNT_NUM.
			if(rm_cnt > RMV1_CNT_NUM-1) {
					droping_st = DST_RMV2;
			}
			else rm_cnt++;
			break;
		case DST_RMV2:
			removeBlockClear();		// 仮決定配置の消去処理
			rm_cnt = 1;
			rm_dwn = 0;
			// Fall distance in rows is the tallest stack of removed cells in any column; the time
			// refund is fixed now and applied when the fall ends.
			rm_num = preSoatBlock(FRUITSREMOVE);
			time_cnt_dec = timeCntDec();
			if(!flag_special_out) {
				remove_cnt_add = 1;
			}
			droping_st = DST_PRESORT;
			break;
		case DST_PRESORT:
			if(flag_ranking) {
				// The fall speeds up quadratically: in endless mode rm_dwn runs 1, 3, 8, 16, 29,
				// 47, 72, so a one-row fall of 48 px ends at frame 7; ranking mode adds 3*rm_cnt²
				// and ends at frame 4.
				rm_dwn += (int)((float)rm_cnt*rm_cnt*3.0f + 0.5);
			}
			else {
				rm_dwn += (int)((float)rm_cnt*rm_cnt/2.0f + 0.5);
			}
			if(rm_dwn > rm_num*UNITSIZE) {
				// The refund lowers the time counter, floored at 0.
				time_cnt -= time_cnt_dec;
				if(time_cnt < 0) {
					time_cnt = 0;
				}
				time_cnt_dec = 0;
				droping_st = DST_SORT;
			}
			else rm_cnt++;
			break;
		case DST_SORT:
			flag_special_out = false;
			soatBlock();		// 消去後の落下処理
			checkMovable();
			// Score adds the cells' points times the chain length, e.g. three plain cells at chain
			// 2 add 6, shown as 60.
			game_score += add_score * (rensa_cnt-1);
			// A chain that is a multiple of 5, or 0 after a specials-only removal, launches the
			// floating sprite if idle; otherwise a flock may launch with chance rensa_cnt/40 when
			// none is out, or a random bubble 6–10 with chance 0.3.
			if(((rensa_cnt-1) % 5) == 0 && ob_cnt == 0) {
				flag_obake_go = true;
				fukidashi_next = 11;
			}
			else if(rensa_cnt > 5 && vo[0][2] == -1 && Math.random() < rensa_cnt/20.0f*0.5f) {
				flag_gyogun_go = true;
				fukidashi_next = 11;
			}
			else if(Math.random() < 0.3f) {
				fukidashi_next = (int)(Math.random()*5 + 6);
			}
			if(rot_cnt == 0 && !flag_chng_lost && fruits_spl_cnt == 0) {
				key_mask_cnt = KEY_MASK_NUM;
				droping_st = DST_SRCH;
			}
			else {
				droping_st = DST_WAIT;
			}
			break;
		case DST_C_RMV2:
			rm_cnt = 1;
			rm_dwn = 0;
			// Refill distance is the tallest stack of empty visible cells in any column.
			rm_num = preSoatBlock(FRUITSNULL);
			droping_st = DST_C_MAKEBLK;
			break;
		case DST_C_MAKEBLK:
			createBlock();
			droping_st = DST_C_PRESORT;
			break;
		case DST_C_PRESORT:
			rm_dwn += (int)((float)rm_cnt*rm_cnt/2.0f + 0.5);
			// Refill falls two rows beyond rm_num because hidden fruit is drawn starting two rows
			// higher.
			if(rm_dwn > (rm_num+2)*UNITSIZE) {
				droping_st = DST_C_SORT;
			}
			else rm_cnt++;
			break;
		case DST_C_SORT:
			soatCBlock();		// 補充後の落下処理

			// ミス確認
			if(flag_chng == true) {
				// After a matched swap or special, search again once no swap or effect is running,
				// else wait in DST_WAIT.
				if(rot_cnt == 0 && !flag_chng_lost && fruits_spl_cnt == 0) {
					key_mask_cnt = KEY_MASK_NUM;
					droping_st = DST_SRCH;
				}
				else {
					droping_st = DST_WAIT;
				}
			}
			else if(checkMovable() && !flag_star_now) {
				flag_time_go = true;
				droping_st = DST_SRCH;
			}
			else {
				// No move left, or a star pending: the deadlock sequence starts from frame 0.
				rm_cnt = 0;
				flag_no_move = true;
				droping_st = DST_NOMOV;
			}
			break;
		case DST_WAIT:
			if(rot_cnt == 0 && !flag_chng_lost && fruits_spl_cnt == 0) {
				key_mask_cnt = KEY_MASK_NUM;
				droping_st = DST_SRCH;
			}
			break;
		case DST_LVUP:
			rm_dwn += (int)((rm_cnt*rm_cnt)/2 + 0.5);
			// The stage-clear slide lasts until rm_cnt*CYCLE_TIME exceeds 1000, 21 frames; then
			// the board is lifted into the hidden rows and Win follows.
			if((rm_cnt*CYCLE_TIME) > 1000) {
				flag_level_clear = false;
				vdLvup();
				droping_st = DST_LVUP2;
			}
			else rm_cnt++;
			break;
		case DST_LVUP2:
			droping_st = DST_NULL;
			setState(EnumState.Win);
			break;
		case DST_NOMOV:
			// After NOMOV_CNT_NUM frames the board is emptied and refilled as at a start, with the
			// timer stopped until it settles.
			if(rm_cnt > NOMOV_CNT_NUM-1) {
				flag_no_move = false;
				vdInit();
				flag_start = true;
				flag_time_go = false;
				flag_star_now = false;
				droping_st = DST_NULL;
			}
			else rm_cnt++;
			break;
		default:
			break;
		}
	}

	/**
	 * Refund for a fall: CYCLE_NUM*(TIME_DEC_TIME + chain/5)*round, divided by the frames per
	 * timer tick and capped at TIME_MAX. Level 1, chain 1: 20*3.2 + 0.01 = 64.01 over 4 frames
	 * gives 16.
	 */
	private int timeCntDec() {
		int round = (((disp_level-1)/12)+1);
		float handy = 0;

		float cycle = (CYCLE_NUM * (TIME_DEC_TIME + ((rensa_cnt-1)/5.0f) - handy)) * round + 0.01f;
		int rv = (int)(cycle/(STAY_MAX-setStayCnt()+1));
		if(rv > TIME_MAX) {
			rv = TIME_MAX;
		}
		return rv;
	}
	
	/**
	 * Maps the level within its 12-level round to 0 (1–2), 1 (3–7), 2 (8–11) or 3 (12), shortening
	 * the timer interval as levels rise.
	 */
	private int setStayCnt() {
		int lv = ((disp_level-1)%12)+1;
		int rv;
		if(lv < 3) {
			rv = 0;
		}
		else if(lv < 8) {
			rv = 1;
		}
		else if(lv < 12) {
			rv = 2;
		}
		else {
			rv = 3;
		}
		if(rv > STAY_MAX) {
			rv = STAY_MAX;
		}
		return rv;
	}
	
	// マッチング処理
	private boolean searchRemoveBlock() {

		boolean rv = false;
		int tag = 0;
		int x = 0;
		int y = 0;
		int cnt, db, dn;

		// 表示デバイス内容を実デバイスに反映
		restoreVd();

		// Only loupe and ring register here; a star is handled through flag_star_now in
		// mainBlockDrop.
		if(flag_special_go) {
			switch(fruits_spl) {
			case FRUITSY:
				cb[tag][0] = RM_SPL;
				cb[tag][1] = spl_block_vx;
				cb[tag][2] = spl_block_vy;
				cb[tag][3] = FRUITSY;
				tag++;
				rv = true;
				
				// サーチフラグ起動
				flag_search_now = true;
				break;
			case FRUITSX:
				cb[tag][0] = RM_SPL;
				cb[tag][1] = 0;
				cb[tag][2] = 0;
				cb[tag][3] = fruits_magic;
				tag++;
				rv = true;
				fruits_magic = 0;
				break; 
			}
			flag_special_go = false;
			fruits_spl = 0;
		}
		
		for(x = 0; x<NUMX; x++) {
			db = 0;
			cnt = 1;
			for(y = NUMVY; y<NUMY; y++) {
				dn = vd[x][y];
				if(dn > FRUITSOBAKE) {
					dn -= FRUITSOBAKE;
				}

				if(dn == db && dn >= FRUITS1 && dn <= FRUITS8) {
					cnt++;
				}
				else {
					if(cnt >= 3) {
						// A run ending before row y starts at y - cnt: rows 10–12 followed by
						// another fruit at 13 register start 10, count 3.
						rv = removeBlockRegist(tag, RM_TATE, x , y - cnt, cnt);
						tag++;
					}
					db = dn;
					cnt = 1;
				}
			}
			if(cnt >= 3) {
				rv = removeBlockRegist(tag, RM_TATE, x , y - cnt, cnt);
				tag++;
			}
		}
		
		for(y = NUMVY; y<NUMY; y++) {
			dn = db = 0;
			cnt = 1;
			for(x = 0; x<NUMX; x++) {
				dn = vd[x][y];
				if(dn > FRUITSOBAKE) {
					dn -= FRUITSOBAKE;
				}
				if(dn == db && dn >= FRUITS1 && dn <= FRUITS8) {
					cnt++;
				}
				else {
					if(cnt >= 3) {
						rv = removeBlockRegist(tag, RM_YOKO, x - cnt, y, cnt);
						tag++;
					}
					db = dn;
					cnt = 1;
				}
			}
			if(cnt >= 3) {
				rv = removeBlockRegist(tag, RM_YOKO, x - cnt , y, cnt);
				tag++;
			}
		}
		
		// With ten or more runs the terminator overwrites row 9, so the first nine entries are
		// applied.
		if(tag < 10) {
			cb[tag][0] = 0;
		}
		else {
			cb[9][0] = 0;
		}
		return rv;
	}
	
    // 消去候補を登録
	private boolean removeBlockRegist(int tag, int rm, int x, int y, int cnt) {
		boolean rv = true;
		if(tag < TAG_MAX) {
			cb[tag][0] = rm;
			cb[tag][1] = x;
			cb[tag][2] = y;
			cb[tag][3] = cnt;
		}
		else {
			rv = true;
		}
		return rv;
	}
	
	/**
	 * Applies cb up to its terminator, marking cells FRUITSC in vd and blanking them in vd3, then
	 * scores each marked cell 10 if vd2 had an overlay there and 1 otherwise. Each column's vd3 is
	 * then blanked from its lowest blank upward, so pieces about to fall cannot be picked.
	 */
	private void removeBlockChange() {
		int x,y,i;
		int	tag = 0;

		// 仮決定配置の実デバイス化
		while(cb[tag][0] != 0) {
			switch(cb[tag][0]) {
				case RM_SPL:
					// x, y of 0, 0 selects every visible cell of fruit cb[tag][3], comparing the
					// low 8 bits so overlay fruit counts.
					if(cb[tag][2] == 0 && cb[tag][1] == 0) {
						if(cb[tag][3] >= 1 && 
						   cb[tag][3] <= FRUITS8
						   ) {
							for(x=0; x<NUMX; x++) {
								for(y=NUMVY; y<NUMY; y++) {
									if((vd[x][y]&0xff) == cb[tag][3]) {
										vd[x][y] = FRUITSC;
										vd3[x][y] = FRUITSNULL;					// 重複判定の消去
									}
								}
							}
						}
					}
					else {
						vd[cb[tag][1]][cb[tag][2]] = FRUITSC;
						vd3[cb[tag][1]][cb[tag][2]] = FRUITSNULL;					// 重複判定の消去
					}
					break;
				case RM_YOKO:
					for(i = 0; i< cb[tag][3]; i++) {
						vd[cb[tag][1]+i][cb[tag][2]] = FRUITSC;
						vd3[cb[tag][1]+i][cb[tag][2]] = FRUITSNULL;					// 重複判定の消去
					}
					break;
				case RM_TATE:
					for(i = 0; i< cb[tag][3]; i++) {
						vd[cb[tag][1]][cb[tag][2]+i] = FRUITSC;
						vd3[cb[tag][1]][cb[tag][2]+i] = FRUITSNULL;					// 重複判定の消去
					}
					break;
			}
			tag++;
		}
		// スコア計算処理
		for(x=0; x<NUMX; x++) {
			boolean	flag_null = false;			// 重複判定の消去
			for(y=NUMY-1; y>=NUMVY; y--) {
				if(vd[x][y] == FRUITSC) {
					if(vd2[x][y] > FRUITSOBAKE) {
						add_score += 10;
					}
					else {
						add_score++;
					}
				}

				if(vd3[x][y] == FRUITSNULL) {
					flag_null = true;
				}
				if(flag_null) {
					vd3[x][y] = FRUITSNULL;					// 重複判定の消去
				}
			}
		}
	}
	
	/**
	 * Marks specials on the bottom row for collection and returns whether any was found.
	 */
	private boolean checkSpecialBottom() {
		boolean rv = false;
		for(int x=0; x<NUMX; x++) {
			if(FRUITSY <= vd[x][NUMY-1] && vd[x][NUMY-1] <= FRUITSX) {
				rv = true;
				vd[x][NUMY-1] = FRUITSC;
				vd3[x][NUMY-1] = FRUITSNULL;	// 重複判定の消去
			}
		}
		return rv;
	}
	
	/**
	 * Removes the overlay flag from bottom-row fruit and records the columns in ob_out_pos,
	 * shifting left per column so column 0 ends in the top bit.
	 */
	private void checkObakeBottom() {

		ob_out_pos = 0;
		for(int x=0; x<NUMX; x++) {
			ob_out_pos *= 2;
			if(vd[x][NUMY-1] > FRUITSOBAKE) {
				vd[x][NUMY-1] -= FRUITSOBAKE;
				vd3[x][NUMY-1] = vd[x][NUMY-1];
				ob_out_cnt = 1;
				ob_out_pos |= 1;
			}
		}
	}
	
	// ブロック消去演出
	private void removeBlockClear() {
		for(int x=0; x<NUMX; x++) {
			for(int y=NUMVY; y<NUMY; y++) {
				if(vd[x][y] == FRUITSC) {
					vd[x][y] = FRUITSREMOVE;
				}
			}
		}
	}

	/**
	 * Returns the largest count of check_block cells in any one column's visible rows, overlay
	 * flag stripped; gaps of 2, 0 and 3 give 3.
	 */
	private int preSoatBlock(int check_block) {

		int	rv = 0;
		int	cnt;

		// 列ごとの対象ブロック数の最大値を検出
		for(int x=0; x<NUMX; x++) {
			cnt = 0;
			for(int y = (NUMY-1); y >= NUMVY; y--) {
				int dn = vd[x][y];
				if(dn > FRUITSOBAKE) {
					dn -= FRUITSOBAKE;
				}
				if(dn == check_block) {
					cnt++;
				}
			}
			if(cnt > rv) {
				rv = cnt;
			}
		}
		return rv;
	}

	// 消去後の落下処理
	private void soatBlock() {

		for(int x=0; x<NUMX; x++) {
			for(int y = (NUMY-1); y >= NUMVY; y--) {
				while(vd[x][y] == FRUITSREMOVE) {
					for(int i = y; i > NUMVY; i--) {
						vd[x][i] = vd[x][i-1];
						vd3[x][i] = vd[x][i];
					}
					vd[x][NUMVY] = FRUITSNULL;
					vd3[x][NUMVY] = FRUITSNULL;
				}
			}
		}
	}
	
	/**
	 * Collapses each column over its empty visible cells, pulling from the hidden rows that
	 * createBlock has stocked.
	 */
	private void soatCBlock() {
		// 補充後の落下処理
		for(int x=0; x<NUMX; x++) {
			for(int y = NUMY-1; y >= NUMVY; y--) {
				while(vd[x][y] == FRUITSNULL) {
					for(int i = y; i > 0; i--) {
						vd[x][i] = vd[x][i-1];
						vd3[x][i] = vd[x][i];
					}
					vd[x][0] = FRUITSNULL;
					vd3[x][0] = FRUITSNULL;
				}
			}
		}
	}

	// 動かせるか
	private boolean checkMovable() {
		int x,y;
		for(x=0; x<NUMX; x++) {
			for(y=NUMY-1; y>=NUMVY; y--) {
				vd4[x][y] = false;
				vd3[x][y] = vd[x][y];
			}
		}
		int dn;
		boolean rv = false;
		boolean chk;
		for(x=0; x<NUMX; x++) {
			for(y=NUMY-1; y>=NUMVY; y--) {
				dn = vd[x][y];
				chk = false;
				if(FRUITS1 <= dn && dn <= FRUITS8) {
					if(y < (NUMY-1) && vd[x][y+1] < (0+FRUITSOBAKE)) {
						chk |= checkMovableYoko(dn, x, y+1);
					}
					if(y > (NUMVY) && vd[x][y-1] < (0+FRUITSOBAKE)) {
						chk |= checkMovableYoko(dn, x, y-1);
					}
					// Rows y, y+2 and y+3 hold the same fruit and y+1 can be swapped, so moving
					// down lines up three.
					if(y < (NUMY-3) && dn == (vd[x][y+3]&0xff) && 
						dn == (vd[x][y+2]&0xff) && vd[x][y+1] < (0+FRUITSOBAKE)) {
						chk |= true;
						vd4[x][y+2] |= true;
						vd4[x][y+3] |= true;
					}
					if(y > (NUMVY+2) && dn == (vd[x][y-3]&0xff) && 
						dn == (vd[x][y-2]&0xff) && vd[x][y-1] < (0+FRUITSOBAKE)) {
						chk |= true;
						vd4[x][y-2] |= true;
						vd4[x][y-3] |= true;
					}
					if(x < (NUMX-1) && vd[x+1][y] < (0+FRUITSOBAKE)) {
						chk |= checkMovableTate(dn, x+1, y);
					}
					if(x > (0) && vd[x-1][y] < (0+FRUITSOBAKE)) {
						chk |= checkMovableTate(dn, x-1, y);
					}
					if(x < (NUMX-3) && dn == (vd[x+3][y]&0xff) && 
						dn == (vd[x+2][y]&0xff) && vd[x+1][y] < (0+FRUITSOBAKE)) {
						chk |= true;
						vd4[x+2][y] |= true;
						vd4[x+3][y] |= true;
					}
					if(x > (2) && dn == (vd[x-3][y]&0xff) && 
						dn == (vd[x-2][y]&0xff) && vd[x-1][y] < (0+FRUITSOBAKE)) {
						chk |= true;
						vd4[x-2][y] |= true;
						vd4[x-3][y] |= true;
					}
				}
				if(FRUITSY <= dn && dn <= FRUITSX) {
					chk |= true;
				}
				vd4[x][y] |= chk;
				rv |= chk;
			}
		}
		return rv;
	}
	// 横方向チェック
	private boolean checkMovableYoko(int dn, int x, int y) {
		boolean rv = false;
		if(x > 1 && dn == (vd[x-2][y]&0xff) && 
			dn == (vd[x-1][y]&0xff)) {
			rv = true;
			vd4[x-2][y] |= true;
			vd4[x-1][y] |= true;
		}
		if(x > 0 && x < (NUMX-1) && dn == (vd[x-1][y]&0xff) && 
			dn == (vd[x+1][y]&0xff)) {
			rv = true;
			vd4[x-1][y] |= true;
			vd4[x+1][y] |= true;
		}
		if(x < (NUMX-2) && dn == (vd[x+1][y]&0xff) && 
			dn == (vd[x+2][y]&0xff)) {
			rv = true;
			vd4[x+1][y] |= true;
			vd4[x+2][y] |= true;
		}
		return rv;
	}
	// 縦方向チェック
	private boolean checkMovableTate(int dn, int x, int y) {
		boolean rv = false;
		if(y > (NUMVY+1) && dn == (vd[x][y-2]&0xff) && 
			dn == (vd[x][y-1]&0xff)) {
			rv = true;
			vd4[x][y-2] |= true;
			vd4[x][y-1] |= true;
		}
		if(y > (NUMVY) && y < (NUMY-1) && dn == (vd[x][y-1]&0xff) && 
			dn == (vd[x][y+1]&0xff)) {
			rv = true;
			vd4[x][y-1] |= true;
			vd4[x][y+1] |= true;
		}
		if(y < (NUMY-2) && dn == (vd[x][y+1]&0xff) && 
			dn == (vd[x][y+2]&0xff)) {
			rv = true;
			vd4[x][y+1] |= true;
			vd4[x][y+2] |= true;
		}
		return rv;
	}

	/**
	 * Generates fruit in the hidden cell eight rows above each empty visible cell whose partner is
	 * empty, rerolling any candidate that would line up three with its neighbours in either layer,
	 * then packs each hidden column downward.
	 */
	private void createBlock() {
		int i, j, x, y;
		boolean sameBlock[] = new boolean[4];

		for(x=0; x<NUMX; x++) {
			for(y=NUMY-1; y>=NUMVY; y--) {
				// 空き位置に対応する非表示部へブロック生成
				if(vd[x][y] == FRUITSNULL && vd[x][y-8] == FRUITSNULL)
				{
					// Up to eleven rerolls; the twelfth attempt takes a special and stops.
					j = 0;
					do {
						if(y == NUMY-1) {
							// The hidden cell paired with the bottom visible row gets only plain
							// fruit.
							vd[x][y-8] = getRndBlock(REQ_FRUITS);
						}
						else {
							vd[x][y-8] = getRndBlock(REQ_NORMAL);
						}

						if(j > 10) {
							vd[x][y-8] = getRndBlock(REQ_SPECIAL);		// スペシャルユニット要求
							
							break;
						}
						j++;

						for(i=0; i<4; i++) {
							sameBlock[i] = false;
						}
						// 左右の同色チェック
						if(x > 1 && (((vd[x-2][y]&0xff) == (vd[x][y-8]&0xff)) || ((vd[x-2][y-8] & 0xff) == (vd[x][y-8] & 0xff)))) {
							sameBlock[0] = true;
						}
						if(x > 0 && (((vd[x-1][y]&0xff) == (vd[x][y-8]&0xff)) || ((vd[x-1][y-8] & 0xff) == (vd[x][y-8] & 0xff)))) {
							sameBlock[1] = true;
						}
						if(x < (NUMX-1) && (((vd[x+1][y]&0xff) == (vd[x][y-8]&0xff)) || ((vd[x+1][y-8] & 0xff) == (vd[x][y-8] & 0xff)))) {
							sameBlock[2] = true;
						}
						if (x < (NUMX-2) && (((vd[x+2][y]&0xff) == (vd[x][y-8]&0xff)) || ((vd[x+2][y-8] & 0xff) == (vd[x][y-8] & 0xff)))) {
							sameBlock[3] = true;
						}
					}
					// 横・縦に3つ揃う場合は作り直し
					while(
						((sameBlock[0]&&sameBlock[1]) || (sameBlock[1]&&sameBlock[2]) || (sameBlock[2]&&sameBlock[3])) || 
						(y<(NUMY-2) && ((vd[x][y+1]&0xff) == (vd[x][y-8]&0xff) || (vd[x][y-8+1]&0xff) == (vd[x][y-8]&0xff)) &&
						((vd[x][y+2]&0xff) == (vd[x][y-8]&0xff) || (vd[x][y-8+2]&0xff) == (vd[x][y-8]&0xff))));
				}
			}
		}

		// 非表示部のブロックを下に詰める
		for(x=0; x<NUMX; x++) {
			// A gap is filled by shifting down and putting FRUITSREMOVE at row 0; a FRUITSNULL
			// filler would keep the while from ending when everything above is empty.
			for(y=NUMVY-1; y>0; y--) {
				while(vd[x][y] == FRUITSNULL) {
					for(i = y; i > 0; i--) {
						vd[x][i] = vd[x][i-1];
					}
					vd[x][0] = FRUITSREMOVE;
				}
			}
		}
		// 詰め用の目印を空きに戻す
		for(x=0; x<NUMX; x++) {
			for(y=(NUMVY-1); y>=0; y--) {
				if(vd[x][y] == FRUITSREMOVE)
				{
					vd[x][y] = FRUITSNULL;
				}
			}
		}
	}

	/**
	 * REQ_NORMAL picks a fruit 1..kinds, then tests in order ring 0.5%, loupe 1%, star 0.3% (only
	 * with flag_special), overlay 0.4% or 10% with flag_obake_ready, each on a fresh random
	 * number. REQ_SPECIAL ends as a loupe half the time and a ring or star a quarter each.
	 */
	private int getRndBlock(int request_normal) {

		int rv;

		if(request_normal == REQ_NORMAL) {
			rv = (int)((Math.random()*kinds)+1);
			if(Math.random() < 0.005) {
				rv = FRUITSX;
			}
			else if(Math.random() < 0.01) {
				rv = FRUITSY;
			}
			else if(Math.random() < 0.003 && flag_special) {
				flag_special = false;
				rv = FRUITSS;	// スター出現
			}
			else if(Math.random() < 0.004) {
				flag_obake_ready = false;
				rv += FRUITSOBAKE;
				fukidashi_next = 13;
			}
			else if((Math.random() < 0.1) && flag_obake_ready) {
				flag_obake_ready = false;
				rv += FRUITSOBAKE;
				fukidashi_next = 13;
			}
		}
		else if(request_normal == REQ_SPECIAL) {		// スペシャルフルーツ要求
			if(Math.random() < 0.5) {
				rv = FRUITSX;
			}
			else {
				rv = FRUITSS;
			}
			if(Math.random() < 0.5) {
				rv = FRUITSY;
			}
		}
		else
		{	// 普通のフルーツ要求
			rv = (int)((Math.random()*kinds)+1);
		}
		return rv;
	}

	/**
	 * Kinds grow by one every two levels within a 12-level round and each round adds one, capped
	 * at 8: level 1 gives 3, 3 gives 4, 11 gives 8, 13 gives 4.
	 */
	private int getKinds(int num) {
		int rv = ((num-1)/2)%6 + 3 + ((num-1)/12); 
		if(rv > FRUITS8) {
			rv = FRUITS8;
		}
		return rv;
	}

    /**
     * Loops until flag_running is cleared. Logic runs under the lock only in Running; vd2bmp runs
     * every loop outside the lock; the frame is drawn only when the display is ready, exceptions
     * from locking or drawing are discarded, and a locked canvas is still posted.
     */
    @Override
    public void run() {
        Canvas c;
        while(flag_running == true) {
            long start = System.currentTimeMillis();
            c = null;

            if(eCurrentState == EnumState.Running) {
	            // ゲーム進行処理
	            synchronized (holder) {
	            	main();
	            }
            }
            
            vd2bmp();

            // ゲーム表示
            try {
                c = holder.lockCanvas(null);
                synchronized (holder) {
                	if(flag_display_ready == true) {
       					doDraw(c);
                	}
                }
 			}
            catch(Exception e) {
            }
            finally {
                if(c != null) {
                    holder.unlockCanvasAndPost(c);
                }
            }

            // スリープ
            stopSound();
			playSound();
            long now = System.currentTimeMillis();
            // Sleeps CYCLE_TIME minus the frame's work; a negative value makes Thread.sleep throw
            // IllegalArgumentException, which is caught, and while lastTime is ahead of now no
            // sleep happens at all.
            if(lastTime < now) {
            	delta = now - lastTime;
            	sleep = CYCLE_TIME - (now - start);
            	lastTime = now;

            	try {
            		Thread.sleep(sleep);
            	}
            	catch(Exception e){
            	}
            }
        }
        delta = 0;
        // The SoundPool is released when the loop ends, so no sound can play afterwards.
        soundPool.release();
    }
}
