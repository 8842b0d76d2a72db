/*
 * Decides from a server response's version_details object whether to prompt for an update and, if
 * so, builds and shows the prompt. The constructor stores the update link in a static field, then
 * calls should_show_update, which compares latest_version with the app's own version name after
 * trimming a suffix, and only then builds the non-cancelable dialog and sets the static update
 * flag. The update button logs an event and opens UPDATE_LINK through a viewing intent. A
 * force-update value of "true" hides the later button.
 */
package dev.shark.dvpn.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import dev.shark.dvpn.R;
import dev.shark.dvpn.api.ApiJobHandler;
import dev.shark.dvpn.utils.DeviceUtils;

import java.util.Random;

import org.json.JSONObject;

public class UpdateDialog {

    /**
     * Written for every response that has the key, even when no dialog follows, so it holds the
     * link from the last parsed response.
     */
    public static String UPDATE_LINK;
    /**
     * Set to true only after the dialog has been built and shown; nothing in this class sets it
     * back to false.
     */
    public static boolean APPLICATION_HAVE_UPDATE = false;
    private AlertDialog alertDialog;
    private final Activity activity;
    private JSONObject update_details;


    public UpdateDialog(Activity activity, JSONObject result) {
        this.activity = activity;
        try {
            update_details = result.getJSONObject("version_details");
            UPDATE_LINK = update_details.getString("update_button_event_url");
            // Any JSON failure in the constructor skips the prompt silently, though UPDATE_LINK
            // may already have been written.
            if (should_show_update()) {
                initUpdateDialog();
                APPLICATION_HAVE_UPDATE = true;
            }
        } catch (Exception ignore) {
        }
    }


    private void initUpdateDialog() throws Exception {

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        View alertDialogLayout = activity.getLayoutInflater().inflate(R.layout.dialog_update, null);
        alertDialogBuilder.setView(alertDialogLayout);

        TextView du_update_title = alertDialogLayout.findViewById(R.id.du_update_title);
        TextView du_update_description = alertDialogLayout.findViewById(R.id.du_update_description);
        TextView du_update_version = alertDialogLayout.findViewById(R.id.du_update_version);
        TextView du_update_size = alertDialogLayout.findViewById(R.id.du_update_size);

        du_update_title.setText(update_details.getString("update_title"));
        du_update_description.setText(update_details.getString("update_details"));
        du_update_version.setText("New version : " + update_details.getString("latest_version"));
        du_update_size.setText("Update Size : " + update_details.getString("update_size") + " MB");

        // Compared as text, so only the exact string "true" forces the update.
        if (update_details.getString("force_update_enabled").equals("true")) {
            alertDialogLayout.findViewById(R.id.du_update_later).setVisibility(View.GONE);
        }


        // With the later button hidden and the dialog not cancelable, the update button is the
        // only control left on the prompt.
        alertDialogLayout.findViewById(R.id.du_update_later).setOnClickListener(v -> alertDialog.dismiss());
        alertDialogLayout.findViewById(R.id.du_update_now).setOnClickListener(view -> {
            try {
                ApiJobHandler.setEvent(activity, "UPDATE_BUTTON_CLICK_" + update_details.getString("latest_version"), "user clicked on update button");

                Intent i = new Intent(Intent.ACTION_VIEW);
                // Reads the static field rather than update_details, so a newer instance's link is
                // the one opened.
                i.setData(Uri.parse(UpdateDialog.UPDATE_LINK));
                activity.startActivity(i);
            } catch (Exception ignore) {
                // Shown both when the event text cannot be read and when no activity can handle
                // the link.
                Toast.makeText(activity, "Can`t Load!", Toast.LENGTH_SHORT).show();
            }
        });

        alertDialogBuilder.setCancelable(false);
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    private boolean should_show_update() {
        try {

            // "enable" always compares versions; "random" compares only when nextInt(10) is even,
            // about half the calls; any other status or a missing key gives false.
            if (update_details.getString("update_show_status").equals("enable")) {
                return isOldVersion(update_details.getString("latest_version"), getCleanVersionName());
            } else if (update_details.getString("update_show_status").equals("random")) {
                return (new Random().nextInt(10) % 2 == 0) && isOldVersion(update_details.getString("latest_version"), getCleanVersionName());
            } else {
                return false;
            }

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Trims a build suffix: "1.4.2-beta" gives "1.4.2" and "1.4.2@x" gives "1.4.2". Each split
     * starts from the full name, so when both separators appear the "@" result wins: "1.4-b@c"
     * gives "1.4-b".
     */
    private String getCleanVersionName() {
        String version = DeviceUtils.AppVersionName;
        if (DeviceUtils.AppVersionName.contains("-")) {
            version = DeviceUtils.AppVersionName.split("-")[0];
        }
        if (DeviceUtils.AppVersionName.contains("@")) {
            version = DeviceUtils.AppVersionName.split("@")[0];
        }
        return version;
    }


    /**
     * Both values are compared part by part as numbers, a missing part counting as 0, so "2.10"
     * against "2.9" is true and an equal version is false. If either value is not a dotted number,
     * any textual difference counts as older.
     */
    private boolean isOldVersion(String latest_version, String current_version) {
        try {
            String[] latest = latest_version.split("\\."), current = current_version.split("\\.");
            // Loops over the longer of the two arrays. For example, "2.1" against "2.1.0" compares
            // 2=2, 1=1 and then 0=0, so the loop ends and the method returns false.
            for (int i = 0; i < Math.max(latest.length, current.length); i++) {
                int latestPart = i < latest.length ? Integer.parseInt(latest[i]) : 0;
                int currentPart = i < current.length ? Integer.parseInt(current[i]) : 0;
                if (latestPart != currentPart) {
                    return latestPart > currentPart;
                }
            }
        } catch (Exception e) {
            // For example, "1.2b" against "1.2" fails in parseInt, and because the texts differ
            // the method returns true.
            if (!latest_version.equals(current_version)) {
                return true;
            }
        }
        return false;
    }


}
