package dev.shark.dvpn.utils;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

public class DeviceUtils {

    public static String AppVersionName = "";
    private final Activity activity;

    public DeviceUtils(Activity activity) {
        this.activity = activity;
        try {
            AppVersionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception ignore) {
        }
    }

    /**
     * A new mutable map on each call; the API methods add their own fields to it.
     */
    public Map<String, String> getDeviceInfo() {
        Map<String, String> info = new HashMap<>();
        info.put("device_id", String.valueOf(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)));
        info.put("device_brand", Build.BRAND);
        info.put("device_model", Build.MODEL);
        info.put("android_version", Build.VERSION.RELEASE);
        info.put("package_name", activity.getPackageName());
        info.put("app_version", AppVersionName);
        return info;
    }

    public static String getValueOfBoolean(boolean value) {
        return value ? "1" : "0";
    }

    /**
     * A whole dotted IPv4 address: four groups of one to three digits, each at most 255.
     */
    public static boolean isValidIP(String ip) {
        if (!ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return false;
        }
        for (String part : ip.split("\\.")) {
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }
}
