/*
 * Copies a JSON array of package names into REMOTE_BLOCKED_APPS. The list is swapped in only after
 * every entry is read, so an entry that getString rejects throws and leaves the old list in place.
 */
package dev.shark.dvpn.utils;

import android.app.Activity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class BlockedAppsUtils {

    // Package names that are kept out of the tunnel.
    public static ArrayList<String> REMOTE_BLOCKED_APPS = new ArrayList<>();

    public BlockedAppsUtils(Activity activity, JSONArray blockedApps) throws JSONException {
        ArrayList<String> packages = new ArrayList<>();
        for (int i = 0; i < blockedApps.length(); i++) {
            packages.add(blockedApps.getString(i));
        }
        REMOTE_BLOCKED_APPS = packages;
    }
}
