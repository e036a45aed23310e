/*
 * Reads and writes two ten-entry high-score tables, ranking and normal, stored as separate keys in
 * the default SharedPreferences. A key is rank or norm, plus Score, Level, Combo, Name or Date,
 * plus the 1-based position; position 5 has no number. setScore and getHighScore build these keys
 * the same way, so they must change together. Scores are saved divided by ten and multiplied by
 * ten on read.
 */
package jp.peldevo.android.fruitsmiraclefree;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import java.util.Calendar;

/**
 * ハイスコア取得/更新アクセッサクラス
 */
public class HiscoreAccessor {

	/** ハイスコアの数 */
	public static final int NUM = 10;
	
	// Activity
	private Context view;

	/**
	 * コンストラクタ
	 */
	public HiscoreAccessor(Context c){
		view = c;
	}
	
	/**
	 * ハイスコア更新チェック
	 */
	public boolean isCheckHighScore(boolean ranking, int score){

		boolean isCheck = false;
		String tmp_sc;
		// データ取得
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(view);

		// データを読み込み
		if(ranking){
			tmp_sc = "rankScore10";
		}else{
			tmp_sc = "normScore10";
		}

		// ハイスコアの更新チェック
		if(score >= pref.getInt(tmp_sc, 0) * 10){
			isCheck = true;
		}
		return isCheck;
	}
	
	/**
	 * ハイスコア登録
	 */
	public int setHighScore(boolean ranking, int score, int level, int combo, String name){

		int flag = 0;				// ハイスコア登録フラグ
		int recScoreNum[] 				= new int[NUM];
		int recScoreLevel[] 			= new int[NUM];
		int recScoreCombo[] 			= new int[NUM];
		String recScoreName[] 			= new String[NUM];
		String rectScoreDate[] 			= new String[NUM];
		String pt;

		pt = getDate();	// 結果達成日時の取得

		// データ編集クラス
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(view);
		Editor ed = pref.edit();

		// データを読み込み
		getHighScore(pref, ranking, recScoreNum, recScoreLevel, recScoreCombo, recScoreName, rectScoreDate);

		// 判定開始
		int i;

		// 読み込んだレコードをすべて調べる
		for(i = 0; i < NUM; i++){

			// Comparisons use arrays read before any edit, so writes queued in ed do not affect
			// later iterations; all writes land at the final commit.
			int tmp_sc = recScoreNum[i];
			int tmp_lv = recScoreLevel[i];
			String tmp_nn = recScoreName[i];
			int tmp_cb = recScoreCombo[i];
			String tmp_pt = rectScoreDate[i];

			// 記録が登録されるか検査
			if(score >= tmp_sc){

				// 最初に当たったレコードの順位を返す
				if(flag == 0){
					// flag becomes the 1-based rank of the first slot beaten and stays 0 if no
					// entry is beaten.
					flag = i+1;
				}
				
				// ハイスコア登録
				setScore(ed, i, ranking, score, level, combo, name, pt);

				// 今のレコードデータ保存
				score = tmp_sc;
				level = tmp_lv;
				name = tmp_nn;
				combo = tmp_cb;
				pt = tmp_pt;
			}
		}
		
		// 記録の更新を終了した後、もし場所が余っていたら
		if(i < NUM){
			// ハイスコア登録
			setScore(ed, i, ranking, score, level, combo, name, pt);
		}
		
		// 更新の反映
		ed.commit();
		
		return flag;
	}
	
	/**
	 * ハイスコアを更新する
	 */
	private void setScore(Editor ed, int i, boolean ranking, 
			int sc, int lv, int cm, String nm, String dt){
		
		String tmp_sc;
		String tmp_lv;
		String tmp_cm;
		String tmp_nm;
		String tmp_dt;
		
		// pref_nameの編集
		if(ranking){
			tmp_sc = "rankScore";
			tmp_lv = "rankLevel";
			tmp_cm = "rankCombo";
			tmp_nm = "rankName";
			tmp_dt = "rankDate";
		}else{
			tmp_sc = "normScore";
			tmp_lv = "normLevel";
			tmp_cm = "normCombo";
			tmp_nm = "normName";
			tmp_dt = "normDate";
		}
		
		// HighScore5の場合は番号を付けない
		if(4 != i){
			tmp_sc += (""+(i+1));
			tmp_lv += (""+(i+1));
			tmp_cm += (""+(i+1));
			tmp_nm += (""+(i+1));
			tmp_dt += (""+(i+1));
		}
		
		// 記録をi番目のレコードに保存
		ed.putInt(tmp_sc, sc/10);
		ed.putInt(tmp_lv, lv);
		ed.putInt(tmp_cm, cm);
		ed.putString(tmp_nm, nm);
		ed.putString(tmp_dt, dt);
	}
	
	/**
	 * ハイスコアを取得する
	 */
	public void getHighScore(SharedPreferences pref, 
			boolean ranking, int[] sc, int[] lv, int[] cm, String[] nm, String[] dt){
		
		String tmp_sc;
		String tmp_lv;
		String tmp_cm;
		String tmp_nm;
		String tmp_dt;
		
		// データを読み込み
		for(int i = 0; i < NUM; i++){

			// pref_nameの編集
			if(ranking){
				tmp_sc = "rankScore";
				tmp_lv = "rankLevel";
				tmp_cm = "rankCombo";
				tmp_nm = "rankName";
				tmp_dt = "rankDate";
			}else{
				tmp_sc = "normScore";
				tmp_lv = "normLevel";
				tmp_cm = "normCombo";
				tmp_nm = "normName";
				tmp_dt = "normDate";
			}

			// HighScore5の場合は番号を付けない
			if(4 != i){
				tmp_sc += (""+(i+1));
				tmp_lv += (""+(i+1));
				tmp_cm += (""+(i+1));
				tmp_nm += (""+(i+1));
				tmp_dt += (""+(i+1));
			}

			// データを取り込む
			sc[i] = pref.getInt(tmp_sc, 0) * 10;
			lv[i] = pref.getInt(tmp_lv, 0);
			cm[i] = pref.getInt(tmp_cm, 0);
			nm[i] = pref.getString(tmp_nm, "-----");
			dt[i] = pref.getString(tmp_dt, "2000/01/01 00:00:00");
		}	
	}
	
	/**
	 * 現在日時の取得
	 */
	private String getDate(){
		
		String strDate;
		Calendar c = Calendar.getInstance();
		
		int year = c.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, hence the +1; ntos pads every part except the year to two
		// digits.
		String month = ntos(c.get(Calendar.MONTH) + 1);
		String day = ntos(c.get(Calendar.DAY_OF_MONTH));
		String hour = ntos(c.get(Calendar.HOUR_OF_DAY));
		String minute = ntos(c.get(Calendar.MINUTE));
		String second = ntos(c.get(Calendar.SECOND));

		strDate = year + "/" + month + "/" + day + " " + hour + ":" + minute + ":" + second;

		return strDate;
	}

	/**
	 * int → String
	 */
	private String ntos(int n){

		String str;
		
		// Single digits get a leading zero, e.g. 7 gives "07"; 10 and above are unchanged.
		if(n < 10){
			str = "0" + n;
		}else{
			str = n + "";
		}
		
		return str;
	}

}
