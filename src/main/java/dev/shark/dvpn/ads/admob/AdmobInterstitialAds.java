/*
 * Requests one interstitial for a placement when AdsServicesWrapper gives it an ad unit, and
 * reports the outcome through the listener. A disabled placement or a failed load gives false with
 * null; a loaded ad gives true with the ad.
 */
package dev.shark.dvpn.ads.admob;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import dev.shark.dvpn.ads.AdsServicesWrapper;

/**
 * Loads the placement's interstitial; the caller shows it, and its end is reported through
 * onInterstitialAdShowDone. The callers' boolean (true on the main screens) changes nothing here.
 */
public class AdmobInterstitialAds {

    public interface InterstitialAdListener {
        void onInterstitialAdLoaded(boolean isAdLoaded, InterstitialAd interstitialAd);

        void onInterstitialAdShowDone();
    }

    public AdmobInterstitialAds(Context context, Activity activity, String placement, boolean mainScreen, InterstitialAdListener listener) {
        String adUnitId = AdsServicesWrapper.getAdUnitId(placement);
        if (adUnitId == null) {
            // A disabled placement is reported before the constructor returns, so the listener
            // runs while the caller is still building this object.
            listener.onInterstitialAdLoaded(false, null);
            return;
        }
        InterstitialAd.load(context, adUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The dismissal callback is set before the listener gets the ad, so even a show
                // started at once from onInterstitialAdLoaded reports its end.
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        listener.onInterstitialAdShowDone();
                    }
                });
                listener.onInterstitialAdLoaded(true, interstitialAd);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                listener.onInterstitialAdLoaded(false, null);
            }
        });
    }
}
