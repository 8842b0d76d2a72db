/*
 * Shows the connection-details screen: status text and colour, IP and location, live duration and
 * speeds, a native ad, and a boost button backed by a rewarded ad. The connection state is read
 * once, from the static HomeFragment.VPN_CONNECTION_STATE, when the view is created. When
 * connected, IP and location come from ServersUtils.SELECTED_SERVER. Otherwise they come from the
 * AppConfigs user fields, which are fetched through NetworkUtils when the country is not yet
 * known. Live numbers arrive through a receiver registered on the activity in initVariables and
 * removed in onDestroyView, so those two calls must stay paired.
 */
package dev.shark.dvpn.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.rewarded.RewardedAd;

import dev.shark.dvpn.R;
import dev.shark.dvpn.ads.admob.AdmobNativeAds;
import dev.shark.dvpn.ads.admob.AdmobRewardedAds;
import dev.shark.dvpn.dialogs.ProcessDialog;
import dev.shark.dvpn.interfaces.ChangeFragmentListener;
import dev.shark.dvpn.network.NetworkUtils;
import dev.shark.dvpn.utils.AppConfigs;
import dev.shark.dvpn.utils.ServersUtils;

public class ConnectionFragment extends Fragment {

    public static final String FRAGMENT_NAME = "ConnectionFragment";

    private ChangeFragmentListener changeFragmentListener;
    private View ConnectionFragmentView;

    /**
     * Kept in a field because its own load callback calls populateUnifiedNativeAdView on this
     * instance.
     */
    private AdmobNativeAds connectionNativeAds;

    private TextView tvDownload, tvUpload, tvConnectionDuration, tvIP, tvLocation, tvConnectionState;
    private Button btnBoost;

    /**
     * Created once per view; the boost click shows it, and the rewarded ad's load callback
     * dismisses it.
     */
    private ProcessDialog processDialog;

    private BroadcastReceiver connectionInfoReceiver;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ConnectionFragmentView = inflater.inflate(R.layout.fragment_connection, container, false);
        initVariables();
        return ConnectionFragmentView;
    }

    private void initVariables() {
        // The host activity must implement ChangeFragmentListener, or this cast throws when the
        // view is created.
        changeFragmentListener = (ChangeFragmentListener) requireActivity();

        ConnectionFragmentView.findViewById(R.id.arrow_back).setOnClickListener(view -> changeFragmentListener.backFragment());

        tvDownload = ConnectionFragmentView.findViewById(R.id.fc_tv_download);
        tvUpload = ConnectionFragmentView.findViewById(R.id.fc_tv_upload);
        tvConnectionDuration = ConnectionFragmentView.findViewById(R.id.fc_tv_connection_timer);
        tvIP = ConnectionFragmentView.findViewById(R.id.fc_tv_ip);
        tvLocation = ConnectionFragmentView.findViewById(R.id.fc_tv_location);
        tvConnectionState = ConnectionFragmentView.findViewById(R.id.fc_tv_connection_status);
        btnBoost = ConnectionFragmentView.findViewById(R.id.fc_btn_boost);

        // The native ad is loaded only in the connected state. In other states the ad holder
        // is left untouched.
        if (HomeFragment.VPN_CONNECTION_STATE == HomeFragment.VPN_CONNECTED) {
            connectionNativeAds = new AdmobNativeAds(requireActivity(), requireContext(), "connection_native_ads", false, (well_loaded, nativeAd) -> {
                if (well_loaded) {
                    connectionNativeAds.populateUnifiedNativeAdView(nativeAd, ConnectionFragmentView.findViewById(R.id.fc_native_ads_holder));
                }
            });
        }


        processDialog = new ProcessDialog(requireActivity());

        // Each click starts a new rewarded-ad load under the process dialog.
        btnBoost.setOnClickListener(view -> {
            processDialog.show();
            new AdmobRewardedAds(requireContext(), requireActivity(), "boost_speed_ads", false, new AdmobRewardedAds.RewardedAdListener() {
                @Override
                public void onRewardedAdLoaded(boolean well_loaded, RewardedAd rewardedAd) {
                    if (!well_loaded) {
                        Toast.makeText(requireContext(), "Can`t boost up!", Toast.LENGTH_LONG).show();
                    }
                    // Dismissed whether or not the ad loaded, so a failed load does not leave the
                    // dialog on screen.
                    processDialog.dismiss();
                }

                @Override
                public void onRewardEarned() {

                }

                @Override
                public void onRewardedAdShowDone(boolean showed_full) {
                    if (!showed_full) {
                        Toast.makeText(requireContext(), "you should see full of reward ads.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(requireContext(), "Speed is on top!", Toast.LENGTH_LONG).show();
                    }
                }
            });
        });

        // Duration and speed text arrive as "CONNECTION_INFO" broadcasts. If a broadcast has no
        // extras, the exception is swallowed and the previous values stay on screen. It is
        // unregistered in onDestroyView.
        requireActivity().registerReceiver(connectionInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    tvConnectionDuration.setText(intent.getExtras().getString("DURATION"));
                    tvUpload.setText(intent.getExtras().getString("UPLOAD_SPEED"));
                    tvDownload.setText(intent.getExtras().getString("DOWNLOAD_SPEED"));

                } catch (Exception ignore) {

                }
            }
        }, new IntentFilter("CONNECTION_INFO"));


        // Evaluated only at view creation, so a state change while this screen is open does not
        // update these texts.
        if (HomeFragment.VPN_CONNECTION_STATE == HomeFragment.VPN_CONNECTED) {
            try {
                tvIP.setText(ServersUtils.SELECTED_SERVER.getString("vpn_server_ip"));
                tvLocation.setText(ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title"));
            } catch (Exception ignore) {
                tvIP.setText("CAN`T DETECT YOUR IP");
            }
            tvConnectionState.setText("YOU ARE CONNECTED!");
            tvConnectionState.setTextColor(getResources().getColor(R.color.light_green_blue));
        } else {
            tvConnectionState.setText("CONNECTION NOT SECURE.");
            tvConnectionState.setTextColor(getResources().getColor(R.color.crimson));

            // A country shorter than two characters counts as not yet known and triggers a lookup;
            // a two-letter code such as "DE" skips it and uses the stored values.
            if (AppConfigs.USER_COUNTRY.length() < 2) {
                // The callback writes straight to the text views; if it fails, a placeholder IP is
                // shown.
                NetworkUtils.setUserCountry(requireActivity(), well_loaded -> {
                    try {
                        if (well_loaded) {
                            tvIP.setText(AppConfigs.USER_IP);
                            tvLocation.setText(AppConfigs.USER_COUNTRY);
                        } else {
                            tvIP.setText("CAN`T DETECT YOUR IP");
                            tvLocation.setText("UNKNOWN");
                        }
                    } catch (Exception ignore) {
                        tvIP.setText("CAN`T DETECT YOUR IP");
                    }
                });
            } else {
                tvIP.setText(AppConfigs.USER_IP);
                tvLocation.setText(AppConfigs.USER_COUNTRY);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Paired with the registration in initVariables; without it the activity would keep
        // delivering broadcasts to the text views of a destroyed view.
        requireActivity().unregisterReceiver(connectionInfoReceiver);
        super.onDestroyView();
    }
}
