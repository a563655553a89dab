/*
 * Shows a grid of photo thumbnails, loaded from the Flickr API or, for the favorites variant
 * chosen by a fragment argument, from the database. onCreateView sets up the views, the image
 * fetcher and the ad, then either restores the saved photo list or starts a background load. Both
 * workers call beginLoading before they run and setMainUI after. setMainUI fills the adapter or
 * shows an error, then calls endLoading. Pausing cancels the running workers and resuming restarts
 * a cancelled load; a change of orientation and the reload menu item also start a fresh load.
 */
package com.landavia.flickrapp.fragment;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.landavia.flickrapp.R;
import com.landavia.flickrapp.activity.DetailActivity;
import com.landavia.flickrapp.adapter.FlickrImageAdapter;
import com.landavia.flickrapp.data.DatabaseRequestWorker;
import com.landavia.flickrapp.model.FlickrImage;
import com.landavia.flickrapp.util.AppUtils;
import com.landavia.flickrapp.util.Const;
import com.landavia.flickrapp.util.LogAdListener;
import com.landavia.flickrapp.util.bitmap.AsyncTask;
import com.landavia.flickrapp.util.bitmap.ImageCache;
import com.landavia.flickrapp.util.bitmap.ImageFetcher;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class MainFragment extends FlickrAppFragment implements AdapterView.OnItemClickListener {

	private static final String TAG = MainFragment.class.getSimpleName();
	
	/**
	 * The byte stored under this key selects the variant: ARG_FRAGMENT_LAST_PHOTO loads from
	 * Flickr and shows the reload menu, and ARG_FRAGMENT_FAVORITES loads all favorites from the
	 * database.
	 */
	public static final String ARG_FRAGMENT_TYPE = "arg_fragment_key";
	public static final byte ARG_FRAGMENT_LAST_PHOTO = 0;
	public static final byte ARG_FRAGMENT_FAVORITES = 1;
	
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreateView.
	 */
	private static final String PHOTOS_URL_KEY = "photourlstring";
	private static final String DEVICE_ORIENTATION_KEY = "deviceorientationkey";
	
	/**
	 * Orientation the grid was last laid out for; onConfigurationChanged reloads only when the new
	 * orientation differs.
	 */
	private int mLastOrientation;
	/**
	 * The newest worker of each kind, kept so onPause can cancel it and onResume can check whether
	 * it was cancelled.
	 */
	private FlickrWorker mFlickrWorker;
	private DatabaseWorker mDatabaseWorker;
	/**
	 * True from beginLoading until endLoading; a cancelled worker never reaches endLoading, so
	 * onResume reads this flag to know a load was left unfinished.
	 */
	private boolean mLoading;
	
	private GridView mGridView;
	private View mContentView;
	private View mLoadingView;
	private FlickrImageAdapter mAdapter;
	private TextView mErrorTextView;
	private AdView mAdView;
	/**
	 * Photos shown now; replaced by each non-empty result and saved when the fragment is
	 * recreated.
	 */
	private ArrayList<FlickrImage> photoUrlList = new ArrayList<FlickrImage>();
	private ImageFetcher mImageFetcher;
	private byte mFragmentType = ARG_FRAGMENT_LAST_PHOTO;
	
	
	public MainFragment() {
		super(TAG);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_main, container, false);
		// The fragment must be created with an arguments bundle, otherwise getArguments returns
		// null and this throws; if the key is missing, getByte returns 0, which selects the
		// last-photo variant.
		mFragmentType = getArguments().getByte(ARG_FRAGMENT_TYPE);
		
		// Only the Flickr variant has the reload menu.
		if(mFragmentType == ARG_FRAGMENT_LAST_PHOTO){
			setHasOptionsMenu(true);
		}
		
		mContentView = rootView.findViewById(R.id.content_view);
		mLoadingView = rootView.findViewById(R.id.loading_view);
		mGridView = (GridView) rootView.findViewById(R.id.gv_images);
		mErrorTextView = (TextView) rootView.findViewById(R.id.tv_error);

		// Thumbnails go through an ImageCache whose memory part is capped at a quarter of app
		// memory; the fetcher's image size starts as the computed cell size and is set again in
		// setMainUI.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams( mContentActivity, Const.THUMB_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cachesize as a percentage of app memory
        
        mImageFetcher = new ImageFetcher(mContentActivity,  FlickrImageAdapter.calculateImageViewSize(mContentActivity));
        mImageFetcher.setLoadingImage(null);
        mImageFetcher.addImageCache(mContentActivity.getSupportFragmentManager(), cacheParams);
		
		// The content stays hidden until endLoading fades it in.
		mContentView.setVisibility(View.GONE);
		mGridView.setOnItemClickListener(this);
		
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView absListView, final int scrollState) {
				// During a fling, image loading is paused only when AppUtils.hasHoneycomb() is
				// false; every other scroll state resumes it.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					if (!AppUtils.hasHoneycomb()) {
						mImageFetcher.setPauseWork(true);
					}
				} else {
					mImageFetcher.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView absListView,
					int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				
			}
			


		});
		
		mAdView = (AdView) rootView.findViewById(R.id.adView);
		// Create an ad request. Check logcat output for the hashed device ID to
	    // get test ads on a physical device.
	    AdRequest adRequest = new AdRequest.Builder()
	        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	        .addKeyword("flickr")
	        .addKeyword("image")
	        .addKeyword("picture")
	        .addKeyword("image effect")
	        .addKeyword("funny")
	        .build();

	    mAdView.setAdListener(new LogAdListener());
	    // Start loading the ad in the background.
	    mAdView.loadAd(adRequest);
		
		// The adapter starts on the initial empty list and is refilled by setMainUI when results
		// arrive.
		mAdapter = new FlickrImageAdapter(mContentActivity, R.layout.item_thumb, photoUrlList, mImageFetcher);
						
		// After recreation, the saved orientation and photos are reused instead of loading again,
		// and the current orientation is the default. If restoring throws, a fresh load runs
		// instead. A missing list reaches setMainUI as null and shows the loading error.
		if(savedInstanceState != null){
			try{
				mLastOrientation = savedInstanceState.getInt(DEVICE_ORIENTATION_KEY, getResources().getConfiguration().orientation);
				photoUrlList = savedInstanceState.getParcelableArrayList(PHOTOS_URL_KEY);
				setMainUI(photoUrlList);
			}catch(Exception ex){
				loadFromFlickrOrDatabase();
			}
		}else{
			mLastOrientation = getResources().getConfiguration().orientation;
			loadFromFlickrOrDatabase();
		}
		
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling the workers skips setMainUI in their onPostExecute, so mLoading stays true
		// and onResume starts the load again.
		mAdView.pause();
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
		if(mFlickrWorker != null)
			mFlickrWorker.cancel(true);
		if(mDatabaseWorker != null)
			mDatabaseWorker.cancel(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mAdView.resume();
		// Lets image work run again after onPause told it to exit early, and redraws the grid.
		mImageFetcher.setExitTasksEarly(false);
		if(mAdapter != null)
			mAdapter.notifyDataSetChanged();
		// A load that onPause cancelled never ended, so it starts again.
		if(mLoading && ((mFlickrWorker != null && mFlickrWorker.isCancelled()) || (mDatabaseWorker != null && mDatabaseWorker.isCancelled())))
			loadFromFlickrOrDatabase();
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
        mAdView.destroy();
        // Closes the cache that addImageCache opened in onCreateView.
        mImageFetcher.closeCache();
    }
		
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the orientation and the current photos so onCreateView can show them again without
		// a network or database load.
		savedInstanceState.putInt(DEVICE_ORIENTATION_KEY, mLastOrientation);
		savedInstanceState.putParcelableArrayList(PHOTOS_URL_KEY, photoUrlList);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a real change of orientation reloads, because setMainUI recomputes the column count
        // and the cell size each time it runs.
        if(newConfig.orientation != mLastOrientation){
        	mLastOrientation = newConfig.orientation;
        	loadFromFlickrOrDatabase();
        }
    }

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case R.id.reload_id:
				loadFromFlickrOrDatabase();
			    return true;	
			    
		}
		return super.onContextItemSelected(item);
	}	
	
	@Override
	@TargetApi(16)
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
		// Clicks are ignored while the adapter is empty.
		if(mAdapter != null && !mAdapter.isEmpty()){
			Intent intent = new Intent(mContentActivity, DetailActivity.class);
			String pkg = mContentActivity.getPackageName();
			// Extra keys are prefixed with the package name; DetailActivity receives the clicked
			// position plus the two lists the adapter returns for before and after that position.
			intent.putExtra(pkg + Const.EXTRA_PHOTO_POSITION, position);
			intent.putParcelableArrayListExtra(pkg + Const.EXTRA_PHOTO_BEFORE, mAdapter.getElementBeforePosition(position));
			intent.putParcelableArrayListExtra(pkg + Const.EXTRA_PHOTO_AFTER, mAdapter.getElementAfterPositionWithPosition(position));
			
			// makeScaleUpAnimation and startActivity with options need API 16, hence this check
			// and @TargetApi(16); older releases start the activity without the animation.
			if (AppUtils.hasJellyBean()) {
	            // Scale the detail screen up from the clicked thumbnail.
	            ActivityOptions options =
	                    ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
	            mContentActivity.startActivity(intent, options.toBundle());
	        } else {
	        	startActivity(intent);
	        }
		}
		
	}
	
	/**
	 *  - Loads the photos from Flickr or, for the favorites, from the database.
	 */
	private void loadFromFlickrOrDatabase() {
        // Removes old views (if it's available)
		mErrorTextView.setVisibility(View.GONE);
        // Detaching the adapter empties the grid while the new load runs.
        mGridView.setAdapter(null);
        // The Flickr variant asks for the number of photos stored in the preference, or the
        // default when none is set; the favorites variant asks the database worker for all
        // favorites.
        if(mFragmentType == ARG_FRAGMENT_LAST_PHOTO){
	        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContentActivity);
			int numberOfThumbs = settings.getInt(Const.NUM_OF_PICTURE_PREF_KEY, Const.DEFAULT_NUM_OF_FLICKR_IMAGES);
			// Each load creates a new worker and overwrites the field, so onPause cancels only the
			// newest one.
			mFlickrWorker = new FlickrWorker();
			mFlickrWorker.execute(numberOfThumbs);
        }else{
        	mDatabaseWorker = new DatabaseWorker(mContentActivity, DatabaseRequestWorker.GET_ALL_FAVORITES);
			mDatabaseWorker.execute();
        }
        
    }
	
	/**
	 * Runs the base class's database request and passes the result, cast to a photo list, to
	 * setMainUI.
	 */
	private class DatabaseWorker extends DatabaseRequestWorker {

		public DatabaseWorker(Context ctx, byte opType) {
			super(ctx, opType);
		}
		

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			beginLoading();
		}

		@Override
		protected Object doInBackground(Object... params) {
			return super.doInBackground(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			
			if (!isCancelled()) {
				try {
					// The result is treated as a FlickrImage list; a null result reaches setMainUI
					// and shows the loading error, not the no-favorites message.
					setMainUI((ArrayList<FlickrImage>)result);					
				} catch (IllegalStateException isex) {
					// The fragment may no longer be attached to its activity
					Log.e(MainFragment.TAG, isex.getLocalizedMessage(), isex);
				}
			}
			
		}
		
	}
	
	private class FlickrWorker extends AsyncTask<Integer, Void, ArrayList<FlickrImage>>{
		

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			beginLoading();
		}

		@Override
		protected synchronized ArrayList<FlickrImage> doInBackground(Integer... params) {
			ArrayList<FlickrImage> list = null;
			int n = Const.DEFAULT_NUM_OF_FLICKR_IMAGES;
			try {
				if(params.length == 1)
					n = params[0];
				list = AppUtils.flickrApi(n);
			} catch (IOException e) {
				Log.e(MainFragment.TAG, e.getLocalizedMessage());
			} catch (JSONException e){
				Log.e(MainFragment.TAG, e.getLocalizedMessage(), e);
			}
			
			return list;
		}


		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(ArrayList<FlickrImage> result) {
			super.onPostExecute(result);
			
			if (!isCancelled()) {
				try {
					setMainUI(result);					
				} catch (IllegalStateException isex) {
					// The fragment may no longer be attached to its activity
					Log.e(MainFragment.TAG, isex.getLocalizedMessage(), isex);
				}
			}
		}
		
	}

	/**
	 * A non-empty result replaces the list, refills the adapter and sizes the grid for the current
	 * screen. An empty favorites list shows the no-favorites message with its icon. A null result,
	 * or an empty Flickr list, shows the loading error with no icon. Every branch ends in
	 * endLoading, so the content view fades back in either way.
	 */
	private void setMainUI(ArrayList<FlickrImage> result) {

		if (result != null && result.size() > 0) {
			photoUrlList = result;
			
			if (mAdapter == null) {
				mAdapter = new FlickrImageAdapter(mContentActivity, R.layout.item_thumb, photoUrlList, mImageFetcher);				
			} else {
				mAdapter.clear();
				for (int i = 0; i <photoUrlList.size(); i++) {
					mAdapter.add(photoUrlList.get(i));
				}
			}
			
			
			// Columns and cell size are recomputed on each call so the grid, the fetcher and the
			// adapter agree after the screen changes.
			mGridView.setNumColumns(FlickrImageAdapter.calculateGridViewColumCount(mContentActivity));
			int imageViewSize = FlickrImageAdapter.calculateImageViewSize(mContentActivity);
			mImageFetcher.setImageSize(imageViewSize);
			mGridView.setColumnWidth(imageViewSize);
			mAdapter.setImageViewSize(imageViewSize);
			
			// Attached again because loadFromFlickrOrDatabase detached the adapter.
			mGridView.setAdapter(mAdapter);
			mGridView.setVisibility(View.VISIBLE);
			mErrorTextView.setVisibility(View.GONE);
			mAdapter.notifyDataSetChanged();
		} else {
			if(result != null && result.size() == 0 && mFragmentType == ARG_FRAGMENT_FAVORITES){
				mErrorTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_action_favorite);
				mErrorTextView.setText(R.string.error_no_favorites);
				mErrorTextView.setVisibility(View.VISIBLE);
			}else{
				mErrorTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				mErrorTextView.setText(R.string.error_loading_flickr);
				mErrorTextView.setVisibility(View.VISIBLE);
			 }
		}
		endLoading();
	}

	/**
	 * Fades the loading view in and the content view out over FADE_ANIM_DURATION, then hides the
	 * content view when its fade ends. The zero-length fade-out first makes the loading view
	 * transparent before it is shown. The same animation object is then given the full duration
	 * and reused for the content view.
	 */
	private void beginLoading() {
		mLoading = true;
		AlphaAnimation fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnim.setDuration(0);
		fadeOutAnim.setFillAfter(true);
		mLoadingView.startAnimation(fadeOutAnim);
		mLoadingView.setVisibility(View.VISIBLE);

		AlphaAnimation fadeInAnim = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnim.setDuration(Const.FADE_ANIM_DURATION);
		fadeInAnim.setFillAfter(true);
		mLoadingView.startAnimation(fadeInAnim);

		fadeOutAnim.setDuration(Const.FADE_ANIM_DURATION);
		fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mContentView.setVisibility(View.GONE);
			}
		});
		mContentView.startAnimation(fadeOutAnim);
	}

	/**
	 * The reverse of beginLoading: clears mLoading, fades the content in and the loading view out,
	 * then hides the loading view when its fade ends.
	 */
	private void endLoading() {
		mLoading = false;
		AlphaAnimation fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnim.setDuration(0);
		fadeOutAnim.setFillAfter(true);
		mContentView.startAnimation(fadeOutAnim);
		mContentView.setVisibility(View.VISIBLE);

		AlphaAnimation fadeInAnim = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnim.setDuration(Const.FADE_ANIM_DURATION);
		fadeInAnim.setFillAfter(true);
		mContentView.startAnimation(fadeInAnim);

		fadeOutAnim.setDuration(Const.FADE_ANIM_DURATION);
		fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mLoadingView.setVisibility(View.GONE);
			}
		});
		mLoadingView.startAnimation(fadeOutAnim);
	}
}
