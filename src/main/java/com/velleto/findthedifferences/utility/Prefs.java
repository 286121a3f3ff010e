/*
 * Keeps the game's state in one private SharedPreferences file, under separate keys for
 * single-player progress, the two-player run, and the shared sound and photo-size settings. When a
 * key is absent, each getter returns the starting value: full level time, stage 1, no points, the
 * allowed errors and hints, zero totals and size, and sound on. Each clear method removes only its
 * own keys, so a cleared game reads as new while sound and size stay. Writes use apply, which
 * updates the in-memory values at once and saves to disk in the background.
 */
package com.velleto.findthedifferences.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.velleto.findthedifferences.R;

import java.util.ArrayList;

/**
 * The game's saved state. A getter without a stored value gives the starting value. The sound
 * setting and the measured photo size survive both clears.
 */
public class Prefs {

	private static final String PREFS_NAME = "findthedifferences";
	/**
	 * Single-player keys, removed together by clearPref.
	 */
	private static final String RESUME = "resume", STAGE = "stage", POINTS = "points",
			ERRORS = "errors", HINTS = "hints";
	/**
	 * Two-player keys, removed together by clearMultiPref.
	 */
	private static final String RESUME_MULTI = "resumeMulti", STAGE_MULTI = "stageMulti",
			POINTS_MULTI = "pointsMulti", ERRORS_MULTI = "errorsMulti",
			TOTALS_PLAYER1 = "totalsPlayer1", TOTALS_PLAYER2 = "totalsPlayer2";
	/**
	 * Keys that neither clear method removes.
	 */
	private static final String SOUND = "sound", SCALE_H = "scaleH", SCALE_W = "scaleW";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static int getInt(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	private static void setInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).apply();
	}

	/**
	 * Found ids are stored as one comma-separated string; for example, "0,3," splits into "0" and
	 * "3", since Java's split drops trailing empty strings.
	 */
	private static ArrayList<Integer> getPoints(Context context, String key) {
		ArrayList<Integer> points = new ArrayList<Integer>();
		// An absent key gives "", which splits into one empty string that the length check skips,
		// leaving an empty list.
		for (String id : prefs(context).getString(key, "").split(",")) {
			if (id.length() > 0)
				points.add(Integer.valueOf(id));
		}
		return points;
	}

	private static void setPoints(Context context, String key, ArrayList<Integer> points) {
		StringBuilder ids = new StringBuilder();
		// Each id is followed by a comma, so the stored string ends with one; an empty list stores
		// "".
		for (Integer id : points)
			ids.append(id).append(',');
		prefs(context).edit().putString(key, ids.toString()).apply();
	}

	/**
	 * All keys are removed through one editor and applied together.
	 */
	private static void remove(Context context, String... keys) {
		SharedPreferences.Editor editor = prefs(context).edit();
		for (String key : keys)
			editor.remove(key);
		editor.apply();
	}

	private static int fullDuration(Context context) {
		// levelDuration is kept in seconds in the resources and is converted here to milliseconds
		// to match the timer values.
		return context.getResources().getInteger(R.integer.levelDuration) * 1000;
	}

	private static int errorsAllowed(Context context) {
		return context.getResources().getInteger(R.integer.errorsAllowed);
	}

	/** Wipes the single-player progress. */
	public static void clearPref(Context context) {
		// The stage key is removed too, so getStagePref returns 1 until a stage is written again.
		remove(context, RESUME, STAGE, POINTS, ERRORS, HINTS);
	}

	/** Wipes the two-player run. */
	public static void clearMultiPref(Context context) {
		remove(context, RESUME_MULTI, STAGE_MULTI, POINTS_MULTI, ERRORS_MULTI, TOTALS_PLAYER1, TOTALS_PLAYER2);
	}

	/** Time left in milliseconds; the full level time when no level is in progress. */
	public static int getResumePref(Context context) {
		return getInt(context, RESUME, fullDuration(context));
	}

	public static void setResumePref(Context context, int value) {
		setInt(context, RESUME, value);
	}

	public static int getStagePref(Context context) {
		return getInt(context, STAGE, 1);
	}

	public static void setStagePref(Context context, int value) {
		setInt(context, STAGE, value);
	}

	public static ArrayList<Integer> getPointsPref(Context context) {
		return getPoints(context, POINTS);
	}

	public static void setPointsPref(Context context, ArrayList<Integer> points) {
		setPoints(context, POINTS, points);
	}

	public static int getErrorsPref(Context context) {
		return getInt(context, ERRORS, errorsAllowed(context));
	}

	public static void setErrorsPref(Context context, int value) {
		setInt(context, ERRORS, value);
	}

	public static int getHintsPref(Context context) {
		return getInt(context, HINTS, context.getResources().getInteger(R.integer.hintsAllowed));
	}

	public static void setHintsPref(Context context, int value) {
		setInt(context, HINTS, value);
	}

	public static int getResumeMultiPref(Context context) {
		return getInt(context, RESUME_MULTI, fullDuration(context));
	}

	public static void setMultiResumePref(Context context, int value) {
		setInt(context, RESUME_MULTI, value);
	}

	public static int getStageMultiPref(Context context) {
		return getInt(context, STAGE_MULTI, 1);
	}

	public static void setStageMultiPref(Context context, int value) {
		setInt(context, STAGE_MULTI, value);
	}

	public static ArrayList<Integer> getPointsMultiPref(Context context) {
		return getPoints(context, POINTS_MULTI);
	}

	public static void setPointsMultiPref(Context context, ArrayList<Integer> points) {
		setPoints(context, POINTS_MULTI, points);
	}

	public static int getErrorsMultiPref(Context context) {
		return getInt(context, ERRORS_MULTI, errorsAllowed(context));
	}

	public static void setErrorsMultiPref(Context context, int value) {
		setInt(context, ERRORS_MULTI, value);
	}

	public static int getTotalsPlayer1Pref(Context context) {
		return getInt(context, TOTALS_PLAYER1, 0);
	}

	public static void setTotalsPlayer1Pref(Context context, int value) {
		setInt(context, TOTALS_PLAYER1, value);
	}

	public static int getTotalsPlayer2Pref(Context context) {
		return getInt(context, TOTALS_PLAYER2, 0);
	}

	public static void setTotalsPlayer2Pref(Context context, int value) {
		setInt(context, TOTALS_PLAYER2, value);
	}

	public static int getScaleHPref(Context context) {
		// Stays 0 until a measured photo size has been saved.
		return getInt(context, SCALE_H, 0);
	}

	public static void setScaleHPref(Context context, int value) {
		setInt(context, SCALE_H, value);
	}

	public static int getScaleWPref(Context context) {
		return getInt(context, SCALE_W, 0);
	}

	public static void setScaleWPref(Context context, int value) {
		setInt(context, SCALE_W, value);
	}

	public static boolean getSoundPref(Context context) {
		// Sound is on by default.
		return prefs(context).getBoolean(SOUND, true);
	}

	public static void setSoundPref(Context context, boolean value) {
		prefs(context).edit().putBoolean(SOUND, value).apply();
	}
}
