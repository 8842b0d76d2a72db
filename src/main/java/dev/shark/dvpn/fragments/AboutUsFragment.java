/*
 * Shows the about screen and wires three rows to open links read, at click time, from the remote
 * config in AppConfigs.APP_DATA under telegram_channel, telegram_support and website_url. A back
 * arrow asks the host activity to go back. Each link opens through an ACTION_VIEW intent; if the
 * key is missing or no app handles the link, a short toast appears and the exception is logged.
 */
package dev.shark.dvpn.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import dev.shark.dvpn.R;
import dev.shark.dvpn.interfaces.ChangeFragmentListener;
import dev.shark.dvpn.utils.AppConfigs;

public class AboutUsFragment extends Fragment {

    public static final String FRAGMENT_NAME = "AboutUsFragment";

    private ChangeFragmentListener changeFragmentListener;
    private View AboutUsFragmentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is stored before initVariables runs, because that method looks up its children
        // through this field.
        AboutUsFragmentView = inflater.inflate(R.layout.fragment_about_us, container, false);
        initVariables();
        return AboutUsFragmentView;
    }

    private void initVariables() {
        // The host activity must implement ChangeFragmentListener; otherwise this cast throws when
        // the view is created.
        changeFragmentListener = (ChangeFragmentListener) requireActivity();

        AboutUsFragmentView.findViewById(R.id.arrow_back).setOnClickListener(view -> changeFragmentListener.backFragment());

        AboutUsFragmentView.findViewById(R.id.fau_telegram_channel).setOnClickListener(view -> {
            try {

                Intent i = new Intent(Intent.ACTION_VIEW);
                // The config is read on each click, so values loaded after the screen opened are
                // still picked up.
                i.setData(Uri.parse(AppConfigs.APP_DATA.getString("telegram_channel")));
                startActivity(i);
            } catch (Exception e) {
                Toast.makeText(requireContext(), "not ready right now!", Toast.LENGTH_SHORT).show();
                Log.e("Exception", e.toString());
            }
        });
        // Uses the same pattern as the channel row, with the telegram_support key.
        AboutUsFragmentView.findViewById(R.id.fau_telegram_support).setOnClickListener(view -> {
            try {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(AppConfigs.APP_DATA.getString("telegram_support")));
                startActivity(i);
            } catch (Exception e) {
                Toast.makeText(requireContext(), "not ready right now!", Toast.LENGTH_SHORT).show();
                Log.e("Exception", e.toString());
            }
        });
        // Uses the same pattern, with the website_url key.
        AboutUsFragmentView.findViewById(R.id.fau_website).setOnClickListener(view -> {
            try {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(AppConfigs.APP_DATA.getString("website_url")));
                startActivity(i);
            } catch (Exception e) {
                Toast.makeText(requireContext(), "not ready right now!", Toast.LENGTH_SHORT).show();
                Log.e("Exception", e.toString());
            }
        });

    }
}
