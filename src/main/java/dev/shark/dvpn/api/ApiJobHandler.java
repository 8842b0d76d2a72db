/*
 * Loads the app's startup configuration from the server, falls back to a recent saved copy when
 * the request or its parsing fails, and turns the accepted data into app state. Control goes from
 * getAppData to ApiMethods.getAppData and then to parse_app_data. parse_app_data sets the shared
 * AppConfigs.APP_DATA and builds the ad, update, blocked-app, server, dialog and country helpers
 * in order. Each network-error path offers a retry that restarts getAppData, and setConstructors
 * must run first so that ApiMethods has device info to send.
 */
package dev.shark.dvpn.api;

import android.app.Activity;
import android.content.Context;

import dev.shark.dvpn.ads.AdsServicesWrapper;
import dev.shark.dvpn.ads.admob.AdmobWrapper;
import dev.shark.dvpn.ads.custom.CustomDialog;
import dev.shark.dvpn.dialogs.UpdateDialog;
import dev.shark.dvpn.network.NetworkUtils;
import dev.shark.dvpn.utils.AppConfigs;
import dev.shark.dvpn.utils.BlockedAppsUtils;
import dev.shark.dvpn.utils.BlockedCountriesUtils;
import dev.shark.dvpn.utils.PreferencesUtils;
import dev.shark.dvpn.utils.ServersUtils;

import org.json.JSONObject;

public final class ApiJobHandler {

    public final static void setConstructors(Activity context) {
        // Without this, ApiMethods copies a null device-info map and the HashMap constructor
        // throws NullPointerException.
        ApiMethods.initialize(context);
    }

    public static void getAppData(Activity activity, Context context, APIJobListener listener) {
        if (!NetworkUtils.isNetworkConnected(activity)) {
            NetworkUtils.showNetworkError(activity, "Network Error",
                    "No internet connection , please check your connection and retry.", "NETWORK_ERROR",
                    false, () -> getAppData(activity, context, listener));
        } else {
            ApiMethods.getAppData(activity, response -> {
                if (!response.isAPIResponseSuccess()) {
                    // A saved copy is used only while it is younger than SAVE_DATA_LIFE_TIME;
                    // otherwise the user sees the error with a retry.
                    if (isSaveDataOk()) {
                        getAppDataFromSave(activity, context, listener);
                    } else {
                        NetworkUtils.showNetworkError(activity, "Server Error",
                                "Application can`t connect to server, please retry.", response.getHTTPResponse(),
                                false, () -> getAppData(activity, context, listener));
                        ApiJobHandler.setEvent(activity, "Network_Exception", response.getHTTPResponse());
                    }
                } else {
                    try {
                        // A reply whose status is neither "success" nor "device_blocked", or that
                        // lacks a required key, throws here and takes the same fallback.
                        parse_app_data(activity, context, response.getJSONResponse(), listener);
                    } catch (Exception ex) {
                        ApiJobHandler.setEvent(activity, "Network_Exception", ex.toString());
                        if (isSaveDataOk()) {
                            getAppDataFromSave(activity, context, listener);
                        } else {
                            NetworkUtils.showNetworkError(activity, "Invalid Server Response",
                                    "Application can`t validate server responses, retry later.",
                                    ex.toString(), false, () -> getAppData(activity, context, listener));
                        }
                    }
                }
            });
        }
    }

    public static void getAppDataFromSave(Activity activity, Context context, APIJobListener listener) {
        try {
            // With nothing saved, the default "{}" has no "status", so getString throws and the
            // error dialog appears; its retry goes back to the network path.
            parse_app_data(activity, context, new JSONObject(PreferencesUtils.getStringSinglePrefs("app_data", "{}")),listener);
        } catch (Exception ex) {
            NetworkUtils.showNetworkError(activity, "Invalid Server Response",
                    "Application can`t validate server responses, retry later.", ex.toString(), false,
                    () -> getAppData(activity, context, listener));
        }
    }

    private static void parse_app_data(Activity activity, Context context, JSONObject response, APIJobListener listener) throws Exception {
        if (response.getString("status").equals("success")) {
            // CustomDialog, built below, reads APP_DATA itself, so this assignment must come
            // first.
            AppConfigs.APP_DATA = response.getJSONObject("result");
            AppConfigs.APPLICATION_LOAD_TIME = AppConfigs.APP_DATA.getLong("app_load_timeout");
            new AdsServicesWrapper(activity, AppConfigs.APP_DATA.getJSONObject("ad_services_details"));
            new UpdateDialog(activity, AppConfigs.APP_DATA);
            new BlockedAppsUtils(activity, AppConfigs.APP_DATA.getJSONArray("blocked_apps_details"));
            // An activity launched with the "FROM_DISCONNECT_BTN" action builds ServersUtils with
            // false; any other launch builds it with true.
            if ("FROM_DISCONNECT_BTN".equals(activity.getIntent().getAction())){
                new ServersUtils(false);
            }else {
                new ServersUtils(true);
            }
            new CustomDialog(activity);
            new BlockedCountriesUtils(activity, AppConfigs.APP_DATA.getJSONObject("blocked_countries_details"), isBlocked -> {
                // Data is cached and the listener reached only when the country check passes, so a
                // blocked country neither refreshes the cache nor finishes startup.
                if (!isBlocked) {
                    PreferencesUtils.setStringSinglePref("app_data", response.toString());
                    // The save time is stored in epoch seconds, matching the comparison in
                    // isSaveDataOk.
                    PreferencesUtils.setStringSinglePref("app_data_save_time", String.valueOf(System.currentTimeMillis() / 1000L));
                    AdmobWrapper.initAdmobWrapper(activity, context, listener::OnJobDone);
                }
            });
        } else {
            if (response.getString("status").equals("device_blocked")) {
                // The blocked reply is cached too, so while it is fresh, a later failed request
                // replays the block from the saved copy.
                PreferencesUtils.setStringSinglePref("app_data", response.toString());
                PreferencesUtils.setStringSinglePref("app_data_save_time", String.valueOf(System.currentTimeMillis() / 1000L));
                NetworkUtils.showNetworkError(activity, "your device is blocked", "Your device has been permanently blocked due to suspicious activity. Contact support for more information.", response.getString("message"), false, null);
            } else {
                throw new Exception(response.getString("message"));
            }
        }
    }

    // Events are not reported anywhere.
    public static void setEvent(Activity activity, String button_name, String value) {
    }

    public static void setConnectionStatus(Activity activity, String connection_status, String server_ip, String server_name, String time, String reason, boolean is_success) {
        // The server's reply is ignored.
        ApiMethods.setConnectionState(activity, connection_status, server_ip, server_name, time, reason, is_success, response -> {
        });
    }

    private static boolean isSaveDataOk() {
        try {
            // Example: saved at 1000 with the clock now at 1600 gives an age of 600 seconds,
            // accepted only if SAVE_DATA_LIFE_TIME exceeds 600; an unparseable value returns
            // false.
            long save_time = Long.parseLong(PreferencesUtils.getStringSinglePrefs("app_data_save_time", "100000"));
            return System.currentTimeMillis() / 1000L - save_time < AppConfigs.SAVE_DATA_LIFE_TIME;
        } catch (Exception ex) {
            return false;
        }
    }
}
