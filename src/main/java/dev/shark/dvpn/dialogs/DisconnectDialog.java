/*
 * Shows a disconnect confirmation built from the shared yes-or-no layout, filling its ad holder
 * from a native ad kept in a static field that is set outside this class. Confirming empties the
 * holder, destroys that ad, clears the field, runs the caller's callback and then dismisses.
 * Declining or cancelling only dismisses and leaves the ad in place for a later dialog.
 */
package dev.shark.dvpn.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;

import dev.shark.dvpn.R;
import dev.shark.dvpn.ads.admob.AdmobNativeAds;

public class DisconnectDialog {
    /**
     * Shared by all instances; null means no ad is ready, which leaves the holder empty and
     * hidden.
     */
    public static NativeAd disconnectNativeAds;
    private AlertDialog alertDialog;
    private FrameLayout nativeAdView = null;


    public DisconnectDialog(Activity activity, Runnable onSuccessDisconnect) {
        initDisconnectDialog(activity, onSuccessDisconnect);
    }


    private void initDisconnectDialog(Activity activity, Runnable onSuccessDisconnect) {

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        View alertDialogLayout = activity.getLayoutInflater().inflate(R.layout.dialog_yes_or_no, null);

        TextView dynTvDescription = alertDialogLayout.findViewById(R.id.dyn_tv_description);

        Button dynBtnYes = alertDialogLayout.findViewById(R.id.dyn_btn_yes);
        Button dynBtnNo = alertDialogLayout.findViewById(R.id.dyn_btn_no);

        nativeAdView = alertDialogLayout.findViewById(R.id.dyn_native_ads_holder);
        // The ad is checked when the dialog is built, not when it is shown.
        if (disconnectNativeAds != null) {
            AdmobNativeAds.populateUnifiedNativeAdView(activity, disconnectNativeAds, nativeAdView);
        } else {
            // Any leftover child views are removed before hiding, so nothing stale remains in the
            // holder.
            nativeAdView.removeAllViews();
            nativeAdView.setVisibility(View.GONE);
        }

        dynTvDescription.setText("Are you sure to disconnect?");
        dynBtnNo.setText("No, Cancel");
        dynBtnYes.setText("Yes, disconnect");

        dynBtnNo.setOnClickListener(v -> alertDialog.dismiss());
        dynBtnYes.setOnClickListener(v -> {

            // Views are detached from the holder before the ad they display is destroyed.
            if (disconnectNativeAds != null && nativeAdView != null) {
                nativeAdView.removeAllViews();
            }
            if (disconnectNativeAds != null) {
                disconnectNativeAds.destroy();
                // Cleared so that a later dialog sees null and hides its holder instead of
                // populating it with a destroyed ad.
                disconnectNativeAds = null;
            }
            onSuccessDisconnect.run();
            alertDialog.dismiss();
        });

        alertDialogBuilder.setView(alertDialogLayout);
        alertDialogBuilder.setCancelable(true);
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }
}
