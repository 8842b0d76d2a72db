/*
 * Builds the POST parameters for three server calls (startup data, user contact reports and
 * connection state) and sends each to AppConfigs.API_URL through HttpRequestWrapper. The reply is
 * handed to the caller's listener. All three calls depend on initialize having captured device
 * info first.
 */
package dev.shark.dvpn.api;

import android.app.Activity;

import dev.shark.dvpn.network.HTTPRequestListener;
import dev.shark.dvpn.network.HttpRequestWrapper;
import dev.shark.dvpn.utils.AppConfigs;
import dev.shark.dvpn.utils.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

public final class ApiMethods {

    /**
     * Shared device fields set by initialize; the field is null until then, which makes the copy
     * in each request method throw.
     */
    private static Map<String, String> DeviceInfo;

    public final static void initialize(Activity context) {
        DeviceInfo = new DeviceUtils(context).getDeviceInfo();
    }

    public final static void getAppData(Activity activity, HTTPRequestListener listener) {
        // A copy of the device info map is the base of every request, and "action" selects the
        // server endpoint.
        Map<String, String> params = new HashMap<>(DeviceInfo);
        params.put("action", "app_data");
        HttpRequestWrapper.POSTRequest(activity, AppConfigs.API_URL, params, listener);
    }

    public final static void setUserContact(Activity activity, boolean speedIssue, boolean connectionIssue, boolean adsIssue, boolean serverIssue, boolean applicationIssue, String description, String email, HTTPRequestListener listener) {
        // Copying keeps per-call keys out of the shared map; a device key with the same name as a
        // request key is overwritten in the copy only.
        Map<String, String> params = new HashMap<>(DeviceInfo);
        params.put("action", "contact");
        // Each issue flag is converted by DeviceUtils.getValueOfBoolean, while is_success below
        // uses String.valueOf and so sends "true" or "false".
        params.put("speed_issue", DeviceUtils.getValueOfBoolean(speedIssue));
        params.put("connection_issue", DeviceUtils.getValueOfBoolean(connectionIssue));
        params.put("ads_issue", DeviceUtils.getValueOfBoolean(adsIssue));
        params.put("servers_issue", DeviceUtils.getValueOfBoolean(serverIssue));
        params.put("application_issue", DeviceUtils.getValueOfBoolean(applicationIssue));
        params.put("description", description);
        params.put("email", email);
        HttpRequestWrapper.POSTRequest(activity, AppConfigs.API_URL, params, listener);
    }

    public final static void setConnectionState(Activity activity, String connection_state, String ovpn_ip, String ovpn_name, String connectionTime, String disconnectReason, boolean isSuccess, HTTPRequestListener listener) {
        Map<String, String> params = new HashMap<>(DeviceInfo);
        params.put("action", "connections");
        params.put("connection_state", connection_state);
        params.put("server_name", ovpn_name);
        params.put("server_ip", ovpn_ip);
        params.put("connection_duration", connectionTime);
        params.put("reason", disconnectReason);
        params.put("is_success", String.valueOf(isSuccess));
        params.put("internet_info", "");
        HttpRequestWrapper.POSTRequest(activity, AppConfigs.API_URL, params, listener);
    }
}
