/*
 * Checks the two-player mode. The intro must name three challenges and pick a start stage that
 * leaves room for three levels. A run started at stage 3 must play three stages, store one score
 * row per stage under the level whose photos were shown, and show NextGameActivity between stages
 * with running totals. The run ends with a dialog naming the winner, whose button goes home. The
 * shown level is found by comparing photo pixels with each level's photo.
 */
package com.velleto.findthedifferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.velleto.findthedifferences.db.StatusInfoDB;
import com.velleto.findthedifferences.utility.Common;
import com.velleto.findthedifferences.utility.DifferencesInfo;
import com.velleto.findthedifferences.utility.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayMultiActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Play.allowSounds();
	}

	@Test
	public void introShowsChallengesAndPlayOpensAStageThatFits() throws Exception {
		MultiIntroActivity intro = Robolectric.setupActivity(MultiIntroActivity.class);
		assertTrue(((TextView) intro.findViewById(R.id.tvRules)).getText().toString().contains("3 challenges"));
		intro.findViewById(R.id.btnPlayAgain).performClick();
		assertEquals(PlayMultiActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
		int stage = Prefs.getStageMultiPref(context);
		// With six levels the stage must be 1 to 3, so the stage and the two levels after it stay
		// within the file.
		assertTrue(stage >= 1 && stage <= Play.levels().size() - 3);
	}

	/** The level whose first photo the screen shows. */
	private DifferencesInfo shownLevel(Activity activity) throws Exception {
		// Matches the first photo's top-left pixel against each level's first photo; two levels
		// with the same corner pixel would match the earlier one.
		int shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgGamePhoto1)).getDrawable()).getBitmap().getPixel(0, 0);
		for (DifferencesInfo level : Play.levels()) {
			if (Common.loadImageFromAsset(context, level.getImageLocation1()).getPixel(0, 0) == shown)
				return level;
		}
		throw new AssertionError("no level shown");
	}

	@Test
	public void runPlaysNumberOfChallengesStagesFromALateStart() throws Exception {
		// A late start shows the run doesn't need to begin at stage 1.
		Prefs.setStageMultiPref(context, 3);
		ActivityController<PlayMultiActivity> controller = Robolectric.buildActivity(PlayMultiActivity.class).setup();
		PlayMultiActivity multi = controller.get();
		ImageView photo1 = (ImageView) multi.findViewById(R.id.imgGamePhoto1);
		ImageView photo2 = (ImageView) multi.findViewById(R.id.imgGamePhoto2);
		Play.idle(100);
		for (int stage = 1; stage <= 3; stage++) {
			DifferencesInfo level = shownLevel(multi);
			// Taps on the first photo count for player 1 and taps on the second for player 2; each
			// stage gives player 1 two finds and player 2 one.
			Play.tap(photo1, level.getPoint(0));
			if (stage == 1) { // a run left in the background keeps its photo, finds and totals, and its clock stops
				controller.pause().stop();
				assertEquals(1, Prefs.getPointsMultiPref(context).size());
				assertEquals(1, Prefs.getTotalsPlayer1Pref(context));
				// 100 s would use up any time limit if the clock were still running.
				Play.idle(100000);
				assertFalse(multi.isFinishing());
				controller.restart().resume();
				// Coming back shows the same level, not a new one.
				assertEquals(level.nLevel, shownLevel(multi).nLevel);
			} else { // the stopped return after stage 1 leaves one clock: a second would run out in stage 3
				// Stages 2 and 3 each idle 50 s, so both together go past 90 s, which one clock
				// running from stage 2 would not survive.
				Play.idle(50000);
				assertFalse(multi.isFinishing());
			}
			Play.tap(photo2, level.getPoint(1));
			Play.tap(photo1, level.getPoint(2));
			// Totals add up over stages; at stage 3 they read 6 and 3.
			assertEquals("Player 1 : " + 2 * stage, ((TextView) multi.findViewById(R.id.tvCountPlayer1)).getText().toString());
			assertEquals("Player 2 : " + stage, ((TextView) multi.findViewById(R.id.tvCountPlayer2)).getText().toString());
			// Lets end-of-stage work run, which stores the score and starts the next screen.
			Play.idle(1000);
			StatusInfoDB scores = new StatusInfoDB(context);
			scores.open();
			Cursor row = scores.getScore(level.nLevel - 1); // stored under the photo's level
			assertEquals(1, row.getCount());
			row.close();
			scores.close();
			if (stage == 3)
				break;
			// The stage end starts NextGameActivity for a result, which the play screen waits for.
			Intent next = shadowOf(multi).getNextStartedActivityForResult().intent;
			assertEquals(NextGameActivity.class.getName(), next.getComponent().getClassName());
			controller.pause();
			// Only the way back after stage 1 includes a stop, so both the paused and the stopped
			// return are covered.
			if (stage == 1)
				controller.stop();
			// Built without an intent, so the totals it shows must come from stored state.
			NextGameActivity nextGame = Robolectric.setupActivity(NextGameActivity.class);
			assertEquals("Player 1 : " + 2 * stage + "\nPlayer 2 : " + stage,
					((TextView) nextGame.findViewById(R.id.tvTotals)).getText().toString());
			nextGame.findViewById(R.id.btnNext).performClick();
			assertTrue(nextGame.isFinishing());
			if (stage == 1)
				controller.restart();
			// Robolectric doesn't deliver the result itself, so the test feeds RESULT_CANCELED by
			// hand and the play screen must go on to the next stage.
			shadowOf(multi).receiveResult(next, Activity.RESULT_CANCELED, null);
			controller.resume();
			Play.idle(100);
		}

		AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = shadowOf(result).getMessage().toString();
		// Three stages give 6 finds for player 1 and 3 for player 2.
		assertTrue(message.contains("Player 1: 6") && message.contains("Player 2: 3"));
		assertTrue(message.endsWith(context.getString(R.string.player1win)));
		result.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Play.idle(10);
		// The dialog's button must leave the run for the home screen.
		assertEquals(HomeActivity.class.getName(), shadowOf(multi).getNextStartedActivity().getComponent().getClassName());
	}
}
