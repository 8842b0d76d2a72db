/*
 * Base class for Robolectric tests that run MainActivity against a local BackendStub HTTP server
 * serving stubs/backend, with helpers to launch the app and to wait for, read and click what the
 * windows show. startHost starts the shared backend only while the static field is still null, so
 * later tests reuse it. It also saves the real signature-check result and then forces the health
 * flag true. stopHost undoes the static state that tests change. Every screen helper walks each
 * window's root view through collect, so dialogs count as well. waitFor drives the main looper in
 * 100 ms steps for up to 20 seconds.
 */
package dev.shark.dvpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import backendstub.BackendStub;

import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.sun.net.httpserver.HttpServer;

import dev.dev7.appgd.GDController;
import dev.shark.dvpn.fragments.HomeFragment;
import dev.shark.dvpn.utils.AppConfigs;
import dev.shark.lib.v2ray.V2rayController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app in its host with the backend stand-in on this machine. The signature check runs
 * at each start and fails, as it must; the tries of the other jobs begin behind it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Files the shared backend serves; useBackendWith copies some of them into its own folder.
     */
    static final Path BACKEND_FOLDER = Path.of("stubs/backend");
    /**
     * Both backends append their submissions here. The file is deleted only before the first
     * backend starts, so it collects records from every test in the run, and tests match them with
     * contains.
     */
    static final Path RECORDS = Path.of("target/backend-submissions.log");
    /**
     * URLs as they stood when this class was initialised, so stopHost can put them back after
     * useBackendWith or a test has pointed the app elsewhere.
     */
    private static final String API_URL = AppConfigs.API_URL, IP_LOOKUP_URL = AppConfigs.IP_LOOKUP_URL;
    /**
     * Static, so one server on port 18181 serves all tests; nothing here stops it.
     */
    private static HttpServer backend;
    /**
     * Per-test server made by useBackendWith; null unless a test calls it.
     */
    private HttpServer otherBackend;

    protected Application app;
    /**
     * Holds the health flag as it was before startHost overwrote it; tests that need the real
     * check copy it back before launching.
     */
    protected boolean signatureCheckPassed;

    @Before
    public void startHost() throws Exception {
        // The lock covers both the null check and the start, so only one server is ever bound to
        // the fixed port.
        synchronized (AppTestBase.class) {
            if (backend == null) {
                Files.deleteIfExists(RECORDS);
                backend = BackendStub.start(18181, BACKEND_FOLDER, RECORDS);
            }
        }
        app = RuntimeEnvironment.getApplication();
        // Must be read before the next line overwrites it, or the real outcome is lost. Setting
        // true lets most tests get past the failed check; StartTest restores the saved value to
        // see the warning.
        signatureCheckPassed = GDController.IS_APPLICATION_HEALTHY;
        GDController.IS_APPLICATION_HEALTHY = true;
    }

    @After
    public void stopHost() {
        // Stops any tunnel the test left running so the next test begins disconnected.
        V2rayController.StopV2ray(app);
        // These statics outlive the activity, so a connected state would otherwise leak into the
        // next test.
        HomeFragment.VPN_CONNECTION_STATE = HomeFragment.LAST_VPN_CONNECTION_STATE = HomeFragment.VPN_DISCONNECTED;
        AppConfigs.API_URL = API_URL;
        AppConfigs.IP_LOOKUP_URL = IP_LOOKUP_URL;
        AppConfigs.USER_COUNTRY = "";
        // Resets the ad fill and consent hooks, for example after ScreensTest turns fill on.
        MobileAds.setFillForTests(false);
        UserMessagingPlatform.setConsentForTests(ConsentInformation.ConsentStatus.NOT_REQUIRED, false);
        // Stopped with no delay; the shared backend is left running.
        if (otherBackend != null) otherBackend.stop(0);
    }

    /**
     * Its own interface rather than Consumer, so the change can throw checked exceptions such as
     * JSONException from the org.json calls.
     */
    protected interface AppDataChange {
        void apply(JSONObject appData) throws Exception;
    }

    /** Points the app at a second stand-in whose data the change edits. */
    protected void useBackendWith(AppDataChange appDataChange, String ipCountries) throws Exception {
        // The new folder holds only the three copied files plus the edited app_data.json and the
        // given ip_countries.txt, while records still go to the shared RECORDS file.
        Path folder = Files.createTempDirectory("backend");
        for (String file : new String[]{"blocked_devices.txt", "banner.png", "flag_red.png"}) {
            Files.copy(BACKEND_FOLDER.resolve(file), folder.resolve(file));
        }
        JSONObject appData = new JSONObject(Files.readString(BACKEND_FOLDER.resolve("app_data.json")));
        appDataChange.apply(appData);
        Files.writeString(folder.resolve("app_data.json"), appData.toString());
        Files.writeString(folder.resolve("ip_countries.txt"), ipCountries);
        // Started with port 0; the next line reads the bound port from getAddress, so it cannot
        // clash with 18181.
        otherBackend = BackendStub.start(0, folder, RECORDS);
        String base = "http://localhost:" + otherBackend.getAddress().getPort();
        // API calls go under /api and IP lookups under /ip on the same server.
        AppConfigs.API_URL = base + "/api";
        AppConfigs.IP_LOOKUP_URL = base + "/ip";
    }

    /** What the backend stand-in has recorded of the contact and connections submissions. */
    protected static String records() {
        try {
            // Returns an empty string before anything has been recorded, so contains checks simply
            // fail and waitFor keeps polling.
            return Files.exists(RECORDS) ? Files.readString(RECORDS) : "";
        } catch (java.io.IOException e) {
            // Rethrown as an Error so that callers and lambdas need no throws clause.
            throw new AssertionError(e);
        }
    }

    protected MainActivity launch(String action) {
        // setup drives the activity through create, start, resume and visible before returning it.
        return Robolectric.buildActivity(MainActivity.class, new Intent(action)).setup().get();
    }

    protected MainActivity launchHome() {
        MainActivity activity = launch(Intent.ACTION_MAIN);
        waitFor("the home screen", () -> shown(activity, HomeFragment.FRAGMENT_NAME) != null);
        return activity;
    }

    protected static Fragment shown(MainActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null both when the fragment is missing and when it is hidden, so waitFor can
        // poll for it to be visible.
        return fragment != null && fragment.isVisible() ? fragment : null;
    }

    /** Runs the app's main thread until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // 20 s deadline. On timeout the assertion message carries the current screen text.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + "; the screen shows:\n" + screenText(), System.currentTimeMillis() < deadline);
            // idleFor advances the paused main looper's clock by 100 ms and runs any posts that
            // fall due. The 20 ms sleep gives real background threads, such as network calls, time
            // to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void waitForText(String text) {
        // A substring match over the text of all windows, so it can span several views joined by
        // newlines.
        waitFor("\"" + text + "\"", () -> screenText().contains(text));
    }

    /** Every text that the windows show, dialogs and their buttons included. */
    protected static String screenText() {
        StringBuilder text = new StringBuilder();
        for (View root : windowRoots()) {
            collect(root, text, null);
        }
        return text.toString();
    }

    /** The root view of each window: the activities' and the dialogs', in the order they opened. */
    protected static List<View> windowRoots() {
        List<View> roots = new ArrayList<>();
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            roots.add(WindowManagerGlobal.getInstance().getRootView(name));
        }
        return roots;
    }

    /** Clicks the last shown text that is exactly the given one, or the view around it that takes the click. */
    protected static void clickText(String text) {
        // A one-element array lets the lambda store the match. Later matches overwrite earlier
        // ones, so the last window in the list wins; for example, a dialog's "Close" is chosen
        // over one in the activity.
        View[] found = new View[1];
        for (View root : windowRoots()) {
            collect(root, new StringBuilder(), view -> {
                if (((TextView) view).getText().toString().equals(text)) found[0] = view;
            });
        }
        assertTrue("no \"" + text + "\" in:\n" + screenText(), found[0] != null);
        View target = found[0];
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        // Runs the work that the click posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collect(View view, StringBuilder text, Consumer<View> onText) {
        // isShown also checks the ancestors, so hidden screens and their subtrees add no text and
        // offer no click target.
        if (view == null || !view.isShown()) return;
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
            if (onText != null) onText.accept(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text, onText);
            }
        }
    }
}
