/*
 * Hosts the app's fragments and runs startup. If the signature check recorded by GDController
 * failed, it shows a blocking warning and closes. Otherwise it loads app data through
 * ApiJobHandler, may show an interstitial ad, then adds HomeFragment. Alongside this it asks the
 * User Messaging Platform for consent status and shows the consent form when one is required.
 * changeFragment stacks fragments and backFragment unwinds them; through MainFragmentName they
 * decide when back should offer to exit instead of popping.
 */
package dev.shark.dvpn;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import botX.OoOo;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import dev.dev7.appgd.GDController;
import dev.shark.dvpn.ads.admob.AdmobInterstitialAds;
import dev.shark.dvpn.api.ApiJobHandler;
import dev.shark.dvpn.dialogs.ExitDialog;
import dev.shark.dvpn.fragments.HomeFragment;
import dev.shark.dvpn.fragments.LogFragment;
import dev.shark.dvpn.interfaces.ChangeFragmentListener;
import dev.shark.lib.v2ray.V2rayController;
import dev.shark.lib.v2ray.utils.AppConfigs;

import java.util.Objects;

public class MainActivity extends AppCompatActivity implements ChangeFragmentListener {

    /**
     * Tag of the root fragment. When this entry is on top, backFragment shows the exit dialog
     * instead of popping.
     */
    private String MainFragmentName = "";
    private FragmentManager fragmentManager;
    private ConsentInformation consentInformation;
    private ConsentForm consentForm;

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing here closes the activity every time it stops being visible, so returning to
        // the app starts it fresh.
        finish();
        Log.e("CHECK_STATE","onStop");
    }

    @Override
    public void changeFragment(Fragment fragmentToHide, Fragment fragmentToShow, String tag_name, boolean mainFragment) {
        if (fragmentManager != null) {
            if (mainFragment) MainFragmentName = tag_name;
            if (fragmentToHide != null) {
                fragmentManager.beginTransaction().add(R.id.am_fragment_container, fragmentToShow, tag_name).addToBackStack(tag_name).hide(fragmentToHide).commit();
            } else {
                fragmentManager.beginTransaction().add(R.id.am_fragment_container, fragmentToShow, tag_name).addToBackStack(tag_name).commit();
            }
        }
    }

    @Override
    public void backFragment() {
        if (fragmentManager != null) {
            if (fragmentManager.getBackStackEntryCount() > 0) {
                // Example: after HomeFragment (the main one) and then another fragment, the top
                // entry is not "HomeFragment", so back pops it. A second back finds "HomeFragment"
                // on top and opens the exit dialog.
                if (!Objects.equals(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName(), MainFragmentName)) {
                    fragmentManager.popBackStackImmediate();
                } else {
                    new ExitDialog(this);
                }
            } else {
                new ExitDialog(this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        backFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        OoOo.get(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The GDController created in MainApplication.onCreate writes this flag, and that runs
        // before any activity starts.
        if (!GDController.IS_APPLICATION_HEALTHY) {
            new AlertDialog.Builder(this).setTitle("Security Warning").setMessage("This version is not safe please download from play store or trusted sources.").setCancelable(false).setPositiveButton("OK", (dialog, which) -> {
                dialog.dismiss();
                finish();
            }).create().show();
        } else {
            initVariables();
            // Set tag for under age of consent. false means users are not under age
            // of consent.
            ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();

            // The consent update runs only on the healthy path. A failure is ignored and startup
            // continues.
            consentInformation = UserMessagingPlatform.getConsentInformation(this);
            consentInformation.requestConsentInfoUpdate(this, params, new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                @Override
                public void onConsentInfoUpdateSuccess() {
                    // The consent information state was updated.
                    // You are now ready to check if a form is available.
                    if (consentInformation.isConsentFormAvailable()) {
                        loadForm();
                    }
                }
            }, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                @Override
                public void onConsentInfoUpdateFailure(FormError formError) {
                }
            });
        }
    }

    /**
     * When the status is REQUIRED the form is shown, and each dismissal calls loadForm again, so
     * the form keeps reappearing while the status stays REQUIRED. Otherwise the form is only
     * stored.
     */
    public void loadForm() {
        // Loads a consent form.
        UserMessagingPlatform.loadConsentForm(this, new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
            public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                MainActivity.this.consentForm = consentForm;
                if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                    consentForm.show(MainActivity.this, new ConsentForm.OnConsentFormDismissedListener() {
                        @Override
                        public void onConsentFormDismissed(FormError formError) {
                            // Handle dismissal by reloading form.
                            consentInformation.getConsentStatus();
                            loadForm();
                        }
                    });

                }
            }

        }, new UserMessagingPlatform.OnConsentFormLoadFailureListener() {

            public void onConsentFormLoadFailure(FormError formError) {
            }

        });
    }


    private void initVariables() {
        fragmentManager = getSupportFragmentManager();
        ApiJobHandler.setConstructors(this);
        LogFragment.setLog("APP_OPEN", "---------");

        // Saved data is reused when the activity was opened from the disconnect button or a V2Ray
        // connection is already up. Fresh data is fetched only when neither holds. All three paths
        // report back through onApiJobFinished.
        if (getIntent().getAction().equals("FROM_DISCONNECT_BTN")) {
            ApiJobHandler.getAppDataFromSave(this, this, this::onApiJobFinished);
        } else {

            if (V2rayController.getConnectionState() == AppConfigs.V2RAY_STATES.V2RAY_CONNECTED) {

                ApiJobHandler.getAppDataFromSave(this, this, this::onApiJobFinished);

            } else {

                ApiJobHandler.getAppData(this, this, this::onApiJobFinished);

            }


        }

    }

    /**
     * Home is loaded once either way: at once if no ad loaded, or after the shown ad reports it is
     * done.
     */
    private void onApiJobFinished() {
        new AdmobInterstitialAds(this, this, "after_splash_ads", true, new AdmobInterstitialAds.InterstitialAdListener() {
            @Override
            public void onInterstitialAdLoaded(boolean isAdLoaded, InterstitialAd ad) {
                if (isAdLoaded) {
                    ad.show(MainActivity.this);
                } else {
                    loadHomeFragment();
                }
            }

            @Override
            public void onInterstitialAdShowDone() {
                loadHomeFragment();
            }
        });
    }

    /**
     * Passing true as mainFragment makes "HomeFragment" the root tag that backFragment checks. The
     * Handler is bound to the calling thread's looper, here the main thread.
     */
    private void loadHomeFragment() {
        // Waits APPLICATION_LOAD_TIME, and on any exception retries after the same delay until the
        // activity is finishing.
        new Handler().postDelayed(() -> {
            try {
                changeFragment(null, new HomeFragment(), "HomeFragment", true);
            } catch (Exception e) {
                if (!isFinishing()) loadHomeFragment();
            }
        }, dev.shark.dvpn.utils.AppConfigs.APPLICATION_LOAD_TIME);
    }

}
