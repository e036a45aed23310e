/*
 * Hosts the game screen: it shows the layout with no title bar and hands the three mode buttons
 * and the ad view to the GameView. Each button click calls startGame with its own mode. The Back
 * key is held back until the GameView reports that it may exit, and the ad view is destroyed
 * before the activity is.
 */
package jp.peldevo.android.fruitsmiraclefree;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.google.ads.AdView;

public class Game extends Activity {
	private GameView gameView;
	private AdView adView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// タイトルは表示しない
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// レイアウトに設定
		setContentView(R.layout.game);
		gameView = (GameView)findViewById(R.id.gameview);

		// ボタン(コンティニュー、エンドレス、ランキング)
		Button bt0 = (Button)findViewById(R.id.btcontinue);
		Button bt1 = (Button)findViewById(R.id.btendless);
		Button bt2 = (Button)findViewById(R.id.btranking);
		// The GameView gets the same three buttons that receive the click listeners below, so both
		// act on one set of widgets.
		gameView.setButtonInstance(bt0, bt1, bt2);
		bt0.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gameView.startGame(EnumGameMode.Continue);
			}
		});
		bt1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gameView.startGame(EnumGameMode.Endless);
			}
		});
		bt2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gameView.startGame(EnumGameMode.Ranking);
			}
		});

		//広告表示
		adView = (AdView)findViewById(R.id.adMobGame);
		gameView.setAdView(adView);
	}

	@Override
	protected void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}

	public boolean dispatchKeyEvent(KeyEvent e) {
		// Returning true ends dispatch, so Back does nothing while isExit() is false; other keys,
		// and Back once isExit() is true, take the normal path where Back closes the activity.
		if(( e.getKeyCode() == KeyEvent.KEYCODE_BACK )&&( !gameView.isExit() )) {
			//ゲームオーバー画面では戻らない
			return true;
		}
		return super.dispatchKeyEvent(e);
	}
}
