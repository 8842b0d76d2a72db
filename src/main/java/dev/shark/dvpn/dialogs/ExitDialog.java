/*
 * Shows an exit confirmation built from the shared yes-or-no layout with its ad holder hidden. The
 * yes button dismisses the dialog and then finishes the given activity, while the no button, back
 * press or an outside tap only close the dialog.
 */
package dev.shark.dvpn.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import dev.shark.dvpn.R;

public class ExitDialog {

    private AlertDialog alertDialog;


    public ExitDialog(Activity activity) {
        initExitDialog(activity);
    }


    private void initExitDialog(Activity activity) {

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        View alertDialogLayout = activity.getLayoutInflater().inflate(R.layout.dialog_yes_or_no, null);

        TextView dynTvDescription = alertDialogLayout.findViewById(R.id.dyn_tv_description);

        Button dynBtnYes = alertDialogLayout.findViewById(R.id.dyn_btn_yes);
        Button dynBtnNo = alertDialogLayout.findViewById(R.id.dyn_btn_no);

        View dynNativeAdsHolder = alertDialogLayout.findViewById(R.id.dyn_native_ads_holder);
        dynNativeAdsHolder.setVisibility(View.GONE);

        dynTvDescription.setText("Are you want exit application?");
        dynBtnNo.setText("No, Cancel");
        dynBtnYes.setText("Yes, Exit");

        // Closing here leaves the activity running.
        dynBtnNo.setOnClickListener(v -> alertDialog.dismiss());
        dynBtnYes.setOnClickListener(v -> {
            // Dismissal comes first so the dialog's window is closed before the activity that owns
            // it finishes.
            alertDialog.dismiss();
            activity.finish();
        });

        alertDialogBuilder.setView(alertDialogLayout);
        alertDialogBuilder.setCancelable(true);
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();


    }
}
