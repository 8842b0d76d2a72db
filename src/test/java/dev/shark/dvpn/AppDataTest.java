/*
 * Robolectric tests that start MainActivity against the test backend and check the start-up paths.
 * They cover applying and saving app data, network and server failures, blocked devices and
 * countries, consent, the splash ad, the update and custom dialogs, and leaving before the load
 * ends. Results are read mostly from the static state in AppConfigs, ServersUtils and
 * PreferencesUtils, with screen text and shown fragments as the visible side.
 */
package dev.shark.dvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import dev.shark.dvpn.ads.custom.CustomDialog;
import dev.shark.dvpn.dialogs.UpdateDialog;
import dev.shark.dvpn.fragments.HomeFragment;
import dev.shark.dvpn.utils.AppConfigs;
import dev.shark.dvpn.utils.PreferencesUtils;
import dev.shark.dvpn.utils.ServersUtils;

import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class AppDataTest extends AppTestBase {

    @Test
    public void appDataIsAppliedSavedAndHomeOpens() throws Exception {
        MainActivity activity = launchHome();
        // Backend values land in static fields: a 1000 ms load time, Germany selected as the first
        // server, auto-select on, and three free servers.
        assertEquals(1000, AppConfigs.APPLICATION_LOAD_TIME);
        assertEquals("Germany", ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title"));
        assertTrue(ServersUtils.AUTO_SELECT_SERVER_ON_TIMEOUT);
        assertEquals(3, AppConfigs.FREE_SERVERS_LIST.length());
        // Saved app data wraps the response together with its status, so the saved text carries
        // "success" at its top level.
        assertEquals("success", new JSONObject(PreferencesUtils.getStringSinglePrefs("app_data", "{}")).getString("status"));
        long savedAt = Long.parseLong(PreferencesUtils.getStringSinglePrefs("app_data_save_time", "0"));
        // The save time is in seconds, so it is compared with currentTimeMillis divided by 1000,
        // allowing a minute either way.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - savedAt) < 60);
        // The country look-up of the blocked countries check ran, and this one goes on.
        assertEquals("Local Network", AppConfigs.USER_COUNTRY);
        assertTrue(screenText().contains("Germany"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noNetworkShowsErrorWhoseRetryLoads() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online info is kept so it can be restored before Retry; with null info,
        // isNetworkConnected reports false.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = launch(Intent.ACTION_MAIN);
        waitForText("Network Error");
        shadowOf(connectivity).setActiveNetworkInfo(online);
        clickText("Retry");
        // Once the network is back, Retry alone brings the same activity to the home screen.
        waitFor("the home screen", () -> shown(activity, HomeFragment.FRAGMENT_NAME) != null);
    }

    @Test
    public void serverDownWithoutSavedDataShowsServerError() {
        // API_URL is moved off the backend's port; with no saved data, the load fails into the
        // Server Error dialog, which offers Retry.
        AppConfigs.API_URL = "http://localhost:18199/api";
        launch(Intent.ACTION_MAIN);
        waitForText("Server Error");
        assertTrue(screenText().contains("Retry"));
    }

    @Test
    public void serverDownUsesFreshSavedData() throws Exception {
        PreferencesUtils.setStringSinglePref("app_data", "{\"status\":\"success\",\"result\":" + Files.readString(BACKEND_FOLDER.resolve("app_data.json")) + "}");
        // Saved 60 seconds ago, well within SAVE_DATA_LIFE_TIME of 6 * 60 * 60 = 21600 seconds, so
        // the saved data is used in place of the failed request.
        PreferencesUtils.setStringSinglePref("app_data_save_time", String.valueOf(System.currentTimeMillis() / 1000 - 60));
        AppConfigs.API_URL = "http://localhost:18199/api";
        launchHome();
        assertEquals("Germany", ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title"));
    }

    @Test
    public void invalidResponseShowsItsError() {
        // This path answers with an image, so the body isn't a JSON object and the load stops at
        // Invalid Server Response.
        AppConfigs.API_URL = "http://localhost:18181/images/banner.png";
        launch(Intent.ACTION_MAIN);
        waitForText("Invalid Server Response");
    }

    @Test
    public void blockedDeviceIsToldWithNothingToRetry() {
        // DeviceUtils sends this ANDROID_ID as device_id, and the reply names it in its message.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "blocked-device-0001");
        MainActivity activity = launch(Intent.ACTION_MAIN);
        waitForText("your device is blocked");
        assertTrue(screenText().contains("Device blocked-device-0001 is blocked."));
        // The blocked reply offers nothing to retry, yet the reply is still saved.
        assertFalse(screenText().contains("Retry"));
        assertTrue(PreferencesUtils.getStringSinglePrefs("app_data", "").contains("device_blocked"));
        assertNull(shown(activity, HomeFragment.FRAGMENT_NAME));
    }

    @Test
    public void blockedCountryIsStopped() throws Exception {
        // The look-up table gives the local address a listed country, while the app data is left
        // unchanged.
        useBackendWith(appData -> {}, "127.0.0.1=Restricted Land\n");
        MainActivity activity = launch(Intent.ACTION_MAIN);
        waitForText("This service is not available in your country.");
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
        // A blocked country stops the load before the app data is saved, and no home screen
        // appears.
        assertEquals("", PreferencesUtils.getStringSinglePrefs("app_data", ""));
        assertNull(shown(activity, HomeFragment.FRAGMENT_NAME));
    }

    @Test
    public void disconnectActionStartsFromSavedDataWithTheSavedServer() throws Exception {
        JSONObject appData = new JSONObject(Files.readString(BACKEND_FOLDER.resolve("app_data.json")));
        PreferencesUtils.setStringSinglePref("app_data", new JSONObject().put("status", "success").put("result", appData).toString());
        // Saves the second server whole; when the disconnect action starts the app on saved data,
        // the server is matched by its full JSON text.
        PreferencesUtils.saveServer(appData.getJSONArray("free_servers_details").getJSONObject(1));
        AppConfigs.API_URL = "http://localhost:18199/api";
        MainActivity activity = launch("FROM_DISCONNECT_BTN");
        waitFor("the home screen", () -> shown(activity, HomeFragment.FRAGMENT_NAME) != null);
        assertEquals("Netherlands", ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title"));
        assertTrue(screenText().contains("Netherlands"));
    }

    @Test
    public void consentFormShowsOnlyWhileRequired() {
        // Consent is marked required with a form available, so the form must appear and then go
        // away on Consent.
        UserMessagingPlatform.setConsentForTests(ConsentInformation.ConsentStatus.REQUIRED, true);
        launch(Intent.ACTION_MAIN);
        waitForText("This app shows ads.");
        clickText("Consent");
        assertFalse(screenText().contains("This app shows ads."));
    }

    @Test
    public void filledSplashInterstitialOpensHomeAtItsEnd() {
        // With ads filled, the splash interstitial loads, and the home screen has to open after it
        // ends.
        MobileAds.setFillForTests(true);
        launchHome();
    }

    @Test
    public void updatePromptOffersLaterAndOpensTheLink() throws Exception {
        MainActivity activity = launchHome();
        assertTrue(screenText().contains("New version : 4.80"));
        clickText("Update Now");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // Update Now opens the configured link with a view intent; Later then closes the prompt.
        assertEquals("https://example.com/download", opened.getDataString());
        clickText("Later");
        assertFalse(screenText().contains("New version : 4.80"));

        // Versions compare part by part: 4.100 is newer than 4.76, 4.7.5 older.
        JSONObject versions = AppConfigs.APP_DATA.getJSONObject("version_details");
        // UpdateDialog reads APP_DATA directly, so editing it in place and building a new dialog
        // reruns the version check without a relaunch.
        versions.put("latest_version", "4.100");
        new UpdateDialog(activity, AppConfigs.APP_DATA);
        assertTrue(screenText().contains("New version : 4.100"));
        clickText("Later");
        versions.put("latest_version", "4.7.5");
        new UpdateDialog(activity, AppConfigs.APP_DATA);
        assertFalse(screenText().contains("New version : 4.7.5"));
    }

    @Test
    public void forcedUpdateHidesLater() throws Exception {
        // The backend data is edited before launch so the update is forced; the flag is the text
        // true.
        useBackendWith(appData -> appData.optJSONObject("version_details").put("force_update_enabled", "true"), "");
        launchHome();
        assertTrue(screenText().contains("Update Now"));
        assertFalse(screenText().contains("Later"));
    }

    @Test
    public void customDialogShowsOncePerCampaign() throws Exception {
        launchHome();
        assertTrue(screenText().contains("Join our channel for news."));
        // The shown campaign's time is saved as text, and the second launch below skips the
        // dialog.
        assertEquals("1765000000", PreferencesUtils.getStringSinglePrefs("last_custom_dialog_time", ""));
        clickText("Close");
        MainActivity activity = launchHome();
        assertFalse(screenText().contains("Join our channel for news."));

        // A campaign shown always, then one with a time: the new one shows.
        JSONObject campaign = AppConfigs.APP_DATA.getJSONObject("custom_dialog_details");
        // Editing APP_DATA and building a CustomDialog directly reruns its check on the same
        // activity.
        campaign.put("custom_dialog_time", "always");
        new CustomDialog(activity);
        clickText("Close");
        campaign.put("custom_dialog_time", "1766000000");
        new CustomDialog(activity);
        assertTrue(screenText().contains("Join our channel for news."));
    }

    @Test
    public void leavingBeforeTheHomeScreenEndsItsLoad() {
        // The activity is paused and stopped right after setup, before the home screen opens.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().pause().stop();
        waitFor("the app data", () -> !PreferencesUtils.getStringSinglePrefs("app_data", "").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After ten idle seconds on the main looper nothing is left scheduled, so no load step is
        // still pending.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
