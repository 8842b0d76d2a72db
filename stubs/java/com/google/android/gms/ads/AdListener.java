package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK, which is not served here: only the members the app calls. */
public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
