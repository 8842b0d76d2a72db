/*
 * Robolectric tests of the home screen, the connect and disconnect flow, the connection screen and
 * the server list, all run against the backend data. That data has Germany first, then
 * Netherlands, then Finland at index 2. connectableHome grants the notification permission and
 * makes VpnService.prepare report consent already given. It then clicks past the "Later" and
 * "Close" prompts, so that a click on the connect image starts a tunnel. Tests use the records
 * log, the toast shadow and the started-activity queue to see effects outside the views.
 */
package dev.shark.dvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dev.shark.dvpn.fragments.ConnectionFragment;
import dev.shark.dvpn.fragments.HomeFragment;
import dev.shark.dvpn.fragments.ServersFragment;
import dev.shark.dvpn.utils.AppConfigs;
import dev.shark.dvpn.utils.PreferencesUtils;
import dev.shark.dvpn.utils.ServersUtils;
import dev.shark.lib.v2ray.V2rayController;
import dev.shark.lib.v2ray.utils.AppConfigs.V2RAY_STATES;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

public class HomeTest extends AppTestBase {

    private MainActivity connectableHome() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A null prepare result means no consent screen is needed. The signature-check test leaves
        // this out, so its connect goes another way.
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = launchHome();
        // clickText asserts that the text exists, so both prompts must appear in this order before
        // the tests can go on.
        clickText("Later");
        clickText("Close");
        return activity;
    }

    private static int centerPixel(ImageView view) {
        // Returns 0 while the image is not yet a bitmap. That value matches neither expected
        // colour, so waitFor keeps polling.
        if (!(view.getDrawable() instanceof BitmapDrawable)) return 0;
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void homeShowsServerFlagBannerAndStartsShareAndPrivacyLinks() {
        MainActivity activity = launchHome();
        ImageView flag = activity.findViewById(R.id.fh_iv_server_flag);
        // The centre colour of the flag image served by the backend; matching it shows the image
        // was loaded, not a placeholder.
        waitFor("the flag from the server", () -> centerPixel(flag) == Color.rgb(200, 40, 40));
        ImageView banner = activity.findViewById(R.id.fh_custom_banner_ads);
        waitFor("the custom banner", () -> centerPixel(banner) == Color.rgb(250, 200, 40));
        assertEquals("Germany", ((TextView) activity.findViewById(R.id.fh_tv_server_name)).getText().toString());
        // Each home screen counts an app open toward the in-app review request.
        assertEquals("1", PreferencesUtils.getStringSinglePrefs("user_app_open_steps", ""));

        // getNextStartedActivity takes started intents in order, so each assertion reads the
        // intent of the click just before it.
        activity.findViewById(R.id.fh_ib_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Download Shark VPN : https://example.com/download", share.getStringExtra(Intent.EXTRA_TEXT));
        activity.findViewById(R.id.cnl_ll_privacy_policies).performClick();
        assertEquals("https://example.com/privacy", shadowOf(activity).getNextStartedActivity().getDataString());
        banner.performClick();
        assertEquals("https://example.com/offer", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void connectReachesConnectionSecureReportsAndOpensConnectionScreen() throws Exception {
        MainActivity activity = connectableHome();
        activity.findViewById(R.id.fh_iv_connection).performClick();
        // Checked right after the click, without waiting, so the connecting ring is shown at once.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fh_iv_connecting_ring).getVisibility());
        waitFor("the connection screen", () -> shown(activity, ConnectionFragment.FRAGMENT_NAME) != null);
        assertEquals("Connection Secure", ((TextView) activity.findViewById(R.id.tv_connection_toggle)).getText().toString());
        assertEquals(HomeFragment.VPN_CONNECTED, HomeFragment.VPN_CONNECTION_STATE);
        // The backend logs the app's status report, and contains is used because the log is shared
        // across tests.
        waitFor("the status report", () -> records().contains("connection_state=CONNECTED"));

        // The connection screen shows the server and the tunnel's live duration.
        assertTrue(screenText().contains("YOU ARE CONNECTED!"));
        assertTrue(screenText().contains("127.0.0.1\nGermany"));
        // The duration counter reaches one second only because waitFor advances the looper clock.
        waitForText("00:00:01");
        clickText("Boost");
        waitFor("the boost answer", () -> "Can`t boost up!".equals(ShadowToast.getTextOfLatestToast()));

        // While connected the server list opens after its ad step; a pick stops the live tunnel.
        clickText("Back");
        activity.findViewById(R.id.fh_ll_servers_list).performClick();
        waitFor("the server list", () -> shown(activity, ServersFragment.FRAGMENT_NAME) != null);
        // Picking a server while connected brings home back to "Not Connected", and V2Ray is
        // disconnected as well.
        clickText("Netherlands");
        waitForText("Not Connected");
        assertEquals(V2RAY_STATES.V2RAY_DISCONNECTED, V2rayController.getConnectionState());
    }

    @Test
    public void withoutVpnConsentTheSignatureCheckStopsTheConnect() {
        // prepare is not stubbed here. The AssertionError thrown inside try is an Error and is not
        // caught, so the test passes only when performClick throws a RuntimeException and V2Ray
        // stays disconnected.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = launchHome();
        try {
            activity.findViewById(R.id.fh_iv_connection).performClick();
            throw new AssertionError("the connect went on past a failed signature check");
        } catch (RuntimeException expected) {
            assertEquals(V2RAY_STATES.V2RAY_DISCONNECTED, V2rayController.getConnectionState());
        }
    }

    @Test
    public void cancelWhileConnectingAndDisconnectWhileConnected() {
        MainActivity activity = connectableHome();
        activity.findViewById(R.id.fh_iv_connection).performClick();
        // A second click while still connecting brings up the prompt that "Yes, disconnect"
        // answers.
        activity.findViewById(R.id.fh_iv_connection).performClick();
        clickText("Yes, disconnect");
        waitForText("Not Connected");
        assertEquals(V2RAY_STATES.V2RAY_DISCONNECTED, V2rayController.getConnectionState());

        activity.findViewById(R.id.fh_iv_connection).performClick();
        waitFor("the connection screen", () -> shown(activity, ConnectionFragment.FRAGMENT_NAME) != null);
        clickText("Back");
        // After Back from the connection screen, clicking connect while connected asks before
        // disconnecting.
        activity.findViewById(R.id.fh_iv_connection).performClick();
        waitForText("Are you sure to disconnect?");
        clickText("Yes, disconnect");
        waitForText("Not Connected");
        assertEquals(V2RAY_STATES.V2RAY_DISCONNECTED, V2rayController.getConnectionState());
    }

    @Test
    public void connectionScreenShowsLookedUpIpAndCountryWhenNotConnected() {
        MainActivity activity = launchHome();
        // The receiver count before opening the screen; matching it after Back shows that the
        // fragment unregistered its own receiver.
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        activity.changeFragment(null, new ConnectionFragment(), ConnectionFragment.FRAGMENT_NAME, false);
        // The screen shows the IP and the country from the lookup even though no tunnel is up.
        waitForText("127.0.0.1\nLocal Network");
        assertTrue(screenText().contains("CONNECTION NOT SECURE."));
        // Leaving the screen ends its broadcast receiver.
        clickText("Back");
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void aServerWithoutFlagOrConfigShowsItsNameAndDoesNotConnect() throws Exception {
        // The first free server loses both its flag and its config, and the IP-country list is
        // left empty.
        useBackendWith(appData -> {
            JSONObject server = appData.getJSONArray("free_servers_details").getJSONObject(0);
            server.remove("vpn_server_flag");
            server.remove("vpn_server_config");
        }, "");
        MainActivity activity = connectableHome();
        assertEquals("Germany", ((TextView) activity.findViewById(R.id.fh_tv_server_name)).getText().toString());
        activity.findViewById(R.id.fh_iv_connection).performClick();
        // The failure shows at once: the state stays disconnected and the toggle shows "Server
        // Error" without any waiting.
        assertEquals(HomeFragment.VPN_DISCONNECTED, HomeFragment.VPN_CONNECTION_STATE);
        assertEquals("Server Error", ((TextView) activity.findViewById(R.id.tv_connection_toggle)).getText().toString());
    }

    @Test
    public void autoSelectReplacesAServerThatDoesNotAnswer() throws Exception {
        MainActivity activity = connectableHome();
        // Finland's port 18199 has nothing listening.
        ServersUtils.SELECTED_SERVER = AppConfigs.FREE_SERVERS_LIST.getJSONObject(2);
        activity.findViewById(R.id.fh_iv_connection).performClick();
        waitFor("the connection screen", () -> shown(activity, ConnectionFragment.FRAGMENT_NAME) != null);
        // The connect replaced the silent Finland entry with Germany before the tunnel came up.
        assertEquals("Germany", ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title"));
        assertEquals("Connection Secure", ((TextView) activity.findViewById(R.id.tv_connection_toggle)).getText().toString());
        assertTrue(screenText().contains("127.0.0.1\nGermany"));
    }

    @Test
    public void serverListPingsSearchesAndPicksAServer() throws Exception {
        MainActivity activity = launchHome();
        activity.findViewById(R.id.fh_ll_servers_list).performClick();
        waitFor("the server list", () -> shown(activity, ServersFragment.FRAGMENT_NAME) != null);
        RecyclerView list = activity.findViewById(R.id.server_recycler_view);
        // (?s) lets . match newlines, so the pattern checks the row order and that Finland ends in
        // "timeout" rather than a ms value.
        waitFor("the pings", () -> screenText().matches("(?s).*Germany\n\\d+ ms\nNetherlands\n\\d+ ms\nFinland\ntimeout.*"));

        EditText search = activity.findViewById(R.id.servers_et_search);
        // "ne" leaves one row (Netherlands), "n" brings back all three, since Germany, Netherlands
        // and Finland each contain it, and "NETH" leaves one row, so the search ignores case.
        search.setText("ne");
        waitFor("the search", () -> list.getChildCount() == 1);
        search.setText("n");
        waitFor("the whole list", () -> list.getChildCount() == 3);
        search.setText("NETH");
        waitFor("the search", () -> list.getChildCount() == 1);
        clickText("Netherlands");

        waitFor("the home screen", () -> shown(activity, HomeFragment.FRAGMENT_NAME) != null);
        assertEquals("Netherlands", ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title"));
        // The pick is also saved as the server's JSON text, so a later start can restore it.
        assertEquals(ServersUtils.SELECTED_SERVER.toString(), PreferencesUtils.getStringSinglePrefs("selected_server", ""));
        assertNotNull(shown(activity, HomeFragment.FRAGMENT_NAME));
        assertEquals("Netherlands", ((TextView) activity.findViewById(R.id.fh_tv_server_name)).getText().toString());
    }
}
