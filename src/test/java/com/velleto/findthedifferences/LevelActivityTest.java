/*
 * Checks the level grid. It must show one cell per level in the level file, with only level 1
 * unlocked on a first and a repeated visit. Its reset button must relock a level that was unlocked
 * in the lock table, both in the shown adapter and in what the next visit reads.
 */
package com.velleto.findthedifferences;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.velleto.findthedifferences.db.LockInfoDB;
import com.velleto.findthedifferences.utility.DifferencesInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LevelActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Each call builds a new LevelActivity, so the adapter it returns reflects the lock state
	 * stored at that moment.
	 */
	private ListAdapter openGrid() {
		LevelActivity levels = Robolectric.setupActivity(LevelActivity.class);
		return ((GridView) levels.findViewById(R.id.gridViewLevel)).getAdapter();
	}

	/**
	 * Gives one flag per cell in grid order; six levels with only the first unlocked give
	 * "ULLLLL".
	 */
	private String unlocked(ListAdapter grid) {
		StringBuilder flags = new StringBuilder();
		for (int i = 0; i < grid.getCount(); i++)
			flags.append(((DifferencesInfo) grid.getItem(i)).isUnlocked() ? 'U' : 'L');
		return flags.toString();
	}

	@Test
	public void gridHasOneCellPerLevelWithOnlyLevel1UnlockedOnEveryVisit() throws Exception {
		ListAdapter grid = openGrid();
		assertEquals(Play.levels().size(), grid.getCount());
		assertEquals("ULLLLL", unlocked(grid));
		// A second visit must not unlock anything on its own.
		assertEquals("ULLLLL", unlocked(openGrid()));
	}

	@Test
	public void resetLocksAllButLevel1Again() {
		// The first visit runs before the update so that the grid's lock rows exist for
		// updateLockInfo to change.
		openGrid();
		LockInfoDB locks = new LockInfoDB(context);
		locks.open();
		locks.updateLockInfo(2, 3, 0);
		locks.close();
		LevelActivity levels = Robolectric.setupActivity(LevelActivity.class);
		ListAdapter grid = ((GridView) levels.findViewById(R.id.gridViewLevel)).getAdapter();
		// The third flag is U because of the update, so the grid reads locks from the table.
		assertEquals("ULULLL", unlocked(grid));
		levels.findViewById(R.id.btnReset).performClick();
		// The same adapter shows the relock, so the reset updates the shown items in place and not
		// only the stored rows.
		assertEquals("ULLLLL", unlocked(grid));
		assertEquals("ULLLLL", unlocked(openGrid()));
	}
}
