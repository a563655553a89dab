/*
 * Shows one Flickr photo full screen, picked by position from a list split into a "before" part
 * and an "after" part, and lets the user step through that list, toggle the overlay panels, mark
 * favorites and share the photo. onCreateView reads the position and lists, waits for the first
 * layout to learn the screen size, then calls loadingData. loadingData starts three tasks:
 * FlickrImageInfoWorker fetches the title and description, ImageFetcher loads the big bitmap, and
 * DatabaseWorker reads the favorite state. The image loader callback keeps a mutable copy in
 * originalImage and either shows it or hands it to EffectWorker, chosen by effectType. Each shown
 * image is watermarked and saved as a JPEG for the share intent. beginLoading and endLoading
 * cross-fade the loading view and the content view around this work.
 */
package com.landavia.flickrapp.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.polites.android.GestureImageView;
import com.landavia.flickrapp.R;
import com.landavia.flickrapp.data.DatabaseRequestWorker;
import com.landavia.flickrapp.model.FlickrImage;
import com.landavia.flickrapp.util.AppUtils;
import com.landavia.flickrapp.util.Const;
import com.landavia.flickrapp.util.LogAdListener;
import com.landavia.flickrapp.util.bitmap.ImageCache;
import com.landavia.flickrapp.util.bitmap.ImageFetcher;
import com.landavia.flickrapp.util.bitmap.ImageProcessing;
import com.landavia.flickrapp.util.bitmap.ImageWorker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

/**
 * One onClick serves the photo, previous, next and like views; the fragment is registered as their
 * listener in onCreateView.
 */
public class DetailFragment extends FlickrAppFragment implements View.OnClickListener {
	
	/**
	 * Bundle key for the effect byte. Each non-original value here is one more than the matching
	 * EffectWorker code, e.g. SEPIA 0x2 here runs EffectWorker.SEPIA 0x1; ORIGINAL has no worker
	 * code and is shown directly.
	 */
	public static final String ARG_FRAGMENT_TYPE = "arg_fragment_detail_key";
	public static final byte ARG_FRAGMENT_ORIGINAL_EFFECT = 0x0;
	public static final byte ARG_FRAGMENT_GRAYSCALE_EFFECT = 0x1;
	public static final byte ARG_FRAGMENT_SEPIA_EFFECT = 0x2;
	public static final byte ARG_FRAGMENT_INVERT_EFFECT = 0x3;
	public static final byte ARG_FRAGMENT_SHARPEN_EFFECT = 0x4;
	public static final byte ARG_FRAGMENT_BLURRING_EFFECT = 0x5;
	public static final byte ARG_FRAGMENT_EDGE_ENHANCE_EFFECT = 0x6;
	public static final byte ARG_FRAGMENT_RELIF_EFFECT = 0x7;
	public static final byte ARG_FRAGMENT_EMBOSS_EFFECT = 0x8;
	/**
	 * Read from the fragment arguments on every onCreateView. showPhotoAtPosition() resets it to
	 * the original effect, so only the first photo shown gets the requested effect.
	 */
	private byte effectType = ARG_FRAGMENT_ORIGINAL_EFFECT;
	
	private static final String TAG = DetailFragment.class.getSimpleName();
	
	// Parametri del widget.
	private GestureImageView ivPhoto;
	private Button btLike;
	private ImageButton btPrevious;
	private ImageButton btNext;
	private View rlButtons;
	private View mInfo;
	private ShareActionProvider mShareActionProvider;
	private Bitmap originalImage;
	private View mContentView;
	private View mLoadingView;
	private TextView tvTitle;
	private TextView tvInfo;
	private File mediaFile;
	/**
	 * Index 0 holds the title and index 1 the description, as returned by the info worker. Empty
	 * defaults let setShareImageIntent build a body before any info has arrived.
	 */
	private String[] originalInfo = {"", "", ""};
	/**
	 * True while the button bar and info panel sit in their normal place; onClick flips it on each
	 * tap on the photo.
	 */
	private boolean infoIsShown = true;
	private AdView mAdView;
	
	// Utils
	private int winWidth;
	private int winHeight;
    private ImageFetcher mImageFetcher;
    /**
     * Keys under which onSaveInstanceState stores the position and both lists for recreation.
     */
    private static final String ELEM_POS_KEY = "elem_pos";
    private static final String ELEM_BEFORE_LIST_KEY = "elem_before_list";
    private static final String ELEM_AFTER_LIST_KEY = "elem_after_list";
    /**
     * Index into the before list followed by the after list. With 3 items before and 5 after,
     * position 4 resolves to after.get(1).
     */
    private int mElementPosition = 0;
    private ArrayList<FlickrImage> mElementsBeforeList = new ArrayList<>();
    private ArrayList<FlickrImage> mElementsAfterList = new ArrayList<>();
    private FlickrImage currentFlickrImage;

    private static final String MIME_TYPE = "image/jpeg";
    /**
     * Set when the user picks a share target; onResume reads it once and clears it.
     */
    private boolean loadPhotoOnResume = false;
    
    public DetailFragment() {
    	super(TAG);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.fragment_detail, container, false);
    	
    	// Imposto l'effetto da applicare all'immagine e abilito la presenza del menu.
    	effectType = getArguments().getByte(ARG_FRAGMENT_TYPE);
    	setHasOptionsMenu(true);
    	
    	// Recupero i componenti dal layout.
    	mContentView = rootView.findViewById(R.id.content_view);
    	mLoadingView = rootView.findViewById(R.id.loading_view);
    	
    	rlButtons = rootView.findViewById(R.id.rl_buttons);
    	btPrevious = (ImageButton) rootView.findViewById(R.id.bt_previous);
    	btNext = (ImageButton) rootView.findViewById(R.id.bt_next);
    	btLike = (Button) rootView.findViewById(R.id.bt_like);
    	ivPhoto = (GestureImageView) rootView.findViewById(R.id.img_big);
    	mInfo = rootView.findViewById(R.id.rl_info);
    	tvTitle = (TextView) rootView.findViewById(R.id.txt_info_tit);
    	tvInfo = (TextView) rootView.findViewById(R.id.txt_info_descr);
        // The content stays hidden until endLoading fades it in.
        mContentView.setVisibility(View.GONE);
        
    	// Imposto la cache e il loader delle immagini.
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(mContentActivity, Const.IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory       
        mImageFetcher = new ImageFetcher(mContentActivity, 200);
        mImageFetcher.setLoadingImage(null);
        mImageFetcher.addImageCache(mContentActivity.getSupportFragmentManager(), cacheParams);
        
        mAdView = (AdView) rootView.findViewById(R.id.adView);
		// The request marks the emulator as a test device and adds a few keywords for ad
		// targeting.
		AdRequest adRequest = new AdRequest.Builder()
			.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			.addKeyword("flickr")
			.addKeyword("image")
			.addKeyword("picture")
			.addKeyword("image effect")
			.addKeyword("funny")
			.build();
		mAdView.setAdListener(new LogAdListener());
        mAdView.loadAd(adRequest);
        
        ivPhoto.setOnClickListener(this);
        // The same asset font is applied to both the title and the description views.
        Typeface typeFace = Typeface.createFromAsset(mContentActivity.getAssets(), "fonts/Sansation_Regular.ttf");
        tvTitle.setTypeface(typeFace);
        tvInfo.setTypeface(typeFace);
        
        // On first creation the position and lists come from activity extras whose keys are
        // prefixed with the package name. On recreation they come from the bundle written by
        // onSaveInstanceState.
        if (savedInstanceState == null) {
        	Intent intent = mContentActivity.getIntent();
        	String pkg = mContentActivity.getPackageName();
        	mElementPosition = intent.getIntExtra(pkg + Const.EXTRA_PHOTO_POSITION, 0);
        	mElementsBeforeList = intent.getParcelableArrayListExtra(pkg + Const.EXTRA_PHOTO_BEFORE);
        	mElementsAfterList = intent.getParcelableArrayListExtra(pkg + Const.EXTRA_PHOTO_AFTER);
        } else {
        	mElementPosition = savedInstanceState.getInt(ELEM_POS_KEY, 0);
        	mElementsBeforeList = savedInstanceState.getParcelableArrayList(ELEM_BEFORE_LIST_KEY);
        	mElementsAfterList = savedInstanceState.getParcelableArrayList(ELEM_AFTER_LIST_KEY);
        }
        
        // Positions at or past the before list's size index into the after list, offset by that
        // size. With before size 3, position 3 gives after.get(0).
        if (mElementPosition >= mElementsBeforeList.size()) { 
        	currentFlickrImage =  mElementsAfterList.get(mElementPosition - mElementsBeforeList.size());
        } else {
        	currentFlickrImage = mElementsBeforeList.get(mElementPosition);
        }
        // Replaces the last "_t" in the URL with "_b", turning Flickr's thumbnail size suffix into
        // its large size suffix.
        final String photoUrl = AppUtils.replaceLastOccurrence(currentFlickrImage.getUrl(), "_t", "_b");
        final String photoId = currentFlickrImage.getPhotoId();
        setButtonsVisibility();
    	// LinkMovementMethod makes links inside the HTML title and description clickable.
    	tvTitle.setMovementMethod(LinkMovementMethod.getInstance());
    	tvInfo.setMovementMethod(LinkMovementMethod.getInstance());
        tvTitle.setText("");
        tvInfo.setText("");
        mImageFetcher.setImageScaleUp(true);
        // Gets the decoded bitmap or null. The UI work is posted with runOnUiThread, and
        // originalImage is a mutable ARGB_8888 copy that later effects read from.
        mImageFetcher.setImageLoaderListner(new ImageWorker.ImageLoaderListener() {
			@Override
			public void onEndBitmapLoading(Bitmap result) {
				if (result != null) {
					originalImage = result.copy(Bitmap.Config.ARGB_8888, true);
					mContentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Maps the fragment's effect code to an EffectWorker code. The worker
							// ends the loading state in its onPostExecute, while the original case
							// ends it directly.
							switch (effectType) {
							case ARG_FRAGMENT_GRAYSCALE_EFFECT:
								new EffectWorker().execute(EffectWorker.GRAYSCALE);
								break;
							case ARG_FRAGMENT_SEPIA_EFFECT:
								new EffectWorker().execute(EffectWorker.SEPIA);
								break;
							case ARG_FRAGMENT_INVERT_EFFECT:
								new EffectWorker().execute(EffectWorker.INVERT);
								break;
							case ARG_FRAGMENT_SHARPEN_EFFECT:
								new EffectWorker().execute(EffectWorker.SHARPEN);
								break;
							case ARG_FRAGMENT_BLURRING_EFFECT:
								new EffectWorker().execute(EffectWorker.BLURRING);
								break;
							case ARG_FRAGMENT_EDGE_ENHANCE_EFFECT:
								new EffectWorker().execute(EffectWorker.EDGE_ENHANCE);
								break;
							case ARG_FRAGMENT_RELIF_EFFECT:
								new EffectWorker().execute(EffectWorker.RELIF);
								break;
							case ARG_FRAGMENT_EMBOSS_EFFECT:
								new EffectWorker().execute(EffectWorker.EMBOSS);
								break;
							case ARG_FRAGMENT_ORIGINAL_EFFECT:
								setOriginalImage();
								endLoading();
								break;
							default:
								break;
							}
						}
					});
				} else {
					// On a failed load the loading view is still replaced by the content, which
					// then shows no new image.
					mContentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							endLoading();
						}
					});
				}
			}
        });
        beginLoading();
		// La grandezza dello schermo viene calcolata solo dopo che il layout del contenuto è stato completato,
		// e il listener viene rimosso subito per eseguire il codice una sola volta.
		mContentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
		    public void onGlobalLayout() {
		        // Ensure you call it only once :
		    	if (AppUtils.hasJellyBean()) {
		    		mContentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		    	} else {
		    		mContentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		    	}
		        
		        // Calcolo la dimensione dello schermo, mi servirà per settare la dimensione desiderata 
		        // per il processamento delle immagini.
		    	WindowManager wm = (WindowManager) mContentActivity.getSystemService(Context.WINDOW_SERVICE);
		        Display display = wm.getDefaultDisplay();
		        
		        // Display.getSize exists from API 13; before that, width and height come from the
		        // older getters.
		        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
		        	winWidth = display.getWidth();
		        	winHeight = display.getHeight();
		        } else {
		        	Point size = new Point();
		        	display.getSize(size);
		        	winWidth = size.x;
		        	winHeight = size.y;
		        }
		        
		        mImageFetcher.setImageSize(winWidth, winHeight);
		        
		        // The favorite lookup runs alongside loadingData. Its onPostExecute sets the like
		        // button's look and text.
		        new DatabaseWorker(mContentActivity, DatabaseRequestWorker.GET_FAVORITE).execute(photoId);
		        
		        // Inizio con il caricamento della foto e delle informazioni ad essa correlate.
		        loadingData(photoUrl, photoId);
		    }
	    });
		
		btPrevious.setOnClickListener(this);
		btNext.setOnClickListener(this);
		btLike.setOnClickListener(this);

        return rootView;
    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The effect type is not saved here, because onCreateView reads it again from the
		// arguments.
		savedInstanceState.putInt(ELEM_POS_KEY, mElementPosition);
		savedInstanceState.putParcelableArrayList(ELEM_BEFORE_LIST_KEY, mElementsBeforeList);
		savedInstanceState.putParcelableArrayList(ELEM_AFTER_LIST_KEY, mElementsAfterList);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		mAdView.pause();
    	// onResume sets exit-early back to false, and onDestroy closes the cache that this
    	// flushes.
    	mImageFetcher.setPauseWork(false);
    	mImageFetcher.setExitTasksEarly(true);
    	mImageFetcher.flushCache();
	}

	@Override
	public void onResume() {
		super.onResume();
		mAdView.resume();
    	mImageFetcher.setExitTasksEarly(false);
    	// Runs only after a share target was picked. If the photo is still loading and the info
    	// loaded without error, the current photo is reloaded through showPhotoAtPosition, which
    	// also resets the effect to original. Otherwise the loading state is simply ended.
    	if (mLoadingView.getVisibility() == View.VISIBLE && !tvTitle.getText().toString().equals(getString(R.string.error_loading_flickr)) && loadPhotoOnResume) {
    		loadPhotoOnResume = false;
    		showPhotoAtPosition();
    	} else if (loadPhotoOnResume) {
    		loadPhotoOnResume = false;
    		endLoading();
    	}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mAdView.destroy();
    	mImageFetcher.closeCache();
	}
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	inflater.inflate(R.menu.detail_menu, menu);

        // Locate MenuItem with ShareActionProvider
        MenuItem shareItem = menu.findItem(R.id.menu_share_id);

        // Fetch and store ShareActionProvider
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        
        // Sets the flag that onResume checks when the user comes back from the share target.
        mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
			@Override
			public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
				loadPhotoOnResume = true;
				return false;
			}
		});
        
        // Imposto l'intent di default finché l'utente non cambierà pagina.
		mShareActionProvider.setShareIntent(getDefaultIntent());
    	
    	super.onCreateOptionsMenu(menu, inflater);
    }
    
    // Intent di condivisione di default, senza contenuto.
    private Intent getDefaultIntent() {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(MIME_TYPE);
        return intent;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While loading, or when the title shows the loading error text, the item is consumed with
		// true and nothing else happens.
		return mLoadingView.getVisibility() != View.VISIBLE && !tvTitle.getText().toString().equals(getString(R.string.error_loading_flickr)) ? super.onContextItemSelected(item) : true;
	}

	@Override
	public boolean onBackPressed() {
		// Cancello l'immagine dalla directory in cui era stata salvata.
		if (mediaFile != null && mediaFile.exists()) {
			mediaFile.delete();
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// Tapping the photo slides the button bar up by its own height plus 5 converted to pixels,
		// and slides the info panel down by its own height. A second tap runs both animations back
		// to 0.
		if (v.equals(ivPhoto)) {
			float fromYD;
			float toYD;
			final float distanceY = rlButtons.getHeight() + ImageProcessing.convertToPixels(mContentActivity, 5);
			toYD = -distanceY;
			fromYD = infoIsShown ? 0 : toYD;
			toYD = infoIsShown ? toYD : 0;
			
			TranslateAnimation animRlButton = new TranslateAnimation(0, 0, fromYD, toYD);
			float fromYS;
			float toYS;
			final float distanceSY = mInfo.getHeight();
			toYS = distanceSY;
			fromYS = infoIsShown ? 0 : toYS;
			toYS = infoIsShown ? toYS : 0;
			TranslateAnimation animSvInfo = new TranslateAnimation(0, 0, fromYS, toYS);
			
			animRlButton.setAnimationListener(new TranslateAnimation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) { }
				
				@Override
				public void onAnimationRepeat(Animation animation) { }
				
				// This runs after infoIsShown has been flipped below, so the buttons are clickable
				// only when the bar has slid back into view. Fill-after moves only the drawing and
				// not the touch area, which is why clickability is switched here.
				@Override
				public void onAnimationEnd(Animation animation) {
					btNext.setClickable(infoIsShown);
					btPrevious.setClickable(infoIsShown);
					btLike.setClickable(infoIsShown);
				}
			});
			
			infoIsShown = !infoIsShown;
			
			animRlButton.setDuration(400);
			animSvInfo.setDuration(400);
			animRlButton.setFillAfter(true);
			animSvInfo.setFillAfter(true);
			
			rlButtons.startAnimation(animRlButton);
			mInfo.startAnimation(animSvInfo);
		} else if (v.equals(btNext)) {
			// No bound check is made here. setButtonsVisibility hides next at the last index and
			// previous at index 0, so they cannot be tapped past the ends.
			mElementPosition += 1;
			showPhotoAtPosition();
			setButtonsVisibility();
		} else if (v.equals(btPrevious)) {
			mElementPosition -= 1;
			showPhotoAtPosition();
			setButtonsVisibility();
		} else if (v.equals(btLike)) {
			// The button text chooses the operation. The "like" text inserts the whole image, and
			// any other text removes it by photo id.
			if (btLike.getText().equals(getString(R.string.like))) {
				new DatabaseWorker(mContentActivity, DatabaseRequestWorker.INSERT_FAVORITE).execute(currentFlickrImage);
			} else {
				new DatabaseWorker(mContentActivity, DatabaseRequestWorker.REMOVE_FAVORITE).execute(currentFlickrImage.getPhotoId());
			}
		}
	}

	/**
	 * Resolves the image at mElementPosition, using the same split as onCreateView with the
	 * comparison reversed. It then resets the effect to original and starts loading.
	 */
	private void showPhotoAtPosition() {
		if (mElementPosition < mElementsBeforeList.size()) {
			currentFlickrImage = mElementsBeforeList.get(mElementPosition);
		} else {
			currentFlickrImage = mElementsAfterList.get(mElementPosition - mElementsBeforeList.size());
		}
		final String photoUrl = AppUtils.replaceLastOccurrence(currentFlickrImage.getUrl(), "_t", "_b");
		final String photoId = currentFlickrImage.getPhotoId();
		String pkg = mContentActivity.getPackageName();
		// Writing the position back into the activity intent makes a later onCreateView without
		// saved state open on this photo.
		mContentActivity.getIntent().putExtra(pkg + Const.EXTRA_PHOTO_POSITION, mElementPosition);
		effectType = ARG_FRAGMENT_ORIGINAL_EFFECT;
		
		// Asks the listener to select the first navigation drawer item, matching the reset to the
		// original effect just above.
		if (mListener != null) {
			mListener.setFirstNavDrawerItem();
		}
    	new DatabaseWorker(mContentActivity, DatabaseRequestWorker.GET_FAVORITE).execute(photoId);
		loadingData(photoUrl, photoId);
	}

	/**
	 * The info request and the image load run independently, so either can finish first.
	 */
	private void loadingData(String photoUrl, String photoId) {
		beginLoading();
		new FlickrImageInfoWorker().execute(photoId);
		mImageFetcher.loadImage(photoUrl, ivPhoto);
	}

	/**
	 * With 8 items in total, position 0 hides previous and position 7 hides next. When there is at
	 * most one item and the position is not 0, previous keeps its current visibility.
	 */
	private void setButtonsVisibility() {
		if (mElementPosition == 0) {
			btPrevious.setVisibility(View.INVISIBLE);
		} else if (mElementsAfterList.size() + mElementsBeforeList.size() > 1) {
			btPrevious.setVisibility(View.VISIBLE);
		}
		
		if ((mElementPosition + 1) >= (mElementsAfterList.size() + mElementsBeforeList.size())) {
			btNext.setVisibility(View.INVISIBLE);
		} else {
			btNext.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Writes the bitmap as a 90-quality JPEG into an app-named folder under the public Pictures
	 * directory, registers it with the media scanner, and installs a share intent carrying the
	 * file plus the title and description text. Each failure path logs, shows a toast and returns.
	 */
	private void setShareImageIntent(Bitmap bitmap) {

		if (bitmap == null) {
			Log.e(TAG, "Bitmap is null");
			Toast.makeText(mContentActivity, getString(R.string.cannot_save_file), Toast.LENGTH_LONG).show();
		} else {		
			// To be safe, you should check that the SDCard is mounted
			// using Environment.getExternalStorageState() before doing this.
			
			File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
			          Environment.DIRECTORY_PICTURES), getString(R.string.app_name));
			// This location works best if you want the created images to be shared
			// between applications and persist after your app has been uninstalled.
			
			// Create the storage directory if it does not exist
			if (!mediaStorageDir.exists()){
				if (!mediaStorageDir.mkdirs()){
					Log.e(TAG, "Cannot create mediaStorageDir");
					Toast.makeText(mContentActivity, getString(R.string.cannot_save_file), Toast.LENGTH_LONG).show();
					return;
				}
			}
			
			// Create a media file name
			String timeStamp = new SimpleDateFormat("yyyyMMdd",
					Locale.US).format(new Date());
			
			// The name holds only the date, so every save on the same day replaces the previous
			// file. mediaFile is kept so onBackPressed can delete it.
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ getString(R.string.app_name) + "_" + timeStamp + ".jpg");
			
			if (mediaFile.exists()) {
				mediaFile.delete();
			}
			
			FileOutputStream out = null;
			
			try {
				out = new FileOutputStream(mediaFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} catch (IOException ex) {
				Log.e(TAG, "IOException during saving bitmap", ex);
				Toast.makeText(mContentActivity, getString(R.string.cannot_save_file), Toast.LENGTH_LONG).show();
				return; // esco e non richiamo lo scan della galleria perché senza bitmap salvato non ha senso.
			} finally {
				if (out != null) {
					try { 
						out.close(); 
					} catch (IOException ex) { }
				}
			}
			
			// Tell the media scanner about the new file so that it is
			// immediately available to the user.
			MediaScannerConnection.scanFile(mContentActivity, new String[] { mediaFile.toString() }, new String[] { MIME_TYPE }, null);
			
			Uri uri;
			try {
				uri = Uri.fromFile(mediaFile);
			} catch(Exception e) {
				Log.e(TAG, "Impossibile creare l'URI per il file selezionato: " + mediaFile.getAbsolutePath(), e);
				Toast.makeText(mContentActivity, getString(R.string.cannot_save_file), Toast.LENGTH_LONG).show();
				return;
			}
			
			// Ottengo l'URI per poi poterlo passare all'intent per consentire di condividere immagine e URL alla pagina su flickr.
			if (uri != null) {
				// The title and description are joined with a newline, e.g. "Sunset" and "Beach"
				// give "Sunset\nBeach". If either is empty, no leading newline is added.
				String body = Html.fromHtml(originalInfo[0]).toString();
				body += (body.length() == 0 ? "" : "\n") + Html.fromHtml(originalInfo[1]).toString();
				String shareMsg = getString(R.string.shared_using);
				int maxChar = getResources().getInteger(R.integer.twitter_max);
				
				// Leaves room for a newline and the shared-using text. If twitter_max were 140 and
				// that text 20 characters, the body would be cut to 119 characters, giving 119 + 1
				// + 20 = 140. An empty body becomes only the shared-using text.
				body = body.length() == 0 ? getString(R.string.shared_using) : body.substring(0, Math.min(maxChar - shareMsg.length() - 1, body.length())) + "\n" + shareMsg;
				
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_TITLE, Html.fromHtml(originalInfo[0]).toString());
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, Html.fromHtml(originalInfo[0]).toString());
				shareIntent.putExtra(Intent.EXTRA_TEXT, body);
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mediaFile));
				// Lets the receiving app read the attached file URI.
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.setType(MIME_TYPE);
				
				// The provider exists only after onCreateOptionsMenu has run; before that, no
				// share intent is set.
				if (mShareActionProvider != null) {
					mShareActionProvider.setShareIntent(shareIntent);
				}
			} else {
				Log.e(TAG, "URI is null: " + mediaFile.getAbsolutePath());
				Toast.makeText(mContentActivity, getString(R.string.cannot_save_file), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Applies one effect to originalImage in the background. onPreExecute shows the loading view,
	 * and onPostExecute shows the result and refreshes the share file.
	 */
	private class EffectWorker extends AsyncTask<Byte, Void, Bitmap> {
		
		public static final byte GRAYSCALE = 0x0;
		public static final byte SEPIA = 0x1;
		public static final byte INVERT = 0x2;
		public static final byte SHARPEN = 0x3;
		public static final byte BLURRING = 0x4;
		public static final byte EDGE_ENHANCE = 0x5;
		public static final byte RELIF = 0x6;
		public static final byte EMBOSS = 0x7;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			beginLoading();
		}
		
		@Override
		protected synchronized Bitmap doInBackground(Byte... params) {
			// op stays 0, which is GRAYSCALE, unless exactly one argument is passed.
			byte op = 0;
			if (params.length == 1) {
				op = params[0];
			}
			
			if (originalImage == null) {
				return null;
			}
			
			Bitmap bitmap = null;
			
			try {
				long resultTime = 0l;
				// An unknown code matches no case, so the result is null and the logged time is 0.
				switch (op) {
				case GRAYSCALE:
					ImageProcessing imageProcessing = new ImageProcessing();
					long start = System.currentTimeMillis();
					bitmap = imageProcessing.doGreyscaleImage(originalImage);
					resultTime = System.currentTimeMillis() - start;
					break;
					
				case SEPIA:
					imageProcessing = new ImageProcessing();
					start = System.currentTimeMillis();
					bitmap = imageProcessing.doSepiaToningEffect(originalImage);
					resultTime = System.currentTimeMillis() - start;
					break;
					
				case INVERT:
					imageProcessing = new ImageProcessing();
					start = System.currentTimeMillis();
					bitmap = imageProcessing.doInvert(originalImage);
					resultTime = System.currentTimeMillis() - start;
					break;
					
				case SHARPEN:
					imageProcessing = new ImageProcessing();
					start = System.currentTimeMillis();
					bitmap = imageProcessing.doConvolve(originalImage, ImageProcessing.CONVOLVE_SHARPEN);
					resultTime = System.currentTimeMillis() - start;
					break;
					
				case BLURRING:
					imageProcessing = new ImageProcessing();
					start = System.currentTimeMillis();
					bitmap = imageProcessing.doConvolve(originalImage, ImageProcessing.CONVOLVE_BLURRING);
					resultTime = System.currentTimeMillis() - start;
					break;
					
				case EDGE_ENHANCE:
					imageProcessing = new ImageProcessing();
					start = System.currentTimeMillis();
					bitmap = imageProcessing.doConvolve(originalImage, ImageProcessing.CONVOLVE_EDGE_ENHANCE);
					resultTime = System.currentTimeMillis() - start;
					break;
					
				case RELIF:
					imageProcessing = new ImageProcessing();
					start = System.currentTimeMillis();
					bitmap = imageProcessing.doConvolve(originalImage, ImageProcessing.CONVOLVE_RELIF);
					resultTime = System.currentTimeMillis() - start;
					break;
					
				case EMBOSS:
					imageProcessing = new ImageProcessing();
					start = System.currentTimeMillis();
					bitmap = imageProcessing.doConvolve(originalImage, ImageProcessing.CONVOLVE_EMBOSS);
					resultTime = System.currentTimeMillis() - start;
					break;
				}
				
				Log.i(TAG, "Tempo di esecuzione nell'applicazione dell'effetto: " + resultTime);
			} catch (Exception ex) {
				if (ex.getStackTrace() != null) {
					Log.e(TAG, Log.getStackTraceString(ex));
				} else {
					Log.e(TAG, "Errore durante l'applicazione di un effetto");
				}
				bitmap = null;
			}
			
			return bitmap;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			
			try {
				// A null or recycled result leaves the photo unchanged but still ends the loading
				// state.
				if (result != null && !result.isRecycled()) {
					ivPhoto.setImageBitmap(result);
					BitmapDrawable bd = ImageProcessing.drawWatermarkOnBitmap(mContentActivity, result);
					setShareImageIntent(bd.getBitmap());
				}
				
				endLoading();
			} catch (IllegalStateException isex) {
				Log.e(TAG, isex.getLocalizedMessage(), isex);
			}
		}
	}
	
	/**
	 * Works on a fresh copy, so the bitmap given to the view and the watermark is not
	 * originalImage itself. With no loaded image, the view is cleared and no share file is
	 * written.
	 */
	private void setOriginalImage() {
		if (originalImage != null) {
			Bitmap newImage = originalImage.copy(Bitmap.Config.ARGB_8888, true);
			ivPhoto.setImageBitmap(newImage);
			BitmapDrawable bd = ImageProcessing.drawWatermarkOnBitmap(mContentActivity, newImage);
			setShareImageIntent(bd.getBitmap());
		} else {
			ivPhoto.setImageBitmap(null);
		}
	}
	
	/**
	 * Fetches the info array for one photo id. Any argument count other than one, or an IO or JSON
	 * error, gives null.
	 */
	private class FlickrImageInfoWorker extends AsyncTask<String, Void, String[]> {
		@Override
		protected synchronized String[] doInBackground(String... params) {
			String[] results = null;
			
			if (params != null && params.length == 1) {
				try {
					results = AppUtils.getPhotoInfo(mContentActivity, params[0]);
				} catch (IOException e) {
					Log.e(TAG, e.getLocalizedMessage());
				} catch (JSONException e) {
					Log.e(TAG, e.getLocalizedMessage());
				}
			}
			
			return results;
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			
			try {
				// Fewer than three elements count as a failure. The error text set in that case is
				// what onResume and onOptionsItemSelected compare the title against.
				if (result != null && result.length > 2) {
					tvTitle.setText(getString(R.string.title) + Html.fromHtml(result[0]));
					tvInfo.setText(getString(R.string.description) + Html.fromHtml(result[1]));
					// Keeps the raw HTML strings so setShareImageIntent can build the share
					// subject and body from them.
					originalInfo = result;
				} else {
					tvTitle.setText(getResources().getString(R.string.error_loading_flickr));
					tvInfo.setText("");
				}
			} catch (IllegalStateException isex) {
				Log.e(TAG, isex.getLocalizedMessage(), isex);
			}
		}
	}
	
	/**
	 * The loading view is snapped to transparent by a zero-length animation, made visible, then
	 * faded in by an animation that replaces it. The same first animation object is then given the
	 * fade duration and a listener, and fades the content out, setting it to GONE when done.
	 */
	private void beginLoading() {
		AlphaAnimation anim = new AlphaAnimation(1, 0);
		anim.setDuration(0);
		anim.setFillAfter(true);
		mLoadingView.startAnimation(anim);
		mLoadingView.setVisibility(View.VISIBLE);
		AlphaAnimation fadeInAnim = new AlphaAnimation(0, 1);
		fadeInAnim.setDuration(Const.FADE_ANIM_DURATION);
		fadeInAnim.setFillAfter(true);
		mLoadingView.startAnimation(fadeInAnim);
		anim.setDuration(Const.FADE_ANIM_DURATION);
		anim.setAnimationListener(new AlphaAnimation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { }
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation) {
				mContentView.setVisibility(View.GONE);
			}
		});
		mContentView.startAnimation(anim);
	}

	/**
	 * The mirror of beginLoading: the content snaps to transparent and fades in, while the loading
	 * view fades out and ends GONE.
	 */
	private void endLoading() {
    	AlphaAnimation anim = new AlphaAnimation(1, 0);
        anim.setDuration(0);
        anim.setFillAfter(true);
        mContentView.startAnimation(anim);
        mContentView.setVisibility(View.VISIBLE);
        AlphaAnimation fadeInAnim = new AlphaAnimation(0, 1);
        fadeInAnim.setDuration(Const.FADE_ANIM_DURATION);
        fadeInAnim.setFillAfter(true);
        mContentView.startAnimation(fadeInAnim);
        anim.setDuration(Const.FADE_ANIM_DURATION);
        anim.setAnimationListener(new AlphaAnimation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { }
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation) {
				mLoadingView.setVisibility(View.GONE);
			}
		});
        mLoadingView.startAnimation(anim);
	}
	
	/**
	 * Reads opType and ctx from DatabaseRequestWorker and turns each result into the like button's
	 * state.
	 */
	private class DatabaseWorker extends DatabaseRequestWorker {
		
		public DatabaseWorker(Context ctx, byte opType) {
			super(ctx, opType);
		}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			return super.doInBackground(params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			
			try {
				switch (opType) {
				case GET_FAVORITE:
					// For a lookup, a null result means the photo is not a favorite.
					if (result == null) {
						notLike();
					} else {
						like();
					}
					break;
					
				case INSERT_FAVORITE:
					// An insert result of -1 is treated as failure and leaves the button as it is.
					if (result != null && (Long)result != -1) {
						animFavorite(true);
					}
					break;
					
				case REMOVE_FAVORITE:
					// A removal counts as done only when the result is exactly 1.
					if (result != null && (Integer) result == 1) {
						animFavorite(false);
					}
					break;
					
				default:
					break;
				}
			} catch (IllegalStateException isex) {
				Log.e(TAG, isex.getLocalizedMessage(), isex);
			}
		}
		
		/**
		 * Scales the button from 1x to 4x while fading it out over the long fade duration. The
		 * button's look switches when the fade starts, and with no fill-after the button returns
		 * to normal size and opacity at the end.
		 */
		private void animFavorite(final boolean like) {
			AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
			alphaAnim.setDuration(Const.FADE_ANIM_LONG_DURATION);
			
			ScaleAnimation scaleAnim = new ScaleAnimation(1, 4, 1, 4);
			scaleAnim.setDuration(Const.FADE_ANIM_LONG_DURATION);
			
			alphaAnim.setAnimationListener(new AlphaAnimation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					if (like) {
						like();
					} else {
						notLike();
					}
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) { }
				
				@Override
				public void onAnimationEnd(Animation animation) { }
			});
			
			// Without shared interpolators, each animation in the set keeps its own.
			AnimationSet animSet = new AnimationSet(false);//false means don't share interpolators
			animSet.addAnimation(scaleAnim);
			animSet.addAnimation(alphaAnim);
			
			btLike.startAnimation(animSet);
		}
		
		private void like() {
			// Showing the not_like text makes the next click on the button take the remove branch
			// in onClick.
			btLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_favorite_red, 0, 0, 0);
			btLike.setTextColor(ctx.getResources().getColor(R.color.holo_red_dark));
			btLike.setText(R.string.not_like);
		}
		
		private void notLike() {
			// Restores the like text, so the next click inserts the favorite.
			btLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_favorite, 0, 0, 0);
			btLike.setTextColor(ctx.getResources().getColor(R.color.nav_drawer_color));
			btLike.setText(R.string.like);
		}
	}
}
