/*
 * Shows a confirmation screen after signup email verification or a password reset request, with
 * the user's email and matching title, header and footer texts. newInstance packs config options,
 * the username and a verification flag into the fragment arguments. onAttach takes the host as the
 * login-help callback, onCreateView binds the views and wires the done button to it, and
 * onActivityCreated then fills the texts from the arguments, relying on the views bound in
 * onCreateView.
 */
package com.parse.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class ParseVerifyEmailFragment extends Fragment implements View.OnClickListener{

    /**
     * Argument key for the mode: true selects the verification texts, false the password-reset
     * texts.
     */
    public static String ARG_IS_ABOUT_VERIFICATION = "isAboutVerification";

    private TextView topicLabel;
    private TextView messageHeader;
    private TextView messageEmail;
    private TextView messageFooter;
    private Button   doneBtn;

    /**
     * Set in onAttach, which throws if the host lacks this interface, so both click handlers can
     * call it without a null check.
     */
    private ParseLoginHelpFragment.ParseOnLoginHelpSuccessListener onLoginHelpSuccessListener;

    public interface ParseOnVerifyEmailListener {
        void showVerifyEmailNotice(String email);
        void showPasswordResetNotice(String email);
    }

    public static ParseVerifyEmailFragment newInstance(Bundle configOptions, String username, boolean isAboutVerification) {
        ParseVerifyEmailFragment verifyFragment = new ParseVerifyEmailFragment();
        // Copies configOptions into a new Bundle so adding the two extra entries leaves the
        // caller's bundle unchanged.
        Bundle args = new Bundle(configOptions);
        // This key literal is read back in onActivityCreated, so both strings must stay identical.
        args.putString("com.parse.ui.ParseSignupFragment.USERNAME", username);
        args.putBoolean(ARG_IS_ABOUT_VERIFICATION, isAboutVerification);
        verifyFragment.setArguments(args);
        return verifyFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ParseLoginHelpFragment.ParseOnLoginHelpSuccessListener) {
            onLoginHelpSuccessListener = (ParseLoginHelpFragment.ParseOnLoginHelpSuccessListener) context;
        } else {
            throw new IllegalArgumentException("Activity must implemement ParseOnLoginSuccessListener");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.com_parse_ui_parse_verify_fragment, container, false);

        topicLabel = (TextView) v.findViewById(R.id.verifyLabel);
        messageHeader = (TextView) v.findViewById(R.id.message_header);
        messageEmail = (TextView) v.findViewById(R.id.message_email);
        messageFooter = (TextView) v.findViewById(R.id.message_footer);
        doneBtn = (Button) v.findViewById(R.id.verify_email_btn_back);

        // Ends the help flow through the host callback, the same effect as this fragment's own
        // onClick.
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginHelpSuccessListener.onLoginHelpSuccess();
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        messageEmail.setText(getArguments().getString("com.parse.ui.ParseSignupFragment.USERNAME"));

        // A missing flag reads as false and falls through to the reset texts.
        if (getArguments().getBoolean(ARG_IS_ABOUT_VERIFICATION)) {
            topicLabel.setText(getString(R.string.verifyEmailTitle));
            messageHeader.setText(getString(R.string.verifyMessageHeader));
            messageFooter.setText(getString(R.string.verifyMessageFooter));
        } else {
            topicLabel.setText(getString(R.string.resetPasswordTitle));
            messageHeader.setText(getString(R.string.success_reset_message_header));
            messageFooter.setText(getString(R.string.success_reset_message_footer));
        }
    }

    @Override
    public void onClick(View v) {
        onLoginHelpSuccessListener.onLoginHelpSuccess();
    }
}
