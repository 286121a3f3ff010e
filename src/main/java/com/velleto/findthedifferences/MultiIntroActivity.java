/*
 * Shows the multiplayer rules and starts a multiplayer game from a random stage. The rules text
 * gets the challenge count from an integer resource. The button counts the levels in the asset XML
 * and picks a start stage that leaves room for that many challenges. It then resets the
 * multiplayer prefs, stores the stage and opens PlayMultiActivity. Back opens HomeActivity
 * explicitly, because HomeActivity finishes itself before opening this screen.
 */
package com.velleto.findthedifferences;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velleto.findthedifferences.utility.DifferencesInfo;
import com.velleto.findthedifferences.utility.DifferencesXMLHandler;
import com.velleto.findthedifferences.utility.Prefs;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MultiIntroActivity extends Activity {

	TextView tvRules;
	Button btnPlayAgain;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multi_intro);
		findId();
		// MessageFormat puts the challenge count into the placeholder of the rules string.
		tvRules.setText(MessageFormat.format(getString(R.string.multi_intro), getResources().getInteger(R.integer.numberofchallenges)));
		btnPlayAgain.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				double dblRnd = Math.random();
				
				// For example, with 20 levels and 5 challenges, number is 15, so intRnd ends in 1
				// to 15. If parsing fails, levelNumber returns 0 and number is negative.
				double number = levelNumber(getResources().getString(R.string.imageLocation)) - getResources().getInteger(R.integer.numberofchallenges);
				/*Calculates x such that 0 <= x < number*/
				dblRnd *= number;
				int intRnd = (int) dblRnd;
				/*Sets the stage number between 1 inclusive and 
                'n' inclusive, where n is the amount of levels minus the number of challenges*/
				intRnd++;
				// Multiplayer prefs are cleared before the stage is stored, so the new stage is
				// not wiped.
				Prefs.clearMultiPref(getApplicationContext());
				Prefs.setStageMultiPref(getApplicationContext(), intRnd);
				startActivity(new Intent(MultiIntroActivity.this, PlayMultiActivity.class));
				
			}
		});
		
	}

	private void findId() {
		btnPlayAgain = findViewById(R.id.btnPlayAgain);
		tvRules = findViewById(R.id.tvRules);
	}

	/**
	 * Parses the whole asset each time it is called, only to count the entries; any exception
	 * gives 0.
	 */
	private int levelNumber(String xmlFile) {
		try {
			InputStream file = getBaseContext().getAssets().open(xmlFile);
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			DifferencesXMLHandler differenceParser = new DifferencesXMLHandler();
			xr.setContentHandler(differenceParser);
			xr.parse(new InputSource(file));
			ArrayList<DifferencesInfo> list = differenceParser.getDiffList();
			file.close();
			return list.size();
		} catch (Exception e) {
			e.getStackTrace();
		}
		return 0;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 limits this to the first key-down, so holding back does not start
		// home repeatedly.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			startActivity(new Intent(MultiIntroActivity.this, HomeActivity.class));
			finish();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
	    	    	    	    super.onDestroy();
	}
}
