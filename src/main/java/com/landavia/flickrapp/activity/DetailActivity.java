/*
 * Hosts one image-effect DetailFragment at a time inside content_frame and lets the user switch
 * effects from a navigation drawer built from three parallel string arrays. A drawer click goes
 * through selectFragmentItem, which records the position in currentShownFragmentNumber, builds a
 * fragment with a byte argument naming the effect, and replaces the frame's content under a tag
 * equal to that position. The position is saved across recreation and used to find the existing
 * fragment by tag instead of building a new one. On the first launch, tracked in shared
 * preferences, the drawer is shown open for a while and then closed.
 */
package com.landavia.flickrapp.activity;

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
import com.landavia.flickrapp.fragment.DetailFragment;
import com.landavia.flickrapp.fragment.FlickrAppFragment;
import com.landavia.flickrapp.model.NavigationDrawerMenuItem;
import com.landavia.flickrapp.util.AppUtils;
import com.landavia.flickrapp.util.Const;
import com.landavia.flickrapp.util.FlickrAppListener;

public class DetailActivity extends ActionBarActivity implements FlickrAppListener,
        AdapterView.OnItemClickListener {

    /**
     * Bundle key under which onSaveInstanceState stores the selected position; onCreate reads it
     * back with ORIGINAL_EFFECT as the fallback.
     */
    private static final String CURRENT_SHOW_FRAGMENT_NUM_STATE = "current_shown_fragment_detail_number_state";
    /**
     * Drawer position of the shown effect, which also serves as the fragment tag (as a decimal
     * string) and as the index into mTitles, so it must stay within the drawer's range.
     */
    private int currentShownFragmentNumber = Const.ORIGINAL_EFFECT;
    /**
     * True until the first fragment is chosen; a restored state clears it so onCreate looks up the
     * existing fragment rather than committing a new one.
     */
    private boolean isJustStarted = true;
    /**
     * Fragment that receives forwarded configuration changes and back presses; null until one is
     * built or found by tag.
     */
    private FlickrAppFragment currentShownFragment = null;
    private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * mDrawerTitle keeps the activity's launch title and is shown while the drawer is open; mTitle
	 * holds the current section title and is put back when the drawer closes.
	 */
	private CharSequence mDrawerTitle,mTitle;
	/**
	 * Section titles indexed by drawer position; an empty entry makes the action bar show the app
	 * name alone.
	 */
	private String[] mTitles;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    AppUtils.enableStrictMode();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		
		// The navigation drawer.
		mTitle = mDrawerTitle = getTitle();
	    // The title, menu and icon arrays are parallel, with entry i of each describing drawer row
	    // i, so the icon array must be at least as long as the menu array.
	    mTitles = getResources().getStringArray(R.array.nav_drawer_title_array_detail);
	    final String[] menuTitles = getResources().getStringArray(R.array.nav_drawer_menu_array_detail);
	    final String[] iconNames = getResources().getStringArray(R.array.nav_drawer_ico_array_detail);

	    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
	    mDrawerList = (ListView) findViewById(R.id.left_drawer);
	    NavigationDrawerMenuItem[] menu= new NavigationDrawerMenuItem[menuTitles.length];
	    
	    for(int i = 0;i<menuTitles.length;i++){
	    	// Each row gets two drawable ids resolved by name at runtime, the plain icon and the
	    	// same name with _pressed appended; getIdentifier yields 0 when no drawable has that
	    	// name.
	    	menu[i] = new NavigationDrawerMenuItem(menuTitles[i], getResources()
	    			.getIdentifier(iconNames[i], "drawable", getPackageName()), 
	    			getResources().getIdentifier(iconNames[i] + "_pressed",
	    					"drawable", getPackageName()));
	    }

	    // set a custom shadow that overlays the main content when the drawer opens
	    mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
	    // set up the drawer's list view with items and click listener
	    mDrawerList.setAdapter(new NavigationDrawerAdapter(this, R.layout.item_drawer_list, menu));
	    // Row clicks come back to this activity through onItemClick.
	    mDrawerList.setOnItemClickListener(this);

	    
	    // enable ActionBar app icon to behave as action to toggle nav drawer
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setHomeButtonEnabled(true);
	    
	    // The toggle drives the home icon and swaps the action bar title as the drawer opens and
	    // closes; the two empty overrides do not call the toggle's own versions of those
	    // callbacks.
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
	    
	    // Registering the toggle as the drawer listener is what makes the open and close title
	    // swaps above run.
	    mDrawerLayout.setDrawerListener(mDrawerToggle);
	
		// A non-null bundle means the activity is being recreated and the fragment manager brings
		// back the old fragment, so only the position is read here.
		if (savedInstanceState != null) {
	        // Restore value of members from saved state
	        currentShownFragmentNumber = savedInstanceState.getInt(CURRENT_SHOW_FRAGMENT_NUM_STATE, Const.ORIGINAL_EFFECT);
	        isJustStarted = false;
	    }
	    
	    // On a fresh start the fragment for the default position is built and committed; otherwise
	    // the fragment is looked up by the tag selectFragmentItem gave it, and
	    // currentShownFragment stays null if none has that tag.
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

	    // The first-start flag lives under PREFS_FIRST_START_DETAIL, separate from the main
	    // screen's flag, and reads as true until it has been written.
	    SharedPreferences settings = getSharedPreferences(Const.PREFS_NAME, MODE_PRIVATE);
	    boolean first_start = settings.getBoolean(Const.PREFS_FIRST_START_DETAIL, true);
	    if(first_start){
	    	mDrawerLayout.openDrawer(mDrawerList);
	    	// An alpha animation from 1.0 to 1.0 changes nothing visible; it only serves as a 5500
	    	// ms timer whose end callback closes the drawer again.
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
				    // The flag is set false only when the timer ends, so the open-drawer demo
				    // repeats on later starts until one run reaches this point.
				    editor.putBoolean(Const.PREFS_FIRST_START_DETAIL, false);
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
	    
	    // Forwarding is skipped when no fragment is held, as after a restore where no fragment
	    // matched the tag.
	    if (currentShownFragment != null) {
	    	currentShownFragment.onConfigurationChanged(newConfig);
	    }
	}
	
	/* Called whenever we call invalidateOptionsMenu() */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // If the nav drawer is open, hide the soft keyboard
	    boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
	    // The soft keyboard is forced hidden only while the drawer is open.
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
	    	// Taps on the home icon are consumed here by the toggle, which opens or closes the
	    	// drawer.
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
	    // The clicked row's position is passed unchanged, since drawer positions equal the effect
	    // constants handled in selectFragmentItem.
	    selectFragmentItem(position);
	}

	@Override
	public void onBackPressed() {
	    // The fragment gets the first chance at handling back; only when it returns false does the
	    // activity's default back handling run.
	    if (currentShownFragment != null) {
	        if (!currentShownFragment.onBackPressed())
	            super.onBackPressed();
	    }
	}

	/**
	 * Maps a drawer position to its effect, builds a DetailFragment whose only argument is a byte
	 * under ARG_FRAGMENT_TYPE, and swaps it into content_frame tagged with the position. For
	 * example, position Const.SEPIA_EFFECT stores ARG_FRAGMENT_SEPIA_EFFECT and the tag becomes
	 * String.valueOf(Const.SEPIA_EFFECT). An unknown position resets currentShownFragmentNumber to
	 * ORIGINAL_EFFECT and returns after setting the arguments, with no transaction, title change
	 * or drawer close.
	 */
	private void selectFragmentItem(int position) {
	    currentShownFragmentNumber = position;
	    
	    // A new fragment is built on every selection, even when the row already shown is picked
	    // again.
	    currentShownFragment = new DetailFragment();
        Bundle args = new Bundle();
        
	    switch (position) {
	    case Const.ORIGINAL_EFFECT:
	    	args.putByte(DetailFragment.ARG_FRAGMENT_TYPE, DetailFragment.ARG_FRAGMENT_ORIGINAL_EFFECT);
	    	currentShownFragment.setArguments(args);
			break;
		case Const.GRAYSCALE_EFFECT:
			args.putByte(DetailFragment.ARG_FRAGMENT_TYPE, DetailFragment.ARG_FRAGMENT_GRAYSCALE_EFFECT);
	    	currentShownFragment.setArguments(args);
			break;
		case Const.SEPIA_EFFECT:
			args.putByte(DetailFragment.ARG_FRAGMENT_TYPE, DetailFragment.ARG_FRAGMENT_SEPIA_EFFECT);
	    	currentShownFragment.setArguments(args);
			break;
		case Const.INVERT_EFFECT:
			args.putByte(DetailFragment.ARG_FRAGMENT_TYPE, DetailFragment.ARG_FRAGMENT_INVERT_EFFECT);
	    	currentShownFragment.setArguments(args);
			break;
		case Const.SHARPEN_EFFECT:
			args.putByte(DetailFragment.ARG_FRAGMENT_TYPE, DetailFragment.ARG_FRAGMENT_SHARPEN_EFFECT);
	    	currentShownFragment.setArguments(args);
			break;
		case Const.BLURRING_EFFECT:
			args.putByte(DetailFragment.ARG_FRAGMENT_TYPE, DetailFragment.ARG_FRAGMENT_BLURRING_EFFECT);
	    	currentShownFragment.setArguments(args);
			break;
		case Const.EDGE_ENHANCE_EFFECT:
			args.putByte(DetailFragment.ARG_FRAGMENT_TYPE, DetailFragment.ARG_FRAGMENT_EDGE_ENHANCE_EFFECT);
	    	currentShownFragment.setArguments(args);
			break;
		case Const.RELIF_EFFECT:
			args.putByte(DetailFragment.ARG_FRAGMENT_TYPE, DetailFragment.ARG_FRAGMENT_RELIF_EFFECT);
	    	currentShownFragment.setArguments(args);
			break;
		case Const.EMBOSS_EFFECT:
			args.putByte(DetailFragment.ARG_FRAGMENT_TYPE, DetailFragment.ARG_FRAGMENT_EMBOSS_EFFECT);
	    	currentShownFragment.setArguments(args);
			break;
		default:
			currentShownFragmentNumber = Const.ORIGINAL_EFFECT;
			args.putByte(DetailFragment.ARG_FRAGMENT_TYPE, DetailFragment.ARG_FRAGMENT_ORIGINAL_EFFECT);
	    	currentShownFragment.setArguments(args);
			return;
		}

	    if (currentShownFragment != null) {
	        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	        // replace removes whatever fragment sits in content_frame; the tag set here is the one
	        // onCreate searches for after recreation.
	        ft.replace(R.id.content_frame, currentShownFragment,String.valueOf(currentShownFragmentNumber));
	        ft.commit();
	        markStarted();
	    }

	    // update selected item and title, then close the drawer
	    
	    mDrawerList.setItemChecked(position, true);
	    // The title becomes app_name, then " - ", then mTitles[position], or app_name alone when
	    // that entry is empty; going through setTitle also stores it in mTitle for the
	    // drawer-close callback.
	    setTitle((mTitles[position].length() > 0) ? getString(R.string.app_name) + " - " + mTitles[position]:getString(R.string.app_name));
	    mDrawerLayout.closeDrawer(mDrawerList);

	}
	
	 @Override
	public void setTitle(CharSequence title) {
	        // mTitle is kept so onDrawerClosed can restore the section title after the drawer
	        // title was shown.
	        mTitle = title;
	        getSupportActionBar().setTitle(mTitle);
	}
	 
	private void markStarted() {
	    isJustStarted = false;
	}

	/**
	 * Only the position is saved; the fragment itself comes back through the fragment manager and
	 * is found again by its tag.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    // Save the value of item selected
	    outState.putInt(CURRENT_SHOW_FRAGMENT_NUM_STATE, currentShownFragmentNumber);

	    super.onSaveInstanceState(outState);
	}

	@Override
	public int getCurrentFragment() {
		// The value is the drawer position, which is one of the effect constants in Const.
		return currentShownFragmentNumber;
	}
	
	@Override
	public void setFirstNavDrawerItem() {
		// Resets the checked row and the title to the first effect but does not replace the
		// fragment in content_frame; ORIGINAL_EFFECT is used both as the row position and as the
		// mTitles index.
		currentShownFragmentNumber = Const.ORIGINAL_EFFECT;
	    mDrawerList.setItemChecked(currentShownFragmentNumber, true);
	    setTitle((mTitles[currentShownFragmentNumber].length() > 0) ? getString(R.string.app_name) + " - " + mTitles[currentShownFragmentNumber] : getString(R.string.app_name));
	}
}
