package com.landavia.flickrapp.util;

public interface Const {

    /**
     * Renaming these preference names or keys orphans values already saved on installed devices.
     */
    String PREFS_NAME = "FlickrAppFile";
    String NUM_OF_PICTURE_PREF_KEY = "numberOfThumbs";
    String THUMB_CACHE_DIR = "thumbs_cache";
    String IMAGE_CACHE_DIR = "image_cache";
    int LANDSCAPE_NUM_OF_ELEM = 6;
    int PORTRAIT_NUM_OF_ELEM = 4;
    int DEFAULT_NUM_OF_FLICKR_IMAGES = 500;
    int FADE_ANIM_DURATION = 500;
    int FADE_ANIM_LONG_DURATION = 800;

    /**
     * Fragment indices run 0 to 3 and must stay distinct.
     */
    int LAST_PHOTO_FRAGMENT = 0;
    int FAVORITES_FRAGMENT = 1;
    int SETTING_FRAGMENT = 2;
    int INFO_FRAGMENT = 3;

    String FLICKRAPIKEY = "YOUR_FLICKR_API_KEY";
    String EXTRA_PHOTO_POSITION = "extra_photo_position";
    String EXTRA_PHOTO_BEFORE = "extra_photo_before";
    String EXTRA_PHOTO_AFTER = "extra_photo_after";

    // Image effects
    int ORIGINAL_EFFECT = 0;
    /**
     * These effect ids do not match ImageProcessing's CONVOLVE codes (SHARPEN_EFFECT is 4,
     * CONVOLVE_SHARPEN is 3), so they must be translated before calling doConvolve.
     */
    int GRAYSCALE_EFFECT = 1;
    int SEPIA_EFFECT = 2;
    int INVERT_EFFECT = 3;
    int SHARPEN_EFFECT = 4;
    int BLURRING_EFFECT = 5;
    int EDGE_ENHANCE_EFFECT = 6;
    int RELIF_EFFECT = 7;
    int EMBOSS_EFFECT = 8;

    // Flag is the first start of the app on the main screen
    String PREFS_FIRST_START_MAIN = "first_start_main";
    // Flag is the first start of the app on the detail screen
    String PREFS_FIRST_START_DETAIL = "first_start_detail";

    // Test device hashes
    String TEST_DEVICE_HASH_1 = "YOUR_TEST_DEVICE_HASH_1";
    String TEST_DEVICE_HASH_2 = "YOUR_TEST_DEVICE_HASH_2";
}
