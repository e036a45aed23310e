/*
 * Drives the Game activity under Robolectric, with Phone shadowing SurfaceView so that the game
 * draws on a bitmap while the test supplies surface callbacks, touches and real-time 50 ms frames.
 * Each test starts either from the preferences set in settings (First false, sound on,
 * set_continue false) or from a saved game written under the keys that saved() lists. It then
 * checks what the game writes to the preferences when it loses window focus, the dialogs it shows
 * and the activity it starts. Surfaces created during a test are destroyed after it through
 * Phone.off.
 */
package jp.peldevo.android.fruitsmiraclefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
	private ActivityController<Game> controller;
	private Game game;
	private GameView view;
	private SharedPreferences pref;

	@Before
	public void settings() {
		pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// First false keeps the first-run information away; set_continue false starts each test
		// with nothing to continue.
		pref.edit().putBoolean("First", false).putBoolean("set_sound", true).putBoolean("set_continue", false).commit();
	}

	@After
	public void close() {
		Phone.off();
	}

	/** A Game screen as the menu opens it, its surface given. */
	private void open() {
		// 336 x 576 is 7 by 12 cells of 48 px, the cell size that touch assumes.
		open(336, 576);
	}

	private void open(int width, int height) {
		controller = Robolectric.buildActivity(Game.class).setup();
		game = controller.get();
		view = (GameView) game.findViewById(R.id.gameview);
		Phone.surface(view, width, height);
		Phone.frames(2);
	}

	private void startEndless() {
		open();
		game.findViewById(R.id.btendless).performClick();
		// Sixty frames give the endless game about three seconds to get under way.
		Phone.frames(60);
	}

	/** Touches the board's cell (x, y): rows 8 to 15 show, row 16 holds the stock and the speaker. */
	private void touch(int action, int x, int y) {
		// Example: cell (3, 12) maps to x 3*48+24 = 168 and y (12-8)*48+120 = 312, the centre of
		// that cell, so row 8 begins at y 96.
		Phone.touch(view, action, x * 48 + 24, (y - 8) * 48 + 120);
	}

	private void back() {
		// Back is sent as a full press, a down followed by an up.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** A running game of the first stage as GameThread.saveSetting stores one, with the keys that a test adds. */
	private SharedPreferences.Editor saved() {
		return pref.edit().putBoolean("set_continue", true).putBoolean("flag_time_go", true)
				.putInt("disp_level", 1).putInt("kinds", 3).putInt("rensa_cnt", 1);
	}

	/** A game near its end: its time all but run out. */
	private void saveEndingGame(boolean ranking, int score, int combo) {
		saved().putBoolean("flag_ranking", ranking).putInt("time_cnt", 298)
				.putInt("game_score", score).putInt("game_combo", combo).commit();
	}

	private void continueSaved() {
		open();
		game.findViewById(R.id.btcontinue).performClick();
	}

	/** Continues the saved game until its game-over screen, touches it and answers the name dialog. */
	private Intent gameOverRegistration(String name) {
		continueSaved();
		// Once isExit turns false, Back must leave the activity open, unlike Back during a running
		// game in the speaker test.
		Phone.waitFor(() -> !view.isExit());
		back();
		assertFalse(game.isFinishing());
		// A touch on the middle cell of the game-over screen brings up the name dialog.
		touch(MotionEvent.ACTION_DOWN, 3, 12);
		touch(MotionEvent.ACTION_UP, 3, 12);
		Phone.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		return shadowOf(game).getNextStartedActivity();
	}

	/** The first swap of two neighbouring fruits that lines up three, as {x, y, x2, y2}. */
	private static int[] findSwap(int[][] vd) {
		// Scans columns 0 to 6 and visible rows 8 to 15, trying each cell with its right neighbour
		// and its lower neighbour.
		for (int x = 0; x < 7; x++) {
			for (int y = 8; y < 16; y++) {
				for (int[] to : new int[][] { { x + 1, y }, { x, y + 1 } }) {
					// Skips neighbours that fall off the board and any cell whose value is above
					// 8, so only values 1 to 8 are swapped.
					if (to[0] > 6 || to[1] > 15 || vd[x][y] > 8 || vd[to[0]][to[1]] > 8) {
						continue;
					}
					int[][] swapped = new int[7][];
					for (int i = 0; i < 7; i++) {
						swapped[i] = vd[i].clone();
					}
					swapped[x][y] = vd[to[0]][to[1]];
					swapped[to[0]][to[1]] = vd[x][y];
					for (int i = 0; i < 7; i++) {
						for (int j = 8; j < 16; j++) {
							// The kind is the value modulo 256; a run of three starting at (i, j)
							// is checked rightward while i < 5 and downward while j < 14. Example:
							// if the swap leaves (3,10), (4,10) and (5,10) all of kind 2, then {x,
							// y, x2, y2} of that swap is returned.
							int f = swapped[i][j] % 256;
							if (f >= 1 && f <= 8 && ((i < 5 && swapped[i + 1][j] % 256 == f && swapped[i + 2][j] % 256 == f)
									|| (j < 14 && swapped[i][j + 1] % 256 == f && swapped[i][j + 2] % 256 == f))) {
								return new int[] { x, y, to[0], to[1] };
							}
						}
					}
				}
			}
		}
		throw new AssertionError("no swap on the board");
	}

	@Test
	public void endlessSwapByTouchLinesUpThreeClearsThemAndScores() {
		startEndless();
		assertEquals(View.INVISIBLE, game.findViewById(R.id.btendless).getVisibility());
		// Losing focus makes the game save, so the vd_x_y keys read below hold the board as it
		// stands.
		controller.windowFocusChanged(false);
		int[][] vd = new int[7][16];
		for (int x = 0; x < 7; x++) {
			for (int y = 8; y < 16; y++) {
				vd[x][y] = pref.getInt("vd_" + x + "_" + y, 0);
			}
		}
		assertEquals(0, pref.getInt("game_score", -1));
		int[] swap = findSwap(vd);

		// This first touch resumes the game paused by the focus loss, as the focus test shows
		// through set_continue.
		touch(MotionEvent.ACTION_DOWN, 3, 12);
		touch(MotionEvent.ACTION_UP, 3, 12);
		// Down on one cell and up on its neighbour make the swap, with two frames between so the
		// down is seen first.
		touch(MotionEvent.ACTION_DOWN, swap[0], swap[1]);
		Phone.frames(2);
		touch(MotionEvent.ACTION_UP, swap[2], swap[3]);
		Phone.frames(50);
		controller.windowFocusChanged(false);
		// The score is 0 before the swap and at least 3 after the three fruits clear.
		assertTrue(pref.getInt("game_score", 0) >= 3);
	}

	@Test
	public void endlessGameOverTouchAsksTheNameStoresYouAndOpensHiscoreWithItsPlace() {
		// Endless game, score 500, combo 3.
		saveEndingGame(false, 500, 3);
		// The empty name is stored as YOU, and num "1" is the place the score took in the empty
		// table.
		Intent hiscore = gameOverRegistration("");
		assertEquals(Hiscore.class.getName(), hiscore.getComponent().getClassName());
		assertEquals("1", hiscore.getStringExtra("num"));
		assertEquals("endless", hiscore.getStringExtra("ranking"));
		assertTrue(hiscore.getBooleanExtra("sound", false));
		assertEquals("YOU", pref.getString("normName1", ""));
		assertEquals(500, pref.getInt("normScore1", 0));
	}

	@Test
	public void rankingGameOverAsksTheNameBelowTheTableStoresItInRankingAndPostsScoreAndCombo() throws Exception {
		HiscoreAccessor ha = new HiscoreAccessor(RuntimeEnvironment.getApplication());
		// Ten endless scores of 100000 fill that table, so the saved ranking game goes into the
		// ranking table, and TOP remains first in the endless one.
		for (int i = 0; i < 10; i++) {
			ha.setHighScore(false, 100000, 1, 1, "TOP");
		}
		// The server process listens on the port of rank_url and is destroyed in finally, so it
		// never outlives the test.
		Process server = Phone.rankServer();
		try {
			saveEndingGame(true, 500, 7);
			Intent hiscore = gameOverRegistration("RANKER");
			assertEquals("ranking", hiscore.getStringExtra("ranking"));
			assertEquals("RANKER", pref.getString("rankName1", ""));
			assertEquals("TOP", pref.getString("normName1", ""));
			// The frames leave time for the posts before the boards are read back.
			Phone.frames(20);
			// Board "1" is expected to hold 5000 for a saved game_score of 500, and board "2" the
			// combo of 7.
			assertEquals("RANKER 5000\n", RankPlat.getRank(game, "1"));
			assertEquals("RANKER 7\n", RankPlat.getRank(game, "2"));
		} finally {
			server.destroy();
			server.waitFor();
		}
	}

	@Test
	public void focusLostPausesAndSavesTouchResumesContinueRestoresScoreAndStage() {
		startEndless();
		controller.windowFocusChanged(false);
		// Focus loss sets set_continue, the resuming touch clears it, and the next focus loss sets
		// it again.
		assertTrue(pref.getBoolean("set_continue", false));
		touch(MotionEvent.ACTION_DOWN, 3, 12);
		touch(MotionEvent.ACTION_UP, 3, 12);
		Phone.frames(2);
		assertFalse(pref.getBoolean("set_continue", true));
		controller.windowFocusChanged(false);
		assertTrue(pref.getBoolean("set_continue", false));
		// The saved score and stage are overwritten here; after Continue and another save they
		// must come back unchanged.
		pref.edit().putInt("game_score", 1234).putInt("disp_level", 3).commit();
		// The old surfaces are destroyed before a new Game opens.
		Phone.off();

		open();
		assertEquals(View.VISIBLE, game.findViewById(R.id.btcontinue).getVisibility());
		game.findViewById(R.id.btcontinue).performClick();
		Phone.frames(5);
		controller.windowFocusChanged(false);
		assertEquals(1234, pref.getInt("game_score", 0));
		assertEquals(3, pref.getInt("disp_level", 0));
	}

	/** On a screen wider than the board (320 x 480: the board is drawn from x 20 in 40 px cells), the cell drawn under the touch. */
	@Test
	public void speakerCellFlipsTheSoundAndBackLeavesTheRunningGame() {
		open(320, 480);
		game.findViewById(R.id.btendless).performClick();
		Phone.frames(60);
		// x 40 lies in the first column, which spans 20 to 60 on this screen.
		Phone.touch(view, MotionEvent.ACTION_DOWN, 40, 420);
		Phone.frames(2);
		Phone.touch(view, MotionEvent.ACTION_UP, 40, 420);
		Phone.frames(2);
		// Back during a running game finishes the activity; the focus loss that follows writes the
		// flipped sound setting.
		back();
		assertTrue(game.isFinishing());
		controller.windowFocusChanged(false);
		assertFalse(pref.getBoolean("set_sound", true));
	}

	@Test
	public void theMiracleRingFromTheStockClearsEveryFruitOfOneKindAndScores() {
		// One item sits in the stock. The board holds (x + 2y) % 3 + 1, where no three in a row
		// match, and kinds 1, 2 and 3 fill 19, 19 and 18 of the 56 cells, which gives the bound of
		// 18 checked below.
		SharedPreferences.Editor ed = saved().putInt("stock_fruitsx_num", 1);
		for (int x = 0; x < 7; x++) {
			for (int y = 8; y < 16; y++) {
				ed.putInt("vd_" + x + "_" + y, (x + 2 * y) % 3 + 1).putInt("vd3_" + x + "_" + y, (x + 2 * y) % 3 + 1);
			}
		}
		ed.commit();
		continueSaved();
		// Row 16 is the stock row, and cell (3, 16) is touched.
		touch(MotionEvent.ACTION_DOWN, 3, 16);
		Phone.frames(2);
		touch(MotionEvent.ACTION_UP, 3, 16);
		Phone.frames(60);
		controller.windowFocusChanged(false);
		assertEquals(0, pref.getInt("stock_fruitsx_num", -1));
		assertTrue(pref.getInt("game_score", 0) >= 18);
	}

	@Test
	public void stageClearThenATouchStartsTheNextStage() {
		// With these saved keys, continuing reaches a stage clear, and a touch after 40 frames
		// moves disp_level from 1 to 2.
		saved().putBoolean("flag_dropped", true).putInt("droping_st", 1).putInt("remove_cnt", 4).commit();
		continueSaved();
		Phone.frames(40);
		touch(MotionEvent.ACTION_DOWN, 3, 12);
		touch(MotionEvent.ACTION_UP, 3, 12);
		Phone.frames(5);
		controller.windowFocusChanged(false);
		assertEquals(2, pref.getInt("disp_level", 0));
	}
}
