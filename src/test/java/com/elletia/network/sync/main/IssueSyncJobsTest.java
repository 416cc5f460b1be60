/*
 * Drives the background issue sync through the entry points the app itself uses. A connectivity
 * broadcast makes the receiver start the push service, and repeating alarms set by the boot
 * receiver hold the intents that are then run through the sync service. The first test submits
 * issues to the backend and pulls them, edits the local store while offline, and reconnects. It
 * then checks the local flags and the server copy, changes the server through master-key REST, and
 * runs the refresh alarm. The second test stores issues as the detail screen does, checks the
 * reminder notifications and their targets, and checks that an immediate second run posts none.
 */
package com.elletia.network.sync.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.elletia.R;
import com.elletia.TestSupport;
import com.elletia.activity.issue.NewIssueActivity;
import com.elletia.activity.issue.ViewIssueDetailActivity;
import com.elletia.activity.util.TipUserToContributeActivity;
import com.elletia.model.IssueFeed;
import com.elletia.util.Utils;
import com.elletia.util.service.SyncIntentService;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseCloud;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Random;

/**
 * The issue sync that runs without a screen: the push when the connection comes back, the 12-hour
 * batch refresh and the reminders, each started as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueSyncJobsTest {

    /**
     * One day in milliseconds, used to back-date createdAt and the last-reminder dates.
     */
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void connectivityPushesNewAndChangedRowsAndTheBatchRefreshDropsRemovedIssues() throws Exception {
        // The cloud functions and the push need a signed-in user.
        TestSupport.signUpFreshUser();
        // A row the push dropped as a duplicate stays, without an objectId.
        ContentValues dropped = new ContentValues();
        // The row has no objectId and status 10. Every count below filters on objectId IS NOT NULL
        // or excludes status 10, so this row never enters them.
        dropped.put("title", "Dropped duplicate");
        dropped.put("status", 10);
        app.getContentResolver().insert(IssueFeed.CONTENT_URI, dropped);
        // A place of this test's own, so that no other issue is near it.
        LatLng place = new LatLng(new Random().nextDouble() * 120 - 60, new Random().nextDouble() * 360 - 180);
        String kept = submit("Cracked pavement", place);
        String removed = submit("Illegal parking", place);
        // After the service runs with task 3 and these extras, exactly the two just-submitted
        // issues must be stored with an objectId.
        TestSupport.runIntentService(new Intent(app, SyncIntentService.class).putExtra("task", 3)
                .putExtra("fetchType", 2).putExtra("fetchLimit", 5).putExtra("fetchNew", true)
                .putExtra("referenceGeoPoint", place));
        assertEquals(2, count("objectId IS NOT NULL"));

        // Offline: a new issue is saved, and a stored one is changed.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored after the offline steps.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the app sees no connection, so the new issue is expected to reach
        // the server only after the connection returns.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ParseInstallation.getCurrentInstallation().put("installation_location", new ParseGeoPoint(place.latitude, place.longitude));
        // The screen opens in create mode through the page-mode extra; its title is filled in and
        // saved through the action-bar button.
        NewIssueActivity report = Robolectric.buildActivity(NewIssueActivity.class,
                new Intent(app, NewIssueActivity.class).putExtra("com.elletia.pagemode", "com.elletia.pagemode.create"))
                .setup().get();
        ((android.widget.EditText) report.findViewById(R.id.issTitle)).setText("Open electric box");
        report.findViewById(R.id.actionbar_btn_save).performClick();
        // dirtyFlag 1 marks the stored row as changed locally; the push is expected to clear it.
        ContentValues changed = new ContentValues();
        changed.put("description", "Now across the whole lane");
        changed.put("dirtyFlag", 1);
        app.getContentResolver().update(IssueFeed.CONTENT_URI, changed, "objectId = ?", new String[]{kept});

        // The connection is back: the receiver pushes both.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver only starts the sync service; its intent is taken from the shadow and run
        // here.
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(SyncIntentService.SYNC_ISSUE_BUZZ_PUSH_DIRTY, push.getIntExtra("task", 0));
        TestSupport.runIntentService(push);
        // After the push no row is dirty. Three rows carry an objectId with status 2: the two
        // pulled issues plus the one saved offline.
        assertEquals(0, count("dirtyFlag = 1"));
        assertEquals(3, count("objectId IS NOT NULL AND status = 2"));
        // The server copy holds the offline description, and its version reads 1.
        JSONObject server = TestSupport.masterRest("GET", "classes/Issue/" + kept, null);
        assertEquals("Now across the whole lane", server.getString("description"));
        assertEquals(1, server.getInt("version"));

        // On the server one issue is closed and another removed; the 12-hour alarm refreshes both.
        TestSupport.masterRest("PUT", "classes/Issue/" + kept, "{\"status\": 7}");
        TestSupport.masterRest("PUT", "classes/Issue/" + removed, "{\"status\": 10}");
        // The refresh runs from the intent saved in the half-day alarm, so the alarm's schedule
        // and extras are checked as well.
        TestSupport.runIntentService(alarm(SyncIntentService.BATCH_SYNC_ISSUE_BUZZ_FEED));
        assertEquals(1, count("objectId = '" + kept + "' AND status = 7"));
        assertEquals(1, count("objectId = '" + removed + "' AND status = 10"));
        // Of the main-feed rows only the closed issue and the one saved offline remain, because
        // the removed issue and the dropped row both carry status 10.
        assertEquals(2, count("issueForProfileFeed = 0 AND status != 10"));
    }

    @Test
    public void theReminderAlarmRemindsPendingWorkResponsesAndInactivity() throws Exception {
        // As the detail screen stores them: an issue the user works on, and one of the user's own
        // with two workers' resolution claims, each last reminded more than a week ago.
        insert("w1", 101, "markWorking", 3, 20, 10);
        insert("o1", 102, "reportedByMe", 1, 10, 9);

        // One reminder run posts three notifications: the working reminder for w1, the
        // owner-response reminder for o1 and the tip to contribute.
        TestSupport.runIntentService(alarm(SyncIntentService.DAILY_REMINDER_TASKS));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        assertEquals(3, notifications.getAllNotifications().size());
        // Each notification is looked up by a string tag and an id; the issue reminders use the
        // serial number, 101 or 102, as the id.
        Notification work = notifications.getNotification(
                app.getString(R.string.com_elletia_issue_mark_resolved_pending_worker_REMINDER), 101);
        // The text is formatted with 3 and 20, the facer count and the days since creation given
        // to insert for w1.
        assertEquals(app.getString(R.string.reminder_mark_resolved_pending_issue_message_multiple, 3, 20),
                work.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(work.contentIntent).getSavedIntent();
        assertEquals(ViewIssueDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("w1", open.getStringExtra("com.elletia.id"));
        Notification owner = notifications.getNotification(
                app.getString(R.string.com_elletia_issue_response_pending_owner_REMINDER), 102);
        // 2 is the claim count that insert writes for a reportedByMe row.
        assertEquals(app.getString(R.string.reminder_issue_owner_response_pending_message_multiple, 2),
                owner.extras.getString(Notification.EXTRA_TEXT));
        open = shadowOf(owner.contentIntent).getSavedIntent();
        assertEquals(ViewIssueDetailActivity.WORKER_TAB, open.getIntExtra("com.elletia.push.intent.extra.switchtab", -1));
        // The contribute tip uses its own string resource id as the notification id too.
        Notification tip = notifications.getNotification(app.getString(R.string.com_elletia_contribute_citizen_REMINDER),
                R.string.com_elletia_contribute_citizen_REMINDER);
        assertEquals(TipUserToContributeActivity.class.getName(),
                shadowOf(tip.contentIntent).getSavedIntent().getComponent().getClassName());

        // Just reminded: the next alarm stays quiet.
        manager.cancelAll();
        TestSupport.runIntentService(alarm(SyncIntentService.DAILY_REMINDER_TASKS));
        assertEquals(0, notifications.getAllNotifications().size());
    }

    /** The intent of the repeating alarm that BootAlarmReceiver sets for the task. */
    private Intent alarm(int task) {
        // Each call re-sends BOOT_COMPLETED so the boot receiver schedules its alarms, then
        // searches the scheduled alarms for the task. The interval must be a day for the reminder
        // task and half a day for any other.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getIntExtra("task", 0) == task) {
                assertEquals(task == SyncIntentService.DAILY_REMINDER_TASKS ? AlarmManager.INTERVAL_DAY
                        : AlarmManager.INTERVAL_HALF_DAY, alarm.interval);
                return intent;
            }
        }
        // Reached when no scheduled alarm carries the task extra.
        throw new AssertionError("no alarm for task " + task);
    }

    /** A stored issue with the flag set, created and last reminded that many days ago. */
    private void insert(String objectId, int serial, String flag, int facers, int createdDaysAgo, int remindedDaysAgo) {
        // Every row is main-feed, status 2 and not marked resolved. Only the given flag column is
        // set to 1, and the claim count is 2 only for reportedByMe.
        ContentValues values = new ContentValues();
        values.put("objectId", objectId);
        values.put("serialNumber", serial);
        values.put("title", "Issue " + serial);
        values.put("status", 2);
        values.put("issueForProfileFeed", 0);
        values.put(flag, 1);
        values.put("markResolved", 0);
        values.put("facerCount", facers);
        values.put("myIssueMarkResolvedClaimCount", "reportedByMe".equals(flag) ? 2 : 0);
        // DAY is a long, so the product is long: 20 days gives 1728000000 ms, and larger day
        // counts cannot overflow int.
        values.put("createdAt", Utils.formatDateTime(new Date(System.currentTimeMillis() - createdDaysAgo * DAY)));
        String reminded = Utils.formatDateTime(new Date(System.currentTimeMillis() - remindedDaysAgo * DAY));
        values.put("lastReminderDateMarkResolvedPending", reminded);
        values.put("lastReminderDateIssueOwnerResponsePending", reminded);
        // A null URI would mean the provider did not insert the row.
        assertNotNull(app.getContentResolver().insert(IssueFeed.CONTENT_URI, values));
    }

    private static String submit(String title, LatLng place) throws Exception {
        // Creates the issue on the backend through the submitIssue cloud function and returns the
        // objectId from its result map.
        HashMap<String, Object> params = new HashMap<>();
        params.put("title", title);
        params.put("description", "Seen today");
        params.put("geoPoint", new ParseGeoPoint(place.latitude, place.longitude));
        params.put("createdAt", Utils.formatDateTime(new Date()));
        return (String) ParseCloud.<HashMap<String, Object>>callFunction("submitIssue", params).get("objectId");
    }

    /**
     * Counts issue rows matching a raw selection; callers put literal values into it, with no
     * selection arguments.
     */
    private int count(String selection) {
        Cursor c = app.getContentResolver().query(IssueFeed.CONTENT_URI, new String[]{"_id"}, selection, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
