package dev.shark.dvpn.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServersUtils {

    public static JSONObject SELECTED_SERVER;
    public static boolean AUTO_SELECT_SERVER_ON_TIMEOUT = false;

    /**
     * Builds the server list from the app data and selects its first server, or, with
     * selectFirstServer false, the saved server when the list still holds it.
     */
    public ServersUtils(boolean selectFirstServer) throws JSONException {
        JSONArray servers = AppConfigs.APP_DATA.getJSONArray("free_servers_details");
        AUTO_SELECT_SERVER_ON_TIMEOUT = AppConfigs.APP_DATA.getJSONObject("server_setting_details").getString("auto_select_server_on_timeout").equals("true");
        AppConfigs.FREE_SERVERS_LIST = servers;
        SELECTED_SERVER = servers.getJSONObject(0);
        if (!selectFirstServer) {
            String savedServer = PreferencesUtils.getStringSinglePrefs("selected_server", "");
            for (int i = 0; i < servers.length(); i++) {
                if (servers.getJSONObject(i).toString().equals(savedServer)) {
                    SELECTED_SERVER = servers.getJSONObject(i);
                }
            }
        }
    }

    /**
     * Selects the server after the current one, the first after the last.
     */
    public static void ChangeSelectedServer() throws JSONException {
        JSONArray servers = AppConfigs.FREE_SERVERS_LIST;
        int next = 0;
        for (int i = 0; i < servers.length(); i++) {
            if (servers.getJSONObject(i) == SELECTED_SERVER) {
                next = (i + 1) % servers.length();
            }
        }
        SELECTED_SERVER = servers.getJSONObject(next);
    }
}
