/*
 * Shared helpers for the screen tests. levels() parses the asset named by the imageLocation string
 * through DifferencesXMLHandler and returns the levels in file order. tap() turns bitmap pixel
 * coordinates into a touch on the shown photo and then lets posted work run. idle() moves the
 * paused main looper's clock forward, which is how tests let timers and delayed steps happen.
 * allowSounds must run before a screen prepares its sounds.
 */
package com.velleto.findthedifferences;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.velleto.findthedifferences.utility.DifferencePoint;
import com.velleto.findthedifferences.utility.DifferencesInfo;
import com.velleto.findthedifferences.utility.DifferencesXMLHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test helpers: the level file, touches on a photo at bitmap coordinates, and the main looper.
 */
final class Play {

	static void allowSounds() {
		// ShadowMediaPlayer needs media info for a data source before it can prepare it; this
		// provider answers every source with a 100 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	static ArrayList<DifferencesInfo> levels() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DifferencesXMLHandler handler = new DifferencesXMLHandler();
		// Try-with-resources closes the asset stream even when parsing throws.
		try (InputStream in = context.getAssets().open(context.getString(R.string.imageLocation))) {
			SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
		}
		// A new handler is used on each call, so each call returns a freshly parsed list.
		return handler.getDiffList();
	}

	/** Touches the photo where the bitmap pixel (x, y) is shown. */
	static void tap(ImageView photo, int x, int y) {
		Bitmap bitmap = ((BitmapDrawable) photo.getDrawable()).getBitmap();
		// Scales by the shown width over the bitmap width; a 320 px bitmap drawn 640 px wide maps
		// pixel x = 60 to 120.
		float shownX = x * (float) photo.getDrawable().getBounds().width() / bitmap.getWidth();
		float shownY = y * (float) photo.getDrawable().getBounds().height() / bitmap.getHeight();
		long now = SystemClock.uptimeMillis();
		// Only a down event is sent, so the photo has to react on ACTION_DOWN for a tap to count.
		photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, shownX, shownY, 0));
		// Runs whatever the touch posted before the caller taps again.
		idle(10);
	}

	static void tap(ImageView photo, DifferencePoint point) {
		tap(photo, point.getPosX(), point.getPosY());
	}

	static void idle(long millis) {
		// Runs every task that falls due within the interval and moves SystemClock's uptime
		// forward by the same amount.
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}
}
