package com.landavia.flickrapp.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.landavia.flickrapp.R;
import com.landavia.flickrapp.util.Const;

/**
 * The settings: splash screen on or off, and the number of thumbnails to load. The number is
 * stored as an int, because MainFragment reads it with getInt; input that is not a number keeps
 * the old value.
 */
public class EditPreferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		EditTextPreference thumbs = (EditTextPreference) findPreference(Const.NUM_OF_PICTURE_PREF_KEY);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		thumbs.setText(String.valueOf(prefs.getInt(Const.NUM_OF_PICTURE_PREF_KEY, Const.DEFAULT_NUM_OF_FLICKR_IMAGES)));
		thumbs.setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		int numberOfThumbs;
		try {
			numberOfThumbs = Integer.parseInt(String.valueOf(newValue).trim());
		} catch (NumberFormatException e) {
			return false;
		}
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putInt(Const.NUM_OF_PICTURE_PREF_KEY, numberOfThumbs).commit();
		return true;
	}
}
