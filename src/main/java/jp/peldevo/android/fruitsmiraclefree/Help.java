/*
 * Shows the help layout without a title bar and releases the layout's ad view, when one is found,
 * as the activity is destroyed.
 */
package jp.peldevo.android.fruitsmiraclefree;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.google.ads.AdView;

public class Help extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// タイトルは表示しない
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// レイアウトに設定
		setContentView(R.layout.help);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AdView adView = (AdView)findViewById(R.id.adMobHelp);
		if(adView != null) {
			adView.destroy();
		}
	}
}
