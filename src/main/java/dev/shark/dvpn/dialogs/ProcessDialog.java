/*
 * Wraps a framework progress dialog with a fixed wait message; it can't be cancelled, so callers
 * must pair each show with dismiss.
 */
package dev.shark.dvpn.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * A loading dialog that the user can't close.
 */
public class ProcessDialog {

    private final ProgressDialog progressDialog;

    public ProcessDialog(Activity activity) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
    }

    public void show() {
        progressDialog.show();
    }

    public void dismiss() {
        progressDialog.dismiss();
    }
}
