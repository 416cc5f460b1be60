/*
 * Schedules two repeating background jobs, per its own comment usually at reboot. Each alarm fires
 * a PendingIntent that starts SyncIntentService with a task code in the TASK_PARAM extra. One runs
 * the batch issue and buzz feed sync about every half day, and the other runs the daily reminder
 * tasks about once a day. Both use ELAPSED_REALTIME, so they do not wake a sleeping device.
 */
package com.elletia.util.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elletia.util.service.SyncIntentService;

public class BootAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //Generally this is triggered on a reboot. Schedule the inexact repeating sync and reminder alarms.
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        //This intent is actually responsible for issueBuzz batchSync
        Intent batchSyncIssueBuzzIntent = new Intent();
        batchSyncIssueBuzzIntent.setClass(context, SyncIntentService.class);
        batchSyncIssueBuzzIntent.putExtra(SyncIntentService.TASK_PARAM, SyncIntentService.BATCH_SYNC_ISSUE_BUZZ_FEED);
        // The request codes 0 and 1 keep the two PendingIntents apart: extras do not count when
        // PendingIntents are compared, so a shared code would give one PendingIntent whose extras
        // FLAG_UPDATE_CURRENT overwrites. A rerun hands back the same PendingIntent, which
        // replaces its alarm rather than adding a second one.
        PendingIntent alarmBatchSyncIssueBuzzPI = PendingIntent.getService(context, 0, batchSyncIssueBuzzIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The first trigger is fifteen minutes after boot on the elapsed-realtime clock; if the
        // device has already been up longer, that time has passed and the alarm fires soon after
        // being set.
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_HALF_DAY, alarmBatchSyncIssueBuzzPI);

        //This intent is actually responsible for dailyReminder
        Intent alarmReminderIntent = new Intent();
        alarmReminderIntent.setClass(context, SyncIntentService.class);
        alarmReminderIntent.putExtra(SyncIntentService.TASK_PARAM, SyncIntentService.DAILY_REMINDER_TASKS);
        PendingIntent alarmDailyReminderPI = PendingIntent.getService(context, 1, alarmReminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_DAY, alarmDailyReminderPI);

    }
}
