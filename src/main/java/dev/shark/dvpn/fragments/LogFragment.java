/*
 * Shows a text log kept in one preference string under the key LOGS, and lets the user copy it to
 * the clipboard or clear it. Any code can append through the static setLog without a fragment
 * instance. The view reads the stored text only once, when it is created, so lines added while it
 * is open appear only after it is rebuilt.
 */
package dev.shark.dvpn.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import dev.shark.dvpn.R;
import dev.shark.dvpn.utils.PreferencesUtils;

public class LogFragment extends Fragment {
    public static final String FRAGMENT_NAME = "LogFragment";
    private View LogFragmentView;

    private EditText logEditText;
    private Button btnCopyLogs, btnClearLogs;


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogFragmentView = inflater.inflate(R.layout.fragment_log, container, false);
        initVariables();
        return LogFragmentView;
    }

    private void initVariables() {
        logEditText = LogFragmentView.findViewById(R.id.et_logs_data);
        btnCopyLogs = LogFragmentView.findViewById(R.id.btn_copy);
        btnClearLogs = LogFragmentView.findViewById(R.id.btn_clear);
        logEditText.setText(getLogs());
        btnClearLogs.setOnClickListener(view -> {
            // Removing the preference makes getLogs fall back to its empty default.
            PreferencesUtils.removeSinglePref("LOGS");
            logEditText.setText("");
        });
        btnCopyLogs.setOnClickListener(view -> {
            ClipboardManager clipboard = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the stored log rather than the field's contents, so anything typed into the
            // field is not copied.
            ClipData clip = ClipData.newPlainText("label", getLogs());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(requireContext(), "Copied to clipboard!", Toast.LENGTH_SHORT).show();
        });
    }

    public static void setLog(String key, String value) {
        // Reads the whole stored log and writes it back with one more line; e.g. setLog("state",
        // "UP") on an empty log stores "state => UP\n".
        PreferencesUtils.setStringSinglePref("LOGS", PreferencesUtils.getStringSinglePrefs("LOGS", "") + key + " => " + value + "\n");
    }

    public static String getLogs() {
        return PreferencesUtils.getStringSinglePrefs("LOGS", "");
    }

}
