package com.elletia.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.parse.ParseUser;
import com.parse.ui.ParseLoginActivity;

/**
 * The launcher and the entry for deep links. Without a signed-in user the login screen comes
 * first; with one, SetupProfileActivity takes over with the launching Intent's data, and this
 * activity closes.
 */
public class DispatchActivity extends AppCompatActivity {

    /**
     * The request code that onActivityResult checks to recognise the login screen's result.
     */
    private static final int LOGIN_REQUEST = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the login screen opened before is still up, and its result comes here.
        if (savedInstanceState != null) return;
        if (ParseUser.getCurrentUser() == null) {
            startActivityForResult(new Intent(this, ParseLoginActivity.class), LOGIN_REQUEST);
        } else {
            dispatch();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK means logged in; backing out of the login screen closes the app.
        if (requestCode == LOGIN_REQUEST && resultCode == RESULT_OK) dispatch();
        else finish();
    }

    private void dispatch() {
        // Only the data Uri is passed on; any extras on the launching Intent stay behind.
        Intent setupIntent = new Intent(this, SetupProfileActivity.class);
        // SetupProfileActivity forwards a deep link to Home.
        setupIntent.setData(getIntent().getData());
        startActivity(setupIntent);
        // Finishing keeps this activity off the back stack, so Back from the next screen does not
        // return to an empty dispatcher.
        finish();
    }
}
