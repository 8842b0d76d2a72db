/*
 * Shows a promotional dialog that cannot be cancelled by the usual means, with its text, button
 * label and link taken from the "custom_dialog_details" object in AppConfigs.APP_DATA. The
 * constructor gates display twice. First, "custom_dialog_time" either allows every launch
 * ("always") or only a value not seen before. Then the show status enables, randomizes or
 * suppresses the dialog. initCustomDialog records the shown time value in preferences, so later
 * constructions with the same value skip the dialog, and show and click events are tagged with
 * that value.
 */
package dev.shark.dvpn.ads.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dev.shark.dvpn.R;
import dev.shark.dvpn.api.ApiJobHandler;
import dev.shark.dvpn.utils.AppConfigs;
import dev.shark.dvpn.utils.PreferencesUtils;

import java.util.Random;

import org.json.JSONObject;

public class CustomDialog {

    /**
     * Assigned only when the dialog is built; the cancel handler reads it, which works because a
     * tap can only happen after create().
     */
    private AlertDialog customDialog;

    public CustomDialog(Activity activity) {
        try {
            if (AppConfigs.APP_DATA.getJSONObject("custom_dialog_details").getString("custom_dialog_time").equals("always")){
                if (shouldShowCustomDialog()){
                    initCustomDialog(activity,AppConfigs.APP_DATA.getJSONObject("custom_dialog_details"));
                }
            }else {
                // Otherwise the dialog is shown only once per distinct "custom_dialog_time" value
                if (!PreferencesUtils.getStringSinglePrefs("last_custom_dialog_time", "0").equals(AppConfigs.APP_DATA.getJSONObject("custom_dialog_details").getString("custom_dialog_time"))) {
                    if (shouldShowCustomDialog()){
                        initCustomDialog(activity, AppConfigs.APP_DATA.getJSONObject("custom_dialog_details"));
                    }
                }
            }
        }catch (Exception ignore){}
    }

    private boolean shouldShowCustomDialog(){
        try {
            if (AppConfigs.APP_DATA.getJSONObject("custom_dialog_details").getString("custom_dialog_show_status").equals("enable")){
                return true;
            }else if (AppConfigs.APP_DATA.getJSONObject("custom_dialog_details").getString("custom_dialog_show_status").equals("random")){
                // Shown on about half of the calls
                if ((new Random().nextInt(10)%2) == 0){
                    return true;
                }
            }
        }catch (Exception ignore){}
        return false;
    }

    private void initCustomDialog(final Activity activity, final JSONObject dialogDetailsData) throws Exception {
        ApiJobHandler.setEvent(activity,"CUSTOM_DIALOG_SHOW_"+dialogDetailsData.getString("custom_dialog_time"),"user sow custom dialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final View mView = activity.getLayoutInflater().inflate(R.layout.dialog_custom, null);
        builder.setView(mView);
        final TextView title = mView.findViewById(R.id.dc_title);
        final TextView description = mView.findViewById(R.id.dc_description);
        LinearLayout btnClick = mView.findViewById(R.id.dc_btn_click);
        TextView clickTitle = mView.findViewById(R.id.dc_tv_click);
        LinearLayout cancel = mView.findViewById(R.id.dc_cancel);
        title.setText(dialogDetailsData.getString("custom_dialog_title"));
        description.setText(dialogDetailsData.getString("custom_dialog_details"));
        clickTitle.setText(dialogDetailsData.getString("custom_dialog_button_title"));
        // Saved before the dialog is shown, so closing it without tapping the button still counts
        // as seen for this time value.
        PreferencesUtils.setStringSinglePref("last_custom_dialog_time",dialogDetailsData.getString("custom_dialog_time"));
        // The button opens the link but leaves the dialog open; only the cancel view dismisses it.
        btnClick.setOnClickListener(view -> {
            try {
                ApiJobHandler.setEvent(activity,"CUSTOM_DIALOG_BUTTON_CLICK_"+dialogDetailsData.getString("custom_dialog_time"),"user clicked os custom dialog button");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(dialogDetailsData.getString("custom_dialog_button_event_url")));
                activity.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(activity, "Can`t Load!", Toast.LENGTH_SHORT).show();
            }
        });
        cancel.setOnClickListener(view -> customDialog.dismiss());
        // Back presses and outside touches cannot close it, which leaves the cancel view as the
        // only way out.
        builder.setCancelable(false);
        customDialog = builder.create();
        customDialog.show();
    }
}
