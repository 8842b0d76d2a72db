/*
 * Shows a rewarded ad and, once it has been watched, plays a rocket animation that ends on a
 * speedometer. The status TextView's text doubles as state: text containing AGAIN makes a tap on
 * it retry the ad, and text containing TOP makes a tap on the root view go back through the host's
 * ChangeFragmentListener. The ad is requested as soon as the view is created. Pending animation
 * steps run on a main-thread Handler that is cleared when the view is destroyed.
 */
package dev.shark.dvpn.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.rewarded.RewardedAd;

import dev.shark.dvpn.R;
import dev.shark.dvpn.ads.admob.AdmobRewardedAds;
import dev.shark.dvpn.interfaces.ChangeFragmentListener;

public class SpeedUpFragment extends Fragment {
    public static final String FRAGMENT_NAME = "SpeedUpFragment";
    private View SpeedUpFragmentView;

    private LottieAnimationView rocketView;
    private TextView boostSpeedStatus;
    public static boolean IS_SPEED_UP = false;

    private ChangeFragmentListener changeFragmentListener;
    /**
     * Bound to the main looper so the posted steps can touch views; the code here posts only the
     * two steps from moveUpTheRocket to it.
     */
    private final Handler rocketHandler = new Handler(Looper.getMainLooper());

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SpeedUpFragmentView = inflater.inflate(R.layout.fragment_speed_up, container, false);
        initVariables();
        return SpeedUpFragmentView;
    }

    private void initVariables() {
        changeFragmentListener = (ChangeFragmentListener) requireActivity();
        rocketView = SpeedUpFragmentView.findViewById(R.id.fsu_lan_rocket);
        boostSpeedStatus = SpeedUpFragmentView.findViewById(R.id.fsu_tv_status);
        boostSpeedStatus.setOnClickListener(v -> {
            String currentText = boostSpeedStatus.getText().toString();
            // Matches both failure texts set in showRewardAds, "FAILED! CLICK TO TRY AGAIN." and
            // "CLICK TO TRY AGAIN.", so changing their wording breaks retry.
            if (currentText.contains("AGAIN")) {
                showRewardAds();
            }
        });
        SpeedUpFragmentView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Only the final text set by the rocket step contains TOP, so taps on the screen
                // do nothing while the ad loads or the rocket moves.
                if (boostSpeedStatus.getText().toString().contains("TOP")) {
                    changeFragmentListener.backFragment();
                }
            }
        });
        showRewardAds();
    }

    /**
     * Timeline: wait 1000 ms, then slide the rocket up 7000 px over 3000 ms. The speedometer
     * replaces it 1600 ms into the slide, 2600 ms after this call, before the slide ends. Leaving
     * the screen ends what is still to come.
     */
    private void moveUpTheRocket() {
        rocketHandler.postDelayed(new Runnable() {
            public void run() {
                rocketView.animate().translationY(-7000).setDuration(3000);
                // Posted from inside the first step, so its 1600 ms counts from when the slide
                // starts.
                rocketHandler.postDelayed(new Runnable() {
                    public void run() {
                        rocketView.setVisibility(View.GONE);
                        SpeedUpFragmentView.findViewById(R.id.fsu_lan_speedometer).setVisibility(View.VISIBLE);
                        boostSpeedStatus.setText("NOW YOU SPEED ON TOP! \n CLICK TO BACK");
                        boostSpeedStatus.setTextColor(getResources().getColor(R.color.green));
                    }
                }, 1600);
            }
        }, 1000);
    }

    @Override public void onDestroyView() {
        // A null token removes every pending callback, so neither step runs against a destroyed
        // view.
        rocketHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    private void showRewardAds() {
        // Resets the status before each request, so a retry clears the AGAIN text and further taps
        // cannot start another request while this one is pending.
        boostSpeedStatus.setText("Loading Reward Ads...");
        boostSpeedStatus.setTextColor(getResources().getColor(R.color.yellow));
        new AdmobRewardedAds(requireContext(), requireActivity(), "boost_speed_ads", false, new AdmobRewardedAds.RewardedAdListener() {
            @Override public void onRewardedAdLoaded(boolean isLoaded, RewardedAd ad) {
                if (!isLoaded) {
                    boostSpeedStatus.setText("FAILED! CLICK TO TRY AGAIN.");
                    boostSpeedStatus.setTextColor(getResources().getColor(R.color.crimson));
                }
            }

            // Only a completed showing starts the rocket; an unfinished one sets a retry text
            // instead.
            @Override public void onRewardedAdShowDone(boolean isShowedDone) {
                if (!isShowedDone) {
                    Toast.makeText(requireContext(), "you should see full of reward ads.", Toast.LENGTH_SHORT).show();
                    boostSpeedStatus.setText("CLICK TO TRY AGAIN.");
                    boostSpeedStatus.setTextColor(getResources().getColor(R.color.crimson));
                } else {
                    boostSpeedStatus.setText("TRYING TO SPEED UP...");
                    boostSpeedStatus.setTextColor(getResources().getColor(R.color.yellow));
                    moveUpTheRocket();
                }
            }

            @Override public void onRewardEarned() {

            }
        });
    }
}
