package dev.shark.dvpn.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppConfigs {

    // The backend and the IP look-up; both point at the stand-in server on this machine.
    public static String API_URL = "http://localhost:18181/api";
    public static String IP_LOOKUP_URL = "http://localhost:18181/ip";

    public static JSONObject APP_DATA = new JSONObject();
    // Milliseconds before the home screen opens, from "app_load_timeout".
    public static long APPLICATION_LOAD_TIME = 0;
    // Seconds that saved app data stays usable when the server can't be reached.
    public static long SAVE_DATA_LIFE_TIME = 6 * 60 * 60;

    public static JSONArray FREE_SERVERS_LIST = new JSONArray();

    public static String USER_IP = "";
    public static String USER_COUNTRY = "";

    // Expected certificate issuers and Base64 SHA-256 fingerprints; no key is configured.
    public static String[] SK_ISS = {};
    public static String[] SK_SHA256 = {};
}
