package com.elletia.util;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.Tracker;
import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.activity.login.DispatchActivity;
import com.elletia.util.service.SyncIntentService;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import org.acra.ACRA;

/**
 * Handles ParseExceptions caused by an invalid session token by logging the
 * current user out and returning to the login screen.
 */
public class ParseSessionErrorHandler {

    /**
     * Logs the user out if the given exception reports an invalid session token.
     */
    public static void handleParseError(ParseException e, AppCompatActivity activity) {
        // Every other error code is ignored here and left to the caller.
        if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
            handleInvalidSessionToken(activity);
        }
    }

    /**
     * Parse logout and the jump to the login screen run even if the Facebook logout or cleanup
     * above throws.
     */
    private static void handleInvalidSessionToken(AppCompatActivity activity) {
        // send event to Google Analytics
        Tracker tracker = ((ElleTia) activity.getApplication()).getDefaultTracker();
        Utils.gaSendEvent(tracker, activity.getString(R.string.ga_event_category_app),
                activity.getString(R.string.ga_event_action_logout),
                activity.getString(R.string.ga_event_label_invalid_session), null, true);

        // log current user out of Facebook and app
        try {
            // fb logout
            if (ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())
                    && AccessToken.getCurrentAccessToken() != null) {
                // Facebook logout is attempted only for a Facebook-linked user who still holds an
                // access token.
                LoginManager.getInstance().logOut();
            }

            // delete shared pref
            activity.getSharedPreferences("com.elletia.sharedPref", Context.MODE_PRIVATE).edit()
                    .clear().commit();

            Intent svcIntent = new Intent(activity, SyncIntentService.class);
            svcIntent.putExtra("task", SyncIntentService.CLEAR_LOCAL_DB);
            activity.startService(svcIntent);
        }
        catch (Exception ex) {
            // Cleanup failures are reported silently so they cannot stop the logout.
            ACRA.getErrorReporter().handleSilentException(ex);
        }

        // parse logout
        ParseUser.logOut();

        // go back to login screen
        Intent i = new Intent(activity, DispatchActivity.class);
        // Clearing the whole task, the caller included, keeps back from returning to the
        // logged-in screens.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(i);
    }
}
