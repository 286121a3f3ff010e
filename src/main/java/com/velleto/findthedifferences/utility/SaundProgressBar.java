/*
 * A ProgressBar built from layout attributes, with the platform's horizontal progress bar style as
 * its default style.
 */
package com.velleto.findthedifferences.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar for the time left.
 */
public class SaundProgressBar extends ProgressBar {

	public SaundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}
}
