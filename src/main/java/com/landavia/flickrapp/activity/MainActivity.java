/*
 * Top-level screen whose navigation drawer switches content_frame between two MainFragment setups,
 * last photos and favorites, while its settings and info rows open EditPreferences and
 * AboutActivity instead. Row clicks go through selectFragmentItem, which updates
 * currentShownFragmentNumber only for the two content rows, so after visiting settings or info the
 * previous content row stays checked and saved. The position is stored across recreation and used
 * to find the existing fragment by its tag. On the first launch, tracked in shared preferences
 * under its own key, the drawer is shown open for a while and then closed.
 */
package com.landavia.flickrapp.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ListView;

import com.landavia.flickrapp.R;
import com.landavia.flickrapp.adapter.NavigationDrawerAdapter;
import com.landavia.flickrapp.fragment.FlickrAppFragment;
import com.landavia.flickrapp.fragment.MainFragment;
import com.landavia.flickrapp.model.NavigationDrawerMenuItem;
import com.landavia.flickrapp.util.AppUtils;
import com.landavia.flickrapp.util.Const;
import com.landavia.flickrapp.util.FlickrAppListener;

public class MainActivity extends ActionBarActivity implements FlickrAppListener,
        AdapterView.OnItemClickListener {

    /**
     * Bundle key for the selected position; the key string differs from the detail screen's, and
     * onCreate falls back to LAST_PHOTO_FRAGMENT when it is absent.
     */
    private static final String CURRENT_SHOW_FRAGMENT_NUM_STATE = "current_shown_fragment_number_state";
    /**
     * Position of the content row on screen, doubling as the fragment tag and the mTitles index;
     * it only ever holds a content row, never settings or info.
     */
    private int currentShownFragmentNumber = Const.LAST_PHOTO_FRAGMENT;
    /**
     * Cleared after the first selection or on restore so onCreate does not commit a second
     * fragment over the one the fragment manager restores.
     */
    private boolean isJustStarted = true;
    private FlickrAppFragment currentShownFragment = null;
    private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * mDrawerTitle is shown while the drawer is open; mTitle is the section title put back on
	 * close.
	 */
	private CharSequence mDrawerTitle,mTitle;
	private String[] mTitles;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    AppUtils.enableStrictMode();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// The navigation drawer.
		mTitle = mDrawerTitle = getTitle();
	    // Title, menu and icon arrays are parallel by drawer row, so the icon array needs at least
	    // as many entries as the menu array.
	    mTitles = getResources().getStringArray(R.array.nav_drawer_title_array_main);
	    final String[] menuTitles = getResources().getStringArray(R.array.nav_drawer_menu_array_main);
	    final String[] iconNames = getResources().getStringArray(R.array.nav_drawer_ico_array_main);

	    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
	    mDrawerList = (ListView) findViewById(R.id.left_drawer);
	    NavigationDrawerMenuItem[] menu= new NavigationDrawerMenuItem[menuTitles.length];
	    
	    for(int i = 0;i<menuTitles.length;i++){
	    	// Two drawable ids are resolved by name for each row, the icon and its _pressed
	    	// variant; a name with no drawable gives id 0.
	    	menu[i] = new NavigationDrawerMenuItem(menuTitles[i], getResources()
	    			.getIdentifier(iconNames[i], "drawable", getPackageName()), 
	    			getResources().getIdentifier(iconNames[i] + "_pressed",
	    					"drawable", getPackageName()));
	    }

	    // set a custom shadow that overlays the main content when the drawer opens
	    mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
	    // set up the drawer's list view with items and click listener
	    mDrawerList.setAdapter(new NavigationDrawerAdapter(this, R.layout.item_drawer_list, menu));
	    mDrawerList.setOnItemClickListener(this);

	    
	    // enable ActionBar app icon to behave as action to toggle nav drawer
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setHomeButtonEnabled(true);
	    
	    // The toggle swaps the title on open and close and drives the home icon; slide and
	    // state-change events get empty overrides that skip the toggle's own handling.
	    mDrawerToggle = new ActionBarDrawerToggle(
	            this,                  /* host Activity */
	            mDrawerLayout,         /* DrawerLayout object */
	            R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
	            R.string.drawer_open,  /* "open drawer" description for accessibility */
	            R.string.drawer_close  /* "close drawer" description for accessibility */
	            ) {
	        public void onDrawerClosed(View view) {
	        	getSupportActionBar().setTitle(mTitle);
	        }

	        public void onDrawerOpened(View drawerView) {
	        	getSupportActionBar().setTitle(mDrawerTitle);
	        }

			@Override
			public void onDrawerStateChanged(int newState) {
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}
	    };
	    
	    mDrawerLayout.setDrawerListener(mDrawerToggle);
	
		// With a saved bundle the activity is being recreated, so only the position is read and
		// the fragment is later looked up instead of rebuilt.
		if (savedInstanceState != null) {
	        // Restore value of members from saved state
	        currentShownFragmentNumber = savedInstanceState.getInt(CURRENT_SHOW_FRAGMENT_NUM_STATE, Const.LAST_PHOTO_FRAGMENT);
	        isJustStarted = false;
	    }
	    
	    // A first start commits the last-photo fragment; a recreation looks the fragment up by the
	    // position tag, leaving currentShownFragment null if none matches.
	    if (isJustStarted) {
	        // On first start launch this fragment
	        selectFragmentItem(currentShownFragmentNumber);
	        markStarted();
	    } else {
	        // On configuration change or not first start
	        currentShownFragment = (FlickrAppFragment) getSupportFragmentManager().findFragmentByTag(String.valueOf(currentShownFragmentNumber));
	    }

	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
	    super.onPostCreate(savedInstanceState);
	    // Sync the toggle state after onRestoreInstanceState has occurred.
	    mDrawerToggle.syncState();

	    SharedPreferences settings = getSharedPreferences(Const.PREFS_NAME, MODE_PRIVATE);
	    // Reads PREFS_FIRST_START_MAIN, which is true until the timer below writes false,
	    // independent of the detail screen's flag.
	    boolean first_start = settings.getBoolean(Const.PREFS_FIRST_START_MAIN, true);
	    if(first_start){
	    	mDrawerLayout.openDrawer(mDrawerList);
	    	// An alpha animation from 1.0 to 1.0 has no visible effect; it is used only as a 5500
	    	// ms delay before closing the drawer.
	    	AlphaAnimation anim = new AlphaAnimation(1.0f, 1.0f);
	    	anim.setDuration(5500);
	    	anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {

				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {

				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mDrawerLayout.closeDrawer(mDrawerList);
					
				    SharedPreferences settings = getSharedPreferences(Const.PREFS_NAME, MODE_PRIVATE);
				    SharedPreferences.Editor editor = settings.edit();
				    // The flag flips only after the delay completes, so the drawer demo shows
				    // again on later launches until one run gets here.
				    editor.putBoolean(Const.PREFS_FIRST_START_MAIN, false);
				    editor.commit();
				}
			});
	    	
	    	mDrawerLayout.startAnimation(anim);
	    			
	    }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Pass any configuration change to the drawer toggls
	    mDrawerToggle.onConfigurationChanged(newConfig);
	    
	    // Configuration changes reach the fragment only when one is held.
	    if (currentShownFragment != null) {
	    	currentShownFragment.onConfigurationChanged(newConfig);
	    }
	}
	
	/* Called whenever we call invalidateOptionsMenu() */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // If the nav drawer is open, hide the soft keyboard
	    boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
	    // Hides the soft keyboard only while the drawer is open.
	    if (drawerOpen)
	    {
	    	getWindow().setSoftInputMode(
	    		    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    }
	    
	    return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	                                                        
	 /* ActionBarDrawerToggle should handle this click,
	  * if it returns true */
	    if (mDrawerToggle.onOptionsItemSelected(item)) {
	    	// The toggle consumes home icon taps by opening or closing the drawer.
	    	return true;
	    }
	                    
	    switch(item.getItemId()) {
	    /*
	     * The action bar home/up should open or close the drawer.
	     * ActionBarDrawerToggle will take care of this.
	     */
	    default:
	    	return super.onContextItemSelected(item);
	    }
	 
	}

	 /* Called when an item in the navigation drawer is selected. */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {		
	    // Drawer positions map one-to-one to the Const row values handled in selectFragmentItem.
	    selectFragmentItem(position);
	}

	/**
	 * Only LAST_PHOTO_FRAGMENT and FAVORITES_FRAGMENT change currentShownFragmentNumber and reach
	 * the transaction; both build a MainFragment that differs only in the byte stored under
	 * ARG_FRAGMENT_TYPE. Settings and info return early, leaving the fragment on screen, the saved
	 * position and the title as they were.
	 */
	private void selectFragmentItem(int position) {
	    
	    switch (position) {
	    case Const.LAST_PHOTO_FRAGMENT:
	    {
	    	currentShownFragmentNumber = Const.LAST_PHOTO_FRAGMENT;
	    	currentShownFragment = new MainFragment();
	    	Bundle args = new Bundle();
	    	args.putByte(MainFragment.ARG_FRAGMENT_TYPE, MainFragment.ARG_FRAGMENT_LAST_PHOTO);
	    	currentShownFragment.setArguments(args);
			break;
	    } 
		case Const.FAVORITES_FRAGMENT:
		{
			currentShownFragmentNumber = Const.FAVORITES_FRAGMENT;
			currentShownFragment = new MainFragment();
	    	Bundle args = new Bundle();
	    	args.putByte(MainFragment.ARG_FRAGMENT_TYPE, MainFragment.ARG_FRAGMENT_FAVORITES);
	    	currentShownFragment.setArguments(args);
			break;
		}
		case Const.SETTING_FRAGMENT:
			// Re-checks the row of the content still on screen rather than the tapped row, then
			// leaves for the settings screen.
			mDrawerList.setItemChecked(currentShownFragmentNumber, true);
			mDrawerLayout.closeDrawer(mDrawerList);
			startActivity(new Intent(getApplicationContext(), EditPreferences.class));
			return;

		case Const.INFO_FRAGMENT:
			// Same as settings: the current content row is re-checked and the drawer closed before
			// the about screen starts.
			mDrawerList.setItemChecked(currentShownFragmentNumber, true);
			mDrawerLayout.closeDrawer(mDrawerList);
			startActivity(new Intent(getApplicationContext(), AboutActivity.class));
			return;
		default:
			// An unknown position drops the held fragment and returns with no transaction, so
			// later configuration changes and back presses find no fragment.
			currentShownFragment = null;
			return;
		}

	    if (currentShownFragment != null) {
	        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	        // replace swaps out the fragment in content_frame; the position tag is what onCreate
	        // uses to find it after recreation.
	        ft.replace(R.id.content_frame, currentShownFragment,String.valueOf(currentShownFragmentNumber));
	        ft.commit();
	        markStarted();
	    }

	    // update selected item and title, then close the drawer
	    
	    mDrawerList.setItemChecked(position, true);
	    // The title is app_name, " - " and mTitles[position], or just app_name for an empty entry;
	    // setTitle also records it in mTitle for the drawer-close callback.
	    setTitle((mTitles[position].length() > 0) ? getString(R.string.app_name) + " - " + mTitles[position]:getString(R.string.app_name));
	    mDrawerLayout.closeDrawer(mDrawerList);

	}
	
	 @Override
	public void setTitle(CharSequence title) {
	        // mTitle is stored so the drawer-close callback can restore this title.
	        mTitle = title;
	        getSupportActionBar().setTitle(mTitle);
	}
	 
	private void markStarted() {
	    isJustStarted = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    // Save the value of item selected
	    outState.putInt(CURRENT_SHOW_FRAGMENT_NUM_STATE, currentShownFragmentNumber);

	    super.onSaveInstanceState(outState);
	}

	@Override
	public int getCurrentFragment() {
		// Returns a content row position, since settings and info never become current.
		return currentShownFragmentNumber;
	}
	
	@Override
	public void setFirstNavDrawerItem() {
		// Resets the checked row and title to last photos without swapping the fragment in
		// content_frame; LAST_PHOTO_FRAGMENT serves as both row position and mTitles index.
		currentShownFragmentNumber = Const.LAST_PHOTO_FRAGMENT;
	    mDrawerList.setItemChecked(currentShownFragmentNumber, true);
	    setTitle((mTitles[currentShownFragmentNumber].length() > 0) ? getString(R.string.app_name) + " - " + mTitles[currentShownFragmentNumber] : getString(R.string.app_name));
	}
}
