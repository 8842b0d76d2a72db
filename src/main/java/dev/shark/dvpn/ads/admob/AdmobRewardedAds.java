/*
 * Loads a rewarded ad for a placement and shows it as soon as it loads, so the caller has no
 * separate show step. The listener hears the load result first, then onRewardEarned if the user
 * earns the reward. Last comes onRewardedAdShowDone, which tells whether that happened before
 * dismissal.
 */
package dev.shark.dvpn.ads.admob;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import dev.shark.dvpn.ads.AdsServicesWrapper;

/**
 * Loads the placement's rewarded ad and shows it at once; onRewardedAdShowDone tells whether the
 * reward was earned. The callers' boolean changes nothing here.
 */
public class AdmobRewardedAds {

    public interface RewardedAdListener {
        void onRewardedAdLoaded(boolean isAdLoaded, RewardedAd rewardedAd);

        void onRewardEarned();

        void onRewardedAdShowDone(boolean showedFull);
    }

    /**
     * The reward callback sets it and dismissal reads it; each instance loads one ad, so it starts
     * false for that ad.
     */
    private boolean rewardEarned = false;

    public AdmobRewardedAds(Context context, Activity activity, String placement, boolean mainScreen, RewardedAdListener listener) {
        String adUnitId = AdsServicesWrapper.getAdUnitId(placement);
        if (adUnitId == null) {
            // A disabled placement gives false at once and nothing is shown.
            listener.onRewardedAdLoaded(false, null);
            return;
        }
        RewardedAd.load(context, adUnitId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                listener.onRewardedAdLoaded(true, rewardedAd);
                // The dismissal callback goes on before show, so the end of this showing is
                // reported.
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        listener.onRewardedAdShowDone(rewardEarned);
                    }
                });
                rewardedAd.show(activity, rewardItem -> {
                    rewardEarned = true;
                    listener.onRewardEarned();
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                listener.onRewardedAdLoaded(false, null);
            }
        });
    }
}
