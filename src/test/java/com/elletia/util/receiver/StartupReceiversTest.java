/*
 * Sends two system broadcasts through the app under Robolectric and checks what they leave behind.
 * A boot broadcast must leave exactly two repeating elapsed-realtime alarms that start
 * SyncIntentService with the batch-sync and daily-reminder tasks. An issue saved offline in
 * NewIssueActivity must start no service but must enable CustomReceiver. A connectivity broadcast
 * once the network is back must disable that receiver and start the push-dirty task. Running that
 * task stores the issue with an objectId, a cleared dirty flag and a serial number. Each broadcast
 * is followed by idling the main looper, where Robolectric delivers it.
 */
package com.elletia.util.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import com.elletia.R;
import com.elletia.TestSupport;
import com.elletia.activity.issue.NewIssueActivity;
import com.elletia.model.IssueFeed;
import com.elletia.util.service.SyncIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

/**
 * The receivers the system starts: the boot alarms, and the connectivity receiver that sends
 * work saved offline once the connection returns.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupReceiversTest {
    /**
     * Robolectric creates a fresh application for each test, and it supplies the system services
     * and shadows used below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootSchedulesTheBatchSyncAndReminderAlarms() {
        // setPackage makes the broadcast explicit to this app, so its own boot receiver gets it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // The broadcast is queued on the main looper, and idling runs the receiver before the
        // alarms are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms();
        assertEquals(2, alarms.size());
        int tasks = 0;
        for (ScheduledAlarm alarm : alarms) {
            assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
            // The saved Intent of the alarm's PendingIntent shows which service and which task the
            // alarm starts.
            Intent service = shadowOf(alarm.operation).getSavedIntent();
            // The batch sync runs every twelve hours, the reminders once a day.
            assertEquals(service.getIntExtra("task", 0) == SyncIntentService.DAILY_REMINDER_TASKS
                    ? AlarmManager.INTERVAL_DAY : AlarmManager.INTERVAL_HALF_DAY, alarm.getIntervalMs());
            assertEquals(SyncIntentService.class.getName(), service.getComponent().getClassName());
            // Adding up the task extras checks, with one number, which task codes the two alarms
            // carry.
            tasks += service.getIntExtra("task", 0);
        }
        assertEquals(SyncIntentService.BATCH_SYNC_ISSUE_BUZZ_FEED + SyncIntentService.DAILY_REMINDER_TASKS, tasks);
    }

    @Test
    public void issueSavedOfflineGoesOutWhenTheConnectionReturns() throws Exception {
        TestSupport.signUpFreshUser();
        TestSupport.placeDevice(18.52, 73.85);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The live network info is kept so it can be restored later, and a null active network
        // makes the app see no connection.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ComponentName receiver = new ComponentName(app, CustomReceiver.class);
        PackageManager packages = app.getPackageManager();

        NewIssueActivity newIssue = Robolectric.buildActivity(NewIssueActivity.class,
                new Intent(app, NewIssueActivity.class).putExtra("com.elletia.pagemode", "com.elletia.pagemode.create"))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) newIssue.findViewById(R.id.issTitle)).setText("Garbage not collected");
        // Save sits in the action bar's custom view rather than in the activity layout, hence the
        // lookup through getSupportActionBar.
        newIssue.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_btn_save).performClick();
        // Offline, the save still closes the form but starts no service, and CustomReceiver is
        // switched on so that a later connectivity change can send the draft.
        assertTrue(newIssue.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(receiver));

        // The connection returns: task 7 sends the draft, and the receiver is off again.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The network is restored before the broadcast, so the state is online by the time the
        // receiver runs.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(receiver));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyncIntentService.SYNC_ISSUE_BUZZ_PUSH_DIRTY, started.getIntExtra("task", 0));
        // Robolectric records started services without running them, so the test builds
        // SyncIntentService from the captured intent and runs its work synchronously.
        Robolectric.buildIntentService(SyncIntentService.class, started).create().handleIntent();
        // Looking the row up by title finds the issue saved from the form.
        Cursor row = app.getContentResolver().query(IssueFeed.CONTENT_URI, new String[]{"objectId", "dirtyFlag", "serialNumber"},
                "title = ?", new String[]{"Garbage not collected"}, null);
        assertTrue(row.moveToFirst());
        assertNotNull(row.getString(0));
        // A server objectId, a dirty flag of 0 and a positive serial number together show that the
        // push reached the server and was written back.
        assertEquals(0, row.getInt(1));
        assertTrue(row.getLong(2) > 0);
    }
}
