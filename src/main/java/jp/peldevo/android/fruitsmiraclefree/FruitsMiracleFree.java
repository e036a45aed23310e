/*
 * Main activity of the game. On creation it shows the layout without a title bar and finds the
 * MainView. On the first launch it shows a help dialog and seeds the preferences, storing the
 * installed version code. On later launches it shows update notes once whenever the stored version
 * code differs from the installed one. It hands the ad view to MainView and intercepts the back
 * key so that it asks before leaving, but only when MainView allows it.
 */
package jp.peldevo.android.fruitsmiraclefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Window;

import com.google.ads.AdView;

public class FruitsMiracleFree extends Activity {
	private MainView view;
	private AdView adView;
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs first. The window feature below must be requested before
		// setContentView, or Android throws.
		super.onCreate(savedInstanceState);

		//タイトルは表示しない
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// レイアウトに設定
		setContentView(R.layout.main);
		view = (MainView)findViewById(R.id.mainview);

	    //-------------------------------------------------------
		//ヘルプ処理
		//-------------------------------------------------------
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// One editor serves both branches; its changes take effect only on commit.
		SharedPreferences.Editor ed = pref.edit();
		
		// A missing "First" key reads as true, so a fresh install always takes the first-run
		// branch.
		boolean First = pref.getBoolean("First",true);
		if( First ) {
			showInformation( this );
			ed.putBoolean("First",false);
			ed.putBoolean("set_sound",true);
			ed.putBoolean("set_continue" ,false);
			String packegeName = getPackageName();
			try {
				// The stored version code lets later launches detect an update. If the lookup
				// fails, no version is stored and later launches read the default of 1.
				PackageInfo packageInfo = getPackageManager().getPackageInfo(packegeName, PackageManager.GET_META_DATA);
			    ed.putInt("version" ,packageInfo.versionCode);
			}catch( PackageManager.NameNotFoundException e ) {
				//無視
			}
			ed.commit();
		}
		else {
			// Example: stored 3 and installed 4 shows the update dialog and stores 4, so the
			// dialog appears once per update.
			int version = pref.getInt("version" ,1 );
			String packegeName = getPackageName();
			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(packegeName, PackageManager.GET_META_DATA);
				if( version != packageInfo.versionCode ) {
					showVersionInformation( this );
					ed.putInt("version" ,packageInfo.versionCode);
					ed.commit();
				}
			}catch( PackageManager.NameNotFoundException e ) {
				//無視
			}
		}

		//広告表示
		adView = (AdView)findViewById(R.id.adMob);
		// MainView receives the ad view so the game screens can show it or hide it.
		view.setAdView(adView);
	}

	@Override
	protected void onDestroy() {
		// The ad view is released before the activity itself is torn down.
		adView.destroy();
		super.onDestroy();
	}

	/**
	 * Only the back key's up event is handled here, and it is consumed even when checkOkExit is
	 * false and no dialog appears. The down event and every other key go to super, so the default
	 * back handling never sees a complete press.
	 */
	public boolean dispatchKeyEvent(KeyEvent e) {
		boolean rv = true;
		if(( e.getKeyCode() == KeyEvent.KEYCODE_BACK  )&&( e.getAction() == KeyEvent.ACTION_UP )) {
			if( view.checkOkExit() ) {
				//終了可能な時だけ確認ダイアログを出す
				String title = getString(R.string.app_name);
				String msg = getString(R.string.dialog_finish);
				AlertDialog.Builder ad = new AlertDialog.Builder(this);
				ad.setIcon(R.drawable.icon1m);
				ad.setTitle(title);
				ad.setMessage(msg);
				ad.setPositiveButton("Yes",new DialogInterface.OnClickListener(){ 
					public void onClick(DialogInterface dialog,int whichButton){
						// Yes only sends the task to the background; the activity is not finished.
						moveTaskToBack(true);
                    }
                });
				ad.setNegativeButton("No",new DialogInterface.OnClickListener(){ 
					public void onClick(DialogInterface dialog,int whichButton){
                    }
                });
				// Go Play opens the app's store page. If no app can handle the intent, the press
				// does nothing.
				ad.setNeutralButton("Go Play",new DialogInterface.OnClickListener(){ 
					public void onClick(DialogInterface dialog,int whichButton){
						//マーケットに飛ばす
						 Intent intent =  new Intent().setAction(Intent.ACTION_VIEW);
						 //自分のパッケージ名
						 intent.setData(Uri.parse("market://details?id=jp.peldevo.android.fruitsmiraclefree"));

						 try {
							 startActivity(intent);
						 } catch (ActivityNotFoundException e) {
						 }
                    }
                });
				ad.show();
			}
		}
		else {
			rv = super.dispatchKeyEvent(e);
		}
		return rv;
	}

	// ヘルプ
	private void showInformation( Context context  ) {
		// The title joins the app name and the version string with a single space.
		String title = new StringBuilder(getString(R.string.app_name)).append(" ").append(getString(R.string.app_ver)).toString();
		String txt = getString(R.string.information_text);
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setIcon(R.drawable.icon1m);
		ad.setTitle(title);
		ad.setMessage(txt);
		ad.setPositiveButton("OK", null);
		ad.show();
	}
	// ver
	private void showVersionInformation( Context context  ) {
		String title = new StringBuilder(getString(R.string.app_name)).append(" ").append(getString(R.string.app_ver)).toString();
		String txt = getString(R.string.information_ver);
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setIcon(R.drawable.icon1m);
		ad.setTitle(title);
		ad.setMessage(txt);
		ad.setPositiveButton("OK", null);
		ad.show();
	}
}
