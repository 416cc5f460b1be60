/*
 * Drives SettingsActivity under Robolectric and reads back what each control writes to the app's
 * shared preference file. The citizen test confirms that the worker-only reminder spinner is
 * absent. It then unticks the three notification boxes and picks the second language, which stores
 * "hi", switches the resource locale, sets RESULT_OK and finishes the screen. The worker test
 * stores the worker flag before the activity is built, so the worker layout appears. The main
 * looper is idled after building and after each spinner choice, because spinner selection
 * callbacks are delivered as posted work.
 */
package com.elletia.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.elletia.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/**
 * Settings as Home's menu opens it (DispatchActivityTest follows the menu and the RESULT_OK that
 * makes Home again): the citizen's and the worker's layout, and the preferences each control
 * writes under the keys the push receiver and the reminders read.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Captured when JUnit creates the test instance, before any language switch, so restoreLocale
     * has the starting default to put back.
     */
    private final Locale locale = Locale.getDefault();
    /**
     * The preferences each control writes are read straight from this file name in private mode,
     * so a key written under a different file would read as its default here.
     */
    private final SharedPreferences pref = RuntimeEnvironment.getApplication()
            .getSharedPreferences("com.elletia.sharedPref", Context.MODE_PRIVATE);

    @After
    public void restoreLocale() {
        // A language switch can change the process-wide default locale; resetting it after every
        // test keeps string lookups in later tests in the starting language.
        Locale.setDefault(locale);
    }

    @Test
    public void citizenTurnsNotificationsOffAndSwitchesLanguage() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Only the worker layout has the reminder spinner, so a null lookup shows the citizen
        // layout was inflated.
        assertNull(settings.findViewById(R.id.settings_spinner_reminder_issue_mark_resolve_pending));
        int[] boxes = {R.id.settings_checkbox_notify_new_issue_nearby, R.id.settings_checkbox_notify_new_activity_nearby,
                R.id.settings_checkbox_notify_nearby_issue_resolved};
        String[] keys = {"settings_public_notify_new_issue_nearby", "settings_notify_new_activity_nearby",
                "settings_public_notify_nearby_issue_resolved"};
        // The box ids and preference keys are paired by index, so both arrays must keep the same
        // order and length.
        for (int i = 0; i < boxes.length; i++) {
            CheckBox box = (CheckBox) settings.findViewById(boxes[i]);
            // All three boxes start ticked, and one click must store false; reading with a default
            // of true means a key that was never written also fails the check.
            assertTrue(box.isChecked());
            box.performClick();
            assertFalse(keys[i], pref.getBoolean(keys[i], true));
        }
        // Opening the screen selects the stored language, which changes nothing.
        shadowOf(Looper.getMainLooper()).idle();
        // Idling delivers the initial spinner selection of the stored language; the screen still
        // being open shows that this selection alone does not take the language-change path that
        // finishes it.
        assertFalse(settings.isFinishing());

        ((Spinner) settings.findViewById(R.id.settings_spinner_language)).setSelection(1);
        // The idle delivers the new selection; position 1 is the entry the checks below expect to
        // store "hi".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hi", pref.getString("settings_language_pref", null));
        assertEquals("hi", settings.getResources().getConfiguration().locale.getLanguage());
        // RESULT_OK is what the caller receives once the language changes and the screen finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void workerSetsTheReminderIntervalAndSupportNotifications() {
        // commit() writes synchronously, so the worker flag is already stored when onCreate reads
        // it to choose the layout.
        pref.edit().putBoolean("backup_isworker", true).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner reminder = (Spinner) settings.findViewById(R.id.settings_spinner_reminder_issue_mark_resolve_pending);
        // With no stored interval, the spinner shows the weekly entry.
        assertEquals("Every week", reminder.getSelectedItem());
        reminder.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Position 1 stores three days in milliseconds: 3 × 86,400,000 = 259,200,000.
        assertEquals(3 * DateUtils.DAY_IN_MILLIS, pref.getLong("settings_worker_reminder_issue_mr_pending", 0));

        settings.findViewById(R.id.settings_checkbox_notify_new_public_support).performClick();
        assertFalse(pref.getBoolean("settings_worker_notify_new_public_support", true));

        // Not connected to Facebook: the block shows, and both auto-publish boxes are off.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_layout_facebook).getVisibility());
        assertFalse(((CheckBox) settings.findViewById(R.id.settings_checkbox_connect_fb)).isChecked());
        // The publish box stays disabled while the connect box is unticked.
        assertFalse(settings.findViewById(R.id.settings_checkbox_publish_activity_on_fb).isEnabled());
        assertFalse(settings.isFinishing());
    }
}
