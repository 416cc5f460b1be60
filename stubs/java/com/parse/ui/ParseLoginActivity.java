/*
 * Stand-in for the Parse login UI library's login screen: an e-mail and password form that logs
 * in or signs up through the Parse SDK, and opens ParseLoginHelpFragment for a forgotten
 * password. It hosts the app's ParseVerifyEmailFragment for the verification notice after a
 * sign-up and for the reset notice after a reset request; Done there returns to the form. A
 * successful log-in ends the screen with RESULT_OK.
 */
package com.parse.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

public class ParseLoginActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener,
        ParseLoginHelpFragment.ParseOnLoginHelpSuccessListener, ParseVerifyEmailFragment.ParseOnVerifyEmailListener {

    private View loginForm;
    private EditText emailField;
    private EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_parse_ui_parse_login_activity);
        loginForm = findViewById(R.id.login_form);
        emailField = (EditText) findViewById(R.id.login_email_input);
        passwordField = (EditText) findViewById(R.id.login_password_input);

        findViewById(R.id.parse_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFormFilled()) {
                    ParseUser.logInInBackground(getEmail(), passwordField.getText().toString(), new LogInCallback() {
                        @Override
                        public void done(ParseUser user, ParseException e) {
                            if (e == null) {
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                showError(e);
                            }
                        }
                    });
                }
            }
        });
        findViewById(R.id.parse_signup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Parse login UI library opens a separate sign-up form for this; here the
                // log-in form signs up directly.
                if (isFormFilled()) {
                    final String email = getEmail();
                    ParseUser user = new ParseUser();
                    user.setUsername(email);
                    user.setEmail(email);
                    user.setPassword(passwordField.getText().toString());
                    user.signUpInBackground(new SignUpCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                showVerifyEmailNotice(email);
                            } else {
                                showError(e);
                            }
                        }
                    });
                }
            }
        });
        findViewById(R.id.parse_login_help_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new ParseLoginHelpFragment());
            }
        });

        // The form shows only while no fragment is stacked over it.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        onBackStackChanged();
    }

    @Override
    public void onBackStackChanged() {
        loginForm.setVisibility(getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showVerifyEmailNotice(String email) {
        showFragment(ParseVerifyEmailFragment.newInstance(new Bundle(), email, true));
    }

    @Override
    public void showPasswordResetNotice(String email) {
        showFragment(ParseVerifyEmailFragment.newInstance(new Bundle(), email, false));
    }

    /** Done on a notice: back to the form, past the help fragment too. */
    @Override
    public void onLoginHelpSuccess() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private void showFragment(Fragment fragment) {
        // Results of background requests may come after the state is saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.login_fragment_container, fragment)
                .addToBackStack(null).commitAllowingStateLoss();
    }

    private String getEmail() {
        return emailField.getText().toString().trim();
    }

    private boolean isFormFilled() {
        if (getEmail().isEmpty() || passwordField.getText().length() == 0) {
            Toast.makeText(this, R.string.com_parse_ui_no_email_password_toast, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void showError(ParseException e) {
        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
    }
}
