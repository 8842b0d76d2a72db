/*
 * Loads one native ad for a placement and keeps it so destroy can release it later; the listener
 * hears true with the ad, or false with null. populateUnifiedNativeAdView builds a minimal ad view
 * that holds only the headline and swaps it into a holder frame. destroy(holder) empties that
 * frame before releasing the ad.
 */
package dev.shark.dvpn.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import dev.shark.dvpn.ads.AdsServicesWrapper;

/**
 * Loads the placement's native ad and fills a holder with it. The callers' boolean changes
 * nothing here.
 */
public class AdmobNativeAds {

    public interface NativeAdListener {
        void onNativeAdLoaded(boolean isAdLoaded, NativeAd nativeAd);
    }

    private final Activity activity;
    private NativeAd nativeAd;

    public AdmobNativeAds(Activity activity, Context context, String placement, boolean mainScreen, NativeAdListener listener) {
        this.activity = activity;
        String adUnitId = AdsServicesWrapper.getAdUnitId(placement);
        if (adUnitId == null) {
            listener.onNativeAdLoaded(false, null);
            return;
        }
        new AdLoader.Builder(context, adUnitId).forNativeAd(loadedAd -> {
            // Kept for destroy, which releases and clears it; destroy does nothing when no ad
            // arrived.
            nativeAd = loadedAd;
            listener.onNativeAdLoaded(true, loadedAd);
        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                listener.onNativeAdLoaded(false, null);
            }
        }).build().loadAd(new AdRequest.Builder().build());
    }

    /**
     * Uses the activity given to the constructor; destroy releases the stored ad, which may differ
     * from the one passed in here.
     */
    public void populateUnifiedNativeAdView(NativeAd nativeAd, FrameLayout holder) {
        populateUnifiedNativeAdView(activity, nativeAd, holder);
    }

    public static void populateUnifiedNativeAdView(Activity activity, NativeAd nativeAd, FrameLayout holder) {
        NativeAdView adView = new NativeAdView(activity);
        TextView headline = new TextView(activity);
        headline.setText(nativeAd.getHeadline());
        adView.addView(headline);
        // The headline view is registered before setNativeAd, so the ad view knows its asset view
        // when the ad is attached.
        adView.setHeadlineView(headline);
        adView.setNativeAd(nativeAd);
        // Clears any earlier ad from the holder, so repeated calls leave only one ad view in it.
        holder.removeAllViews();
        holder.addView(adView);
        holder.setVisibility(View.VISIBLE);
    }

    public void destroy() {
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    public void destroy(FrameLayout holder) {
        holder.removeAllViews();
        destroy();
    }
}
