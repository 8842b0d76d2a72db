/*
 * Static wrapper over one private preferences file; setPreferenceContext must run first, because
 * every other method uses the instance it stores. Writes go through apply, so reads see them at
 * once while saving to disk happens later.
 */
package dev.shark.dvpn.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class PreferencesUtils {

    private static SharedPreferences preferences;

    public static void setPreferenceContext(Context context) {
        preferences = context.getSharedPreferences("dvpn_preferences", Context.MODE_PRIVATE);
    }

    public static String getStringSinglePrefs(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public static void setStringSinglePref(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static void removeSinglePref(String key) {
        preferences.edit().remove(key).apply();
    }

    /**
     * The server picked in the list; ServersUtils selects it again on a start from the
     * disconnect action.
     */
    public static void saveServer(JSONObject server) {
        // Stored as JSON text. ServersUtils matches it against each server's full text, so a
        // server whose data has changed no longer matches.
        setStringSinglePref("selected_server", server.toString());
    }
}
