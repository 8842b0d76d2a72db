/*
 * Drives the home screen of a VPN client: a connect button, the selected server's name and flag,
 * and buttons for sharing, the privacy policy and the server list. Connecting runs a fixed chain:
 * prepareConnection checks the network, notification permission and VPN consent, then
 * testSelectedServerConnection optionally probes the server, then startConnection hands the config
 * to V2rayController. Service state comes back through the "SHARK_V2RAY_CONNECTION_INFO" broadcast
 * and is turned into UI by setFragmentState. Interstitial ads are placed before opening the server
 * list, after connecting and before disconnecting. The static fields VPN_CONNECTION_STATE and
 * LAST_VPN_CONNECTION_STATE are shared by every instance.
 */
package dev.dev7.dvpn.fragments;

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
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import dev.shark.dvpn.R;
import dev.shark.dvpn.ads.admob.AdmobInterstitialAds;
import dev.shark.dvpn.ads.custom.CustomBanner;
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
import dev.shark.dvpn.fragments.ConnectionFragment;
import dev.shark.dvpn.fragments.ServersFragment;
import dev.shark.lib.v2ray.V2rayController;

import java.util.ArrayList;
import java.util.Map;

/**
 * The hosting activity must implement ChangeFragmentListener, because initVariables casts
 * requireActivity() to it and would otherwise throw ClassCastException.
 */
public class HomeFragment extends Fragment {
    public static final String FRAGMENT_NAME = "HomeFragment";
    private ChangeFragmentListener changeFragmentListener;
    private TextView tvConnectionDuration, tvServerName, tvConnectionToggle;
    private ImageView ivConnection, ivServerFlag, ivConnectingRing;
    private RotateAnimation rotateAnimation;
    private BroadcastReceiver mainBroadcastReceiver;
    /**
     * Set to true when the user cancels while connecting. The receiver and the server-test thread
     * read it, so a late CONNECTED broadcast or a passing delay test becomes a stop instead of a
     * connection. It is cleared only when the user taps connect from the disconnected state.
     */
    private boolean isStopConnectionRequested = false;
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created. It receives the VPN consent screen's result and never continues the
     * connection itself, so the user has to tap connect again even after granting.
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
            });
    /**
     * Assigned near the end of initVariables; the click handlers and ad callbacks that use it only
     * run after that.
     */
    private ProcessDialog processDialog;


    /**
     * Becomes true only when the after-connect ad step finishes or no ad loads. prepareConnection
     * and stopConnection set it back to false.
     */
    public static boolean isUserConnectedSuccessfully = false;
    private View HomeFragmentView;

    //fragment const
    public static int VPN_CONNECTION_STATE = HomeFragment.VPN_DISCONNECTED;
    /**
     * Remembers the last state whose one-time effects already ran. Entering CONNECTED therefore
     * vibrates and opens ConnectionFragment only once, and entering DISCONNECTED resets the ad
     * flag only once. The initializers above may name constants declared below because those are
     * compile-time constants.
     */
    public static int LAST_VPN_CONNECTION_STATE = HomeFragment.VPN_DISCONNECTED;
    /**
     * The three codes are only compared for equality, so any distinct values would work.
     */
    public static final int VPN_DISCONNECTED = 100;
    public static final int VPN_CONNECTED = 101;
    public static final int VPN_CONNECTING = 102;

    /**
     * Counts retries of updateServerInfo after a failure and goes back to zero on success or after
     * the last retry.
     */
    private int tryToUpdateServerInfo = 0;
    /**
     * True while an after-connect ad is being loaded or shown, so repeated CONNECTED broadcasts do
     * not start a second ad request.
     */
    private boolean isAfterConnectAdsOnRun = false;
    /**
     * True once the after-connect ad step is done for the current connection; later CONNECTED
     * broadcasts then go straight to the connected UI.
     */
    private boolean isAfterConnectAdsLoaded = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root is kept in a field because initVariables and setFragmentState look up views
        // through it rather than through the view passed to onViewCreated.
        HomeFragmentView = inflater.inflate(R.layout.fragment_home, container, false);
        /* update statusBar */
        Window window = requireActivity().getWindow();
        // setStatusBarColor only takes effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
        // FLAG_TRANSLUCENT_STATUS cleared, which is why these two calls come first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(getResources().getColor(R.color.black_pearl_mid));
        return HomeFragmentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on every view creation, so listeners, the ServersFragment callback and the
        // broadcast receiver are set up again each time.
        initVariables();
    }

    private void initVariables() {

        changeFragmentListener = (ChangeFragmentListener) requireActivity();

        HomeFragmentView.findViewById(R.id.cnl_ll_privacy_policies).setOnClickListener(view -> {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                // A missing "privacy_policies_url" key, or no app able to open the URI, throws;
                // the catch turns either case into an error toast.
                browserIntent.setData(Uri.parse(AppConfigs.APP_DATA.getString("privacy_policies_url")));
                startActivity(browserIntent);
            } catch (Exception e) {
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", e.toString());
            }
        });

        HomeFragmentView.findViewById(R.id.fh_ib_share).setOnClickListener(view -> {
            try {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The shared text is the app name followed by UpdateDialog.UPDATE_LINK, sent to
                // any app that accepts plain text.
                sendIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        "Download " + getResources().getString(R.string.app_name) + " : " + UpdateDialog.UPDATE_LINK
                );

                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            } catch (Exception e) {
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", e.toString());
            }
        });

        /* initialize objects */
        ivConnectingRing = HomeFragmentView.findViewById(R.id.fh_iv_connecting_ring);
        // Every view reference must be assigned before the state switch below, since
        // setFragmentState touches the button, ring, toggle text and duration label.
        ivConnection = HomeFragmentView.findViewById(R.id.fh_iv_connection);
        tvConnectionToggle = HomeFragmentView.findViewById(R.id.tv_connection_toggle);
        tvConnectionDuration = HomeFragmentView.findViewById(R.id.fh_tv_connection_duration);

        /* server item objects */
        tvServerName = HomeFragmentView.findViewById(R.id.fh_tv_server_name);
        ivServerFlag = HomeFragmentView.findViewById(R.id.fh_iv_server_flag);

        /**
         * יצירת אנימציה לטעינה -----------------------------------------------------------
         */
        rotateAnimation = new RotateAnimation(0, -358, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // The ring turns counter-clockwise about its own centre, one pass per 2000 ms at constant
        // speed, repeating forever. The object is built once here; setFragmentState starts it on
        // entering CONNECTING and cancels it on the other states.
        rotateAnimation.setDuration(2000); // in milliseconds
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        /**
         * בדיקה של מצב החיבור -----------------------------------------------------------
         */

        switch (V2rayController.getConnectionState().toString()) {

            // Restores the UI from the running service, because this fragment can be recreated
            // while a connection is already up. Setting the ad flag and LAST_VPN_CONNECTION_STATE
            // before setFragmentState skips the vibration, the switch to ConnectionFragment and
            // the after-connect ad.
            case "V2RAY_CONNECTED":
                isAfterConnectAdsLoaded = true;
                LAST_VPN_CONNECTION_STATE = VPN_CONNECTED;
                setFragmentState(VPN_CONNECTED, "Connection Secure");
                break;

            case "V2RAY_CONNECTING":
                setFragmentState(VPN_CONNECTING, "Connecting...");
                break;

            case "V2RAY_DISCONNECTED":
                setFragmentState(VPN_DISCONNECTED, "Not Connected");
                break;

            // For any other state name the views keep their inflated look, and
            // VPN_CONNECTION_STATE keeps its previous static value.
            default:
                break;

        }

        // The tap is handled by the current shared state: when connected, an ad is shown before a
        // disconnect confirmation; when connecting, a cancel confirmation appears; in any other
        // state a new connection starts.
        ivConnection.setOnClickListener(view -> {

            if (VPN_CONNECTION_STATE == VPN_CONNECTED) {
                loadBeforeDisconnectAds();
            } else if (VPN_CONNECTION_STATE == VPN_CONNECTING) {
                // Once confirmed, the flag makes a probe still running, or a CONNECTED broadcast
                // arriving later, end in a stop.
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
            // if user already connected we`ll show him ads before view servers fragment
            if (VPN_CONNECTION_STATE == VPN_CONNECTED) {
                processDialog.show();
                // When an ad loads, navigation waits for onInterstitialAdShowDone. When none
                // loads, the server list opens at once, so the user is never stuck on the progress
                // dialog.
                new AdmobInterstitialAds(requireContext(), requireActivity(), "main_open_servers_list", false, new AdmobInterstitialAds.InterstitialAdListener() {
                    @Override
                    public void onInterstitialAdLoaded(boolean isAdLoaded, InterstitialAd interstitialAd) {
                        processDialog.dismiss();
                        if (isAdLoaded)
                            interstitialAd.show(requireActivity());
                        else
                            changeFragmentListener.changeFragment(HomeFragment.this, new ServersFragment(), "ServersFragment", false);
                    }

                    @Override
                    public void onInterstitialAdShowDone() {
                        processDialog.dismiss();
                        changeFragmentListener.changeFragment(HomeFragment.this, new ServersFragment(), "ServersFragment", false);
                    }
                });

            } else
                changeFragmentListener.changeFragment(HomeFragment.this, new ServersFragment(), "ServersFragment", false);
        });

        // Runs once here and again in onResume, so the label is right both on first display and
        // after returning from the server list.
        updateServerInfo();

        /*
         add target to "onChangeServerListener" interface to invoke
         this method when user choose specific server from server list
         to update server info and stop the connection if it is enabled
        */
        ServersFragment.setChangeServerListener(() -> {
            // The callback is stored statically on ServersFragment and replaced each time
            // initVariables runs, so it always targets the most recently set up HomeFragment.
            // Choosing a server while connected or connecting stops the service and, 200 ms later,
            // forces the disconnected UI without waiting for a broadcast.
            updateServerInfo();

            if (VPN_CONNECTION_STATE != VPN_DISCONNECTED) {
                stopConnection();
                try {
                    new Handler().postDelayed(() -> setFragmentState(VPN_DISCONNECTED, "Not Connected"), 200);
                } catch (Exception ignored) {
                }
            }
        });

        // Must exist before any click or broadcast handler calls show or dismiss.
        processDialog = new ProcessDialog(requireActivity());

        new CustomBanner(requireActivity(), HomeFragmentView.findViewById(R.id.fh_custom_banner_ads));//banner ads
        new GoogleReviewDialog(requireContext(), requireActivity());//review dialog

        // Broadcasts can arrive off the UI thread, so every change is posted with runOnUiThread. A
        // missing "STATE" extra, or a fragment no longer attached (requireActivity throws
        // IllegalStateException), is silently ignored.
        mainBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    requireActivity().runOnUiThread(() -> {
                        try {
                            switch (intent.getExtras().getSerializable("STATE").toString()) {

                                // CONNECTED after a cancel becomes a stop. Otherwise the connected
                                // UI is reached only through the after-connect ad helper.
                                case "V2RAY_CONNECTED":
                                    if (isStopConnectionRequested) {
                                        stopConnection();
                                        return;
                                    }
                                    loadAfterConnectAdsHelper();
                                    break;

                                // Once a stop is requested, CONNECTING updates are dropped so the
                                // spinner does not come back while the service shuts down.
                                case "V2RAY_CONNECTING":
                                    if (isStopConnectionRequested)
                                        return;
                                    setFragmentState(VPN_CONNECTING, "Connecting...");
                                    break;
                                // DISCONNECTED is always applied, whether or not a stop was
                                // requested.
                                case "V2RAY_DISCONNECTED":
                                    setFragmentState(VPN_DISCONNECTED, "Not Connected");
                                    break;
                            }
                        } catch (Exception ignored) {
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        };

        // define broadcast to get service connection state and update UI from it
        ContextCompat.registerReceiver(requireActivity(), mainBroadcastReceiver, new IntentFilter("SHARK_V2RAY_CONNECTION_INFO"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * The service is stopped first so the test and start begin from a stopped service. Each early
     * exit resets the UI to disconnected, so the user retries by tapping again.
     */
    private void prepareConnection() {
        try {
            isUserConnectedSuccessfully = false;
            setFragmentState(VPN_CONNECTING, "Checking Network...");
            stopConnection(); // stop v2ray service

            if (!NetworkUtils.isNetworkConnected(requireContext())) {
                Toast.makeText(requireContext(), "no internet access", Toast.LENGTH_SHORT).show();
                setFragmentState(VPN_DISCONNECTED, "No Internet");
                return;
            }

            // On Android 13 and later, notification permission is requested and the method returns
            // at once without waiting for the answer. The user must tap connect again after
            // responding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
                setFragmentState(VPN_DISCONNECTED, "Tap To Connect");
                return;
            }

            // VpnService.prepare returns null once consent has already been given; otherwise the
            // returned intent opens the system consent screen through the launcher.
            Intent intent = VpnService.prepare(requireContext()); // check if user allowed VPN service
            if (intent != null) {
                activityResultLauncher.launch(intent);
            } else {
                testSelectedServerConnection();
            }

        } catch (Exception e) {
            try {
                Toast.makeText(requireContext(), "job failed", Toast.LENGTH_LONG).show();
                setFragmentState(VPN_DISCONNECTED, "Disconnected");
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * before we connect to server we`ll check server it self if dont work will search for other server
     * when auto select servers enabled !
     */
    private void testSelectedServerConnection() {
        try {
            // The config is decoded before any state change, so a missing or undecodable config
            // throws straight into the outer catch. When auto-select is off, the probe is skipped
            // and the service starts directly.
            String serverConfigText = CryptoUtils.Base64Decode(ServersUtils.SELECTED_SERVER.getString("vpn_server_config"));
            if (!ServersUtils.AUTO_SELECT_SERVER_ON_TIMEOUT) {
                startConnection();
                return;
            }

            setFragmentState(VPN_CONNECTING, "Checking Server...");

            // The delay probe runs on a new thread and each UI change is posted back. A positive
            // delay counts as reachable; zero or a negative value counts as failure. The cancel
            // flag is checked after the probe because the user can cancel while it runs.
            new Thread(() -> {
                try {
                    if (V2rayController.getV2rayServerDelay(serverConfigText) > 0) {
                        if (isStopConnectionRequested) {
                            requireActivity().runOnUiThread(() -> setFragmentState(VPN_DISCONNECTED, "Tap To Connect"));
                            return;
                        }
                        requireActivity().runOnUiThread(() -> {
                            setFragmentState(VPN_CONNECTING, "Connecting...");
                            /* Start V2ray Service */
                            startConnection();
                        });
                    } else {

                        if (isStopConnectionRequested) {
                            // user stopped the connection
                            requireActivity().runOnUiThread(() -> {
                                stopConnection();
                                setFragmentState(VPN_DISCONNECTED, "Tap To Connect");
                            });
                            return;
                        }
                        //try again with other server.
                        requireActivity().runOnUiThread(() -> {
                            stopConnection();
                            changeServerAndReconnect();
                        });
                    }
                } catch (Exception ignored) {
                }
            }).start();

        } catch (Exception e) {

            try {
                // The outer failure path stops the service but leaves the current state text in
                // place.
                requireActivity().runOnUiThread(() -> {
                            Toast.makeText(requireContext(), "Could`nt check connection!", Toast.LENGTH_SHORT).show();
                            stopConnection();
                        }
                );
            } catch (Exception ignored) {
            }

        }
    }

    // lets connect !
    private void startConnection() {
        try {

            // Preference entries are read under the keys "0", "1" and so on up to size minus one.
            // For example, {"0":"a","1":"b"} gives [a, b], and then the remote list is appended. A
            // read failure is only logged, and the connection still starts with whatever was
            // collected.
            ArrayList<String> blockedApps = new ArrayList<>();
            SharedPreferences preferences = requireContext().getSharedPreferences("blockedAppList", Context.MODE_PRIVATE);

            try {
                Map<String, ?> allEntries = preferences.getAll();
                for (int i = 0; i < allEntries.size(); i++)
                    blockedApps.add(String.valueOf(allEntries.get(String.valueOf(i))));
                blockedApps.addAll(BlockedAppsUtils.REMOTE_BLOCKED_APPS);
            } catch (Exception e) {
                Log.e("Blocked_Apps_Exception", e.toString());
            }

            // The application context is passed so the started service does not hold on to this
            // fragment's activity.
            String serverConfigText = CryptoUtils.Base64Decode(ServersUtils.SELECTED_SERVER.getString("vpn_server_config"));
            V2rayController.StartV2ray(requireContext().getApplicationContext(), ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title"), serverConfigText, blockedApps);
        } catch (Exception ignored) {
        }
    }

    // function to stop v2ray
    private void stopConnection() {
        // runOnUiThread runs the stop immediately when called on the UI thread and posts it
        // otherwise, so this can be called from the probe thread as well.
        try {
            isUserConnectedSuccessfully = false;
            requireActivity().runOnUiThread(() -> {
                try {
                    V2rayController.StopV2ray(requireContext().getApplicationContext());
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        // The selected server may have changed while another screen was shown, so the label is
        // refreshed on every resume.
        updateServerInfo();
        super.onResume();
    }

    /**
     * The label is refreshed after 200 ms and connection preparation runs after 1200 ms. If
     * choosing a new server throws, the service is stopped and the loop ends with a toast.
     */
    private void changeServerAndReconnect() {
        try {
            setFragmentState(VPN_CONNECTING, "Changing Server..");
            ServersUtils.ChangeSelectedServer();
            new Handler().postDelayed(this::updateServerInfo, 200);
            new Handler().postDelayed(this::prepareConnection, 1200);
        } catch (Exception ignored) {
            stopConnection();
            Toast.makeText(requireContext(), "Internet or server error.", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The placeholder flag is set before the asynchronous load so the old server's flag is not
     * left showing. A failure retries by immediate recursion: the counter goes 0, 1, 2, 3, and the
     * fourth failure resets it, giving at most four attempts per call.
     */
    private void updateServerInfo() {
        try {
            tvServerName.setText(ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title"));
            ivServerFlag.setImageResource(R.drawable.ic_logo_effected);
            HttpRequestWrapper.LoadImageFromURL(requireActivity(), ServersUtils.SELECTED_SERVER.getString("vpn_server_flag"), ivServerFlag);
            tryToUpdateServerInfo = 0;
        } catch (Exception e) {
            if (tryToUpdateServerInfo < 3) {
                tryToUpdateServerInfo++;
                updateServerInfo();
            } else
                tryToUpdateServerInfo = 0;
        }
    }


    /**
     * The shared state is written before the UI post, so code running right after this call
     * already sees the new value even though the view change may be applied later. Failures, such
     * as a detached fragment, are ignored.
     */
    private void setFragmentState(int state, String connectionText) {
        VPN_CONNECTION_STATE = state;
        try {
            requireActivity().runOnUiThread(() -> {
                tvConnectionToggle.setText(connectionText);
                switch (state) {

                    // Resetting the ad flag only on the transition means the next successful
                    // connection shows the after-connect ad again.
                    case VPN_DISCONNECTED:
                        if (LAST_VPN_CONNECTION_STATE != VPN_DISCONNECTED) {
                            LAST_VPN_CONNECTION_STATE = VPN_DISCONNECTED;
                            isAfterConnectAdsLoaded = false;
                        }

                        if (rotateAnimation != null) {
                            rotateAnimation.cancel();
                            ivConnectingRing.clearAnimation();
                        }

                        ivConnection.setImageResource(R.drawable.btn_disconnected);

                        ivConnectingRing.setVisibility(View.GONE);
                        // The status area and duration label belong to the connected layout and
                        // are hidden in every other state.
                        HomeFragmentView.findViewById(R.id.fh_ll_connection_status).setVisibility(View.GONE);
                        tvConnectionDuration.setVisibility(View.GONE);
                        tvConnectionToggle.setTextColor(getResources().getColor(R.color.east_bay_gray));
                        break;

                    case VPN_CONNECTED:

                        if (rotateAnimation != null) {
                            rotateAnimation.cancel();
                            ivConnectingRing.clearAnimation();
                        }
                        ivConnection.setImageResource(R.drawable.btn_connected);
                        tvConnectionDuration.setVisibility(View.GONE);
                        ivConnectingRing.setVisibility(View.GONE);
                        tvConnectionToggle.setTextColor(getResources().getColor(R.color.baby_blue));

                        // The vibration and the switch to ConnectionFragment happen only on the
                        // transition into CONNECTED, not on repeated CONNECTED calls.
                        if (LAST_VPN_CONNECTION_STATE != VPN_CONNECTED) {
                            LAST_VPN_CONNECTION_STATE = VPN_CONNECTED;
                            vibrate();
                            changeFragmentListener.changeFragment(this, new ConnectionFragment(), "ConnectionFragment", false);
                        }

                        break;
                    case VPN_CONNECTING:

                        if (LAST_VPN_CONNECTION_STATE != VPN_CONNECTING)
                            LAST_VPN_CONNECTION_STATE = VPN_CONNECTING;
                        // Several steps enter CONNECTING with different texts, such as "Checking
                        // Network...", "Checking Server..." and "Connecting...". This visibility
                        // check keeps the animation from restarting each time, so only the text
                        // changes.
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
     * A 2000 ms delay is used unless "ac_delay_enabled" is exactly "false"; a missing key loads at
     * once. The run flag is set only inside loadAfterConnectAds, so two broadcasts within the
     * delay can both get here. The second delayed call then finds the flag set and does nothing.
     */
    private void loadAfterConnectAdsHelper() {
        try {
            if (isAfterConnectAdsLoaded) {
                setFragmentState(VPN_CONNECTED, "Connection Secure");
                return;
            }
            if (!isAfterConnectAdsOnRun) {
                processDialog.show();
                try {
                    if (AppConfigs.APP_DATA.getString("ac_delay_enabled").equals("false"))
                        loadAfterConnectAds();
                    else
                        new Handler().postDelayed(this::loadAfterConnectAds, 2000);
                } catch (Exception e) {
                    loadAfterConnectAds();
                }
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * The flag is checked again here because delayed calls from the helper can arrive after the ad
     * step has already finished.
     */
    private void loadAfterConnectAds() {
        if (isAfterConnectAdsLoaded) {
            setFragmentState(VPN_CONNECTED, "Connection Secure");
            return;
        }

        if (!isAfterConnectAdsOnRun) {
            isAfterConnectAdsOnRun = true;
            // When an ad loads and is shown, completion waits for onInterstitialAdShowDone, which
            // sets the flags and the connected state. When none loads, both happen right away. In
            // either case the user counts as connected.
            new AdmobInterstitialAds(requireContext(), requireActivity(), "main_after_connect", false, new AdmobInterstitialAds.InterstitialAdListener() {
                @Override
                public void onInterstitialAdLoaded(boolean isAdLoaded, InterstitialAd interstitialAd) {
                    try {
                        processDialog.dismiss();
                        if (isAdLoaded)
                            interstitialAd.show(requireActivity());
                        else {
                            isAfterConnectAdsOnRun = false;
                            isAfterConnectAdsLoaded = true;
                            setFragmentState(VPN_CONNECTED, "Connection Secure");
                        }
                        isUserConnectedSuccessfully = true;
                    } catch (Exception ignored) {
                    }

                }

                @Override
                public void onInterstitialAdShowDone() {
                    isUserConnectedSuccessfully = true;
                    processDialog.dismiss();
                    isAfterConnectAdsOnRun = false;
                    isAfterConnectAdsLoaded = true;
                    setFragmentState(VPN_CONNECTED, "Connection Secure");
                }
            });
        }


    }

    /**
     * Whether or not an ad appears, the user ends at DisconnectDialog. Its confirmation only stops
     * the service, and the disconnected UI arrives later through the broadcast.
     */
    private void loadBeforeDisconnectAds() {
        processDialog.show();
        new AdmobInterstitialAds(requireContext(), requireActivity(), "main_before_disconnect", false, new AdmobInterstitialAds.InterstitialAdListener() {
            @Override
            public void onInterstitialAdLoaded(boolean isAdLoaded, InterstitialAd interstitialAd) {
                try {
                    processDialog.dismiss();
                    if (isAdLoaded)
                        interstitialAd.show(requireActivity());
                    else
                        new DisconnectDialog(requireActivity(), () -> stopConnection());
                } catch (Exception ignored) {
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
        // Unregisters the receiver that initVariables registered on the activity, so the activity
        // stops delivering state broadcasts to this instance.
        requireActivity().unregisterReceiver(mainBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * short vibration when the connection is established
     */
    private void vibrate() {
        // Android 8.0 and later use a one-shot VibrationEffect of 200 ms at default amplitude;
        // older versions use the deprecated vibrate(long). Either call needs the VIBRATE
        // permission.
        Vibrator vibs = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibs.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibs.vibrate(200);
        }
    }

}
