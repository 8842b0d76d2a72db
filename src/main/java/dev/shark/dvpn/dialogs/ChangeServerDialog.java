/*
 * Builds and at once shows a yes/no confirmation over the given activity, using the shared
 * yes-or-no layout with its ad holder hidden and fixed texts for a server change. The yes button
 * runs the caller's callback and then dismisses; the no button only dismisses.
 */
package dev.shark.dvpn.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import dev.shark.dvpn.R;

public class ChangeServerDialog {

    /**
     * Assigned before show() is called, so the click lambdas, which read this field, always find
     * the created dialog when a button can be pressed.
     */
    private AlertDialog alertDialog;


    public ChangeServerDialog(Activity activity, Runnable onSuccessConnect) {
        initChangeServerDialog(activity, onSuccessConnect);
    }


    private void initChangeServerDialog(Activity activity, Runnable onSuccessConnect) {

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        View alertDialogLayout = activity.getLayoutInflater().inflate(R.layout.dialog_yes_or_no, null);

        TextView dynTvDescription = alertDialogLayout.findViewById(R.id.dyn_tv_description);

        Button dynBtnYes = alertDialogLayout.findViewById(R.id.dyn_btn_yes);
        Button dynBtnNo = alertDialogLayout.findViewById(R.id.dyn_btn_no);

        View dynNativeAdsHolder = alertDialogLayout.findViewById(R.id.dyn_native_ads_holder);
        dynNativeAdsHolder.setVisibility(View.GONE);

        dynTvDescription.setText("Select Server Has been Changed, Do you want to connect to new server?");
        dynBtnNo.setText("No");
        dynBtnYes.setText("Yes, Connect");

        dynBtnNo.setOnClickListener(v -> alertDialog.dismiss());
        dynBtnYes.setOnClickListener(v -> {
            // The callback runs before dismissal, so it executes while the dialog is still on
            // screen.
            onSuccessConnect.run();
            alertDialog.dismiss();
        });


        alertDialogBuilder.setView(alertDialogLayout);
        // Back press or a tap outside closes the dialog without running the callback.
        alertDialogBuilder.setCancelable(true);
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }
}
