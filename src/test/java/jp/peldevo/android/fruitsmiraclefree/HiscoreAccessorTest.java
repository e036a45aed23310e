/*
 * Checks that HiscoreAccessor keeps a ten-place endless table in the default preferences.
 * setHighScore returns the 1-based place taken, or 0 when the score misses the table. A score
 * equal to earlier ones is placed above them, and the tenth score sets the entry threshold for
 * isCheckHighScore. The ranking table, still empty, takes any score and reads back "-----" as its
 * first name.
 */
package jp.peldevo.android.fruitsmiraclefree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HiscoreAccessorTest {

	@Test
	public void aNewScoreTakesItsPlacePushesTheLowerOnesDownAndTheTenthIsTheThreshold() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		HiscoreAccessor ha = new HiscoreAccessor(RuntimeEnvironment.getApplication());
		// Example: 300 takes place 1; 500 then goes above it, also place 1; 400 falls between
		// them, place 2.
		assertEquals(1, ha.setHighScore(false, 300, 1, 1, "C"));
		assertEquals(1, ha.setHighScore(false, 500, 2, 5, "A"));
		assertEquals(2, ha.setHighScore(false, 400, 3, 4, "B"));
		for (int i = 0; i < 7; i++) {
			// Each 200 takes place 4, above the earlier 200s, so the last of the seven to be
			// pushed down ends in tenth place.
			assertEquals(4, ha.setHighScore(false, 200, 1, 1, "D" + i));
		}
		int[] sc = new int[10], lv = new int[10], cm = new int[10];
		String[] nm = new String[10], dt = new String[10];
		ha.getHighScore(pref, false, sc, lv, cm, nm, dt);
		assertArrayEquals(new int[] { 500, 400, 300, 200, 200, 200, 200, 200, 200, 200 }, sc);
		assertArrayEquals(new int[] { 2, 3, 1, 1, 1, 1, 1, 1, 1, 1 }, lv);
		assertArrayEquals(new String[] { "A", "B", "C", "D6", "D5", "D4", "D3", "D2", "D1", "D0" }, nm);

		// Equal to the tenth score counts as entering; 190, below it, does not.
		assertTrue(ha.isCheckHighScore(false, 200));
		assertFalse(ha.isCheckHighScore(false, 190));
		// A refused score returns 0 and leaves the table as it was.
		assertEquals(0, ha.setHighScore(false, 190, 1, 1, "E"));
		// The ranking table has had no entries, so even 0 enters it.
		assertTrue(ha.isCheckHighScore(true, 0));
		ha.getHighScore(pref, true, sc, lv, cm, nm, dt);
		assertEquals("-----", nm[0]);
	}
}
