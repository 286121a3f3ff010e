/*
 * Callback for a clicked item's view, its position and whether it was a long click.
 */
package com.velleto.findthedifferences;

import android.view.View;

public interface ItemClickListener {

	public void onClick(View view, int position, boolean isLongClick);
}
