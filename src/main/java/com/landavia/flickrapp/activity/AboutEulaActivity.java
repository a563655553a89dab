/*
 * Activity whose only work is to inflate the eula_layout resource as its whole screen when
 * created.
 */
package com.landavia.flickrapp.activity;

import android.app.Activity;
import android.os.Bundle;

import com.landavia.flickrapp.R;

/**
 *
 * Shows the EULA.
 *
 */
public class AboutEulaActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.eula_layout);
	}
}
