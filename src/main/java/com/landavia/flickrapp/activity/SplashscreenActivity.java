package com.landavia.flickrapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.landavia.flickrapp.R;
import com.landavia.flickrapp.util.AppUtils;

/**
 * Shows the splash layout for 3 s, or skips it when the "isSplashEnabled" preference is off, then
 * moves on to MainActivity.
 */
public class SplashscreenActivity extends Activity {

	// Splash screen timer
	private final int SPLASH_DISPLAY_LENGTH = 3000;
	private final Handler mHandler = new Handler();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);

		// Runs only on creation, not on every resume.
		AppUtils.clearOldCacheDir(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isSplashEnabled = prefs.getBoolean("isSplashEnabled", true);
		if (isSplashEnabled) {
			// The handler posts to the main thread; the runnable runs after SPLASH_DISPLAY_LENGTH,
			// 3000 ms, unless onPause removes it first.
			mHandler.postDelayed(new Runnable() {

				/*
				 * Showing splash screen with a timer.
				 */

				@Override
				public void run() {
					// This method will be executed once the timer is over:
					// close this activity and start the main activity
					finish();
					Intent mainIntent = new Intent(SplashscreenActivity.this, MainActivity.class);
					startActivity(mainIntent);

				}
			}, SPLASH_DISPLAY_LENGTH);
		} else {
			// close this activity
			finish();
			Intent mainIntent = new Intent(this, MainActivity.class);
			startActivity(mainIntent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mHandler.removeCallbacksAndMessages(null);
	}
	
}
