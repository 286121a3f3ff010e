/*
 * Checks the rules under the screens. The level file must hold six numbered levels with 320 px
 * photos and at least three differences each. A touch must hit a difference only inside its circle
 * and only until it is found. Each Prefs value has a default, and clearPref and clearMultiPref
 * each reset only their own mode's values. Lock rows can be created and then updated, and a
 * level's score keeps a single row.
 */
package com.velleto.findthedifferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.velleto.findthedifferences.db.DBHelper;
import com.velleto.findthedifferences.db.LockInfoDB;
import com.velleto.findthedifferences.db.StatusInfoDB;
import com.velleto.findthedifferences.utility.Common;
import com.velleto.findthedifferences.utility.DifferencePoint;
import com.velleto.findthedifferences.utility.DifferencesInfo;
import com.velleto.findthedifferences.utility.Prefs;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void levelFileGivesEachLevelItsPhotosAndDifferencesInOrder() throws Exception {
		ArrayList<DifferencesInfo> levels = Play.levels();
		// Levels are numbered from 1 in file order, and every photo is 320 px wide, the width
		// Play.tap scales from.
		assertEquals(6, levels.size());
		for (int i = 0; i < levels.size(); i++) {
			DifferencesInfo level = levels.get(i);
			assertEquals(i + 1, level.nLevel);
			assertEquals(320, Common.loadImageFromAsset(context, level.getImageLocation1()).getWidth());
			assertEquals(320, Common.loadImageFromAsset(context, level.getImageLocation2()).getWidth());
			assertTrue(level.getPointsCount() >= 3);
		}
		assertEquals(200, levels.get(0).getPoint(1).getPosX());
		assertEquals(120, levels.get(0).getPoint(1).getPosY());
	}

	@Test
	public void touchMapsToADifferenceOnlyInsideItsCircleAndOnlyOnce() throws Exception {
		DifferencesInfo level = Play.levels().get(0); // point 0 at (60, 50), radius 20
		DifferencePoint point = level.getPoint(0);
		// (60, 71) lies 21 from the centre, outside the radius of 20.
		assertNull(level.isPointInRadius(60, 71, true));
		// (72, 62) lies about 17 away (the square root of 12² + 12²), inside; with false the point
		// stays unfound, as the next hit shows.
		assertSame(point, level.isPointInRadius(72, 62, false));
		// Exactly 20 away still counts as inside, and true marks the point as found.
		assertSame(point, level.isPointInRadius(60, 70, true));
		// Even the centre misses once the point has been found.
		assertNull(level.isPointInRadius(60, 50, true));
	}

	@Test
	public void prefsStartValuesAndWhatEachClearKeeps() {
		// Fresh defaults: 90000 ms time, stage 1, 5 errors, 3 hints, no finds, zero totals and
		// scale, sound on.
		assertEquals(90000, Prefs.getResumePref(context));
		assertEquals(1, Prefs.getStagePref(context));
		assertEquals(5, Prefs.getErrorsPref(context));
		assertEquals(3, Prefs.getHintsPref(context));
		assertTrue(Prefs.getPointsPref(context).isEmpty());
		assertEquals(0, Prefs.getTotalsPlayer1Pref(context));
		assertEquals(0, Prefs.getScaleWPref(context));
		assertTrue(Prefs.getSoundPref(context));

		Prefs.setResumePref(context, 500);
		Prefs.setPointsPref(context, new ArrayList<Integer>(Arrays.asList(2, 0)));
		Prefs.setMultiResumePref(context, 700);
		Prefs.setTotalsPlayer2Pref(context, 4);
		Prefs.setSoundPref(context, false);
		assertEquals(Arrays.asList(2, 0), Prefs.getPointsPref(context));
		// clearPref resets the single-player time and finds but keeps the two-player time of 700.
		Prefs.clearPref(context);
		assertEquals(90000, Prefs.getResumePref(context));
		assertTrue(Prefs.getPointsPref(context).isEmpty());
		assertEquals(700, Prefs.getResumeMultiPref(context));
		// clearMultiPref resets the two-player time and totals; the sound setting survives both
		// clears.
		Prefs.clearMultiPref(context);
		assertEquals(90000, Prefs.getResumeMultiPref(context));
		assertEquals(0, Prefs.getTotalsPlayer2Pref(context));
		assertFalse(Prefs.getSoundPref(context));
	}

	@Test
	public void lockAndScoreTables() {
		LockInfoDB locks = new LockInfoDB(context);
		locks.open();
		// A fresh table has no row for level 4 until one is created.
		assertEquals(0, locks.getLockInfoByLevel(4).getCount());
		locks.createLockInfo(3, 4, 1);
		locks.updateLockInfo(3, 4, 0);
		Cursor lock = locks.getLockInfoByLevel(4);
		assertEquals(1, lock.getCount());
		assertEquals(0, lock.getInt(lock.getColumnIndex("locked")));
		locks.close();

		// Two results for index 2 leave a single row that carries the second call's date, time and
		// errors.
		DBHelper.setScore(context, 2, "01.12.2026", 40, 3);
		DBHelper.setScore(context, 2, "02.12.2026", 30, 1);
		StatusInfoDB scores = new StatusInfoDB(context);
		scores.open();
		// Index 1 has no row, so rows are keyed by the given index alone.
		assertEquals(0, scores.getScore(1).getCount());
		Cursor score = scores.getScore(2);
		assertEquals(1, score.getCount());
		assertEquals("02.12.2026", score.getString(score.getColumnIndex("updateDate")));
		assertEquals(30, score.getInt(score.getColumnIndex("duration")));
		assertEquals(1, score.getInt(score.getColumnIndex("errors")));
		scores.close();
	}
}
