/*
 * Runs the main menu: each option either starts a game screen or opens an external page, and a
 * banner plus one interstitial ad are loaded in onCreate. Game options store their target in
 * destination, then show the interstitial if it is ready. onAdClosed reads destination to
 * navigate, so the ad sits between the click and the new screen. The Resume option is shown or
 * hidden by comparing a stored resume value with the scaled level duration, both in onCreate and
 * in onRestart.
 */
package com.velleto.findthedifferences;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.velleto.findthedifferences.utility.Prefs;

public class HomeActivity extends Activity {

	private	LinearLayout laySingle, layResume, layMultiPlayer, layRateUs, layMoreApp;
	private InterstitialAd mInterstitialAd;
	/**
	 * Target activity set by the last game-option click; onAdClosed reads it, so it must be
	 * assigned before show() is called.
	 */
	Class destination;
	private int levelDuration;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// The resource value is multiplied by 1000 so it can be compared with the stored resume
		// value; for example, 60 becomes 60000.
		levelDuration = getResources().getInteger(R.integer.levelDuration);
		levelDuration = levelDuration * 1000;
		findId();

		// Look up the AdView as a resource and load a request.
		AdView adView = this.findViewById(R.id.adview);
		displayBanner(adView);
		
		mInterstitialAd = new InterstitialAd(this);
	    mInterstitialAd.setAdUnitId(getResources().getString(R.string.fullSCreen));
		AdRequest.Builder builder = new AdRequest.Builder();
		builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");   
		
	    mInterstitialAd.setAdListener(new AdListener() {
	    	@Override
            public void onAdClosed() {
                // Navigation happens only after the ad is dismissed, using whatever destination
                // the click stored.
                Intent intent = new Intent(HomeActivity.this, destination);
                startActivity(intent);
                
                // The multiplayer path finishes home here as well, matching the branch with no ad.
                if(destination == MultiIntroActivity.class)
                	finish();
            }
        });
	    mInterstitialAd.loadAd(builder.build());

		laySingle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Single play wipes all stored progress prefs and sets stage 1 before leaving.
				Prefs.clearPref(getApplicationContext());
				Prefs.setStagePref(getApplicationContext(), 1);
				destination = LevelActivity.class;
			    
				// The ad is shown only if it has already loaded; otherwise the target starts at
				// once, so a click never waits on the network.
				if (mInterstitialAd.isLoaded()) 
					mInterstitialAd.show();
				else
					startActivity(new Intent(HomeActivity.this, LevelActivity.class));
			}
		});
		
		layResume.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unlike single play, no prefs are cleared here, so the stored stage and resume
				// values carry over.
				destination = PlayActivity.class;
				if (mInterstitialAd.isLoaded()) 
					mInterstitialAd.show();
				else
					startActivity(new Intent(HomeActivity.this, PlayActivity.class));
			}
		});
		
		layMultiPlayer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				destination = MultiIntroActivity.class;
				if (mInterstitialAd.isLoaded()) 
					mInterstitialAd.show();
				else{
					startActivity(new Intent(HomeActivity.this, MultiIntroActivity.class));
					finish();
				}
			}
		});
		
		layRateUs.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(View v) {
	            final String page = getPackageName();
	            
	            // The market scheme is tried first; if no app handles it,
	            // ActivityNotFoundException falls back to the web page for the same package name.
	            try {
	                startActivity(new Intent(
	                        Intent.ACTION_VIEW,
	                        Uri.parse("market://details?id="
	                                        + page)));
	            } catch (ActivityNotFoundException e) {
	                startActivity(new Intent(
	                        Intent.ACTION_VIEW,
	                        Uri.parse("https://play.google.com/store/apps/details?id=" + page)));
	            }
	        }
	    });
		
		layMoreApp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Any failure to open the document is ignored and the menu stays as it is.
				try{
	                    Intent i = new Intent(Intent.ACTION_VIEW);
	                    i.setData(Uri.parse("https://docs.google.com/document/d/EXAMPLE_DOCUMENT_ID/edit?usp=sharing"));
	                    startActivity(i);
	            } catch(Exception e){
	                    
	            }								
			}
		});
		// Resume is hidden when the stored value equals the full scaled duration; for example,
		// with a resource of 60, a stored value of 60000 hides it.
		if(Prefs.getResumePref(getApplicationContext()) == levelDuration)
			layResume.setVisibility(View.GONE);
		else
			layResume.setVisibility(View.VISIBLE);
		
	}

	private void findId() {
		laySingle = findViewById(R.id.laySingle);
		layResume = findViewById(R.id.layResume);
		layMultiPlayer = findViewById(R.id.layMultiPlayer);
		layRateUs = findViewById(R.id.layRateUs);
		layMoreApp = findViewById(R.id.layMoreApp);
	}
	
	/**
	 * The same check runs on return, since the screen just left may have changed the resume pref.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(Prefs.getResumePref(getApplicationContext()) == levelDuration)
			layResume.setVisibility(View.GONE);
		else
			layResume.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Requests a banner and makes the view visible only once an ad has loaded, so no empty slot is
	 * made visible.
	 */
	public void displayBanner(final AdView adview)
	{
		AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
		adview.loadAd(adRequest);
		adview.setAdListener(new AdListener() {
		@Override
        public void onAdLoaded() {
			adview.setVisibility(View.VISIBLE);
            super.onAdLoaded();
		}
		});
	}
}
