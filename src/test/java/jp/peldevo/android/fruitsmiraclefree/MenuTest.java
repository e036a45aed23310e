/*
 * Drives the menu activity under Robolectric, with MainView drawn on a 336 x 576 bitmap through
 * Phone. Each test waits until checkOkExit reports the menu, then taps items at their screen
 * positions. It checks the started intents, dialogs, preference changes and pixel colours. The
 * world ranking test runs the rank server process for its first half only. Surfaces are destroyed
 * after each test.
 */
package jp.peldevo.android.fruitsmiraclefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {
	private FruitsMiracleFree app;
	private MainView view;
	private Bitmap screen;
	private SharedPreferences pref;

	/** A launch after the first: the menu's surface is given, and the logo shows. */
	@Before
	public void launch() {
		pref = PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
		// First false with version 2 opens the menu without a first-run or news dialog.
		pref.edit().putBoolean("First", false).putBoolean("set_sound", true).putInt("version", 2).commit();
		app = Robolectric.setupActivity(FruitsMiracleFree.class);
		view = (MainView) app.findViewById(R.id.mainview);
		screen = Phone.surface(view, 336, 576);
	}

	@After
	public void close() {
		Phone.off();
	}

	private void menu() {
		// Waits until checkOkExit is true, then 20 more frames so that the menu is drawn.
		Phone.waitFor(view::checkOkExit);
		Phone.frames(20);
	}

	/** Touches one of the six menu items (Game, High score, World ranking, Sound, How to play, Other apps). */
	private void touchItem(int item) {
		// Example: item 0 lies at y 576*0.3 = 172, and item 3 (Sound) at 576*0.6 = 345.6, cut to
		// 345; x 168 is the middle of the width.
		Phone.tap(view, 168, (int) (576 * (0.3 + 0.1 * item)));
	}

	private Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void logoThenMenuWithTheAdViewShownOnlyWithTheMenu() throws Exception {
		View ad = app.findViewById(R.id.adMob);
		Phone.frames(10);
		// While the logo shows, the ad stays invisible, the pixel is white and Back opens no
		// dialog, unlike Back on the menu.
		assertEquals(View.INVISIBLE, ad.getVisibility());
		assertEquals(Color.WHITE, screen.getPixel(168, 172));
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		menu();
		assertEquals(View.VISIBLE, ad.getVisibility());
		// Waits for the menu colour at (60, 172), on the row of item 0, then writes the screen to
		// target/menu.png.
		Phone.waitFor(() -> screen.getPixel(60, 172) == Color.rgb(255, 200, 230));
		try (FileOutputStream out = new FileOutputStream("target/menu.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void gameItemOpensTheGameScreen() {
		menu();
		touchItem(0);
		assertEquals(Game.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void highScoreItemOpensHiscoreWhoseButtonsSwitchTables() {
		HiscoreAccessor ha = new HiscoreAccessor(app);
		ha.setHighScore(false, 5000, 3, 4, "ENDLESSER");
		ha.setHighScore(true, 700, 1, 2, "RANKER");
		menu();
		touchItem(1);
		Intent intent = started();
		assertEquals("endless", intent.getStringExtra("ranking"));
		// num is "0" here, where a game over sends the place taken.
		assertEquals("0", intent.getStringExtra("num"));
		assertTrue(intent.getBooleanExtra("sound", false));

		Hiscore hiscore = Robolectric.buildActivity(Hiscore.class, intent).setup().get();
		TextView title = (TextView) hiscore.findViewById(R.id.textrankingtitle);
		TextView table = (TextView) hiscore.findViewById(R.id.textrankinghs);
		assertEquals(app.getString(R.string.bt_endless), title.getText().toString());
		// The table shows the name, then a line with score, stage and combo, matching
		// setHighScore's arguments 5000, 3 and 4.
		assertTrue(table.getText().toString().contains("ENDLESSER\n\u3000\u3000     5000pts.   3STAGE    4"));
		// btranking02 switches to the ranking table, and btranking01 switches back.
		hiscore.findViewById(R.id.btranking02).performClick();
		assertEquals(app.getString(R.string.bt_ranking), title.getText().toString());
		assertTrue(table.getText().toString().contains("RANKER"));
		assertFalse(table.getText().toString().contains("ENDLESSER"));
		hiscore.findViewById(R.id.btranking01).performClick();
		assertTrue(table.getText().toString().contains("ENDLESSER"));
	}

	@Test
	public void worldRankingShowsBothBoardsOrSaysTheServerCannotBeReached() throws Exception {
		Process server = Phone.rankServer();
		try {
			// The third argument picks the board, 1 for score and 2 for combo, as the expected
			// dialog text shows.
			RankPlat.setRank(app, "LOW", "1", "1", "10", "");
			RankPlat.setRank(app, "HIGH", "1", "1", "500", "");
			RankPlat.setRank(app, "HIGH", "2", "1", "7", "");
			menu();
			touchItem(2);
			// The first dialog shown is the progress dialog with the dialog_getranking title.
			ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
			assertEquals(app.getString(R.string.dialog_getranking), shadowOf(progress).getTitle().toString());
			Phone.waitFor(() -> !progress.isShowing());
			String ranking = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
			// Each board lists best first, score board before combo board.
			assertEquals("score\nHIGH 500\nLOW 10\n\ncombo\nHIGH 7\n", ranking);
		} finally {
			server.destroy();
			server.waitFor();
		}
		touchItem(2);
		// Index 2: the progress dialog, the result dialog, and now the second progress dialog,
		// shown after the server has gone.
		Dialog progress = ShadowDialog.getShownDialogs().get(2);
		Phone.waitFor(() -> !progress.isShowing());
		assertEquals(app.getString(R.string.dialog_noserver), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void soundItemFlipsTheSettingAndItsSpeakerIcon() {
		menu();
		// The speaker pixel on the Sound row is green while sound is on and turns red after the
		// item is tapped.
		Phone.waitFor(() -> screen.getPixel(256, 345) == Color.rgb(0, 160, 0));
		touchItem(3);
		assertFalse(pref.getBoolean("set_sound", true));
		Phone.waitFor(() -> screen.getPixel(256, 345) == Color.rgb(160, 0, 0));
	}

	@Test
	public void howToPlayItemOpensHelpWithTheText() {
		menu();
		touchItem(4);
		Intent intent = started();
		assertEquals(Help.class.getName(), intent.getComponent().getClassName());
		Help help = Robolectric.buildActivity(Help.class, intent).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		// In Help, the second child of the root layout holds the text view.
		TextView text = (TextView) ((ViewGroup) layout.getChildAt(1)).getChildAt(0);
		assertEquals(app.getString(R.string.information_text), text.getText().toString());
	}

	/** On a screen taller than the menu (540 x 1200: the menu is drawn 540 x 925 from y 137), the item drawn under the touch. */
	@Test
	public void otherAppsItemSendsTheMarketSearch() {
		// Destroys the 336 x 576 surface so that only the new, taller one is live.
		Phone.off();
		Phone.surface(view, 540, 1200);
		menu();
		// Example: Other apps is item 5, centred at 137 + 0.8*925 = 877; y 870 falls on it, and x
		// 20 is expected to miss the item.
		Phone.tap(view, 20, 870);
		assertNull(started());
		Phone.tap(view, 270, 870);
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://search?q=pub:samplepub", intent.getDataString());
	}

	@Test
	public void backOnTheMenuAsksToExitOrToPlay() {
		menu();
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.dialog_finish), shadowOf(dialog).getMessage().toString());
		// The positive button moves the task to the back instead of finishing it.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertTrue(shadowOf(app).isTaskMovedToBack());

		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The neutral button opens the market details page for the app's own package.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Phone.idle();
		assertEquals("market://details?id=jp.peldevo.android.fruitsmiraclefree", started().getDataString());
	}
}
