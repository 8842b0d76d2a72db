/*
 * Collects a contact form of five issue checkboxes, a suggestion and an email, and sends it
 * through ApiMethods.setUserContact when the send button is pressed. A non-cancelable progress
 * dialog covers the request and is dismissed in the response listener. On failure an error toast
 * appears and the form stays; on success a thank-you toast appears and the host activity is asked
 * to go back. The host must implement ChangeFragmentListener, or the cast in initVariables throws.
 */
package dev.shark.dvpn.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import dev.shark.dvpn.R;
import dev.shark.dvpn.api.ApiMethods;
import dev.shark.dvpn.interfaces.ChangeFragmentListener;
import dev.shark.dvpn.network.HTTPRequestListener;
import dev.shark.dvpn.network.HttpResponseWrapper;
import dev.shark.dvpn.network.NetworkUtils;

public class ContactUsFragment extends Fragment {

    public static final String FRAGMENT_NAME = "ContactUsFragment";

    private ChangeFragmentListener changeFragmentListener;
    private View ContactUsFragmentView;
    /**
     * Not cancelable, so the user cannot close it while a request is pending; only the response
     * listener dismisses it.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ContactUsFragmentView = inflater.inflate(R.layout.fragment_contact_us, container, false);
        initVariables();
        return ContactUsFragmentView;
    }

    private void initVariables() {
        changeFragmentListener = (ChangeFragmentListener) requireActivity();
        // Created once per view and reused for every send.
        progressDialog = new ProgressDialog(requireContext());
        progressDialog.setMessage("Sending Information...");
        progressDialog.setCancelable(false);
        ContactUsFragmentView.findViewById(R.id.arrow_back).setOnClickListener(view -> changeFragmentListener.backFragment());

        // Locals captured by the send click lambda; they are assigned once and are effectively
        // final.
        CheckBox fcu_ch_ads, fcu_ch_speed, fcu_ch_connection, fcu_ch_crash, fcu_ch_servers;
        EditText fcu_et_suggestion, fcu_et_email;

        fcu_ch_ads = ContactUsFragmentView.findViewById(R.id.fcu_ch_ads);
        fcu_ch_speed = ContactUsFragmentView.findViewById(R.id.fcu_ch_speed);
        fcu_ch_connection = ContactUsFragmentView.findViewById(R.id.fcu_ch_connection);
        fcu_ch_crash = ContactUsFragmentView.findViewById(R.id.fcu_ch_crash);
        fcu_ch_servers = ContactUsFragmentView.findViewById(R.id.fcu_ch_servers);
        fcu_et_suggestion = ContactUsFragmentView.findViewById(R.id.fcu_et_suggestion);
        fcu_et_email = ContactUsFragmentView.findViewById(R.id.fcu_et_email);

        // The fields are read at click time and passed without validation, so an empty suggestion
        // or email is sent as an empty string.
        ContactUsFragmentView.findViewById(R.id.fcu_btn_send).setOnClickListener(view -> {
            progressDialog.show();
            // The arguments are positional. Their order (speed, connection, ads, servers, crash)
            // must match setUserContact, not the order in which the checkboxes are declared above.
            ApiMethods.setUserContact(
                    requireActivity(),
                    fcu_ch_speed.isChecked(),
                    fcu_ch_connection.isChecked(),
                    fcu_ch_ads.isChecked(),
                    fcu_ch_servers.isChecked(),
                    fcu_ch_crash.isChecked(),
                    fcu_et_suggestion.getText().toString(),
                    fcu_et_email.getText().toString(),
                    new HTTPRequestListener() {
                        @Override
                        public void OnRequestDone(HttpResponseWrapper result) {
                            // Every completed request dismisses the progress dialog. A failed one
                            // keeps the form for a retry; a sent one thanks the user and goes back.
                            progressDialog.dismiss();
                            if (!result.isAPIResponseSuccess()) {
                                // The raw HTTP response is passed along with the message so that
                                // NetworkUtils can build the error toast.
                                NetworkUtils.showToastError(requireActivity(), "Can`t send at this moment, please retry.", result.getHTTPResponse());
                                return;
                            }
                            Toast.makeText(requireContext(),
                                    "Information has been sent. Your submitted content will be used to improve the performance of the application. Thankful",
                                    Toast.LENGTH_LONG).show();
                            // Runs only after a successful send, once the toast has been queued.
                            changeFragmentListener.backFragment();
                        }
                    });
        });

    }
}
