package com.velleto.findthedifferences;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velleto.findthedifferences.utility.Prefs;

import java.text.MessageFormat;

/**
 * Shown as a dialog over the two-player screen between stages: the next stage and both players'
 * totals. Its button finishes it, so the two-player screen starts that stage.
 */
public class NextGameActivity extends Activity {

	TextView tvNextStage, tvTotals;
	Button btnNext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_next_game);
		tvNextStage = findViewById(R.id.tvNextStage);
		tvTotals = findViewById(R.id.tvTotals);
		btnNext = findViewById(R.id.btnNext);
		// The stage number fills the first placeholder of the next_stage string. It is the
		// two-player stage as stored, and is 1 when none is stored.
		tvNextStage.setText(MessageFormat.format(getString(R.string.next_stage), Prefs.getStageMultiPref(getApplicationContext())));
		// Each total is 0 until the two-player screen has stored one.
		tvTotals.setText(getString(R.string.player1score) + " : " + Prefs.getTotalsPlayer1Pref(getApplicationContext())
				+ "\n" + getString(R.string.player2score) + " : " + Prefs.getTotalsPlayer2Pref(getApplicationContext()));
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing is stored here. Closing the dialog is the whole signal to the screen
				// below.
				finish();
			}
		});
	}
}
