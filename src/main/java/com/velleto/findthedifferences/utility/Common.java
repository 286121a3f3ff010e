package com.velleto.findthedifferences.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class Common {

	/**
	 * The asset decoded to a Bitmap, or null when it can't be read.
	 */
	public static Bitmap loadImageFromAsset(Context context, String path) {
		try {
			InputStream in = context.getAssets().open(path);
			// decodeStream returns null for data it cannot decode, so null also covers an asset
			// that is not an image.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}
}
