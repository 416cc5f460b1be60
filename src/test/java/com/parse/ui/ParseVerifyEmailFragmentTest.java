/*
 * Checks the notice screen that ParseLoginActivity shows after a verify-email or a password-reset
 * request. The login form must be hidden, and the title, header, e-mail and footer texts must
 * match the string resources. Done must bring the form back with the notice and help views
 * removed. The helpers idle the main looper before each check because fragment transactions run
 * there.
 */
package com.parse.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParseVerifyEmailFragmentTest {

    /** The login host shows each notice for the e-mail given, and Done brings the form back. */
    @Test
    public void showsVerifyAndResetNoticesAndDoneReturnsToForm() {
        ParseLoginActivity activity = Robolectric.buildActivity(ParseLoginActivity.class).setup().get();

        activity.showVerifyEmailNotice("ann@example.com");
        assertNotice(activity, R.string.verifyEmailTitle, R.string.verifyMessageHeader, R.string.verifyMessageFooter);
        // Done must restore the form first, because the reset flow starts from it.
        clickDone(activity);

        // A reset notice over the help fragment: Done goes back past both to the form.
        activity.findViewById(R.id.parse_login_help_button).performClick();
        // Idling commits the help fragment, so the reset notice is placed above it.
        shadowOf(Looper.getMainLooper()).idle();
        activity.showPasswordResetNotice("ann@example.com");
        assertNotice(activity, R.string.resetPasswordTitle, R.string.success_reset_message_header,
                R.string.success_reset_message_footer);
        // Here Done must clear both the notice and the help fragment, which clickDone checks
        // through the help e-mail field.
        clickDone(activity);
    }

    private static void assertNotice(ParseLoginActivity activity, int title, int header, int footer) {
        shadowOf(Looper.getMainLooper()).idle();
        // The notice replaces the form, so the form must be GONE rather than merely covered.
        assertEquals(View.GONE, activity.findViewById(R.id.login_form).getVisibility());
        assertEquals(activity.getString(title), text(activity, R.id.verifyLabel));
        assertEquals(activity.getString(header), text(activity, R.id.message_header));
        assertEquals("ann@example.com", text(activity, R.id.message_email));
        assertEquals(activity.getString(footer), text(activity, R.id.message_footer));
    }

    private static void clickDone(ParseLoginActivity activity) {
        activity.findViewById(R.id.verify_email_btn_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
        // Null lookups show that the notice and help views are detached, not just hidden.
        assertNull(activity.findViewById(R.id.verifyLabel));
        assertNull(activity.findViewById(R.id.login_help_email_input));
    }

    private static String text(ParseLoginActivity activity, int id) {
        // The cast fails if the id names a view that is not a TextView, and a missing view gives a
        // NullPointerException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
