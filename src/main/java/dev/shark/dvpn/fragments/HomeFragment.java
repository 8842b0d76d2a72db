/*
 * Drives the main VPN screen: one connect button that moves through the disconnected, connecting
 * and connected states, plus server info, navigation links and ad placements. A tap goes through
 * prepareConnection (network, notification permission and VPN consent checks) to startConnection,
 * which hands the selected server's config to V2rayController. Progress comes back as
 * "CONNECTION_INFO" broadcasts whose STATE extra drives setFragmentState. After a reported
 * connection, testConnection may probe latency and switch servers; otherwise loadAfterConnectAds
 * shows an interstitial before the final connected state. The screen state lives in static fields
 * that outlive each fragment instance, while per-instance flags track the probe and ad phases of
 * one connection.
 */
package dev.shark.dvpn.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import dev.dev7.appgd.GDController;
import dev.shark.dvpn.R;
import dev.shark.dvpn.ads.admob.AdmobInterstitialAds;
import dev.shark.dvpn.ads.admob.AdmobNativeAds;
import dev.shark.dvpn.ads.custom.CustomBanner;
import dev.shark.dvpn.api.ApiJobHandler;
import dev.shark.dvpn.dialogs.DisconnectDialog;
import dev.shark.dvpn.dialogs.GoogleReviewDialog;
import dev.shark.dvpn.dialogs.ProcessDialog;
import dev.shark.dvpn.dialogs.UpdateDialog;
import dev.shark.dvpn.interfaces.ChangeFragmentListener;
import dev.shark.dvpn.network.HttpRequestWrapper;
import dev.shark.dvpn.network.NetworkUtils;
import dev.shark.dvpn.utils.AppConfigs;
import dev.shark.dvpn.utils.BlockedAppsUtils;
import dev.shark.dvpn.utils.CryptoUtils;
import dev.shark.dvpn.utils.ServersUtils;
import dev.shark.lib.v2ray.V2rayController;

import java.util.ArrayList;
import java.util.Map;

/**
 * Must be hosted by an activity that implements ChangeFragmentListener, because initVariables
 * casts requireActivity() to it and would throw ClassCastException otherwise.
 */
public class HomeFragment extends Fragment {

    private View HomeFragmentView;
    private BroadcastReceiver mainBroadcastReceiver;
    /**
     * State codes compared with VPN_CONNECTION_STATE throughout; setFragmentState switches on
     * these exact values.
     */
    public static final int VPN_DISCONNECTED = 100;
    public static final int VPN_CONNECTED = 101;
    public static final int VPN_CONNECTING = 102;

    public static final String FRAGMENT_NAME = "HomeFragment";

    /**
     * Current screen state. It is static, so a recreated fragment and other classes see the same
     * value. setFragmentState writes it first, on the calling thread, before the UI update is
     * posted.
     */
    public static int VPN_CONNECTION_STATE = VPN_DISCONNECTED;
    /**
     * Last state whose one-time effects have run. setFragmentState compares against it so the
     * toast, vibration, status report and fragment switch fire only on a real transition, not on
     * every repeated call with the same state.
     */
    public static int LAST_VPN_CONNECTION_STATE = VPN_DISCONNECTED;

    private AdmobNativeAds homeNativeAd;
    private AdmobNativeAds disconnectNativeAd;
    private ChangeFragmentListener changeFragmentListener;

    private TextView btnBoost;

    private TextView tvUpload, tvDownload, tvConnectionToggle, tvConnectionDuration;

    private ImageView ivConnection, ivConnectingRing;

    private TextView tvServerName;

    private ImageView ivServerFlag;

    private RotateAnimation rotateAnimation;

    /**
     * Set when the user cancels a connection in progress. The broadcast handler and the delay
     * callback read it, so a late CONNECTED or CONNECTING report stops the tunnel instead of
     * moving the UI forward.
     */
    private boolean isStopConnectionRequested = false;

    /**
     * Receives the result of the system VPN consent screen launched from prepareConnection. It is
     * registered as a field initializer because the Activity Result API requires registration
     * before the fragment is started. In both outcomes the state returns to disconnected; granted
     * consent does not connect by itself, and the user must tap again.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Toast.makeText(requireContext(), "Permission granted please click again on connection button", Toast.LENGTH_SHORT).show();
                    setFragmentState(VPN_DISCONNECTED, "Tap To Connect");
                } else {
                    Toast.makeText(requireContext(), "Permission not granted.", Toast.LENGTH_LONG).show();
                    setFragmentState(VPN_DISCONNECTED, "Permission Error");
                }
            }
    );

    /**
     * Phase flags for one connection. The first blocks a second concurrent latency probe, and the
     * second skips the probe once it has run. Only the second is cleared by the transition to
     * disconnected in setFragmentState.
     */
    private boolean isConnectionUnderTest = false;
    private boolean isConnectionTestFinished = false;
    /**
     * The first blocks a second ad sequence while one is pending. The second lets later CONNECTED
     * reports go straight to the connected look. Only the second is cleared by the transition to
     * disconnected.
     */
    private boolean isAfterConnectAdsOnRun = false;
    private boolean isAfterConnectAdsLoaded = false;

    private ProcessDialog processDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        HomeFragmentView = inflater.inflate(R.layout.fragment_home, container, false);


        // initVariables needs HomeFragmentView assigned first, because every view lookup goes
        // through it.
        initVariables();


        return HomeFragmentView;
    }

    private void initVariables() {

        changeFragmentListener = (ChangeFragmentListener) requireActivity();

        HomeFragmentView.findViewById(R.id.cnl_ll_privacy_policies).setOnClickListener(view -> {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The URL comes from the app data held in AppConfigs. A missing key, or no app
                // able to open the intent, lands in the catch and shows a toast instead of
                // crashing.
                intent.setData(Uri.parse(AppConfigs.APP_DATA.getString("privacy_policies_url")));
                startActivity(intent);
            } catch (Exception e) {
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", e.toString());
            }
        });


        HomeFragmentView.findViewById(R.id.cnl_ll_settings).setOnClickListener(view -> changeFragmentListener.changeFragment(this, new SettingsFragment(), SettingsFragment.FRAGMENT_NAME, false));
        HomeFragmentView.findViewById(R.id.cnl_ll_about_us).setOnClickListener(view -> changeFragmentListener.changeFragment(this, new AboutUsFragment(), AboutUsFragment.FRAGMENT_NAME, false));
        HomeFragmentView.findViewById(R.id.cnl_ll_contact_us).setOnClickListener(view -> changeFragmentListener.changeFragment(this, new ContactUsFragment(), ContactUsFragment.FRAGMENT_NAME, false));
        HomeFragmentView.findViewById(R.id.cnl_ll_logs).setOnClickListener(view -> changeFragmentListener.changeFragment(this, new LogFragment(), LogFragment.FRAGMENT_NAME, false));

        ivConnectingRing = HomeFragmentView.findViewById(R.id.fh_iv_connecting_ring);

        ivConnection = HomeFragmentView.findViewById(R.id.fh_iv_connection);

        tvUpload = HomeFragmentView.findViewById(R.id.fh_tv_upload);
        tvDownload = HomeFragmentView.findViewById(R.id.fh_tv_download);

        tvConnectionToggle = HomeFragmentView.findViewById(R.id.tv_connection_toggle);
        tvConnectionDuration = HomeFragmentView.findViewById(R.id.fh_tv_connection_duration);

        tvServerName = HomeFragmentView.findViewById(R.id.fh_tv_server_name);
        ivServerFlag = HomeFragmentView.findViewById(R.id.fh_iv_server_flag);

        btnBoost = HomeFragmentView.findViewById(R.id.fn_tv_boost_speed);
        btnBoost.setOnClickListener(view -> changeFragmentListener.changeFragment(this, new SpeedUpFragment(), SpeedUpFragment.FRAGMENT_NAME, false));


        // Spins the ring counter-clockwise about its centre, one pass every 2 s, repeating forever
        // at constant speed. Ending at -358 rather than -360 means the last frame differs from the
        // first, so the angle does not repeat when the loop restarts.
        rotateAnimation = new RotateAnimation(0, -358, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(2000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        // Syncs the screen with the tunnel's real state when the view is built, since the fragment
        // may be recreated while a connection is live. For a connected tunnel the ad and test
        // flags and LAST_VPN_CONNECTION_STATE are preset first. setFragmentState then draws the
        // connected look without repeating the toast, vibration or status report, and without
        // switching to ConnectionFragment.
        switch (V2rayController.getConnectionState().toString()) {
            case "V2RAY_CONNECTED":
                isAfterConnectAdsLoaded = true;
                isConnectionTestFinished = true;
                LAST_VPN_CONNECTION_STATE = VPN_CONNECTED;
                setFragmentState(VPN_CONNECTED, "Connection Secure");
                break;
            case "V2RAY_CONNECTING":
                setFragmentState(VPN_CONNECTING, "Connecting...");
                break;
            case "V2RAY_DISCONNECTED":
                setFragmentState(VPN_DISCONNECTED, "Not Connected");
                break;
        }


        // Connected: run the before-disconnect ad flow, then ask for confirmation. Connecting: ask
        // to cancel, and mark the stop request so late broadcasts are discarded. Disconnected:
        // clear the stop flag and start the checks afresh.
        ivConnection.setOnClickListener(view -> {
            if (VPN_CONNECTION_STATE == VPN_CONNECTED) {
                loadBeforeDisconnectAds();
            } else if (VPN_CONNECTION_STATE == VPN_CONNECTING) {
                new DisconnectDialog(requireActivity(), () -> {
                    isStopConnectionRequested = true;
                    stopConnection();
                });
            } else {
                isStopConnectionRequested = false;
                prepareConnection();
            }
        });

        HomeFragmentView.findViewById(R.id.fh_ll_servers_list).setOnClickListener(view -> {
            if (VPN_CONNECTION_STATE == VPN_CONNECTED) {
                // processDialog is assigned further down in initVariables, which finishes before
                // any click can be delivered. Navigation happens once: directly when no ad is to
                // be shown, or after the shown ad closes.
                processDialog.show();
                new AdmobInterstitialAds(requireContext(), requireActivity(), "main_open_servers_list", false, new AdmobInterstitialAds.InterstitialAdListener() {
                    @Override
                    public void onInterstitialAdLoaded(boolean showAd, InterstitialAd interstitialAd) {
                        processDialog.dismiss();
                        if (showAd) {
                            interstitialAd.show(requireActivity());
                        } else {
                            changeFragmentListener.changeFragment(HomeFragment.this, new ServersFragment(), "ServersFragment", false);
                        }
                    }

                    @Override
                    public void onInterstitialAdShowDone() {
                        processDialog.dismiss();
                        changeFragmentListener.changeFragment(HomeFragment.this, new ServersFragment(), "ServersFragment", false);
                    }
                });
            } else {
                changeFragmentListener.changeFragment(this, new ServersFragment(), "ServersFragment", false);
            }
        });


        updateServerInfo();

        // Registered through a static setter on ServersFragment, so it replaces any listener left
        // by an earlier HomeFragment. After a new server is picked, the name and flag are
        // refreshed and a live or pending tunnel is stopped. The disconnected look is then applied
        // 200 ms later.
        ServersFragment.setChangeServerListener(() -> {
            updateServerInfo();
            if (VPN_CONNECTION_STATE != VPN_DISCONNECTED) {
                stopConnection();
                try {
                    // The try guards the Handler constructor, which binds to the calling thread's
                    // Looper and throws on a thread that has none.
                    new Handler().postDelayed(() -> {
                        setFragmentState(VPN_DISCONNECTED, "Not Connected");
                    }, 200);
                } catch (Exception ignored) {

                }

            }
        });

        processDialog = new ProcessDialog(requireActivity());


        // Loads the home native ad straight away. Only a successful load fills the holder view; a
        // failed load leaves it empty.
        homeNativeAd = new AdmobNativeAds(requireActivity(), requireContext(), "home_native_ads", true, (isAdLoaded, nativeAd) -> {
            if (isAdLoaded) {
                homeNativeAd.populateUnifiedNativeAdView(nativeAd, HomeFragmentView.findViewById(R.id.fh_native_ads_holder));
            }
        });


        new CustomBanner(requireActivity(), HomeFragmentView.findViewById(R.id.fh_custom_banner_ads));


        new GoogleReviewDialog(requireContext(), requireActivity());

        // Handles tunnel progress sent as "CONNECTION_INFO" broadcasts carrying a DURATION text
        // and a STATE value. Any exception, such as missing extras, is swallowed, so a malformed
        // broadcast changes nothing after the point where it failed.
        mainBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    tvConnectionDuration.setText(intent.getExtras().getString("DURATION"));
                    switch (intent.getExtras().getSerializable("STATE").toString()) {
                        case "V2RAY_CONNECTED":
                            // A CONNECTED report after the user cancelled is turned into a stop.
                            // Otherwise the check runs on a new thread because testConnection may
                            // start a latency probe; it posts its own UI work back to the main
                            // thread.
                            if (isStopConnectionRequested) {
                                stopConnection();
                            } else {
                                new Thread(() -> testConnection()).start();
                            }
                            break;
                        case "V2RAY_DISCONNECTED":
                            setFragmentState(VPN_DISCONNECTED, "Not Connected");
                            break;
                        case "V2RAY_CONNECTING":
                            // After a cancel, CONNECTING reports are dropped so the screen does
                            // not go back to the spinner.
                            if (isStopConnectionRequested) {
                                return;
                            }
                            setFragmentState(VPN_CONNECTING, "Connecting...");
                            break;
                    }
                } catch (Exception ignored) {

                }
            }
        };

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. The receiver is
        // registered on the activity, so onDestroy unregisters it from the same activity.
        ContextCompat.registerReceiver(requireActivity(), mainBroadcastReceiver, new IntentFilter("CONNECTION_INFO"), ContextCompat.RECEIVER_NOT_EXPORTED);


        HomeFragmentView.findViewById(R.id.fh_ib_share).setOnClickListener(v -> {
            try {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The shared text combines the app name with the download link held in
                // UpdateDialog.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Download " + getResources().getString(R.string.app_name) + " : " + UpdateDialog.UPDATE_LINK);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            } catch (Exception e) {
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", e.toString());
            }
        });


    }


    /*

    Connection section

     */

    private void prepareConnection() {
        // Shows the spinner and stops any existing tunnel first, so each attempt starts from a
        // stopped service. The stop also releases the native ads currently held.
        setFragmentState(VPN_CONNECTING, "Checking Network...");
        stopConnection();
        if (NetworkUtils.isNetworkConnected(requireContext())) {
            // On Android 13 and later the notification permission is requested first. The attempt
            // then ends in the disconnected state, and connecting takes another tap.
            if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) && (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
                setFragmentState(VPN_DISCONNECTED, "Tap To Connect");
                return;
            }
            // VpnService.prepare returns an Intent while the user has not yet approved this app as
            // VPN provider, and null once approval is held. With null, the connection starts at
            // once.
            final Intent vpnIntent = VpnService.prepare(requireContext());
            if (vpnIntent != null) {
                GDController gdController = new GDController(requireContext(), true);
                activityResultLauncher.launch(vpnIntent);
            } else {
                startConnection();
            }
        } else {
            Toast.makeText(requireContext(), "no internet access", Toast.LENGTH_SHORT).show();
            setFragmentState(VPN_DISCONNECTED, "No Internet");
        }
    }

    private void startConnection() {
        try {
            // Builds the list of excluded apps from preferences plus the remote list. Preference
            // values are read by the keys "0", "1", … up to the map size, so entries are expected
            // under consecutive numeric keys from 0. For example, keys 0, 1 and 2 add their three
            // values in that order.
            SharedPreferences sharedPreferences = requireContext().getSharedPreferences("blockedAppList", Context.MODE_PRIVATE);
            ArrayList<String> mSelectedBlockedApps = new ArrayList<>();
            try {
                Map<String, ?> mDataList = sharedPreferences.getAll();
                for (int i = 0; i < mDataList.size(); i++) {
                    mSelectedBlockedApps.add(String.valueOf(mDataList.get(String.valueOf(i))));
                }
                // Failures while collecting are only logged, so the connection still starts with
                // whatever was gathered.
                mSelectedBlockedApps.addAll(BlockedAppsUtils.REMOTE_BLOCKED_APPS);
            } catch (Exception exception) {
                Log.e("Blocked_Apps_Exception", exception.toString());
            }

            // The server config is held Base64-encoded and is decoded before it is handed over. If
            // either key is missing, nothing starts and the screen shows the error.
            String configData = CryptoUtils.Base64Decode(ServersUtils.SELECTED_SERVER.getString("vpn_server_config"));
            // Passes the server's English title, the decoded config and the excluded-app list. It
            // uses the application context, which is not tied to this fragment's lifetime.
            V2rayController.StartV2ray(requireContext().getApplicationContext(), ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title"), configData, mSelectedBlockedApps);
        } catch (Exception ignored) {
            setFragmentState(VPN_DISCONNECTED, "Server Error");
        }
    }

    /**
     * Besides stopping the tunnel, this releases the home native ad and, when loadAfterConnectAds
     * created one, the disconnect native ad and the ad preloaded into DisconnectDialog.
     */
    private void stopConnection() {
        V2rayController.StopV2ray(requireContext().getApplicationContext());

        if (homeNativeAd != null) {
            homeNativeAd.destroy(HomeFragmentView.findViewById(R.id.fh_native_ads_holder));
        }

        if (disconnectNativeAd != null) {
            disconnectNativeAd.destroy();
            if (DisconnectDialog.disconnectNativeAds != null) {
                DisconnectDialog.disconnectNativeAds.destroy();
            }
        }
    }

    @Override
    public void onResume() {
        // Refreshes the server name and flag each time the screen comes back, in case a server was
        // chosen meanwhile.
        updateServerInfo();
        super.onResume();
    }

    /**
     * Runs on a background thread started by the broadcast handler. With auto-select off, or once
     * the probe has finished for this connection, it goes straight to the after-connect ads on the
     * UI thread. Otherwise only one latency probe runs at a time. Any exception shows a toast and
     * stops the tunnel.
     */
    private void testConnection() {
        try {
            if (ServersUtils.AUTO_SELECT_SERVER_ON_TIMEOUT) {
                if (isConnectionUnderTest) {
                    return;
                }

                if (!isConnectionTestFinished) {

                    isConnectionUnderTest = true;

                    setFragmentState(VPN_CONNECTING, "Connecting...");

                    // a delay of "-1" means the server did not answer, so switch to another one
                    V2rayController.getConnectedV2rayServerDelay(requireContext(), delayOutput -> {
                        // A cancel during the probe ends it without ads or a server switch. Every
                        // path sets both flags, so later CONNECTED broadcasts for this connection
                        // skip the probe.
                        if (isStopConnectionRequested) {
                            isConnectionUnderTest = false;
                            isConnectionTestFinished = true;
                            return;
                        }
                        // A null result counts as reachable and goes on to the ads.
                        if (delayOutput != null && delayOutput.contains("-1")) {
                            stopConnection();
                            changeServerAndReconnect();
                        } else {
                            loadAfterConnectAds();
                        }
                        isConnectionUnderTest = false;
                        isConnectionTestFinished = true;
                    });

                } else {

                    requireActivity().runOnUiThread(this::loadAfterConnectAds);

                }

            } else {
                requireActivity().runOnUiThread(this::loadAfterConnectAds);
            }
        } catch (Exception e) {
            requireActivity().runOnUiThread(() -> {
                Toast.makeText(requireContext(), "Could`nt check connection!", Toast.LENGTH_SHORT).show();
                stopConnection();
            });
        }
    }

    /**
     * Called from the probe callback after the tunnel was stopped. It picks the next server
     * through ServersUtils and refreshes the display now and again at 200 ms. After 1200 ms it
     * reruns the full prepareConnection checks, including network, permission and consent. If
     * anything here throws, the tunnel is stopped and an error toast shown.
     */
    private void changeServerAndReconnect() {
        try {
            Toast.makeText(requireContext(), "Checking new connection details", Toast.LENGTH_LONG).show();

            setFragmentState(VPN_CONNECTING, "Opening New Connection");

            ServersUtils.ChangeSelectedServer();
            updateServerInfo();
            new Handler().postDelayed(this::updateServerInfo, 200);
            new Handler().postDelayed(this::prepareConnection, 1200);
        } catch (Exception exception) {
            stopConnection();
            Toast.makeText(requireContext(), "Internet or server error.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the logo placeholder before the flag URL loads, so a slow or failed load leaves the
     * logo rather than the previous server's flag. Missing keys are only logged.
     */
    private void updateServerInfo() {
        try {
            tvServerName.setText(ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title"));

            ivServerFlag.setImageResource(R.drawable.ic_logo_effected);

            HttpRequestWrapper.LoadImageFromURL(requireActivity(), ServersUtils.SELECTED_SERVER.getString("vpn_server_flag"), ivServerFlag);
        } catch (Exception e) {
            Log.e("updateServerInfo", e.toString());
        }
    }


    /**
     * Central state setter. The static state is written at once on the calling thread, and all
     * view work is posted to the UI thread, so background callers such as testConnection can use
     * it. When the fragment is detached, requireActivity throws and the catch swallows it, so only
     * the static state changes.
     */
    private void setFragmentState(int state, String text) {
        VPN_CONNECTION_STATE = state;
        try {
            requireActivity().runOnUiThread(() -> {
                tvConnectionToggle.setText(text);
                switch (state) {
                    case VPN_CONNECTED:
                        if (rotateAnimation != null) {
                            rotateAnimation.cancel();
                            ivConnectingRing.clearAnimation();
                        }
                        ivConnection.setImageResource(R.drawable.btn_connected);

                        tvConnectionDuration.setVisibility(View.GONE);

                        ivConnectingRing.setVisibility(View.GONE);

                        tvConnectionToggle.setTextColor(getResources().getColor(R.color.baby_blue));

                        // One-time connected effects: toast, vibration, status report to the API
                        // and a switch to ConnectionFragment. Inside the lambda, this still means
                        // the fragment, because lambdas do not bind their own this.
                        if (LAST_VPN_CONNECTION_STATE != VPN_CONNECTED) {
                            LAST_VPN_CONNECTION_STATE = VPN_CONNECTED;

                            Toast.makeText(requireContext(), "Connection Charge for 1 hour.", Toast.LENGTH_LONG).show();
                            vibrate();

                            try {
                                ApiJobHandler.setConnectionStatus(requireActivity(), "CONNECTED", ServersUtils.SELECTED_SERVER.getString("vpn_server_ip"), ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title"), tvConnectionDuration.getText().toString(), "no reason", true);
                            } catch (Exception ignored) {

                            }

                            changeFragmentListener.changeFragment(this, new ConnectionFragment(), "ConnectionFragment", false);
                        }
                        break;
                    case VPN_DISCONNECTED:
                        // Clearing these two flags makes the next connection run the latency probe
                        // and the after-connect ads again.
                        if (LAST_VPN_CONNECTION_STATE != VPN_DISCONNECTED) {
                            LAST_VPN_CONNECTION_STATE = VPN_DISCONNECTED;
                            isAfterConnectAdsLoaded = false;
                            isConnectionTestFinished = false;
                            try {
                                ApiJobHandler.setConnectionStatus(requireActivity(), "DISCONNECTED", ServersUtils.SELECTED_SERVER.getString("vpn_server_ip"), ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title"), tvConnectionDuration.getText().toString(), "no reason", true);
                            } catch (Exception ignored) {

                            }
                        }
                        if (rotateAnimation != null) {
                            rotateAnimation.cancel();
                            ivConnectingRing.clearAnimation();
                        }
                        ivConnection.setImageResource(R.drawable.btn_disconnected);
                        ivConnectingRing.setVisibility(View.GONE);

                        HomeFragmentView.findViewById(R.id.fh_ll_connection_status).setVisibility(View.GONE);

                        tvConnectionDuration.setVisibility(View.GONE);

                        tvConnectionToggle.setTextColor(getResources().getColor(R.color.east_bay_gray));
                        break;
                    case VPN_CONNECTING:
                        if (LAST_VPN_CONNECTION_STATE != VPN_CONNECTING) {
                            LAST_VPN_CONNECTION_STATE = VPN_CONNECTING;
                        }
                        // The visibility check keeps repeated CONNECTING calls from restarting the
                        // ring animation at 0 and redoing the same view changes on every
                        // broadcast.
                        if (ivConnectingRing.getVisibility() != View.VISIBLE) {

                            ivConnectingRing.setVisibility(View.VISIBLE);
                            ivConnectingRing.startAnimation(rotateAnimation);
                            ivConnection.setImageResource(R.drawable.btn_connecting);

                            HomeFragmentView.findViewById(R.id.fh_ll_connection_status).setVisibility(View.GONE);

                            tvConnectionDuration.setVisibility(View.GONE);

                            tvConnectionToggle.setTextColor(getResources().getColor(R.color.gray));
                        }
                        break;
                }
            });
        } catch (Exception ignored) {

        }
    }

    /**
     * Shows an interstitial before the connected state, once per connection. If the ads already
     * ran, it just shows the connected state; while a sequence is pending, further calls do
     * nothing. On the way, it reloads the home native ad and preloads the disconnect-dialog native
     * ad into DisconnectDialog's static field.
     */
    private void loadAfterConnectAds() {
        if (isAfterConnectAdsLoaded) {
            setFragmentState(VPN_CONNECTED, "Connection Secure");
        } else {
            if (!isAfterConnectAdsOnRun) {
                Log.e("loadAfterConnectAds", "step 1");
                isAfterConnectAdsOnRun = true;

                processDialog.show();

                homeNativeAd = new AdmobNativeAds(requireActivity(), requireContext(), "home_native_ads", true, (isAdLoaded, nativeAd) -> {
                    if (isAdLoaded) {
                        homeNativeAd.populateUnifiedNativeAdView(nativeAd, HomeFragmentView.findViewById(R.id.fh_native_ads_holder));
                    }
                });

                disconnectNativeAd = new AdmobNativeAds(requireActivity(), requireContext(), "disconnect_dialog_native_ads", false, (isAdLoaded, nativeAd) -> {
                    if (isAdLoaded) {
                        DisconnectDialog.disconnectNativeAds = nativeAd;
                    }
                });

                new AdmobInterstitialAds(requireContext(), requireActivity(), "main_after_connect", false, new AdmobInterstitialAds.InterstitialAdListener() {
                    @Override
                    public void onInterstitialAdLoaded(boolean showAd, InterstitialAd interstitialAd) {
                        processDialog.dismiss();
                        // Both branches end in the same flag update and connected state:
                        // immediately when no ad is to be shown, or from onInterstitialAdShowDone
                        // after the shown ad closes.
                        if (showAd) {
                            interstitialAd.show(requireActivity());
                        } else {
                            isAfterConnectAdsOnRun = false;
                            isAfterConnectAdsLoaded = true;
                            setFragmentState(VPN_CONNECTED, "Connection Secure");
                        }
                    }

                    @Override
                    public void onInterstitialAdShowDone() {
                        processDialog.dismiss();
                        isAfterConnectAdsOnRun = false;
                        isAfterConnectAdsLoaded = true;
                        setFragmentState(VPN_CONNECTED, "Connection Secure");
                    }
                });
            }
        }
    }

    /**
     * Runs on every tap while connected. It reloads the home native ad and offers an interstitial.
     * The confirmation dialog appears after the ad closes or when none is shown, and
     * stopConnection runs only if the user confirms.
     */
    private void loadBeforeDisconnectAds() {
        processDialog.show();

        homeNativeAd = new AdmobNativeAds(requireActivity(), requireContext(), "home_native_ads", true, (isAdLoaded, nativeAd) -> {
            if (isAdLoaded) {
                homeNativeAd.populateUnifiedNativeAdView(nativeAd, HomeFragmentView.findViewById(R.id.fh_native_ads_holder));
            }
        });

        new AdmobInterstitialAds(requireContext(), requireActivity(), "main_before_disconnect", false, new AdmobInterstitialAds.InterstitialAdListener() {
            @Override
            public void onInterstitialAdLoaded(boolean showAd, InterstitialAd interstitialAd) {
                processDialog.dismiss();
                if (showAd) {
                    interstitialAd.show(requireActivity());
                } else {
                    new DisconnectDialog(requireActivity(), () -> stopConnection());
                }
            }

            @Override
            public void onInterstitialAdShowDone() {
                processDialog.dismiss();
                new DisconnectDialog(requireActivity(), () -> stopConnection());
            }
        });
    }

    @Override
    public void onDestroy() {

        // Unregisters from the activity used at registration in initVariables, then releases the
        // native ads the same way stopConnection does.
        requireActivity().unregisterReceiver(mainBroadcastReceiver);

        if (homeNativeAd != null) {
            homeNativeAd.destroy(HomeFragmentView.findViewById(R.id.fh_native_ads_holder));
        }

        if (disconnectNativeAd != null) {
            disconnectNativeAd.destroy();
            if (DisconnectDialog.disconnectNativeAds != null) {
                DisconnectDialog.disconnectNativeAds.destroy();
            }
        }

        super.onDestroy();

    }

    /**
     * Short buzz on the first transition to connected: a 100 ms one-shot at default strength from
     * Android 8.0 on, else the older 200 ms call.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(200);
        }
    }


}
