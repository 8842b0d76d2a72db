/*
 * Holds one static start-up call for the ad SDK; the callback runs once the SDK reports, whatever
 * initialization status it passes.
 */
package dev.shark.dvpn.ads.admob;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.MobileAds;

public class AdmobWrapper {

    /**
     * Starts the ad SDK, then runs onInitialized.
     */
    public static void initAdmobWrapper(Activity activity, Context context, Runnable onInitialized) {
        MobileAds.initialize(context, initializationStatus -> onInitialized.run());
    }
}
