/*
 * Robolectric tests of the screens reached from home: speed up, settings, contact, about, logs and
 * the back-to-exit prompt. home() launches the app and dismisses the two start-up prompts without
 * granting any VPN or notification rights, since none of these tests connect. The tests switch ad
 * fill on through MobileAds.setFillForTests, read toasts through ShadowToast, and check saved
 * values in PreferencesUtils or the backend's records log. Changes to static settings are undone
 * by stopHost in the base class.
 */
package dev.shark.dvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.ads.MobileAds;

import dev.shark.dvpn.fragments.ContactUsFragment;
import dev.shark.dvpn.fragments.HomeFragment;
import dev.shark.dvpn.fragments.SpeedUpFragment;
import dev.shark.dvpn.utils.AppConfigs;
import dev.shark.dvpn.utils.PreferencesUtils;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTestBase {

    private MainActivity home() {
        MainActivity activity = launchHome();
        clickText("Later");
        clickText("Close");
        return activity;
    }

    @Test
    public void speedUpFailsWithoutAdAndReachesTopWithARewardedAd() {
        MainActivity activity = home();
        // Ad fill is off by default, so the first boost fails; turning fill on lets the retry get
        // its rewarded ad.
        clickText("Boost Speed");
        waitForText("FAILED! CLICK TO TRY AGAIN.");
        MobileAds.setFillForTests(true);
        clickText("FAILED! CLICK TO TRY AGAIN.");
        waitForText("NOW YOU SPEED ON TOP!");
        // A click on the speed-up fragment's root view leads back to home.
        shown(activity, SpeedUpFragment.FRAGMENT_NAME).getView().performClick();
        waitFor("the home screen", () -> shown(activity, HomeFragment.FRAGMENT_NAME) != null);

        // Leaving while the rocket's delays run ends them with the screen.
        clickText("Boost Speed");
        waitForText("TRYING TO SPEED UP...");
        // Back is pressed while the rocket's delays are still pending. The 3 s idle runs anything
        // left due, and home must still be the visible screen.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull(shown(activity, HomeFragment.FRAGMENT_NAME));
    }

    @Test
    public void settingsSaveOnlyWholeAddressesResetAndKillSwitch() {
        MainActivity activity = home();
        clickText("Settings");
        EditText first = activity.findViewById(R.id.fs_et_fist_custom_dns);
        EditText second = activity.findViewById(R.id.fs_et_seconds_custom_dns);
        // The fields open with the default DNS addresses when nothing has been saved.
        assertEquals("8.8.8.8", first.getText().toString());
        assertEquals("1.1.1.1", second.getText().toString());
        first.setText("9.9.9.9");
        second.setText("10.0");
        // Typing is filtered per group: "10.0" plus "99" gives "10.099", but one more "9" would
        // make a four-digit group, so it is refused.
        second.append("99");
        assertEquals("10.099", second.getText().toString());
        second.append("9");
        assertEquals("10.099", second.getText().toString());
        clickText("Save");
        assertEquals("9.9.9.9", PreferencesUtils.getStringSinglePrefs("FirstCustomDNS", ""));
        // "10.099" is not a whole address, so only the first DNS is saved and the second stays
        // empty.
        assertEquals("", PreferencesUtils.getStringSinglePrefs("SecondCustomDNS", ""));
        clickText("Reset");
        // Reset puts the default back in the field and clears the saved first DNS.
        assertEquals("8.8.8.8", first.getText().toString());
        assertEquals("", PreferencesUtils.getStringSinglePrefs("FirstCustomDNS", ""));
        SwitchCompat killSwitch = activity.findViewById(R.id.fs_kill_switch);
        killSwitch.performClick();
        // The kill switch is stored as the string "true", not as a boolean.
        assertEquals("true", PreferencesUtils.getStringSinglePrefs("KillSwitch", ""));
    }

    @Test
    public void contactFormReachesTheServerAndCloses() {
        MainActivity activity = home();
        clickText("Contact Us");
        clickText("Speed issue");
        clickText("Servers issue");
        ((EditText) activity.findViewById(R.id.fcu_et_suggestion)).setText("More servers");
        ((EditText) activity.findViewById(R.id.fcu_et_email)).setText("user@example.com");
        // A send that fails says so and keeps the form.
        String apiUrl = AppConfigs.API_URL;
        // Nothing listens on this port, so the send fails and the form stays open.
        AppConfigs.API_URL = "http://localhost:18199/api";
        clickText("Send");
        waitFor("the failure", () -> "Can`t send at this moment, please retry.".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(shown(activity, ContactUsFragment.FRAGMENT_NAME));
        // The API URL is restored before the second send, which then reaches the backend.
        AppConfigs.API_URL = apiUrl;
        clickText("Send");
        // The record is form-encoded, so the space becomes + and @ becomes %40.
        waitFor("the contact record", () -> records().contains("description=More+servers"));
        String record = records().lines().filter(line -> line.contains("description=More+servers")).findFirst().get();
        // Only the two clicked issues are 1; every other issue flag is 0.
        for (String field : new String[]{"action=contact", "speed_issue=1", "connection_issue=0", "ads_issue=0", "servers_issue=1", "application_issue=0", "email=user%40example.com"}) {
            assertTrue(record, record.contains(field));
        }
        waitFor("the home screen", () -> shown(activity, HomeFragment.FRAGMENT_NAME) != null);
        assertEquals(null, shown(activity, ContactUsFragment.FRAGMENT_NAME));
    }

    @Test
    public void aboutUsOpensItsThreeLinks() {
        MainActivity activity = home();
        clickText("About Us");
        // Label and URL pairs are clicked in order; each started intent is read right after its
        // own click.
        String[][] links = {{"Telegram Channel", "https://example.com/channel"}, {"Telegram Support", "https://example.com/support"}, {"Website", "https://example.com"}};
        for (String[] link : links) {
            clickText(link[0]);
            assertEquals(link[1], shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void logsShowCopyAndClear() {
        MainActivity activity = home();
        clickText("Logs");
        EditText logs = activity.findViewById(R.id.et_logs_data);
        // A fresh start leaves one APP_OPEN line in the log.
        assertEquals("APP_OPEN => ---------\n", logs.getText().toString());
        clickText("Copy");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("APP_OPEN => ---------\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        clickText("Clear");
        assertEquals("", logs.getText().toString());
        // Clear removes the LOGS preference, so the default "none" comes back.
        assertEquals("none", PreferencesUtils.getStringSinglePrefs("LOGS", "none"));
    }

    @Test
    public void backLeavesAScreenThenAsksBeforeExit() {
        MainActivity activity = home();
        clickText("About Us");
        activity.onBackPressed();
        waitFor("the home screen", () -> shown(activity, HomeFragment.FRAGMENT_NAME) != null);
        // The first Back left About Us; Back on home asks before exiting instead of finishing.
        activity.onBackPressed();
        waitForText("Are you want exit application?");
        clickText("No, Cancel");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // "No, Cancel" kept the activity alive, while "Yes, Exit" finishes it.
        clickText("Yes, Exit");
        assertTrue(activity.isFinishing());
    }
}
