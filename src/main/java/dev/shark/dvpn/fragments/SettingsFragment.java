package dev.shark.dvpn.fragments;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import dev.shark.dvpn.R;
import dev.shark.dvpn.interfaces.ChangeFragmentListener;
import dev.shark.dvpn.utils.AppConfigs;
import dev.shark.dvpn.utils.DeviceUtils;
import dev.shark.dvpn.utils.PreferencesUtils;

public class SettingsFragment extends Fragment {
    public static final String FRAGMENT_NAME = "SettingsFragment";
    private View SettingsFragmentView;


    private SwitchCompat killSwitch;
    private ChangeFragmentListener changeFragmentListener;
    private EditText firstCustomDns, secondCustomDns;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SettingsFragmentView = inflater.inflate(R.layout.fragment_settings, container, false);
        initVariables();
        return SettingsFragmentView;
    }

    private void initVariables() {
        changeFragmentListener = (ChangeFragmentListener) requireActivity();
        killSwitch = SettingsFragmentView.findViewById(R.id.fs_kill_switch);
        firstCustomDns = SettingsFragmentView.findViewById(R.id.fs_et_fist_custom_dns);
        secondCustomDns = SettingsFragmentView.findViewById(R.id.fs_et_seconds_custom_dns);

        // Runs before each edit: it builds the text the field would hold afterwards and returns ""
        // to reject the insertion or null to accept it as typed.
        InputFilter filter = (source, start, end, dest, dstart, dend) -> {
            // Deletions have end equal to start and are always accepted, so the field can be
            // emptied.
            if (end > start) {
                String destTxt = dest.toString();
                String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
                // Allows one to four dot-separated groups of one to three digits with an optional
                // trailing dot, so "192.168." passes mid-typing, while "1.2.3.4.5", ".1" and
                // "1..2" fail.
                if (!resultingTxt.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
                    return "";
                } else {
                    // split drops the trailing empty piece, so "10.0." gives ["10", "0"]; each
                    // piece has at most three digits, so parseInt cannot overflow, and a group
                    // such as "256" is rejected.
                    String[] splits = resultingTxt.split("\\.");
                    for (String split : splits) {
                        if (Integer.parseInt(split) > 255) {
                            return "";
                        }
                    }
                }
            }
            return null;
        };
        firstCustomDns.setFilters(new InputFilter[]{filter});
        secondCustomDns.setFilters(new InputFilter[]{filter});

        try {
            // A stored value wins, otherwise the APP_DATA default is used; any exception, such as
            // a missing key, switches both fields to the fixed fallbacks.
            firstCustomDns.setText(PreferencesUtils.getStringSinglePrefs("FirstCustomDNS", AppConfigs.APP_DATA.getJSONObject("server_setting_details").getString("default_first_dns")));
            secondCustomDns.setText(PreferencesUtils.getStringSinglePrefs("SecondCustomDNS", AppConfigs.APP_DATA.getJSONObject("server_setting_details").getString("default_second_dns")));
        } catch (Exception e) {
            firstCustomDns.setText(PreferencesUtils.getStringSinglePrefs("FirstCustomDNS", "8.8.8.8"));
            secondCustomDns.setText(PreferencesUtils.getStringSinglePrefs("SecondCustomDNS", "1.1.1.1"));
        }
        // The flag is stored as the text "true" or "false"; any other stored value reads as off.
        killSwitch.setChecked(PreferencesUtils.getStringSinglePrefs("KillSwitch", "false").equals("true"));
        killSwitch.setOnClickListener(view -> {
            if (killSwitch.isChecked()) {
                PreferencesUtils.setStringSinglePref("KillSwitch", "true");
            } else {
                PreferencesUtils.setStringSinglePref("KillSwitch", "false");
            }
        });


        SettingsFragmentView.findViewById(R.id.reset_dns).setOnClickListener(view -> {
            try {
                firstCustomDns.setText(AppConfigs.APP_DATA.getJSONObject("server_setting_details").getString("default_first_dns"));
                secondCustomDns.setText(AppConfigs.APP_DATA.getJSONObject("server_setting_details").getString("default_second_dns"));
                // Removing the stored values, rather than writing the defaults, makes later reads
                // follow whatever APP_DATA then holds.
                PreferencesUtils.removeSinglePref("FirstCustomDNS");
                PreferencesUtils.removeSinglePref("SecondCustomDNS");
            } catch (Exception e) {
                firstCustomDns.setText("8.8.8.8");
                secondCustomDns.setText("1.1.1.1");
                PreferencesUtils.removeSinglePref("FirstCustomDNS");
                PreferencesUtils.removeSinglePref("SecondCustomDNS");
            }
        });


        SettingsFragmentView.findViewById(R.id.fs_save_dns_btn).setOnClickListener(v -> {
            // A field that fails the check is not saved, and its earlier stored value stays.
            if (DeviceUtils.isValidIP(firstCustomDns.getText().toString()))
                PreferencesUtils.setStringSinglePref("FirstCustomDNS", firstCustomDns.getText().toString());
            if (DeviceUtils.isValidIP(secondCustomDns.getText().toString()))
                PreferencesUtils.setStringSinglePref("SecondCustomDNS", secondCustomDns.getText().toString());
            Toast.makeText(requireContext(), "New DNS settings have been saved.", Toast.LENGTH_SHORT).show();

        });

        SettingsFragmentView.findViewById(R.id.arrow_back).setOnClickListener(view -> changeFragmentListener.backFragment());
    }
}
