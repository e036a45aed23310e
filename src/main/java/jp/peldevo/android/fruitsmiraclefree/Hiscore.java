/*
 * Shows one of two saved top-ten score tables, ranking or endless, as one preformatted text block,
 * and two buttons switch between them. onCreate picks the first table from the "ranking" extra.
 * When the "num" extra is non-zero it also plays a sound, unless "sound" is false, and shows a
 * dialog containing that number. Each Setup method calls getHiscore to rebuild strAllHiscore from
 * HiscoreAccessor before copying it into the second TextView.
 */
package jp.peldevo.android.fruitsmiraclefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * ハイスコアクラス
 */
public class Hiscore extends Activity{

	/** ハイスコア情報 */
	private TextView tv1, tv2;
	/**
	 * Text of the table currently shown. Every getHiscore call rebuilds it from empty.
	 */
	private String strAllHiscore;

	/** 定数値 */
	private static final int NUM = 10;

	/** 
	 * onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// タイトル無し
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// ハイスコア画面表示
		setContentView(R.layout.hiscore);
		tv1 = (TextView)findViewById(R.id.textrankingtitle);
		tv2 = (TextView)findViewById(R.id.textrankinghs);
		
		// 呼び出し元判断
		String tmp = (String)getIntent().getExtras().get("ranking");
		// Only the exact string "ranking" selects the ranking table; any other value shows
		// endless.
		if(tmp.compareTo("ranking") == 0){
			SetupRanking();
		}else{
			SetupEndless();
		}
		// スコアの値を取得
		String num = (String)getIntent().getExtras().get("num");
		// num must be a decimal integer string, since parseInt throws otherwise; zero skips the
		// sound and dialog below.
		int iNum = Integer.parseInt(num);
		boolean bSound = getIntent().getBooleanExtra("sound", true);
		
		// ボタン1のイベント処理
		Button bt1 = (Button)findViewById(R.id.btranking01);
		// Each button reloads its table from preferences: button 1 endless, button 2 ranking.
		bt1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				SetupEndless();
			}
		});	
		// ボタン2のイベント処理
		Button bt2 = (Button)findViewById(R.id.btranking02);
		bt2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				SetupRanking();
			}
		});	
		
		if(iNum != 0){

			if(bSound){
				playSound();
			}
			
			// ハイスコア登録されたとき
			String app = getString(R.string.app_name);
			String mes1 = getString(R.string.dialog_highscore1);
			String mes2 = getString(R.string.dialog_highscore2);
			String txt = mes1 + iNum + mes2;
			
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setIcon(R.drawable.icon1m); 		// アイコンの指定
			ad.setTitle(app);	 			// タイトル設定
			ad.setMessage(txt);				// メッセージの設定
			ad.setPositiveButton("OK", null);
			ad.show();
		}
	}
	
	/** エンドレスモード画面を表示 */
	private void SetupEndless(){
		getHiscore(false);					// ハイスコアを取得
		tv1.setText(getString(R.string.bt_endless));
		tv2.setText(strAllHiscore);			// ハイスコアをTextViewに出力
	}
	
	/** ランキングモード画面を表示 */
	private void SetupRanking(){
		getHiscore(true);					// ハイスコアを取得
		tv1.setText(getString(R.string.bt_ranking));
		tv2.setText(strAllHiscore);			// ハイスコアをTextViewに出力
	}
	
	/**
	 * ハイスコアの取得
	 */
	private void getHiscore(boolean flag){
		
		// 変数の用意
		int recScoreNum[] 				= new int[NUM];
		int recScoreLevel[] 			= new int[NUM];
		int recScoreCombo[] 			= new int[NUM];
		String recScoreName[] 			= new String[NUM];
		String rectScoreDate[] 			= new String[NUM];
		strAllHiscore = "";

		// データの読み込み
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		HiscoreAccessor ha = new HiscoreAccessor(this);
		ha.getHighScore(pref, flag,
				recScoreNum, recScoreLevel, recScoreCombo, recScoreName, rectScoreDate);

		// 出力データの用意
		for(int i = 0; i < NUM; i++){
			// Each record spans three lines: rank and name, then score, stage and combo, then
			// date. textFormat right-aligns the numbers, e.g. rank 3 at width 5 becomes four
			// spaces then "3".
			strAllHiscore += textFormat(""+(i+1), 5) + ". ";				// スコア順位
			// The full-width spaces indent the continuation lines.
			strAllHiscore += recScoreName[i] + "\n\u3000\u3000";			// 表示者名
			strAllHiscore += textFormat(""+recScoreNum[i], 9) + "pts. ";	// スコア
			strAllHiscore += textFormat(""+recScoreLevel[i], 3) + "STAGE ";	// レベル
			strAllHiscore += textFormat(""+recScoreCombo[i], 4) + getString(R.string.hs_combo) + "\n\u3000\u3000\u3000\u3000\u3000\u3000";	// 連鎖数
			strAllHiscore += rectScoreDate[i];								// 更新日時
			strAllHiscore += "\n\n";
		}
	}

	/** 表示用テキストのフォーマット */
	private String textFormat(String txt, int n){

		String textFormat = "";
		int num = txt.length();

		// Pads on the left to width n, e.g. ("42", 5) gives three spaces then "42"; text longer
		// than n is returned whole, not cut.
		if(num <= n){
			for(int i = 0; i < n-num; i++){
				textFormat += " ";
			}
			textFormat += txt;
		}else{
			textFormat = txt;
		}
		return textFormat;
	}
	
	/**
	 * サウンドの再生
	 */
	private void playSound(){

		// create returns null when the sound cannot be prepared, hence the check before use.
		MediaPlayer player = MediaPlayer.create(this, R.raw.muci_fan_03);
		
		try {
			if(player != null){
				// No reference outlives this method, so the player is released in its completion
				// callback.
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				player.start();
			}
		} catch (Exception e) {
		}
	}
}
