package com.google.android.ump;

import android.app.Activity;

/** Stand-in for the User Messaging Platform, which is not served here: only the members the app calls. */
public interface ConsentForm {

    void show(Activity activity, OnConsentFormDismissedListener listener);

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
