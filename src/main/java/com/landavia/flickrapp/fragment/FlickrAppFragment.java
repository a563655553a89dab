/*
 * Base fragment that, when attached, stores the host activity as a FragmentActivity and as a
 * FlickrAppListener for subclasses to use. If either cast fails, it logs an error and leaves that
 * field unchanged. onBackPressed returns false unless a subclass overrides it.
 */
package com.landavia.flickrapp.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.landavia.flickrapp.util.FlickrAppListener;

public abstract class FlickrAppFragment extends Fragment {

	private static String TAG = FlickrAppFragment.class.getSimpleName();
	
	protected FragmentActivity mContentActivity;
	protected FlickrAppListener mListener;
	
	public FlickrAppFragment(String tag) {
		super();
		// TAG is static, so each new instance replaces the tag that every subclass instance logs
		// under.
		FlickrAppFragment.TAG = tag;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mContentActivity = (FragmentActivity) activity;
		} catch (ClassCastException e) {
			Log.e(TAG, "The activity does not extend the FragmentActivity!");
		}
		try {
			mListener = (FlickrAppListener) activity;
		} catch (ClassCastException e) {
			Log.e(TAG, "The activity does not implement the FlickrAppListener!");
		}
		
	}

	
	public boolean onBackPressed() {
		return false;
	}
}
