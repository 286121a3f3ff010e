/*
 * Drives the single-player play screen. Winning level 1 must store a score row, unlock level 2,
 * reset the resume time and show a success dialog whose neutral button finishes with RESULT_OK. A
 * wrong tap uses one allowed error and a hint uses one hint. Running out of time opens the lost
 * screen, and leaving mid-level stores the time left and the finds for resume. Most tests enter
 * the level through the grid's intent, as a player does, and read results back through Prefs and
 * the two database classes. Time passes only through Play.idle.
 */
package com.velleto.findthedifferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velleto.findthedifferences.db.LockInfoDB;
import com.velleto.findthedifferences.db.StatusInfoDB;
import com.velleto.findthedifferences.utility.DifferencesInfo;
import com.velleto.findthedifferences.utility.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Level 1 as read from the level file, whose difference points the tests tap.
	 */
	private DifferencesInfo level1;

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so every play screen can prepare its sounds.
		Play.allowSounds();
		level1 = Play.levels().get(0);
	}

	/** Opens the level grid and picks the first level, as a player does. */
	private ActivityController<PlayActivity> pickLevel1() {
		LevelActivity levels = Robolectric.setupActivity(LevelActivity.class);
		((GridView) levels.findViewById(R.id.gridViewLevel)).performItemClick(null, 0, 0);
		Intent play = shadowOf(levels).getNextStartedActivity();
		ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class, play).setup();
		// Lets the play screen's posted start-up work run before any tap.
		Play.idle(100);
		return controller;
	}

	private ImageView photo(Activity activity, int id) {
		return (ImageView) activity.findViewById(id);
	}

	@Test
	public void winningStoresResultUnlocksNextAndShowsSuccess() {
		PlayActivity play = pickLevel1().get();
		// Three seconds pass before the first tap, so the stored duration can't be under 3.
		Play.idle(3000);
		Play.tap(photo(play, R.id.imgGamePhoto1), 5, 5); // a wrong tap
		// Finds level 1's differences on alternating photos, which shows that a find counts on
		// either photo.
		Play.tap(photo(play, R.id.imgGamePhoto1), level1.getPoint(0));
		Play.tap(photo(play, R.id.imgGamePhoto2), level1.getPoint(1));
		Play.tap(photo(play, R.id.imgGamePhoto1), level1.getPoint(2));
		Play.idle(1000);

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(context.getString(R.string.success_title), shadowOf(dialog).getTitle().toString());
		StatusInfoDB scores = new StatusInfoDB(context);
		scores.open();
		// Scores are read by zero-based level index, so index 0 is level 1.
		Cursor score = scores.getScore(0);
		assertEquals(1, score.getCount());
		int seconds = score.getInt(score.getColumnIndex("duration"));
		// About 4.1 s of looper time has passed (100 + 3000 + four 10 ms taps + 1000), so any
		// whole-second count from 3 to 5 covers when the clock starts and how it rounds.
		assertTrue(seconds >= 3 && seconds <= 5);
		// Only the tap at (5, 5) counts as an error.
		assertEquals(1, score.getInt(score.getColumnIndex("errors")));
		scores.close();
		LockInfoDB locks = new LockInfoDB(context);
		locks.open();
		// Column 2 of level 2's lock row holds the locked flag, and 0 means unlocked.
		assertEquals(0, locks.getLockInfoByLevel(2).getInt(2));
		locks.close();
		// Winning puts the resume time back at its default, so the home screen shows no resume
		// entry.
		assertEquals(90000, Prefs.getResumePref(context));

		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Play.idle(10);
		assertTrue(play.isFinishing());
		// The result goes back to the grid that started the play screen.
		assertEquals(Activity.RESULT_OK, shadowOf(play).getResultCode());
	}

	@Test
	public void wrongTapUsesOneAllowedError() {
		ActivityController<PlayActivity> controller = pickLevel1();
		// A tap far from every difference uses one error; the correct tap after it must not use
		// another.
		Play.tap(photo(controller.get(), R.id.imgGamePhoto2), 5, 5);
		Play.tap(photo(controller.get(), R.id.imgGamePhoto2), level1.getPoint(0));
		// The count is checked after pause, the point at which the test expects it to be in Prefs.
		controller.pause();
		assertEquals(context.getResources().getInteger(R.integer.errorsAllowed) - 1, Prefs.getErrorsPref(context));
	}

	@Test
	public void timeOutOpensLostScreenWhosePlayAgainGoesHome() {
		// Stage 2 is stored and the screen is started without an intent, so it has to read its
		// level from the stored stage.
		Prefs.setStagePref(context, 2);
		PlayActivity play = Robolectric.setupActivity(PlayActivity.class);
		// 91000 ms runs past the default 90000 ms time limit.
		Play.idle(91000);
		assertTrue(play.isFinishing());
		assertEquals(LostActivity.class.getName(), shadowOf(play).getNextStartedActivity().getComponent().getClassName());
		// Losing keeps the stage but resets the time, so the home screen shows no resume entry.
		assertEquals(2, Prefs.getStagePref(context));
		assertEquals(90000, Prefs.getResumePref(context));

		// Robolectric doesn't launch the started LostActivity, so the test builds it itself.
		LostActivity lost = Robolectric.setupActivity(LostActivity.class);
		lost.findViewById(R.id.btnPlayAgain).performClick();
		assertEquals(HomeActivity.class.getName(), shadowOf(lost).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void leavingMidLevelShowsResumeWhichContinuesTimeAndMarkers() {
		ActivityController<PlayActivity> controller = pickLevel1();
		RelativeLayout layout = (RelativeLayout) controller.get().findViewById(R.id.layMainPlay1);
		// Baseline child count: each marked difference adds one view to this layout.
		int children = layout.getChildCount();
		Play.tap(photo(controller.get(), R.id.imgGamePhoto1), level1.getPoint(1));
		Play.idle(5000);
		// Pause then stop is what leaving the screen does, and it must store the time left.
		controller.pause().stop();
		int timeLeft = Prefs.getResumePref(context);
		// 5000 ms have passed, so under 86000 ms may be left.
		assertTrue(timeLeft < 90000 - 4000);
		Play.idle(100000); // a left level's timer never opens the lost screen
		assertNull(shadowOf(controller.get()).getNextStartedActivity());

		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		assertEquals(View.VISIBLE, home.findViewById(R.id.layResume).getVisibility());
		home.findViewById(R.id.layResume).performClick();
		Intent resume = shadowOf(home).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), resume.getComponent().getClassName());
		PlayActivity play = Robolectric.buildActivity(PlayActivity.class, resume).setup().get();
		// Allows 100 ms of slack between the stored time and the restored progress.
		assertEquals(timeLeft, ((ProgressBar) play.findViewById(R.id.timperProgressBar)).getProgress(), 100);
		// The find stored before leaving comes back as one marker.
		assertEquals(children + 1, ((RelativeLayout) play.findViewById(R.id.layMainPlay1)).getChildCount());
		Play.tap(photo(play, R.id.imgGamePhoto1), level1.getPoint(1)); // found already: an error
		Play.tap(photo(play, R.id.imgGamePhoto1), level1.getPoint(0));
		// Only the new find adds a marker; the repeated tap on point 1 adds none.
		assertEquals(children + 2, ((RelativeLayout) play.findViewById(R.id.layMainPlay1)).getChildCount());
	}

	@Test
	public void hintMarksOneDifferenceAndUsesOneHint() {
		ActivityController<PlayActivity> controller = pickLevel1();
		PlayActivity play = controller.get();
		Play.tap(photo(play, R.id.imgGamePhoto1), level1.getPoint(0));
		// After one find, a hint must mark another difference; the count drops from the default 3
		// to 2.
		play.findViewById(R.id.imgHint).performClick();
		assertEquals("2", ((TextView) play.findViewById(R.id.tvhintCount)).getText().toString());
		controller.pause();
		assertEquals(2, Prefs.getHintsPref(context));
		// Two stored finds, the tap and the hint, and the second entry being 1 matches the hint
		// marking point 1.
		assertEquals(2, Prefs.getPointsPref(context).size());
		assertEquals(1, (int) Prefs.getPointsPref(context).get(1));
	}

	@Test
	public void soundButtonStoresSettingAndSwapsImage() {
		PlayActivity play = pickLevel1().get();
		ImageView sound = photo(play, R.id.imgSound);
		// Each click flips the stored sound flag and the drawable; the first click mutes because
		// the default is on.
		sound.performClick();
		assertFalse(Prefs.getSoundPref(context));
		assertEquals(R.drawable.mute, shadowOf(sound.getDrawable()).getCreatedFromResId());
		sound.performClick();
		assertTrue(Prefs.getSoundPref(context));
		assertEquals(R.drawable.sound, shadowOf(sound.getDrawable()).getCreatedFromResId());
	}
}
