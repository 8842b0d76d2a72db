package dev.shark.dvpn.ads;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Holds the ad settings of each placement: {"placement": {"ad_status": "enable", "ad_unit_id": ...}}.
 */
public class AdsServicesWrapper {

    private static JSONObject AD_SERVICES_DETAILS = new JSONObject();

    public AdsServicesWrapper(Activity activity, JSONObject adServicesDetails) {
        AD_SERVICES_DETAILS = adServicesDetails;
    }

    /**
     * The placement's ad unit, or null when the settings leave the placement off.
     */
    public static String getAdUnitId(String placement) {
        JSONObject details = AD_SERVICES_DETAILS.optJSONObject(placement);
        if (details == null || !details.optString("ad_status").equals("enable")) {
            return null;
        }
        return details.optString("ad_unit_id", null);
    }
}
