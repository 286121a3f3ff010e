/*
 * Checks the home screen under Robolectric on the app's real manifest and resources. The launcher
 * intent must resolve to HomeActivity, and with fresh preferences the resume entry is hidden. The
 * single-player entry must reset stored progress and open the level grid. Rate-us must start a
 * view intent on the market link, or on the web page when only a browser resolves, and more-apps
 * must start a web view intent. Stored values are read through Prefs, and started intents are read
 * from the activity shadow.
 */
package com.velleto.findthedifferences;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.velleto.findthedifferences.utility.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	/**
	 * Robolectric gives each test fresh shared preferences, so every Prefs value starts at its
	 * default unless the test sets it.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void launcherIsHomeWithResumeHiddenWhenNoLevelIsInProgress() {
		// The package manager resolves the manifest's launcher activity, so this also proves which
		// screen the app opens on.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
		// On fresh preferences the stored resume time is still its default, so nothing marks a
		// level as begun and the entry must be GONE.
		assertEquals(View.GONE, home.findViewById(R.id.layResume).getVisibility());
	}

	@Test
	public void singleWipesProgressAndOpensLevelGrid() {
		// Fakes a half-spent level at stage 4 that the single-player entry must wipe.
		Prefs.setResumePref(context, 1234);
		Prefs.setStagePref(context, 4);
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		home.findViewById(R.id.laySingle).performClick(); // through the interstitial's close
		// getNextStartedActivity removes the intent it returns, so the check after the second
		// click sees only that click's start.
		assertEquals(LevelActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// Both values are back at the fresh defaults that RulesTest reads: 90000 ms and stage 1.
		assertEquals(90000, Prefs.getResumePref(context));
		assertEquals(1, Prefs.getStagePref(context));
		home.findViewById(R.id.laySingle).performClick(); // no ad left: directly
		assertEquals(LevelActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rateUsOpensMarketOrWebPageAndMoreAppsOpensItsLink() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		// checkActivities is off by default, so the market intent counts as started even though
		// nothing resolves it.
		home.findViewById(R.id.layRateUs).performClick();
		assertEquals("market://details?id=com.velleto.findthedifferences", shadowOf(home).getNextStartedActivity().getDataString());

		Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.velleto.findthedifferences");
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Registers a browser for the web page only, so the market intent still has no activity
		// that resolves it.
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
		// With checks on, starting an intent that nothing resolves is expected to fail, which must
		// drive the second click to the web page registered above.
		shadowOf(home.getApplication()).checkActivities(true);
		home.findViewById(R.id.layRateUs).performClick();
		assertEquals(web, shadowOf(home).getNextStartedActivity().getData());

		// Checks are turned off again so the more-apps intent is recorded whatever it points at.
		shadowOf(home.getApplication()).checkActivities(false);
		home.findViewById(R.id.layMoreApp).performClick();
		Intent moreApps = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, moreApps.getAction());
		// Only the scheme is pinned, so the target of the link can change without breaking the
		// test.
		assertEquals("https", moreApps.getData().getScheme());
	}
}
