/*
 * Launches the menu activity with empty preferences. On this first run it shows a dialog titled
 * with the app name and version, whose message is the information text, and it stores First false,
 * sound on, no continue and version 2. The stored version is then lowered to 1, and a second
 * launch shows the information_ver message and raises the version back to 2.
 */
package jp.peldevo.android.fruitsmiraclefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void firstRunShowsInformationAndStoresSettingsNewVersionShowsNews() {
		FruitsMiracleFree app = Robolectric.setupActivity(FruitsMiracleFree.class);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(app.getString(R.string.app_name) + " " + app.getString(R.string.app_ver), dialog.getTitle().toString());
		assertEquals(app.getString(R.string.information_text), dialog.getMessage().toString());
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
		assertFalse(pref.getBoolean("First", true));
		assertTrue(pref.getBoolean("set_sound", false));
		assertFalse(pref.getBoolean("set_continue", true));
		assertEquals(2, pref.getInt("version", 0));

		// A stored version below 2 makes the next launch show the news instead of the first-run
		// text.
		pref.edit().putInt("version", 1).commit();
		Robolectric.setupActivity(FruitsMiracleFree.class);
		dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(app.getString(R.string.information_ver), dialog.getMessage().toString());
		assertEquals(2, pref.getInt("version", 0));
	}
}
