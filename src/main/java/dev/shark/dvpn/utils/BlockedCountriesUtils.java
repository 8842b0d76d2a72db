package dev.shark.dvpn.utils;

import android.app.Activity;
import android.app.AlertDialog;

import dev.shark.dvpn.network.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockedCountriesUtils {

    public interface BlockedCountryListener {
        void onCountryChecked(boolean isBlocked);
    }

    /**
     * With the check on, the user's country is looked up; a listed country gets a message that
     * can't be closed. A failed look-up lets the app go on.
     */
    public BlockedCountriesUtils(Activity activity, JSONObject details, BlockedCountryListener listener) throws JSONException {
        if (!details.getString("blocked_countries_status").equals("enable")) {
            listener.onCountryChecked(false);
            return;
        }
        JSONArray countries = details.getJSONArray("blocked_countries_list");
        String message = details.getString("blocked_countries_message");
        NetworkUtils.setUserCountry(activity, isLoaded -> {
            for (int i = 0; isLoaded && i < countries.length(); i++) {
                if (countries.optString(i).equalsIgnoreCase(AppConfigs.USER_COUNTRY)) {
                    new AlertDialog.Builder(activity).setTitle("Not available in your country").setMessage(message).setCancelable(false).show();
                    listener.onCountryChecked(true);
                    return;
                }
            }
            listener.onCountryChecked(false);
        });
    }
}
