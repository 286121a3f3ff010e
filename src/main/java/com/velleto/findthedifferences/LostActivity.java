/*
 * Screen with a single button that opens HomeActivity; this activity is not finished, so it stays
 * beneath home on the back stack.
 */
package com.velleto.findthedifferences;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class LostActivity extends Activity {

	Button btnPlayAgain;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lost);
		btnPlayAgain = findViewById(R.id.btnPlayAgain);
		btnPlayAgain.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LostActivity.this, HomeActivity.class));
				
			}
		});
	}
}
