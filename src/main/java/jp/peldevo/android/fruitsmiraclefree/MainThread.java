/*
 * Runs the title and menu screen as a render loop on its own thread. Each cycle of run() paints a
 * fixed 336x576 off-screen bitmap, scales it onto the SurfaceHolder's canvas under a lock on the
 * holder, plays a click sound after a menu change, and sleeps to hold about 50 ms per frame. The
 * screen starts in STATE_START with a splash that fades in and out. setReady then moves it to
 * STATE_READY: a menu of six buttons over a drifting fish wave ("gyogun") and one orbiting obake
 * sprite. Touches arrive from the UI thread through doTouchEvent, are mapped back into
 * virtual-display units using dst and mult from setSurfaceSize, and highlight or trigger buttons;
 * setSurfaceSize must therefore run before any READY drawing or touch handling.
 */
package jp.peldevo.android.fruitsmiraclefree;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

public class MainThread extends Thread {
	
	/**
	 * START is the splash screen and READY is the menu; current_state begins at START.
	 */
	public static final int STATE_START = 0;
	public static final int STATE_READY = 1;
	
	// state of menu, and touch even
	private int current_state = STATE_START;
	/**
	 * Loop condition of run(); clearing it ends the loop after the current cycle, which then
	 * releases the SoundPool.
	 */
	private boolean flag_running = false;
	/**
	 * Gates doDraw; setRunning resets it to false, so it must be set true again once the surface
	 * can be drawn.
	 */
	private boolean flag_display_ready = false;
	/**
	 * When true, the next vd2ObakeGyogun refills vo with a new wave and then clears it; setReady
	 * sets it.
	 */
	private boolean flag_gyogun_go = false;
	private boolean flag_obake_go = false;
	/**
	 * Set when a touch highlights a different button or presses one; playSound consumes it so each
	 * change clicks once.
	 */
	private boolean flag_menu_change = false;
	private boolean flag_progress = false;
	/**
	 * Touch codes: 0 none, 1 down, 2 single-pointer move, 3 multi-pointer move, 4 secondary
	 * pointer up, 5 release; in READY only 1, 2 and 5 lead to any action.
	 */
	private int touch_st = 0;
	/**
	 * Index of the highlighted button (a TXT_ value) or -1; button drawing reads it to choose the
	 * pressed bitmap and flash the label.
	 */
	private int pos_btn = -1;
	/**
	 * In START, a frame counter for the splash fade; in READY, the alpha of the virtual display,
	 * rising 16 per frame to 255. Starting at 256 skips the splash: the first START frame sees a
	 * value over 60, increments it past 70 and calls setReady at once.
	 */
	private int ready2start_cnt = 256;
	/**
	 * Oscillator for the highlighted label: it climbs by 2 from 0 to 16, then falls by 1 back to
	 * 0, giving label alpha (flash_cnt+4)*255/20, from 51 up to 255.
	 */
	private int flash_cnt = 0;
	private int flash_add = 2;
	// menu button
	private final static int TXT_GAME = 0;
	private final static int TXT_HIGHSCORE = 1;
	private final static int TXT_WORLDRANKING = 2;
	private final static int TXT_SOUND = 3;
	private final static int TXT_HOW2PLAY = 4;
	private final static int TXT_OTHERAPPLI = 5;
	// Physical size of the bitmap(virtual display) 
	private final static int VD_W = 336;
	private final static int VD_H = 576;
	private final static int X_OFS = 0;
	/**
	 * Shifts the fish spawn band down by this many virtual pixels.
	 */
	private final static int Y_OFS = 96;
	/**
	 * Target frame period in milliseconds for run().
	 */
	private final static int CYCLE_TIME = 50;
	// items of logo
	private final static int UNITSIZE = 48;
	private final static int NUMX = 7;
	private final static int NUMY = 16;
	private final static int NUMVY = 8;
	// item of obake & gyogun
	private int[][] vo = new int[30][4];
	/**
	 * Obake phase: 0 idle, 1 growing, 2 full size drifting left, 3 shrinking. Each phase lasts one
	 * STAR_CNT_NUM cycle.
	 */
	private int ob_cnt = 0;
	/**
	 * Orbit centre y, orbit radii and maximum scale, drawn at random when a new obake cycle
	 * begins.
	 */
	private int ob_base_y = 0;
	private int ob_base_dx = 0;
	private int ob_base_dy = 0;
	private float ob_base_r = (float)0.0;
	private final static int STAR_CNT_NUM = 24;	// picture anime.
	/**
	 * Frame counter from 0 to 23, advanced in doDraw; it is the animation phase for the obake.
	 */
	private int star_cnt = 0;
	
	private SurfaceHolder holder;
	private Context context;
	private Handler handler;
	// image resource
	private Bitmap imgFruits;			// background
	private Bitmap imgLogo;				// logo
	private Bitmap imgFree;				// free item
	private Bitmap[] imgTxt = new Bitmap[6];		// text resource
	private Bitmap imgTxtPeldevo;				// text resource
	private Bitmap imgSpeaker;			// speaker icon
	private Bitmap imgSpeakerx;
	private Bitmap imgButton;			// button background
	private Bitmap imgButton2;
	private Bitmap imgObake;			// obake & fish of gyogun
	private Bitmap imgVd;				// virtual display resource
	// other resources
	private int disp_w;
	private int disp_h;
	/**
	 * Built by setSurfaceSize: src covers the whole virtual display, dst is its letterboxed place
	 * on the surface.
	 */
	private Rect src;
	private Rect dst;
	/**
	 * Virtual pixels per surface pixel; touch coordinates are multiplied by it to reach virtual
	 * units.
	 */
	private float mult;
	private boolean set_sound;
	// sound
	private SoundPool soundPool = null;
	/**
	 * Sample id of the single click sound; last_sound_id holds the stream id of the last play, so
	 * that play can be stopped before the next one.
	 */
	private int soundIds;
	private int last_sound_id = 0;
	private ProgressDialog dialog;
	
	/**
	 * Reads the "set_sound" preference; when nothing is stored it defaults to true.
	 */
	public void restoreSetting() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		set_sound = pref.getBoolean("set_sound", true);
	}

    /**
     * Decodes every bitmap once, creates the ARGB virtual display, and builds a SoundPool with two
     * streams before loading the click sample and the sound setting.
     */
    public MainThread (SurfaceHolder surfaceHolder, Context context, Handler handler) {
    	
	    holder = surfaceHolder;
	    this.context = context;
	    this.handler = handler;

    // load images
	    Resources res = context.getResources();
	    imgFruits = BitmapFactory.decodeResource(res, R.drawable.fruits);
	    imgLogo = BitmapFactory.decodeResource(res, R.drawable.logo);
	    imgFree = BitmapFactory.decodeResource(res, R.drawable.free);
	    imgTxt[TXT_GAME] = BitmapFactory.decodeResource(res, R.drawable.tx_game);
	    imgTxt[TXT_HIGHSCORE] = BitmapFactory.decodeResource(res, R.drawable.tx_highscore);
	    imgTxt[TXT_WORLDRANKING] = BitmapFactory.decodeResource(res, R.drawable.tx_worldranking);
	    imgTxt[TXT_SOUND] = BitmapFactory.decodeResource(res, R.drawable.tx_sound);
	    imgTxt[TXT_HOW2PLAY] = BitmapFactory.decodeResource(res, R.drawable.tx_howtoplay);
	    imgTxt[TXT_OTHERAPPLI] = BitmapFactory.decodeResource(res, R.drawable.tx_otherappli);
	    imgTxtPeldevo = BitmapFactory.decodeResource(res, R.drawable.peldevo);
	    imgSpeaker = BitmapFactory.decodeResource(res, R.drawable.speaker);
	    imgSpeakerx = BitmapFactory.decodeResource(res, R.drawable.speaker_x);
	    imgButton = BitmapFactory.decodeResource(res, R.drawable.button);
	    imgButton2 = BitmapFactory.decodeResource(res, R.drawable.button2);
	    imgObake = BitmapFactory.decodeResource(res, R.drawable.obake);
    // create virtual display
	    imgVd = Bitmap.createBitmap(VD_W, VD_H, Bitmap.Config.ARGB_8888);
    // prepare sound
	    soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
	    soundIds = soundPool.load(context, R.raw.meka_ge_tokei_r01, 1);
	    restoreSetting();
	}
	
    /**
     * Also clears the display-ready flag, so drawing waits until setDisplayReady(true) is called
     * again.
     */
    public void setRunning(boolean run) {
    // run thread
	    flag_running = run;
	    setDisplayReady(false);
	}

	/**
	 * Starts the menu: it requests a new fish wave and obake, and sets rensa_cnt to 50, which
	 * makes vd2ObakeGyogun spawn exactly 29 fish at full opacity.
	 */
	public void setReady() {
		last_sound_id = 0;
		flag_gyogun_go = true;
		flag_obake_go = true;
		rensa_cnt = 50;
		setState(STATE_READY);
	}

	/**
	 * Restarts the splash fade from frame 0.
	 */
	public void setStart() {
		ready2start_cnt = 0;
		setState(STATE_START);
	}
	
	public void setDisplayReady(boolean flag) {
	// display driving flag
	    flag_display_ready = flag;
	}
	
	public boolean isReady() {
		return (STATE_READY == current_state) ? true : false;
	}
	
	/**
	 * Changes state under the holder lock and posts a Bundle with "admmsg" true and "adm" set to
	 * View.VISIBLE in READY or View.INVISIBLE in START, for the handler's thread to act on. Calls
	 * from doDraw already hold this monitor and simply re-enter it.
	 */
	private void setState(int state_num) {
        synchronized (holder) {
        	int adm = View.VISIBLE;
        	current_state = state_num;
        	
        // Request display of ad
        	switch (current_state){
        	case STATE_READY:
    			adm = View.VISIBLE;
        		break;
        	case STATE_START:
        		adm = View.INVISIBLE;
        		break;
        	}
        	Message msg = handler.obtainMessage();
        	Bundle bundle = new Bundle();
        	bundle.putBoolean("admmsg", true);
        	bundle.putInt("adm", adm);
        	msg.setData(bundle);
        	handler.sendMessage(msg);
        }
	}
	
	/**
	 * Letterboxes the virtual display. mult takes the larger ratio so the whole display fits.
	 * Example 720x1280: mult_w=0.4667 and mult_h=0.45, so mult=0.4667, dst is 720x1234 at (0,23),
	 * leaving 23-pixel bands above and below.
	 */
	public void setSurfaceSize(int width, int height) {
        synchronized (holder) {
            disp_w = width;
            disp_h = height;
		    float mult_w, mult_h;
        // calculate multiple of X and Y
		    mult_w = (float)VD_W / (float)disp_w;
		    mult_h = (float)VD_H / (float)disp_h;
		    if(mult_w < mult_h) mult = mult_h;
		    else mult = mult_w;
        // destination rectangle
		    int dst_w = (int)(VD_W / mult);
		    int dst_h = (int)(VD_H / mult);
		    int dst_x1 = (int)((float)disp_w / 2 - (float)dst_w / 2);
		    int dst_y1 = (int)((float)disp_h / 2 - (float)dst_h / 2);
		    int dst_x2 = dst_x1 + dst_w;
		    int dst_y2 = dst_y1 + dst_h;
		    src = new Rect(0, 0, VD_W, VD_H);
		    dst = new Rect(dst_x1, dst_y1, dst_x2, dst_y2);
        }
    }
	
	/**
	 * Sets how many fish a wave may have and their opacity; it starts at 1, and setReady sets it
	 * to 50.
	 */
	private int rensa_cnt = 1;
	
	/**
	 * Called on the UI thread, so all work happens under the holder lock that run() also uses. It
	 * always returns true, which keeps the gesture's later events coming. touch_st persists
	 * between events and returns to 0 only on a READY release.
	 */
	boolean doTouchEvent(MotionEvent event) {
        synchronized (holder) {
            int action = event.getAction();
            int pointerCount = event.getPointerCount();
            int pos_x = 0;
            int pos_y = 0;
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
            	// first touch
                	touch_st = 1;
                	pos_x = (int)event.getX();
                	pos_y = (int)event.getY();
                    break;
                // No coordinates are read here; in READY this code only lands in the branch that
                // clears the highlight.
                case MotionEvent.ACTION_POINTER_UP:
            	// second (or more)
                	touch_st = 4;
                	break;                    
                case MotionEvent.ACTION_UP:
            	// release 
                	touch_st = 5;
                	pos_x = (int)event.getX();
                	pos_y = (int)event.getY();
                	break;
                case MotionEvent.ACTION_MOVE:
            	// moving 
                	pos_x = (int)event.getX(0);
                	pos_y = (int)event.getY(0);
            	// first touch
                	if(pointerCount > 1) touch_st = 3;
                	else touch_st = 2;
                	break;
                default:
            	// nothing to do
            }
        // operation of touch event 
            if(0 != touch_st) {
        		// An editor is opened on every event, but it is committed only when the sound
        		// setting is toggled.
        		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				Editor ed = pref.edit();
            // operation by status 
            	switch(current_state) {
            	case STATE_READY:
            		// Half the button height; each row accepts y within ±th_b of its centre, and
            		// the centres are 57.6 virtual pixels apart starting at 172.8.
            		float th_b = (float)imgButton.getHeight() * 0.5f;
            	// range check of button (on the virtual display)
            		if((2 == touch_st) || (1 == touch_st)) {
            			int old_pos_btn = pos_btn;
            			// Surface to virtual units: subtract the dst origin, then scale by mult.
            			// With the 720x1280 example, a touch at (360,200) gives x=168 and y=82,
            			// which is above every row, so no button.
            			pos_x = (int)((pos_x - dst.left) * mult);
            			pos_y = (int)((pos_y - dst.top) * mult);
            			// Rejects touches outside the button width centred at x=168, whatever the
            			// row.
            			if(Math.abs(pos_x - VD_W / 2) >= imgButton.getWidth() / 2) {
            				pos_btn = -1;
            			} else if((VD_H * 0.3 - th_b) < pos_y && pos_y < (VD_H * 0.3 + th_b)) {
                			pos_btn = TXT_GAME;
                		} else if((VD_H * 0.4 - th_b) < pos_y && pos_y < (VD_H * 0.4 + th_b)) {
                			pos_btn = TXT_HIGHSCORE;
                		} else if((VD_H * 0.5 - th_b) < pos_y && pos_y < (VD_H * 0.5 + th_b)) {
                			pos_btn = TXT_WORLDRANKING;
                		} else if((VD_H * 0.6 - th_b) < pos_y && pos_y < (VD_H * 0.6 + th_b)) {
                			pos_btn = TXT_SOUND;
                		} else if((VD_H * 0.7 - th_b) < pos_y && pos_y < (VD_H * 0.7 + th_b)) {
                			pos_btn = TXT_HOW2PLAY;
                		} else if((VD_H * 0.8 - th_b) < pos_y && pos_y < (VD_H * 0.8 + th_b)) {
                			pos_btn = TXT_OTHERAPPLI;
                		} else pos_btn = -1;
            			// Flags a change only when a real button becomes highlighted, so sliding
            			// within one button clicks once.
            			if(-1 != pos_btn && old_pos_btn != pos_btn) {
            				flag_menu_change = true;
            			}
            			
            		} else if(5 == touch_st) {
            			touch_st = 0;
            		// button pushed 
                		switch(pos_btn) {
                		case TXT_GAME:
                			// Opens the game screen.
                			Intent intent = new Intent(context, Game.class);
                			context.startActivity(intent);
                			break;
                		case TXT_HIGHSCORE:
                			// The high score and ranking screens are requested through the handler
                			// using the "go_highscore" and "go_ranking" keys.
                			Message msg = handler.obtainMessage();
                			Bundle bundle = new Bundle();
                			bundle.putBoolean("go_highscore", true);
                			msg.setData(bundle);
                			handler.sendMessage(msg);
		    				break;
                		case TXT_WORLDRANKING:
                			msg = handler.obtainMessage();
                			bundle = new Bundle();
                			bundle.putBoolean("go_ranking", true);
                			msg.setData(bundle);
                			handler.sendMessage(msg);
		    				break;
                		case TXT_SOUND:
                			// Toggles the sound flag and commits it right away so the setting
                			// survives a restart.
                			set_sound = !set_sound;
                			ed.putBoolean("set_sound", set_sound);
            		    	ed.commit();
            		    	break;
                		case TXT_HOW2PLAY:
                			intent = new Intent(context, Help.class);
                			context.startActivity(intent);
		    				break;
                		case TXT_OTHERAPPLI:
							// Opens a market search URI with ACTION_VIEW; if no activity handles
							// it, the exception is caught and the menu carries on.
							Intent intentToMarket = new Intent().setAction(
				    				Intent.ACTION_VIEW);
				    		intentToMarket.setData(
				    				Uri.parse("market://search?q=pub:samplepub"));
							try {
								context.startActivity(intentToMarket);
							} catch (ActivityNotFoundException e) {
							}
		    				break;
                		}
                		// Pressing a button also triggers a click, and the highlight is removed.
                		if(-1 != pos_btn) flag_menu_change = true;
                		pos_btn = -1;
            		} else {
            			// Multi-pointer moves and secondary pointer-ups drop the highlight without
            			// acting.
            			pos_btn = -1;
            		}
            		break;
            	}
            }
        }
        return(true);
	}
	
	// display on the screen
	private void doDraw(Canvas canvas) {
		// Draws onto the surface canvas; the caller holds the holder lock and has checked
		// flag_display_ready.
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(24);
		paint.setColor(Color.argb(255, 255, 255, 255));
    // initialize screen
    	canvas.drawColor(Color.argb(0xff, 0x00, 0x00, 0x20)); // background color of surfaceview
    	paint.setStyle(Style.FILL);
	/*
	 * Draw field of fruit miracle
	 */
    	if(STATE_START == current_state) {
    		paint.setColor(Color.argb(0xff, 0xff, 0xff, 0xff));
    		canvas.drawRect(new Rect(0, 0, disp_w, disp_h), paint);
    		// Splash alpha by frame: 0–19 rises as cnt*255/19 (frame 10 gives 134), 20–40 opaque,
    		// 41–60 falls as (60-cnt)*255/19 (frame 50 gives 134), and above 60 it is hidden.
    		// After frame 70 the menu starts.
    		if(ready2start_cnt < 20) {
    			paint.setColor(Color.argb(ready2start_cnt * 255 / (20-1), 255, 255, 255));
    		} else if(ready2start_cnt > 40 && ready2start_cnt < 61) {
    			paint.setColor(Color.argb((60 - ready2start_cnt) * 255 / (20-1), 255, 255, 255));
    		} else if(ready2start_cnt > 60) {
    			paint.setColor(Color.argb(0, 255, 255, 255));
    		} else {
    			paint.setColor(Color.argb(255, 255, 255, 255));
    		}
    		canvas.drawBitmap(imgTxtPeldevo,
    				disp_w/2 - imgTxtPeldevo.getWidth()/2,
    				disp_h/2 - imgTxtPeldevo.getHeight()/2, paint);
    		ready2start_cnt++;
    		if(ready2start_cnt > 70) {
    			ready2start_cnt = 0;
    			setReady();
    		}
    	} else {
    		// READY: fills the dst area, then draws the scaled virtual display using the fade-in
    		// alpha held in the Paint colour.
    		paint.setColor(Color.argb(255, 255, 238, 255));
    		canvas.drawRect(dst, paint);					// outside of surfaceview
    		paint.setColor(Color.argb(ready2start_cnt, 255, 255, 255));
    		canvas.drawBitmap(imgVd, src, dst, paint);		// Virtual display
    		// While the progress dialog is up, posts "check_ranking" to the handler every frame,
    		// about 20 times per second.
    		if(flag_progress) {
            	Message msg = handler.obtainMessage();
            	Bundle bundle = new Bundle();
            	bundle.putBoolean("check_ranking", true);
            	msg.setData(bundle);
            	handler.sendMessage(msg);
    		}
    		ready2start_cnt += 16;
    		if(ready2start_cnt>255) ready2start_cnt = 255;
    		// cursor
    		if(flash_cnt >= 16) flash_add = -1;
    		if(flash_cnt <= 0) flash_add = 2;
    		flash_cnt += flash_add;
    		// 24 frames of about 50 ms each make one obake phase last roughly 1.2 s.
    		star_cnt++;
    		if(star_cnt >= STAR_CNT_NUM) star_cnt = 0;
    	}
	}
	
	/**
	 * Shows a spinner dialog that cannot be cancelled and sets flag_progress, which makes doDraw
	 * start posting "check_ranking". It builds the dialog from context and shows it straight away.
	 */
	public void enProgress() {
        dialog = new ProgressDialog(context);
        dialog.setIcon(R.drawable.icon1m);
        dialog.setTitle(context.getString(R.string.dialog_getranking));
        dialog.setMessage(context.getString(R.string.dialog_wait));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        flag_progress = true;
	}
	
	/**
	 * Dismisses only when flag_progress is set, so a call without a prior enProgress, or a second
	 * call, does nothing.
	 */
	public void disProgress() {
		if(flag_progress) {
			dialog.dismiss();
			flag_progress = false;
		}
	}
	
	// draw on the virtual display (bitmap: imgVd)
	private void vd2bmp() {
		if(STATE_START == current_state) {
			vd2bmpPeldevo();
		} else {
			vd2bmpReady();
		}
	}

	private void vd2bmpPeldevo() {
	// create canvas from bitmap (virtual display)
		Canvas canvas = new Canvas(imgVd);
		Paint paint = new Paint();
		paint.setAntiAlias(true);		// アンチエイリアスを有効
		paint.setColor(Color.argb(255, 255, 255, 255));
		paint.setStyle(Style.FILL);
		// A white fill, then the splash image centred in virtual units.
		canvas.drawRect(new RectF(0f, 0f, (float)VD_W, (float)VD_H), paint);
		canvas.drawBitmap(imgTxtPeldevo,
				(int)(VD_W*0.5)-imgTxtPeldevo.getWidth()/2,
				(int)(VD_H*0.5)-imgTxtPeldevo.getHeight()/2, paint);
	}
	
	private void vd2bmpReady() {
	// create canvas from bitmap (virtual display)
		Canvas canvas = new Canvas(imgVd);
    	// Order sets stacking: each later layer covers the earlier ones, so the obake ends up on
    	// top.
    	vd2bmpReadyBack(canvas);										// Draw background
    	vd2bmpReadyBack2(canvas, imgLogo, 0.12f);						// Draw logo
    	vd2bmpReadyBack2(canvas, imgFree, 0.2f);						// Draw "free"
    	vd2bmpReadyButton(canvas);										// Draw button and text
    	vd2ObakeGyogun(canvas);											// Gyogun
    	vd2bmpObake(canvas);											// Obake
	}
	
	/**
     * Draw background
     *
     */
	private void vd2bmpReadyBack(Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);		// アンチエイリアス
		paint.setStyle(Style.FILL);
    	paint.setColor(Color.argb(255, 255, 238, 255));
    	canvas.drawRect(new RectF(0f, 0f, (float)VD_W, (float)VD_H), paint);
	// Draw background fruits
		paint.setColor(Color.argb(255, 255, 255, 255));
    	int sx1, sy1, sx2, sy2;
    	int dx1, dy1, dx2, dy2;
    	int bw  = imgFruits.getWidth();
    	int bh = imgFruits.getHeight();
	// center to center
    	dx1 = (int)((float)(VD_W / 2) - ((float)(VD_W * 2) * 3 / 5));
    	dy1 = 0;
    	dx2 = dx1 + (VD_W * 2);
    	dy2 = dy1 + (int)(bh * VD_W / bw * 2.0f);
    	sx1 = 0;
    	sy1 = 0;
    	sx2 = sx1 + bw;
    	sy2 = sy1 + bh;
    	Rect src = new Rect(sx1, sy1, sx2, sy2);
    	Rect dst = new Rect(dx1, dy1, dx2, dy2);
    	canvas.drawBitmap(imgFruits, src, dst, paint);
	}
	
	/**
     * Draw back item & button 
     *
     */
    private void vd2bmpReadyButton(Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);		// アンチエイリアスを有効
    	int sx1, sy1, sx2, sy2;			// source rectangle of image
    	int dx1, dy1, dx2, dy2;			// display rectangle
    	Rect src, dst;
    	int i;
    	int bw; 	  					// width 
    	int bh; 	  					// height
    	// Each of the six rows draws the button at its natural size centred at x=168, then the
    	// speaker icon on the sound row, then the label. The Paint is reset to opaque white every
    	// pass so flashing affects only the highlighted label.
    	for(i=0; i<6; i++) {
    	// size of button
	    	bw  = imgButton.getWidth();
	    	bh = imgButton.getHeight();
	    // center to center
	    	dx1 = VD_W / 2 - bw / 2;
	    	dy1 = (int)((float)VD_H * (0.3f + 0.1f * i) - bh / 2);
	    	dx2 = dx1 + bw;
	    	dy2 = dy1 + bh;
	    	sx1 = 0;
	    	sy1 = 0;
	    	sx2 = sx1 + bw;
	    	sy2 = sy1 + bh;
	    	src = new Rect(sx1, sy1, sx2, sy2);
	    	dst = new Rect(dx1, dy1, dx2, dy2);
	    	paint.setColor(Color.argb(255, 255, 255, 255));
	    	if(pos_btn == i) {
	    		canvas.drawBitmap(imgButton2, src, dst, paint);
	    	} else {
	    		canvas.drawBitmap(imgButton, src, dst, paint);
	    	}
	    // draw speaker icon
	    	if(TXT_SOUND == i) {
		    	// Places the speaker icon so its left edge is 1.5 icon widths in from the button's
		    	// right edge, vertically centred on the row; the crossed icon shows when sound is
		    	// off.
		    	dx1 = (int)((float)dx2 - (float)imgSpeaker.getWidth() * 1.5f);
		    	dy1 = (int)((float)VD_H * (0.3f + 0.1f * i) - imgSpeaker.getHeight() / 2);
		    	if(set_sound) {
		    		canvas.drawBitmap(imgSpeaker, dx1, dy1, paint);
		    	} else {
		    		canvas.drawBitmap(imgSpeakerx, dx1, dy1, paint);
		    	}
	    	}
	    // draw back
	    	bw  = imgTxt[i].getWidth();
	    	bh  = imgTxt[i].getHeight();
	    // center to center
	    	dx1 = VD_W / 2 - bw / 2;
	    	dy1 = (int)((float)VD_H * (0.3f + 0.1f * i) - bh / 2);
	    	dx2 = dx1 + bw;
	    	dy2 = dy1 + bh;
	    	sx1 = 0;
	    	sy1 = 0;
	    	sx2 = sx1 + bw;
	    	sy2 = sy1 + bh;
	    	src = new Rect(sx1, sy1, sx2, sy2);
	    	dst = new Rect(dx1, dy1, dx2, dy2);
	    	if(pos_btn == i) {
	    		int c = (flash_cnt + 4) * 255 / 20;
	    		paint.setColor(Color.argb(c, 255, 255, 255));
	    	}
	    	canvas.drawBitmap(imgTxt[i], src, dst, paint);
    	}
    }
	
	/**
     * Draw back image 2
     *
     */
	private void vd2bmpReadyBack2(Canvas canvas, Bitmap img_b, float py) {
	// set properties for drawing
		Paint paint = new Paint();
		paint.setAntiAlias(true);		// Enable anti aliasing.
		paint.setColor(Color.argb(255, 255, 255, 255));
    	int sx1, sy1, sx2, sy2;
    	int dx1, dy1, dx2, dy2;
    	int bw = img_b.getWidth();
    	int bh = img_b.getHeight();
	// calculate multiple of X and Y
	    float mult_w = (float)bw / (float)VD_W;
	    float mult_h = (float)bh / (float)VD_H;
	    float mult;
	    if(mult_w < mult_h) mult = mult_h;
	    else mult = mult_w;
	// destination rectangle
	    int dst_x = (int)((float)bw / mult);
	    int dst_y = (int)((float)bh / mult);
	    dx1 = (int)((float)(VD_W / 2) - (float)dst_x / 2);
    	dy1 = (int)((float)VD_H * py - (float)dst_y / 2);
    	dx2 = dx1 + dst_x;
    	dy2 = dy1 + dst_y;
    	sx1 = 0;
    	sy1 = 0;
    	sx2 = sx1 + bw;
    	sy2 = sy1 + bh;
    	Rect src = new Rect(sx1, sy1, sx2, sy2);
    	Rect dst = new Rect(dx1, dy1, dx2, dy2);
    // display 
    	canvas.drawBitmap(img_b, src, dst, paint);
	}
	

    private void vd2bmpObake(Canvas canvas) {
    	
		Paint paint = new Paint();
		paint.setAntiAlias(true);
	// source rectangle of Obake image
    	int sx1 = 0;
    	int sy1 = 0;
    	int sx2 = UNITSIZE;
    	int sy2 = UNITSIZE;
    	Rect src = new Rect(sx1, sy1, sx2, sy2);
    	Rect dst; 
    	int dx1, dy1, dx2, dy2;
    	int ox = 0, oy = 0;
    	float r = (float)1.0;
    	// Phase 1 grows the scale from 0 to ob_base_r while circling an ellipse around (224,
    	// ob_base_y). Phase 2 keeps full scale and shifts left up to 23*336/72=107 pixels. Phase 3
    	// circles around x=112 and shrinks back, continuing the leftward drift.
    	switch(ob_cnt) {
    	case 0:
    		break;
    	case 1:
    	// 0 -> 1
    		r = ob_base_r * (float)star_cnt / (float)STAR_CNT_NUM;
    		ox = (int)(224 + ob_base_dx * Math.cos(-6.28 * star_cnt / STAR_CNT_NUM));
    		oy = (int)(ob_base_y + ob_base_dy * Math.sin(6.28 * star_cnt / STAR_CNT_NUM));
    		break;
    	case 2:
    	// 1 -> 2
    		r = ob_base_r;
    		ox = (int)(224 + ob_base_dx * Math.cos(-6.28 * star_cnt / STAR_CNT_NUM) - (star_cnt * VD_W / (STAR_CNT_NUM*3)));
    		oy = (int)(ob_base_y + ob_base_dy * Math.sin(6.28 * star_cnt / STAR_CNT_NUM));
    		break;
    	case 3:
    	// 2 -> 3
	    	r = ob_base_r * (float)(STAR_CNT_NUM-star_cnt) / (float)STAR_CNT_NUM;
    		ox = (int)(112 + ob_base_dx * Math.cos(-6.28 * star_cnt / STAR_CNT_NUM));
    		oy = (int)(ob_base_y + ob_base_dy * Math.sin(6.28 * star_cnt / STAR_CNT_NUM));
    		break;
    	// After phase 3 the counter reads 4, and this resets it to 0 on the next frame.
    	default:
    		ob_cnt = 0;
    		break;
    	}
    	if(0 != ob_cnt) {
    		// With ob_base_r in [2,5), the sprite is up to 96–240 virtual pixels across, drawn at
    		// alpha 192.
    		int w = (int)((float)UNITSIZE * r);
    		int h = (int)((float)UNITSIZE * r);
	    	dx1 = ox - w / 2;
	    	dy1 = oy - h / 2;
	    	dx2 = dx1 + w;
	    	dy2 = dy1 + h;
	    	dst = new Rect(dx1, dy1, dx2, dy2);
	    	paint.setColor(Color.argb(192, 255, 255, 255));
	    	canvas.drawBitmap(imgObake, src, dst, paint);
    	}
		if(0 == ob_cnt) {
			flag_obake_go = true;
		}
		if(true == flag_obake_go  || 0 != ob_cnt) {
			// Phases advance only on the last frame of a star_cnt cycle. Starting from 0 the obake
			// therefore stays hidden for one full cycle, and then ob_base values are drawn: dx in
			// [-168,168), y in [144,432), dy in [-288,288).
			if(star_cnt >= STAR_CNT_NUM-1) {
				flag_obake_go = false;
				switch(ob_cnt) {
				case 0:
					ob_base_r = (float)(Math.random() * 3.0 + 2.0);
					ob_base_dx = (int)(Math.random() * (float)VD_W - (float)VD_W / 2);
					ob_base_y = (int)(Math.random() * (float)VD_H / 2 + 144);
					ob_base_dy = (int)(Math.random() * (float)VD_H - (float)VD_H / 2);
					break;
				case 1:
					break;
				default:
					break;
				}
				ob_cnt++;
			}
		}
    }

	/**
	 * Draw gyogun
	 *
	 */
    private void vd2ObakeGyogun(Canvas canvas) {
    	
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// Fish are fully opaque when rensa_cnt exceeds 20; otherwise they are drawn at alpha 192.
		if(rensa_cnt > 20) {
			paint.setColor(Color.argb(255, 255, 255, 255));
		} else {
			paint.setColor(Color.argb(192, 255, 255, 255));
		}
		
	// source rectangle of Obake image
    	int sx1 = 0;
    	int sy1 = 0;
    	int sx2 = UNITSIZE;
    	int sy2 = UNITSIZE;
    	Rect src = new Rect(sx1, sy1, sx2, sy2);
    	Rect dst;
    	int dx1, dy1, dx2, dy2;
		int ox, oy;
		int r, w;
		int num;
		if(true == flag_gyogun_go) {
			// Wave size: below 30, random 0..rensa_cnt-1; below 50, random 0..29; otherwise 29.
			// The maximum of 29 leaves row 29 free for the end marker.
			if(rensa_cnt < 30) {
				num = (int)(Math.random() * (double)rensa_cnt);
			} else if(rensa_cnt < 50) {
				num = (int)(Math.random() * (double)30);
			} else {
				num = 29;
			}
			int i;
			for(i=0; i<num; i++) {
				// Each fish starts at x=470, right of the 336-wide display. y is in [72,456),
				// speed 10–29 pixels per frame, and size 5–29 tenths of UNITSIZE, which gives
				// 24–139 pixels.
				vo[i][0] = 470;
				vo[i][1] = (int)(Math.random() * (double)(NUMY/2) * UNITSIZE + Y_OFS - UNITSIZE/2);
				vo[i][2] = (int)(Math.random() * (double)20 + 10);
				vo[i][3] = (int)(Math.random() * (double)25 + 5);
			}
			// end marker of the list
			vo[i][2] = -1;
			flag_gyogun_go = false;
		}
		int k = 0;
		int scnt = 0;
		// Moves each live fish left by its speed and marks it 0 once its right edge passes x=0.
		// The -1 marker stops the scan early.
		while((k<30) && (vo[k][2] != -1)) {
			if(vo[k][2] != 0) {
				ox = vo[k][0] - vo[k][2];		// x position
		    	oy = vo[k][1];					// y position
		    	r = vo[k][3];					// size
		    	w = r * UNITSIZE / 10;
		    	vo[k][0] = ox;
		    	if(ox + w < 0) {
		    	// obake is gone
		    		vo[k][2] = 0;
		    	} else {
			    	dx1 = ox;
			    	dy1 = oy;
			    	dx2 = ox + w;
			    	dy2 = oy + w;
			    	dst = new Rect(dx1, dy1, dx2, dy2);
		    		canvas.drawBitmap(imgObake, src, dst, paint);
			    	scnt++;
		    	}
			}
			k++;
		}
		// When no fish was drawn, the list is cut to empty so later frames skip the scan until the
		// next wave.
		if(0 == scnt) vo[0][2] = -1;
    }

	/**
	 * Plays at most one click per flagged change, only with sound on and in READY. The previous
	 * stream is stopped first so clicks do not pile up. Volume is 0.5 per channel, priority 1, no
	 * loop, normal rate.
	 */
	private void playSound() {
		if(set_sound && current_state == STATE_READY && flag_menu_change) {
			flag_menu_change = false;
			stopSoundPool(last_sound_id);
		    last_sound_id = soundPool.play(soundIds, (float)0.5, (float)0.5, 1, 0, (float)1.0);
		}
	}

	public void onCompletion(MediaPlayer mp) {
	}

	private void stopSound() {
	}
    
	private void stopSoundPool(int last_sound_id){
        soundPool.stop(last_sound_id);
	}
	
	private long lastTime = 0;
	private long sleep = 0;
	
    // 描画処理
    @Override
    public void run() {
        // Each cycle paints the virtual display, then locks, draws and posts the canvas. Any
        // drawing exception is swallowed, and a locked canvas is still posted in finally.
        long start;
        
        while (flag_running) {
            Canvas canvas = null;
            start = System.currentTimeMillis();
			vd2bmp();
			try {
                canvas = holder.lockCanvas(null);			// Lock canvas
                synchronized (holder) {
                    if( flag_display_ready ) {
                    // display ready completion of screen
					 	doDraw(canvas);
                    }
                }
            }  catch(final Exception e) {
                // Ignore any exception
			} finally {
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            stopSound();
            playSound();
            // time adjust
            long tim = System.currentTimeMillis();
            // Sleeps for whatever remains of 50 ms. If the frame ran longer, the negative value
            // makes Thread.sleep throw, the exception is caught, and the next frame starts at
            // once. The sleep is skipped if the clock has not moved past lastTime.
            if (lastTime < tim) {
            	sleep = CYCLE_TIME - (tim - start);
            	lastTime = tim;
            	try {
            		Thread.sleep(sleep);
            	} catch (Exception e) {
            		//Ignore any exceptions
            	}
            }
        }
        // Frees the sound resources once the loop ends; a Java Thread cannot be started again, so
        // a new MainThread is needed to resume.
        soundPool.release();
    }
	
}
