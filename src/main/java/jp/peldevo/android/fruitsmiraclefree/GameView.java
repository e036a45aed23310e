/*
 * Game surface that owns a GameThread, creating and starting it when the surface appears and
 * joining it when the surface is destroyed. The thread talks back through a Handler whose message
 * bundle carries flags: "admmsg" sets the ad's visibility, "gsmsg" shows or hides the three menu
 * buttons, and "hsmsg" delivers a finished game's result. A result leads to a name dialog; its OK
 * button saves the score through HiscoreAccessor, opens the Hiscore screen when it is a new
 * record, and sends ranking games to RankPlat. setButtonInstance must be called before the surface
 * is created, and setAdView before any ad message arrives.
 */
package jp.peldevo.android.fruitsmiraclefree;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

/**
 * score, level, combo and ranking hold the last finished game's result from the "hsmsg" message
 * until the name dialog's OK button uses them.
 */
@SuppressLint("HandlerLeak")
class GameView extends SurfaceView implements SurfaceHolder.Callback {

	/**スレッド*/
	private GameThread thread;
	/**起動元ビュー*/
	private Context view;
	/**サーフェイスホルダー*/
	private SurfaceHolder holder;
	/**ハイスコアクラス*/
	private HiscoreAccessor ha;
	/**得点*/
	private int score;
	/**レベル*/
	private int level;
	/**コンボ*/
	private int combo;
	/**ランキングフラグ*/
	private boolean ranking;
	/**ボタン*/
	private Button bt0,bt1,bt2;
	/**広告*/
	private AdView av;

	/*
	 * ハイスコア名用
	 * 使用文字制限
	 */
	InputFilter[] filters = new InputFilter[]{
		new MyFilter()
	};


	/**
	 * The thread does not exist until surfaceCreated runs, so startGame and isExit must not be
	 * called before then.
	 */
	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.view = context;

		this.ha = new HiscoreAccessor(view);

		holder = getHolder();
		holder.addCallback(this);
		setFocusable(true);
	}

	/**
	 * A fresh thread is made on every surface creation. The Handler is created here on the UI
	 * thread, so handleMessage can touch views safely.
	 */
	private void initThread()
	{
		thread = new GameThread(holder, view, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// "adm" is applied directly as a View visibility value, and a new ad request is
				// made on every ad message.
				if( av != null ) {
					if (msg.getData().getBoolean("admmsg")) {
						av.setVisibility(msg.getData().getInt("adm"));
						//とりあえずリクエスト実行
						av.loadAd(new AdRequest());
					}
				}
				if(msg.getData().getBoolean("gsmsg") ) {
					// A "gamesel" of 0 shows the buttons; any other value hides them.
					boolean ok = (msg.getData().getInt("gamesel") == 0);
					setButtonVisible(ok);
				}
				if( msg.getData().getBoolean("hsmsg") ) {
					ranking = msg.getData().getBoolean("flag_ranking");
					score = msg.getData().getInt("game_score");
					level = msg.getData().getInt("disp_level");
					combo = msg.getData().getInt("game_combo");

					// Ranking games always prompt for a name; endless games prompt only when
					// HiscoreAccessor says the score qualifies.
					if( ranking  || ha.isCheckHighScore( ranking , score ) ) {
						registHighScore();
					}
				}
			}
		});
	}

	/**
	 * ボタンセット
	 *
	 */
	private void setButtonVisible( boolean inVisible ) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(view);
		
		// bt0, the continue button, is shown only when the set_continue preference is on; bt1 and
		// bt2 follow the flag alone.
		int visible = View.INVISIBLE;
		if(inVisible) {
			visible = View.VISIBLE;
		}

		if(pref.getBoolean("set_continue" ,false)) {
			bt0.setVisibility(visible);
		}
		else {
			bt0.setVisibility(View.INVISIBLE);
		}
		bt1.setVisibility(visible);
		bt2.setVisibility(visible);
	}

	/**
	 * ハイスコア登録への促し
	 *
	 */
	private void  registHighScore() {
		String title ,msg;

		if( ranking ) {
			//ランキング
			title = view.getString(R.string.dialog_regist_ranking);
			msg = view.getString(R.string.dialog_ranking_msg);
		}
		else {
			//ハイスコア
			title = view.getString(R.string.dialog_regist_highscore);
			msg = view.getString(R.string.dialog_highscore_msg);
		}

		// Math.random()*8 lies in [0,8), and the cast gives an index from 0 to 7. For example,
		// 0.93*8 = 7.44 gives msg2[7].
		String[] msg2 = new String[8];
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(view);
		// The last name entered is prefilled, or empty on first use.
		String user_name = pref.getString("userName", "");

		msg2[0] = view.getString(R.string.dialog_ranking_msg1);
		msg2[1] = view.getString(R.string.dialog_ranking_msg2);
		msg2[2] = view.getString(R.string.dialog_ranking_msg3);
		msg2[3] = view.getString(R.string.dialog_ranking_msg4);
		msg2[4] = view.getString(R.string.dialog_ranking_msg5);
		msg2[5] = view.getString(R.string.dialog_ranking_msg6);
		msg2[6] = view.getString(R.string.dialog_ranking_msg7);
		msg2[7] = view.getString(R.string.dialog_ranking_msg8);
		
		final EditText et = new EditText(view);
		et.setText(user_name);
		et.setFilters(filters);

		AlertDialog.Builder ad = new AlertDialog.Builder(view);
		ad.setIcon(R.drawable.icon1m);
		ad.setTitle(title);
		ad.setMessage(msg + "\n" + msg2[ ((int)(Math.random()*8))] );
		ad.setView(et);
		// Only OK records anything. The name is saved as the next default before the score is
		// stored, and dismissing the dialog any other way discards the result.
		ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String name = et.getText().toString();

				//名前は保存
				SharedPreferences pref =
						PreferenceManager.getDefaultSharedPreferences(view);
				SharedPreferences.Editor ed = pref.edit();

				ed.putString("userName",name);
				ed.commit();
				setHighScore( name );
			}
        });

		ad.show();
	}

	/**
	 * ハイスコアを設定
	 *
	 * @param name
	 *            名前<br>
	 */
	private void setHighScore(String name) {

		// An empty name is replaced by "YOU" for both the local table and the ranking submission.
		if(name.length() == 0) {
			name = "YOU";
		}
		// 0 means no new record. Any other value is passed to Hiscore as the string "num".
		int new_record = ha.setHighScore(ranking,score,level,combo,name);

		if( new_record != 0) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(view);
			boolean sound = pref.getBoolean("set_sound" ,true);

			//新記録チェック
			Intent intent = new Intent(view,Hiscore.class);
			if(ranking) {
				intent.putExtra("ranking", "ranking");
			}
			else {
				intent.putExtra("ranking", "endless");
			}
			//新記録No
			intent.putExtra("num", ""+new_record);
			intent.putExtra("sound", sound);
			//ハイスコア画面へ
			view.startActivity(intent);
		}
		// Ranking games submit twice, once with the score and once with the combo. This happens
		// whether or not a local record was set.
		if( ranking ) {
			//ランキングへ送信
			RankPlat.setRank(view, name, "1", "1", ""+score ,"");
			RankPlat.setRank(view, name, "2", "1", ""+combo ,"");
		}
	}

	/**
	 * Must run before surfaceCreated, which calls setButtonVisible(true) on these buttons.
	 */
	public void setButtonInstance(Button button0,Button button1,Button button2) {
		bt0 = button0;
		bt1 = button1;
		bt2 = button2;
	}

	public void startGame(EnumGameMode gameMode) {
		thread.startGame(gameMode);
	}

	public boolean isExit() {
		return thread.isExit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Errors from the thread's touch handling are swallowed, and returning true keeps the rest
		// of the gesture coming to this view.
		try {
			thread.doTouchEvent( event );
		} catch (Exception e) {
		}
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {

		try {
			// Losing focus always pauses the game. Regaining focus resumes it only when
			// checkLastStateRunning is false and checkPause is true.
			if(thread != null) {
				if (!hasWindowFocus) {
					thread.pause();
				} else {
					if (!thread.checkLastStateRunning() &&thread.checkPause()) {
						thread.unpause();
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public void setAdView(AdView adView) {
		this.av = adView;
	}

	/**
	 * Settings are restored and the running flag is set before start, so the thread's loop sees
	 * them from its first pass. Starting an already started thread throws
	 * IllegalThreadStateException, which is ignored here.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		initThread();
		thread.restoreSetting();
		thread.setRunning(true);
		try {
			thread.start();
		} catch (IllegalThreadStateException e) {
			// スレッドの多重起動関連
		}
		thread.setInit();
		setButtonVisible(true);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Before the first surfaceCreated the thread is null and the size is dropped.
		if(thread!=null) {
			thread.setSurfaceSize( width,height );
			thread.setDisplayReady( true );
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if(thread!=null) {
			// The running flag is cleared first, then join is retried after every interrupt, so
			// this returns only after the thread's run has ended.
			thread.setRunning(false);
			boolean retry = true;
			while (retry) {
				try {
					thread.join();
					retry = false;
				} catch (InterruptedException e) {
				}
			}
		}
	}

	class MyFilter implements InputFilter {
		/**
		 * CharSequence source 入力された文字(列)
		 * int start 入力文字列のstart
		 * int end 入力文字列のend
		 * Spanned dest 入力フィールドにある入力済みの文字列
		 * int dstart 入力済み文字列のstart
		 * int dend 入力済み文字列のend
		 */
		public CharSequence filter(CharSequence source,int start,int end,Spanned dest,int dstart,int dend){
			// Input made only of newlines, such as an Enter press, is dropped, which keeps the
			// name on one line. Mixed input such as "ab\n" is kept whole.
			if(source.toString().matches("^[\n]+$")) {
				return "";
			}
			return source;
		}
	}
}
