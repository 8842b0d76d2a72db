/*
 * Decides, from the server-supplied "custom_banner_details" settings, whether to fill an ImageView
 * with a promotional banner. If it does, it loads the image, logs a show event and makes a tap
 * open the configured link. The choice is made once per construction, so a "random" banner may
 * appear on one screen and not the next. All settings come from AppConfigs.APP_DATA, which must
 * already hold the parsed server data.
 */
package dev.shark.dvpn.ads.custom;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import dev.shark.dvpn.api.ApiJobHandler;
import dev.shark.dvpn.network.HttpRequestWrapper;
import dev.shark.dvpn.network.NetworkUtils;
import dev.shark.dvpn.utils.AppConfigs;

import java.util.Random;

public class CustomBanner {

    public CustomBanner(final Activity activity, ImageView imageSlot){
        // Any failure, such as a missing key in APP_DATA, is swallowed and leaves the slot with no
        // image and no click handler.
        try {
            if (shouldShowCustomBanner()) {
                HttpRequestWrapper.LoadImageFromURL(activity, AppConfigs.APP_DATA.getJSONObject("custom_banner_details").getString("custom_banner_image_url"), imageSlot);
                ApiJobHandler.setEvent(activity,"CUSTOM_BANNER_SHOW","user sow custom banner");
                imageSlot.setOnClickListener(view -> {
                    try {
                        ApiJobHandler.setEvent(activity,"CUSTOM_BANNER_CLICK","user clicked os custom Banner");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The link is read from APP_DATA at tap time, so it follows whatever data
                        // is loaded at that moment.
                        intent.setData(Uri.parse(AppConfigs.APP_DATA.getJSONObject("custom_banner_details").getString("custom_banner_event_url")));
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        NetworkUtils.showToastError(activity, "Can`t load at this moments.", e.toString());
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    private boolean shouldShowCustomBanner(){
        try {
            // "enable" always shows the banner and "random" shows it by chance; any other value,
            // or a missing key, gives false.
            if (AppConfigs.APP_DATA.getJSONObject("custom_banner_details").getString("custom_banner_show_status").equals("enable")){
                return true;
            }else if(AppConfigs.APP_DATA.getJSONObject("custom_banner_details").getString("custom_banner_show_status").equals("random")){
                // Shown on about half of the calls
                if ((new Random().nextInt(10)%2) == 0){
                    return true;
                }
            }
        }catch (Exception e){}
        return false;
    }
}
