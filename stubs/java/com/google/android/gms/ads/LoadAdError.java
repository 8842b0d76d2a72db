package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK, which is not served here: only the members the app calls. */
public class LoadAdError {

    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
