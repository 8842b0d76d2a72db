/*
 * Static network helpers: a connectivity check, two ways to report an error, and an IP look-up.
 * The look-up fills AppConfigs.USER_IP and USER_COUNTRY, then tells its listener whether it
 * worked.
 */
package dev.shark.dvpn.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import dev.shark.dvpn.utils.AppConfigs;

import java.util.HashMap;

import org.json.JSONObject;

public class NetworkUtils {

    public interface UserCountryListener {
        void onUserCountryLoaded(boolean isLoaded);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null info, and a network that is still connecting isn't counted;
        // both cases return false.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * An error dialog with the detail under its message; Retry is offered only when there is
     * something to retry.
     */
    public static void showNetworkError(Activity activity, String title, String message, String detail, boolean cancelable, Runnable retry) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message + "\n\n" + detail).setCancelable(cancelable);
        // Without a retry the only way out is cancelling, so with cancelable false the dialog
        // can't be closed.
        if (retry != null) {
            builder.setPositiveButton("Retry", (dialog, which) -> retry.run());
        }
        builder.show();
    }

    public static void showToastError(Activity activity, String message, String detail) {
        Log.e("NETWORK_ERROR", detail);
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Looks up the user's IP and country into AppConfigs.USER_IP and USER_COUNTRY.
     */
    public static void setUserCountry(Activity activity, UserCountryListener listener) {
        // An empty form is posted. The success flag isn't read, because a failed request's text
        // never parses as a JSON object and so ends in the catch.
        HttpRequestWrapper.POSTRequest(activity, AppConfigs.IP_LOOKUP_URL, new HashMap<>(), result -> {
            try {
                JSONObject lookup = result.getJSONResponse();
                AppConfigs.USER_IP = lookup.getString("ip");
                // If country is missing, USER_IP is already set, yet the listener hears false.
                AppConfigs.USER_COUNTRY = lookup.getString("country");
                listener.onUserCountryLoaded(true);
            } catch (Exception e) {
                listener.onUserCountryLoaded(false);
            }
        });
    }
}
