package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/** Stand-in for the Google Mobile Ads SDK, which is not served here: only the members the app calls. */
public class MobileAds {

    private static boolean fillAds = false;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus() {}));
    }

    /** Stand-in only: every load answers "no ad" unless a test's own call makes it fill. */
    public static void setFillForTests(boolean fill) {
        fillAds = fill;
    }

    /** Stand-in only: answers a load on the main thread, as the SDK does. */
    public static void answerLoad(Runnable filled, Runnable noFill) {
        new Handler(Looper.getMainLooper()).post(fillAds ? filled : noFill);
    }
}
