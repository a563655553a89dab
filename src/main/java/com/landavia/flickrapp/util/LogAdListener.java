package com.landavia.flickrapp.util;

import android.util.Log;

import com.google.android.gms.ads.AdListener;

/**
 * Ad listener that only logs the outcome of a banner request.
 */
public class LogAdListener extends AdListener {

    private static final String TAG = LogAdListener.class.getSimpleName();

    @Override
    public void onAdLoaded() {
        Log.i(TAG, "Ad loaded");
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        Log.w(TAG, "Ad failed to load, error code " + errorCode);
    }
}
