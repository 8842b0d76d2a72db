package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/** Stand-in for the User Messaging Platform, which is not served here: only the members the app calls. */
public class UserMessagingPlatform {

    // Stand-in state: consent not required and no form, unless a test's own call says otherwise.
    private static int consentStatus = ConsentInformation.ConsentStatus.NOT_REQUIRED;
    private static boolean formAvailable = false;

    /** Stand-in only: the state that the next consent update reports. */
    public static void setConsentForTests(int status, boolean isFormAvailable) {
        consentStatus = status;
        formAvailable = isFormAvailable;
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation() {
            @Override
            public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params, OnConsentInfoUpdateSuccessListener successListener, OnConsentInfoUpdateFailureListener failureListener) {
                successListener.onConsentInfoUpdateSuccess();
            }

            @Override
            public boolean isConsentFormAvailable() {
                return formAvailable;
            }

            @Override
            public int getConsentStatus() {
                return consentStatus;
            }
        };
    }

    /** The form asks for consent; accepting it records consent as obtained. */
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener successListener, OnConsentFormLoadFailureListener failureListener) {
        successListener.onConsentFormLoadSuccess((activity, dismissedListener) -> new AlertDialog.Builder(activity)
                .setTitle("Consent").setMessage("This app shows ads.").setCancelable(false)
                .setPositiveButton("Consent", (dialog, which) -> {
                    consentStatus = ConsentInformation.ConsentStatus.OBTAINED;
                    dismissedListener.onConsentFormDismissed(null);
                }).show());
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }
}
