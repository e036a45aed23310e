/*
 * Runs a screen on a SurfaceView where the surface callbacks create, size and stop a MainThread
 * that draws and takes touches. A Handler on the UI thread acts on messages from that thread: it
 * shows the ad and reloads it, opens the high-score screen, starts a ranking fetch or shows the
 * fetched ranking in a dialog. The volatile ranking field links the fetch thread to the handler,
 * and it stays null until a fetch ends.
 */
package jp.peldevo.android.fruitsmiraclefree;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.IOException;

@SuppressLint("HandlerLeak")
class MainView extends SurfaceView implements SurfaceHolder.Callback {

	/**スレッド*/
	private MainThread thread;
	/**起動元ビュー*/
	private Context view;
	/**サーフェイスホルダー*/
	private SurfaceHolder holder;
	/**広告*/
	private AdView av;
	/**ロゴ表示(最初のサーフェイスだけ)*/
	private boolean logo = true;
	/**ランキング(取得が終わるまでnull)*/
	private volatile String ranking;

	/**
	 * Each Bundle flag is checked on its own, so one message can trigger several of these actions.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if( av != null ) {
				if (msg.getData().getBoolean("admmsg")) {
					av.setVisibility(msg.getData().getInt("adm"));
					//とりあえずリクエスト実行
					av.loadAd(new AdRequest());
				}
			}
			if( msg.getData().getBoolean("go_highscore") ) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(view);
				Intent intent = new Intent(view, Hiscore.class);
				intent.putExtra("ranking", "endless");
				intent.putExtra("num", "0");
				intent.putExtra("sound", pref.getBoolean("set_sound", true));
				view.startActivity(intent);
			}
			if( msg.getData().getBoolean("go_ranking") ) {
				thread.enProgress();
				getRanking();
			}
			// While a fetch is still running, ranking is null and this message does nothing.
			if( msg.getData().getBoolean("check_ranking") && ranking != null ) {
				thread.disProgress();
				AlertDialog.Builder ad = new AlertDialog.Builder(view);
				ad.setIcon(R.drawable.icon1m);
				ad.setTitle(view.getString(R.string.dialog_getranking));
				ad.setMessage(ranking);
				ad.setPositiveButton("OK", null);
				ad.show();
				// Cleared so that a repeated check_ranking message does not show the same text
				// again before a new fetch.
				ranking = null;
			}
		}
	};

	public MainView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.view = context;

		holder = getHolder();
		holder.addCallback(this);
		setFocusable(true);
	}

	/**
	 * ランキング取得(スコアとコンボ)
	 *
	 */
	private void getRanking() {
		// Cleared before the fetch starts, so the handler cannot show an older result while this
		// one runs.
		ranking = null;
		new Thread() {
			@Override
			public void run() {
				String txt;
				try {
					// Makes two blocking requests, kind "1" and kind "2"; if either throws
					// IOException, the whole text becomes the no-server message.
					txt = view.getString(R.string.rank_score) + "\n" + RankPlat.getRank(view, "1")
							+ "\n" + view.getString(R.string.hs_combo) + "\n" + RankPlat.getRank(view, "2");
				} catch (IOException e) {
					txt = view.getString(R.string.dialog_noserver);
				}
				// Set only once the text is complete, so the handler never sees a partial result.
				ranking = txt;
			}
		}.start();
	}

	public void setAdView(AdView adView) {
		this.av = adView;
	}

	public boolean checkOkExit() {
		return thread != null && thread.isReady();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any exception is swallowed, including the one from a null thread before the first
		// surface exists, and the touch still counts as handled.
		try {
			thread.doTouchEvent( event );
		} catch (Exception e) {
		}
		return true;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// A new thread is built for each surface because the previous one was stopped and joined
		// in surfaceDestroyed, and a Java Thread cannot be started twice.
		thread = new MainThread(holder, view, handler);
		// setStart runs only for the first surface, because logo becomes false after that.
		if( logo ) {
			thread.setStart();
			logo = false;
		}
		thread.setRunning(true);
		thread.start();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if(thread!=null) {
			thread.setSurfaceSize( width,height );
			thread.setDisplayReady( true );
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if(thread!=null) {
			thread.setRunning(false);
			boolean retry = true;
			// join is retried until it succeeds, so this callback returns only after the drawing
			// thread has stopped; an interrupt does not end the wait.
			while (retry) {
				try {
					thread.join();
					retry = false;
				} catch (InterruptedException e) {
				}
			}
		}
	}
}
