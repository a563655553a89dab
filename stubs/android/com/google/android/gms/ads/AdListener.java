/*
 * Stand-in for the ad SDK's AdListener (com.google.android.gms.ads), which is not served here.
 * Only the callbacks the app uses.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
