/*
 * Shows the about layout; a tap on its bt_eula button starts AboutEulaActivity, with the activity
 * itself acting as the click listener.
 */
package com.landavia.flickrapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.landavia.flickrapp.R;

/**
 *
 * Shows what the app is; its button opens the EULA.
 *
 */
public class AboutActivity extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_layout);
		// This registration must come after setContentView, because findViewById only finds
		// bt_eula once the layout is inflated.
		findViewById(R.id.bt_eula).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		startActivity(new Intent(this, AboutEulaActivity.class));
	}
}
