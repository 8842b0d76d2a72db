/*
 * Lists servers from AppConfigs.FREE_SERVERS_LIST in a RecyclerView, filters them as the user
 * types, and handles choosing one. A pick is saved through PreferencesUtils, stored in
 * ServersUtils.SELECTED_SERVER and reported through a static listener set from outside. The host
 * activity is then asked to go back through ChangeFragmentListener. The adapter is told to stop
 * pinging both from the back arrow and when the fragment detaches.
 */
package dev.shark.dvpn.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dev.shark.dvpn.R;
import dev.shark.dvpn.adapters.ServersRvAdapter;
import dev.shark.dvpn.interfaces.ChangeFragmentListener;
import dev.shark.dvpn.interfaces.ChangeServerListener;
import dev.shark.dvpn.utils.AppConfigs;
import dev.shark.dvpn.utils.PreferencesUtils;
import dev.shark.dvpn.utils.ServersUtils;

import java.util.Locale;

import org.json.JSONArray;

public class ServersFragment extends Fragment {
    public static final String FRAGMENT_NAME = "ServersFragment";
    private View ServersFragmentView;


    /**
     * Static, so the one listener registered by setChangeServerListener serves every instance of
     * this fragment and outlives them; it may be null, which is checked before use.
     */
    private static ChangeServerListener changeServerListener;

    private ChangeFragmentListener changeFragmentListener;
    private ServersRvAdapter serversRvAdapter;
    private EditText etSearch;

    public static void setChangeServerListener(ChangeServerListener listener) {
        changeServerListener = listener;
    }

    @Override public void onDetach() {
        serversRvAdapter.stopPinging();
        super.onDetach();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ServersFragmentView = inflater.inflate(R.layout.fragment_servers, container, false);
        initVariables();
        return ServersFragmentView;
    }

    private void initVariables() {
        // The host activity must implement ChangeFragmentListener, or this cast throws
        // ClassCastException.
        changeFragmentListener = (ChangeFragmentListener) requireActivity();

        ServersFragmentView.findViewById(R.id.servers_iv_back).setOnClickListener(backView -> {
            serversRvAdapter.stopPinging();
            changeFragmentListener.backFragment();
        });

        etSearch = ServersFragmentView.findViewById(R.id.servers_et_search);


        RecyclerView serverRecycleView = ServersFragmentView.findViewById(R.id.server_recycler_view);
        serverRecycleView.setHasFixedSize(true);
        serverRecycleView.setLayoutManager(new LinearLayoutManager(requireContext()));
        serverRecycleView.setAdapter(serversRvAdapter = new ServersRvAdapter(requireContext(), requireActivity(), AppConfigs.FREE_SERVERS_LIST, (position, server) -> {
            // Compared with !=, so only a different object reference counts as a new server;
            // picking the current one skips saving and notifying but still goes back.
            if (server != ServersUtils.SELECTED_SERVER) {
                PreferencesUtils.saveServer(server);
                ServersUtils.SELECTED_SERVER = server;
                if (changeServerListener != null) {
                    changeServerListener.onChangedServer();
                }
            }
            changeFragmentListener.backFragment();
        }));

        initSearchEngine();
    }

    private void initSearchEngine() {
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A query of zero or one character shows the full list again, so clearing the
                // field restores every server.
                if (s.length() < 2) {
                    serversRvAdapter.changeDataSet(AppConfigs.FREE_SERVERS_LIST);
                } else {
                    searchFor(s.toString().toLowerCase(Locale.ROOT));
                }
            }

            @Override public void afterTextChanged(Editable s) {}
        });
    }

    private void searchFor(String searchQuery) {
        JSONArray searchedServerJsonArray = new JSONArray();
        for (int i = 0; i < AppConfigs.FREE_SERVERS_LIST.length(); i++) {
            try {
                // Case-insensitive substring match on the English title; e.g. "ge" matches
                // "Germany". An entry that lacks this key or is not an object throws and is
                // skipped by the empty catch.
                if (AppConfigs.FREE_SERVERS_LIST.getJSONObject(i).getString("vpn_server_en_title").toLowerCase(Locale.ROOT).contains(searchQuery.toLowerCase(Locale.ROOT))) {
                    searchedServerJsonArray.put(AppConfigs.FREE_SERVERS_LIST.getJSONObject(i));
                }
            } catch (Exception e) {
            }
        }
        // The adapter gets a new array on each search; FREE_SERVERS_LIST itself is not changed.
        serversRvAdapter.changeDataSet(searchedServerJsonArray);
    }
}
