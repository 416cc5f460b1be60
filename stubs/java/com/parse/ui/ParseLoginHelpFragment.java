/*
 * Stand-in for the Parse login UI library's ParseLoginHelpFragment: asks for the account's e-mail
 * and requests a password reset through the Parse SDK. On success the host shows the reset notice
 * (ParseVerifyEmailFragment.ParseOnVerifyEmailListener); a failure shows the server's message.
 */
package com.parse.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

public class ParseLoginHelpFragment extends Fragment {

    /** Told when the user is done with a help notice and goes back to the login form. */
    public interface ParseOnLoginHelpSuccessListener {
        void onLoginHelpSuccess();
    }

    private ParseVerifyEmailFragment.ParseOnVerifyEmailListener onVerifyEmailListener;
    private EditText emailField;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onVerifyEmailListener = (ParseVerifyEmailFragment.ParseOnVerifyEmailListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.com_parse_ui_parse_login_help_fragment, container, false);
        emailField = (EditText) v.findViewById(R.id.login_help_email_input);
        v.findViewById(R.id.login_help_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String email = emailField.getText().toString().trim();
                if (email.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.com_parse_ui_no_email_toast, Toast.LENGTH_SHORT).show();
                    return;
                }
                ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
                    @Override
                    public void done(ParseException e) {
                        // The user may have left this screen while the request was running.
                        if (!isAdded()) {
                            return;
                        }
                        if (e == null) {
                            // The library's fragment shows the sent notice itself and calls
                            // onLoginHelpSuccess on the next button press; here the host shows it.
                            onVerifyEmailListener.showPasswordResetNotice(email);
                        } else {
                            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
        return v;
    }
}
