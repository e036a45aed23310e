/*
 * Talks to the ranking server at the rank_url resource through HttpGetContent.getHttpString.
 * setRank passes five fields in the post list on a new thread and only logs an IOException, so the
 * caller learns nothing of the outcome. getRank sends the kind in the get list on the calling
 * thread and either returns the response text or throws IOException.
 */
package jp.peldevo.android.fruitsmiraclefree;

import android.content.Context;
import android.util.Log;

import com.torvator.util.HttpGetContent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * ランキングサーバアクセスクラス
 */
public class RankPlat {
	public static final String TAG = "RankPlat";

	/**
	 * ランキング登録(別スレッドで送信)
	 */
	public static void setRank(Context context, String name, String kind, String mode, String score, String comment) {
		// These are final locals so the anonymous thread can still read them after setRank
		// returns.
		final String uri = context.getString(R.string.rank_url);
		final List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("name", name));
		postParams.add(new BasicNameValuePair("kind", kind));
		postParams.add(new BasicNameValuePair("mode", mode));
		postParams.add(new BasicNameValuePair("score", score));
		postParams.add(new BasicNameValuePair("comment", comment));
		new Thread() {
			@Override
			public void run() {
				try {
					HttpGetContent.getHttpString(uri, null, postParams);
				} catch (IOException e) {
					Log.e(TAG, String.format("%s:%s", e.getClass().getName(), e.getMessage()));
				}
			}
		}.start();
	}

	/**
	 * ランキング取得(1行に1件、上位から)
	 */
	public static String getRank(Context context, String kind) throws IOException {
		List<NameValuePair> getParams = new ArrayList<NameValuePair>();
		getParams.add(new BasicNameValuePair("kind", kind));
		// This network call blocks, so callers such as MainView run it on a worker thread.
		return HttpGetContent.getHttpString(context.getString(R.string.rank_url), getParams, null);
	}
}
