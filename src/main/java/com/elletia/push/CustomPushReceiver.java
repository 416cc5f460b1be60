/*
 * Receives Parse push messages for the signed-in user and turns each one into local database
 * changes, sync-service requests and system notifications. onPushReceive parses the JSON under the
 * "com.parse.Data" extra and maps its "action" string to a numbered task. It then calls one of the
 * onReceive* handlers, most of which read the issue or buzz row through the cursor helpers. When a
 * needed issue is not stored on the device yet, the push's fields are forwarded to
 * SyncIntentService, and SyncIntentServiceListener runs the same handlers once the service reports
 * RESULT_OK. Settings, sound URIs and the content resolver are loaded into instance fields at the
 * top of onPushReceive, so every handler relies on that setup having run first.
 */
package com.elletia.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.elletia.R;
import com.elletia.activity.home.HomeActivity;
import com.elletia.activity.issue.ViewIssueDetailActivity;
import com.elletia.activity.profile.ViewProfileActivity;
import com.elletia.model.BuzzFeed;
import com.elletia.model.IssueFeed;
import com.elletia.model.PartyFeed;
import com.elletia.model.PublicProfile;
import com.elletia.util.Constants;
import com.elletia.util.Utils;
import com.elletia.util.service.SyncIntentService;
import com.parse.ParseAnalytics;
import com.parse.ParseGeoPoint;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseUser;

import java.util.ArrayList;

/**
 * Extends Parse's push receiver so that its own onPushReceive runs first, and then adds the
 * app-specific handling for each known action string.
 */
public class CustomPushReceiver extends ParsePushBroadcastReceiver {

    /**
     * Set at the start of each onPushReceive; the handlers and the result listener all build
     * intents, strings and notifications from it.
     */
    private Context mContext;
    private ContentResolver mContentResolver;

    /**
     * Profile id from the "backup_profile_id" preference; null when it was never stored. It is
     * compared with a buzz's profileId, and it is also the profile opened from the
     * anonymous-support notification.
     */
    private String mProfileId;

    /**
     * Static copy of the Parse user taken in onPushReceive. The resolution approved and rejected
     * handlers compare a pushed workerId with its object id to decide whether the push concerns
     * this user.
     */
    private static ParseUser currentUser;

    /**
     * Static, so it outlives this receiver instance; a screen registers it through
     * setDiscussListener and the comment push path calls it instead of showing a notification.
     */
    private static DiscussPingListener discussRefreshListener;
    /**
     * Issue object id that the registered discussion screen shows; a comment push counts as
     * "currently shown" only when its issueId equals this value.
     */
    private static String discussIssueId;

    /**
     * Static listener told to reload its worker list when a status push arrives for workerIssueId;
     * set through setWorkerRefreshListener.
     */
    private static WorkerListListener workerRefreshListener;
    private static String workerIssueId;

    private boolean connectFacebookBool;
    private boolean autoPublishResApprovedFBBool;
    private boolean notifyNewIssueNearbyBool;
    private boolean notifyNearbyIssueResolvedBool;
    private boolean notifyNewActivityNearbyBool;
    private boolean isWorker;
    private boolean reportedByMe;

    /**
     * android.resource URIs to raw sounds, built in onPushReceive from the package name; each
     * handler passes one of these, or null for a silent notification.
     */
    private Uri commentSoundUri;
    private Uri newIssueSoundUri;
    private Uri mildThudSoundUri;
    private Uri statusUpdateSoundUri;

    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;
    /**
     * Opened in onPushReceive; it holds the user's notification settings, the backed-up profile
     * and work-area data, and the discussion mute list.
     */
    private SharedPreferences pref;

    /**
     * Shared Gson and JsonParser instances, used by every push to parse the payload and its nested
     * geo points and lists.
     */
    private static Gson gson = new Gson();
    private static JsonParser jsonParser = new JsonParser();

    /**
     * TypeTokens carry the generic element types so Gson can build ArrayList<String>,
     * ArrayList<LatLng> and a list of LatLng lists from JSON through getType().
     */
    private static TypeToken arrayListStringToken = new TypeToken<ArrayList<String>>(){};
    private static TypeToken arrayListLatLngToken = new TypeToken<ArrayList<LatLng>>(){};
    private static TypeToken boundaryListLatLngToken = new TypeToken<ArrayList<ArrayList<LatLng>>>(){};

    /**
     * Registers the discussion screen and its issue id together; passing a null listener turns the
     * refresh path off, because both places that use it test for null first.
     */
    public static void setDiscussListener(DiscussPingListener dpListener, String objId) {
        discussRefreshListener = dpListener;
        discussIssueId = objId;
    }

    /**
     * Registers the worker-list screen and its issue id; a null listener is allowed, since
     * refreshWorkerList checks it before calling.
     */
    public static void setWorkerRefreshListener(WorkerListListener wkListener, String objId) {
        workerRefreshListener = wkListener;
        workerIssueId = objId;
    }

    /**
     * Calls the listener only when one is registered and the pushed issue id matches the
     * registered one. For example, with workerIssueId "A1", a push for "A1" reloads the list,
     * while a push for "B2" does nothing.
     */
    private static void refreshWorkerList(String issueId) {
        if(workerRefreshListener!=null) {
            if(workerIssueId!=null && workerIssueId.equals(issueId)) {
                workerRefreshListener.refreshWorkerList(issueId);
            }
        }
    }

    /**
     * Entry point for each push. The action string picks a task number, and that number picks a
     * handler; an action not listed leaves taskId at -1, so no case runs.
     */
    @Override
    protected void onPushReceive(Context context, Intent intent) {

        // Parse's own handling runs before the checks below, so it still takes place even when
        // this method returns early.
        super.onPushReceive(context, intent);

        // Nothing app-specific happens without a signed-in Parse user, or when the update check
        // returns true; the payload is not even parsed in those cases.
        if(ParseUser.getCurrentUser()==null || Utils.isAppUpdateRequired(context)) {
            return;
        }

        // Parse Analytics records the app-open event for this push intent in the background,
        // before any handler runs.
        ParseAnalytics.trackAppOpenedInBackground(intent);

        mContext = context;
        mContentResolver = mContext.getContentResolver();
        // The file name must match where the backup and settings keys below are written.
        pref = mContext.getSharedPreferences("com.elletia.sharedPref", Context.MODE_PRIVATE);

        // Refreshes the static currentUser on each push, so the listener callbacks that run later
        // see the user captured here.
        currentUser = ParseUser.getCurrentUser();
        mProfileId = pref.getString("backup_profile_id", null);
        isWorker = pref.getBoolean("backup_isworker", false);

        // Kept as a local instead of a field, because only task 16 (anonymous support) reads it;
        // the defaults show which notifications are on until the user changes them.
        boolean notifyNewPublicSupportBool = pref.getBoolean("settings_worker_notify_new_public_support", true);
        notifyNewIssueNearbyBool = pref.getBoolean("settings_public_notify_new_issue_nearby", true);
        notifyNearbyIssueResolvedBool = pref.getBoolean("settings_public_notify_nearby_issue_resolved", true);
        notifyNewActivityNearbyBool = pref.getBoolean("settings_notify_new_activity_nearby", true);
        autoPublishResApprovedFBBool = pref.getBoolean("settings_worker_auto_fb_publish_issue_resolution_approved", false);

        commentSoundUri = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/sound_comment");
        mildThudSoundUri = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/sound_mild_thud");
        newIssueSoundUri = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/sound_new_issue");
        statusUpdateSoundUri = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/sound_status_update");

        // Parse places the push JSON as a string under "com.parse.Data"; it is parsed into a
        // JsonObject, whose "action" member selects the handling below.
        Bundle bundle = intent.getExtras();
        String dataStr = bundle.getString("com.parse.Data");

        JsonObject data = jsonParser.parse(dataStr).getAsJsonObject();
        // A payload without "action" keeps the empty string, which matches no case, so taskId
        // stays -1 and the push gets no custom handling.
        String action = "";
        if(data!=null && data.get("action")!=null)
            action = data.get("action").getAsString();

        // Two-step dispatch: this string switch only maps actions to numbers. Actions that share a
        // handler, such as the OWNER and FACER variants, get neighbouring numbers that fall
        // through to one case below.
        int taskId = -1;

        switch (action) {
            case "com.elletia.owner.push.issue.new.WORKER.NOTIFY":
                taskId = 1;
                break;
            case "com.elletia.moderator.push.issue.review.complete.OWNER.NOTIFY":
                taskId = 2;
                break;
            case "com.elletia.worker.push.issue.mark.working.OWNER.NOTIFY":
                taskId = 3;
                break;
            case "com.elletia.worker.push.issue.mark.working.FACER.NOTIFY":
                taskId = 4;
                break;
            case "com.elletia.worker.push.issue.mark.resolved.OWNER.NOTIFY":
                taskId = 5;
                break;
            case "com.elletia.worker.push.issue.mark.resolved.FACER.NOTIFY":
                taskId = 6;
                break;
            case "com.elletia.owner.push.issue.resolution.approved.WORKER.NOTIFY":
                taskId = 7;
                break;
            case "com.elletia.owner.push.issue.resolution.approved.NEARBY.NOTIFY":
                taskId = 8;
                break;
            case "com.elletia.worker.push.issue.mark.closed.WORKER.NOTIFY":
                taskId = 9;
                break;
            case "com.elletia.worker.push.issue.mark.closed.NEARBY.NOTIFY":
                taskId = 10;
                break;
            case "com.elletia.owner.push.issue.resolution.rejected.WORKER.NOTIFY":
                taskId = 11;
                break;
            case "com.elletia.owner.push.issue.comment.new.CUSTOM.NOTIFY":
                taskId = 12;
                break;
            case "com.elletia.owner.push.issue.new.LOCAL.BROADCAST":
                taskId = 0;
                break;
            case "com.elletia.owner.push.buzz.new.LOCAL.BROADCAST":
                taskId = 13;
                break;
            case "com.elletia.owner.push.buzz.new.FOLLOWERS.BROADCAST":
                taskId = 14;
                break;
            case "com.elletia.worker.push.support.given.WORKER.NOTIFY":
                taskId = 15;
                break;
            case "com.elletia.anon.push.support.given.WORKER.NOTIFY":
                taskId = 16;
                break;
            case "com.elletia.push.buzz.single.remove.LOCAL.BROADCAST":
                taskId = 17;
                break;
            case "com.elletia.push.issue.single.remove.LOCAL.BROADCAST":
                taskId = 18;
                break;
            case "com.elletia.worker.push.issue.resolution.proof.update.OWNER.NOTIFY":
                taskId = 19;
                break;
            case "com.elletia.facer.push.issue.facing.WORKER.NOTIFY":
                taskId = 20;
                break;
            case "com.elletia.worker.push.issue.worker.review.WORKER.NOTIFY":
                taskId = 21;
                break;
        }

        // Each issue case looks up the local row first. When the row exists, the handler runs at
        // once and closes the cursor itself; when it is missing, the push fields are sent to
        // SyncIntentService so that the listener can run the same handler later.
        switch (taskId) {

            case 0: //PUSH_ACTION_ISSUE_NEW_LOCAL_BROADCAST:

                // A new issue broadcast to nearby users is stored locally when missing, and then
                // possibly announced; unlike task 1, it is not wrapped in try/catch.
                onReceiveIssueLocalBroadcast(data.getAsJsonObject("issue"));
                break;

            case 1: //PUSH_ACTION_ISSUE_NEW_NOTIFY_WORKER:

                // Exceptions from a malformed issue payload are caught and printed here, so a bad
                // worker push does not escape onPushReceive.
                try {
                    JsonObject issue = data.getAsJsonObject("issue");
                    onReceiveIssueWorkerNotify(issue);
                } catch (Exception e) {
                    e.printStackTrace();

                }
                break;

            // The whole payload is passed on, because the review handler reads issueTitle,
            // issueSerialNumber and issueModeratorApproved straight from it.
            case 2: //PUSH_ACTION_MODERATOR_ISSUE_REVIEW_COMPLETE_NOTIFY_OWNER:

                try {
                    onReceiveIssueReviewCompleteOwnerNotify(data);
                } catch (Exception e) {
                    e.printStackTrace();

                }
                break;

            case 3: //PUSH_ACTION_WORKER_ISSUE_MARK_WORKING_NOTIFY_OWNER
            case 4: //PUSH_ACTION_WORKER_ISSUE_MARK_WORKING_NOTIFY_FACER

                // Cases 3 and 4 share this code; the action string is handed to the handler, which
                // decides between the owner and the facer notification.
                String issueId = data.get("issueId").getAsString();
                String workerName = data.get("workerProfileName").getAsString();
                // Returns a cursor already on its first row, or null when the issue is not stored
                // on this device.
                Cursor cursor = getLocalIssueCursor(issueId);

                // The handler takes ownership of the cursor and closes it, so this case does not
                // close it.
                if (cursor!=null) {
                    onReceiveIssueMarkWorkingOwnerNotify(cursor, workerName, action);
                } else {
                    // Sends the push fields to the sync service under the same keys that
                    // SyncIntentServiceListener later reads back from its result bundle: issueId,
                    // workerProfileName and action.
                    Intent svcIntent = new Intent(mContext, SyncIntentService.class);
                    svcIntent.putExtra("issueId", issueId);
                    svcIntent.putExtra("workerProfileName", workerName);
                    svcIntent.putExtra("action", action);
                    svcIntent.putExtra("task", SyncIntentService.SYNC_ISSUE_PULL_SINGLE_RESULT);
                    // SyncIssueFeed.pullNew needs these; the issue id alone picks the issue, stored as a
                    // search result so the feed's checkpoints stay as they are.
                    svcIntent.putExtra("fetchLimit", 1).putExtra("fetchNew", true).putExtra("fetchType", Constants.FETCH_TYPE_SEARCH);
                    // The listener is built with a null Handler, so ResultReceiver runs
                    // onReceiveResult directly on whichever thread sends the result, not on a
                    // looper chosen here.
                    svcIntent.putExtra("com.elletia.extra.listener", new SyncIntentServiceListener(null));
                    mContext.startService(svcIntent);
                }
                break;

            case 5:
            case 6:

                // Same pattern as cases 3 and 4, for the resolved status; the handler chooses the
                // owner or facer message from the action.
                issueId = data.get("issueId").getAsString();
                workerName = data.get("workerProfileName").getAsString();
                cursor = getLocalIssueCursor(issueId);

                if (cursor!=null) {
                    onReceiveIssueMarkResolvedOwnerNotify(cursor, workerName, action);
                } else {
                    Intent svcIntent = new Intent(mContext, SyncIntentService.class);
                    svcIntent.putExtra("issueId", issueId);
                    svcIntent.putExtra("workerProfileName", workerName);
                    svcIntent.putExtra("action", action);
                    svcIntent.putExtra("task", SyncIntentService.SYNC_ISSUE_PULL_SINGLE_RESULT);
                    svcIntent.putExtra("fetchLimit", 1).putExtra("fetchNew", true).putExtra("fetchType", Constants.FETCH_TYPE_SEARCH);
                    svcIntent.putExtra("com.elletia.extra.listener", new SyncIntentServiceListener(null));
                    mContext.startService(svcIntent);
                }
                break;

            case 7: //PUSH_ACTION_OWNER_ISSUE_RESOLUTION_APPROVED_NOTIFY_WORKER
            case 8: //PUSH_ACTION_OWNER_ISSUE_RESOLUTION_APPROVED_NOTIFY_NEARBY

                // workerId is carried as well, because the handler compares it with the current
                // user to tell the approved worker apart from other users.
                issueId = data.get("issueId").getAsString();
                String workerId = data.get("workerId").getAsString();
                workerName = data.get("workerProfileName").getAsString();
                cursor = getLocalIssueCursor(issueId);

                if (cursor!=null) {
                    onReceiveIssueResolutionApprovedWorkerNotify(cursor, workerId, workerName, action);
                } else {
                    Intent svcIntent = new Intent(mContext, SyncIntentService.class);
                    svcIntent.putExtra("issueId", issueId);
                    svcIntent.putExtra("workerId", workerId);
                    svcIntent.putExtra("workerProfileName", workerName);
                    svcIntent.putExtra("action", action);
                    svcIntent.putExtra("task", SyncIntentService.SYNC_ISSUE_PULL_SINGLE_RESULT);
                    svcIntent.putExtra("fetchLimit", 1).putExtra("fetchNew", true).putExtra("fetchType", Constants.FETCH_TYPE_SEARCH);
                    svcIntent.putExtra("com.elletia.extra.listener", new SyncIntentServiceListener(null));
                    mContext.startService(svcIntent);
                }
                break;

            case 9: //PUSH_ACTION_WORKER_ISSUE_MARK_CLOSED_NOTIFY_WORKER
            case 10: //PUSH_ACTION_WORKER_ISSUE_MARK_CLOSED_NOTIFY_NEARBY

                // The closed push carries only the issue id; the handler reads everything else
                // from the local row.
                issueId = data.get("issueId").getAsString();
                cursor = getLocalIssueCursor(issueId);

                if (cursor!=null) {
                    onReceiveIssueClosedWorkerNotify(cursor, action);
                } else {
                    Intent svcIntent = new Intent(mContext, SyncIntentService.class);
                    svcIntent.putExtra("issueId", issueId);
                    svcIntent.putExtra("action", action);
                    svcIntent.putExtra("task", SyncIntentService.SYNC_ISSUE_PULL_SINGLE_RESULT);
                    svcIntent.putExtra("fetchLimit", 1).putExtra("fetchNew", true).putExtra("fetchType", Constants.FETCH_TYPE_SEARCH);
                    svcIntent.putExtra("com.elletia.extra.listener", new SyncIntentServiceListener(null));
                    mContext.startService(svcIntent);
                }
                break;

            case 11: //PUSH_ACTION_OWNER_ISSUE_RESOLUTION_REJECTED_NOTIFY_WORKER

                // Needs workerId so that only the worker whose resolution was rejected is
                // notified.
                issueId = data.get("issueId").getAsString();
                workerId = data.get("workerId").getAsString();
                cursor = getLocalIssueCursor(issueId);
                if (cursor!=null) {
                    onReceiveIssueResolutionRejectedWorkerNotify(cursor, workerId);
                } else {
                    Intent svcIntent = new Intent(mContext, SyncIntentService.class);
                    svcIntent.putExtra("issueId", issueId);
                    svcIntent.putExtra("workerId", workerId);
                    svcIntent.putExtra("action", action);
                    svcIntent.putExtra("task", SyncIntentService.SYNC_ISSUE_PULL_SINGLE_RESULT);
                    svcIntent.putExtra("fetchLimit", 1).putExtra("fetchNew", true).putExtra("fetchType", Constants.FETCH_TYPE_SEARCH);
                    svcIntent.putExtra("com.elletia.extra.listener", new SyncIntentServiceListener(null));
                    mContext.startService(svcIntent);
                }
                break;

            case 12: //PUSH_ACTION_OWNER_ISSUE_COMMENT_NEW_NOTIFY_CUSTOM

                // Unlike the other issue cases, this one closes the cursor itself afterwards,
                // because none of its branches hands the cursor to a handler.
                cursor = getLocalIssueCursor(data.get("issueId").getAsString());
                if (cursor!=null && discussRefreshListener!=null && data.get("issueId").getAsString().equals(discussIssueId)) {
                    // The discussion of this issue is open: it pulls the new comment itself, and
                    // no notification is shown.
                    discussRefreshListener.refreshDiscussList();
                } else if (cursor!=null) {
                    onReceiveIssueDiscussCommentNotify(data);
                } else {
                    Intent svcIntent = new Intent(mContext, SyncIntentService.class);
                    svcIntent.putExtra("issueId", data.get("issueId").getAsString());
                    svcIntent.putExtra("profileName", data.get("profileName").getAsString());
                    svcIntent.putExtra("message", data.get("message").getAsString());
                    svcIntent.putExtra("action", action);
                    svcIntent.putExtra("task", SyncIntentService.SYNC_ISSUE_PULL_SINGLE_RESULT);
                    svcIntent.putExtra("fetchLimit", 1).putExtra("fetchNew", true).putExtra("fetchType", Constants.FETCH_TYPE_SEARCH);
                    svcIntent.putExtra("com.elletia.extra.listener", new SyncIntentServiceListener(null));
                    mContext.startService(svcIntent);
                }
                // The cursor was only used as an "is the issue stored" test, so it is closed here
                // on every branch where it exists.
                if(cursor!=null) cursor.close();
                break;

            case 13: //PUSH_ACTION_BUZZ_NEW_LOCAL_BROADCAST

                // The buzz post is nested under "buzzPost"; cases 13 and 14 go through the same
                // store-and-notify path.
                JsonObject buzz = data.getAsJsonObject("buzzPost");
                onReceiveBuzzLocalBroadcast(buzz);
                break;

            case 14: //PUSH_ACTION_BUZZ_NEW_FOLLOWERS_BROADCAST

                buzz = data.getAsJsonObject("buzzPost");
                onReceiveBuzzLocalBroadcast(buzz);
                break;

            case 15: //PUSH_ACTION_SUPPORT_GIVEN_NOTIFY_WORKER

                // Worker-to-worker support is always announced here; no preference gates it,
                // unlike the anonymous variant below.
                onReceiveSupportGivenNotify(data);
                break;

            case 16: //PUSH_ACTION_ANON_SUPPORT_GIVEN_NOTIFY_WORKER

                // The anonymous-support notification is shown only while the
                // "settings_worker_notify_new_public_support" preference is true; otherwise the
                // push is dropped.
                if(notifyNewPublicSupportBool)
                    onReceiveAnonSupportGivenNotify(data);
                break;

            case 17: //PUSH_ACTION_BUZZ_SINGLE_REMOVE_LOCAL_BROADCAST

                try {
                    // Removal pushes only mark the local row; exceptions from a missing field or a
                    // provider error are caught and printed.
                    onReceiveSingleBuzzRemoveLocalBroadcast(data);
                } catch (Exception e) {
                    e.printStackTrace();

                }
                break;

            case 18: //PUSH_ACTION_ISSUE_SINGLE_REMOVE_LOCAL_BROADCAST

                try {
                    onReceiveSingleIssueRemoveLocalBroadcast(data);
                } catch (Exception e) {
                    e.printStackTrace();

                }
                break;

            case 19: //PUSH_ACTION_WORKER_ISSUE_RESOLUTION_PROOF_UPDATE_NOTIFY_OWNER

                issueId = data.get("issueId").getAsString();
                workerName = data.get("workerProfileName").getAsString();
                cursor = getLocalIssueCursor(issueId);

                // No sync fallback here: when the issue is not stored locally, a proof-update push
                // is ignored.
                if (cursor!=null) {
                    onReceiveIssueProofUpdateNotify(cursor, workerName);
                }
                break;

            case 20: //PUSH_ACTION_FACER_ISSUE_FACING_NOTIFY_WORKER

                issueId = data.get("issueId").getAsString();
                cursor = getLocalIssueCursor(issueId);

                if (cursor!=null) {
                    // Also no sync fallback: a facing push for an issue that is not stored locally
                    // is ignored, and the facer count is not changed.
                    onReceiveIssueFacingWorkerNotify(cursor);
                }
                break;

            case 21: //PUSH_ACTION_WORKER_ISSUE_WORKER_REVIEW_NOTIFY_WORKER

                issueId = data.get("issueId").getAsString();
                cursor = getLocalIssueCursor(issueId);

                if (cursor!=null) {
                    // When the issue is missing, a sync is started so the listener's task 9 can
                    // show the review notification after the pull.
                    onReceiveIssueWorkerReviewWorkerNotify(cursor);
                } else {
                    Intent svcIntent = new Intent(mContext, SyncIntentService.class);
                    svcIntent.putExtra("issueId", issueId);
                    svcIntent.putExtra("action", action);
                    svcIntent.putExtra("task", SyncIntentService.SYNC_ISSUE_PULL_SINGLE_RESULT);
                    svcIntent.putExtra("fetchLimit", 1).putExtra("fetchNew", true).putExtra("fetchType", Constants.FETCH_TYPE_SEARCH);
                    svcIntent.putExtra("com.elletia.extra.listener", new SyncIntentServiceListener(null));
                    mContext.startService(svcIntent);
                }
                break;
        }
    }

    /**
     * Stores the broadcast issue when it is missing and then notifies. The cursor from
     * getLocalIssueCursor is already on its first row, so no moveToFirst is needed before reading.
     */
    private void onReceiveIssueLocalBroadcast(JsonObject issueJson) {
        // The second lookup after insertIssueLocal picks up the row the provider just wrote; if
        // the insert failed, the cursor stays null and nothing is shown.
        Cursor cursor = getLocalIssueCursor(issueJson.get("objectId").getAsString());
        if (cursor==null) {
            insertIssueLocal(issueJson);
            cursor = getLocalIssueCursor(issueJson.get("objectId").getAsString());
        }
        if (cursor!=null) {

            // reportedByMe is stored as 0 or 1; rows inserted by insertIssueLocal store false for
            // it.
            boolean reportedByMe = (cursor.getInt(cursor.getColumnIndex("reportedByMe")) == 1);

            // The row is stored whatever the outcome of this test, but the notification is skipped
            // for the user's own issues, for workers, and when the nearby-issue setting is off.
            if(!reportedByMe && !isWorker && notifyNewIssueNearbyBool) {

                String issueId = cursor.getString(cursor.getColumnIndex("objectId"));
                String issueTitle = cursor.getString(cursor.getColumnIndex("title"));
                long issueSerialNo = cursor.getLong(cursor.getColumnIndex("serialNumber"));

                Intent pushIntent = new Intent(mContext, ViewIssueDetailActivity.class);
                pushIntent.putExtra("com.elletia.id", issueId);
                pushIntent.putExtra("com.elletia.extra.localId", cursor.getInt(cursor.getColumnIndex("_id")));
                pushIntent.putExtra("com.elletia.extra.issue.serialno", issueSerialNo);
                pushIntent.putExtra("com.elletia.date", Utils.formatSqlLiteDate(cursor.getString(cursor.getColumnIndex("createdAt")), "d MMM yyyy ~ h:mm a"));

                // The notification passes 0 as its second argument, whereas most per-issue
                // notifications pass the serial number, and it uses no sound and low priority.
                Utils.popNotification(R.string.com_elletia_owner_push_issue_new_LOCAL_BROADCAST, 0, R.drawable.ic_stat_nearby_issue,
                        mContext.getString(R.string.push_new_issue_nearby_notify_header),
                        mContext.getString(R.string.push_new_issue_nearby_notify_message, issueSerialNo, issueTitle),
                        mContext.getString(R.string.push_new_issue_nearby_notify_ticker_message, issueSerialNo, issueTitle),
                        null,
                        false, NotificationCompat.PRIORITY_LOW, pushIntent, mContext);
            }
            cursor.close();
        }
    }

    /**
     * Notifies the issue owner of a moderator decision. The header depends on whether the local
     * row is already published (edit review) or not (publish review) and on the pushed approval
     * flag.
     */
    private void onReceiveIssueReviewCompleteOwnerNotify(JsonObject data) {

        String issueId = data.get("issueId").getAsString();
        String issueTitle = data.get("issueTitle").getAsString();
        long issueSerialNo = data.get("issueSerialNumber").getAsLong();
        boolean issueModeratorApproved = data.get("issueModeratorApproved").getAsBoolean();

        // When the issue is not stored locally, nothing happens: no sync request, and no
        // notification.
        Cursor cursor = getLocalIssueCursor(issueId);
        if(cursor!=null && cursor.moveToFirst()) {
            Intent pushIntent = new Intent(mContext, ViewIssueDetailActivity.class);
            pushIntent.putExtra("com.elletia.id", issueId);
            pushIntent.putExtra("com.elletia.extra.localId", cursor.getInt(cursor.getColumnIndex("_id")));
            pushIntent.putExtra("com.elletia.extra.issue.serialno", issueSerialNo);
            pushIntent.putExtra("com.elletia.date", Utils.formatSqlLiteDate(cursor.getString(cursor.getColumnIndex("createdAt")), "d MMM yyyy ~ h:mm a"));

            String header, message;

            // Four outcomes: published and approved gives the edit-approved header; published and
            // not approved, edit-disapproved; unpublished and approved, publish-approved;
            // unpublished and not approved, publish-disapproved.
            if (cursor.getInt(cursor.getColumnIndex("isPublished")) == 1) {
                if (issueModeratorApproved) {
                    header = mContext.getString(R.string.push_issue_edit_approved_owner_notify_header);
                    message = mContext.getString(R.string.push_issue_moderator_approved_owner_message, issueSerialNo);
                } else {
                    header = mContext.getString(R.string.push_issue_edit_disapproved_owner_notify_header);
                    message = mContext.getString(R.string.push_issue_moderator_disapproved_owner_message, issueSerialNo);
                }
            } else {
                if (issueModeratorApproved) {
                    header = mContext.getString(R.string.push_issue_publish_approved_owner_notify_header);
                    message = mContext.getString(R.string.push_issue_moderator_approved_owner_message, issueSerialNo);
                } else {
                    header = mContext.getString(R.string.push_issue_publish_disapproved_owner_notify_header);
                    message = mContext.getString(R.string.push_issue_moderator_disapproved_owner_message, issueSerialNo);
                }
            }

            // Asks the sync service to fetch the moderator review status for this issue before the
            // notification is shown, so the local row can reflect the decision.
            Intent svcIntent = new Intent(mContext, SyncIntentService.class);
            svcIntent.putExtra("task", SyncIntentService.SYNC_ISSUE_MODERATOR_REVIEW_STATUS);
            svcIntent.putExtra("com.elletia.id", issueId);
            mContext.startService(svcIntent);

            // The serial number is narrowed to int for the second argument; a long above
            // Integer.MAX_VALUE wraps, for example 4294967297 becomes 1.
            Utils.popNotification(R.string.com_elletia_moderator_push_issue_review_complete_OWNER_NOTIFY, (int)issueSerialNo, R.drawable.ic_stat_notify,
                    header,
                    message,
                    message,
                    mildThudSoundUri,
                    true, NotificationCompat.PRIORITY_DEFAULT, pushIntent, mContext);
        }
        if(cursor!=null) cursor.close();
    }

    /**
     * Notifies a worker about a new issue only when the issue's location lies inside the worker's
     * stored work area, and stores the issue locally only in that case.
     */
    private void onReceiveIssueWorkerNotify(JsonObject issueJson) {

        // Gson returns null when "geoPoint" is absent, which leaves issueLocation null for the
        // area test below.
        ParseGeoPoint issueGeoPoint = gson.fromJson(issueJson.get("geoPoint"), ParseGeoPoint.class);
        LatLng issueLocation = null;
        if(issueGeoPoint!=null)
            issueLocation = new LatLng(issueGeoPoint.getLatitude(), issueGeoPoint.getLongitude());

        //notify only if issueLocation is present inside workers work area
        boolean isPointInWorkArea;
        ArrayList<LatLng> workAreaPointList;
        ArrayList<ArrayList<LatLng>> wardAreaPointList;

        // Workers with an assigned ward are tested against a list of ward boundaries; the rest are
        // tested against one polygon, both read as JSON from preferences.
        boolean isWardAssigned = pref.getBoolean("backup_work_area_is_ward_assigned", false);
        if(isWardAssigned) {
            String wardAreaPointJson = pref.getString("backup_work_area_ward_boundary_list", null);
            wardAreaPointList = gson.fromJson(wardAreaPointJson, boundaryListLatLngToken.getType());
            isPointInWorkArea = Utils.isPointInWard(issueLocation, wardAreaPointList);
        } else {
            String workAreaPointJson = pref.getString("backup_work_area_point_list", null);
            workAreaPointList = gson.fromJson(workAreaPointJson, arrayListLatLngToken.getType());
            isPointInWorkArea = Utils.isPointInPolygon(issueLocation, workAreaPointList);
        }

        // An issue already stored on the device is still read here even when it is outside the
        // area; the area test inside the block keeps it from being announced.
        Cursor cursor = getLocalIssueCursor(issueJson.get("objectId").getAsString());
        // An issue outside the work area is never inserted, so the lookup stays null and the
        // method only closes nothing and returns.
        if (cursor==null && isPointInWorkArea) {
            insertIssueLocal(issueJson);
            cursor = getLocalIssueCursor(issueJson.get("objectId").getAsString());
        }

        //notify worker only if issue is in the workers' work area
        if(cursor!=null && cursor.moveToFirst()) {

            boolean reportedByMe = (cursor.getInt(cursor.getColumnIndex("reportedByMe")) == 1);

            // Three conditions must all hold: this user is a worker, did not report the issue, and
            // the issue lies inside the work area.
            if (isWorker && !reportedByMe && isPointInWorkArea) {

                String issueId = cursor.getString(cursor.getColumnIndex("objectId"));
                String issueTitle = cursor.getString(cursor.getColumnIndex("title"));
                long issueSerialNo = cursor.getLong(cursor.getColumnIndex("serialNumber"));

                // Tells the sync service, through MARK_ISSUE_WORKER_NOTIFIED, that this issue was
                // announced to the worker, before the notification is shown.
                Intent svcIntent = new Intent(mContext, SyncIntentService.class);
                svcIntent.putExtra("issueId", issueJson.get("objectId").getAsString());
                svcIntent.putExtra("task", SyncIntentService.MARK_ISSUE_WORKER_NOTIFIED);
                mContext.startService(svcIntent);

                Intent pushIntent = new Intent(mContext, ViewIssueDetailActivity.class);
                pushIntent.putExtra("com.elletia.id", issueId);
                pushIntent.putExtra("com.elletia.extra.localId", cursor.getInt(cursor.getColumnIndex("_id")));
                pushIntent.putExtra("com.elletia.extra.issue.serialno", issueSerialNo);
                pushIntent.putExtra("com.elletia.date", Utils.formatSqlLiteDate(cursor.getString(cursor.getColumnIndex("createdAt")), "d MMM yyyy ~ h:mm a"));

                // High priority with the new-issue sound, keyed by the serial number narrowed to
                // int.
                Utils.popNotification(R.string.com_elletia_owner_push_issue_new_WORKER_NOTIFY, (int) issueSerialNo, R.drawable.ic_stat_issue,
                        mContext.getString(R.string.push_new_issue_worker_notify_header),
                        mContext.getString(R.string.push_new_issue_worker_notify_message, issueSerialNo, issueTitle),
                        mContext.getString(R.string.push_new_issue_worker_notify_ticker_message, issueSerialNo, issueTitle),
                        newIssueSoundUri,
                        true, NotificationCompat.PRIORITY_HIGH, pushIntent, mContext);

            }
        }

        if(cursor!=null) cursor.close();
    }

    /**
     * Shared by the owner and facer "working" pushes and by the listener's tasks 0 and 1. It
     * accepts a null cursor, and it closes any cursor it receives.
     */
    private void onReceiveIssueMarkWorkingOwnerNotify(Cursor cursor, String workerName, String action) {

        if (cursor!=null && cursor.moveToFirst()) {

            String issueId = cursor.getString(cursor.getColumnIndex("objectId"));
            String issueTitle = cursor.getString(cursor.getColumnIndex("title"));
            long issueSerialNo = cursor.getLong(cursor.getColumnIndex("serialNumber"));

            // The worker list is reloaded whenever the row exists, even when neither notification
            // below matches.
            refreshWorkerList(issueId);

            Intent pushIntent = new Intent(mContext, ViewIssueDetailActivity.class);
            pushIntent.putExtra("com.elletia.id", issueId);
            pushIntent.putExtra("com.elletia.extra.localId", cursor.getInt(cursor.getColumnIndex("_id")));
            pushIntent.putExtra("com.elletia.extra.issue.serialno", issueSerialNo);
            pushIntent.putExtra("com.elletia.push.intent.extra.switchtab", ViewIssueDetailActivity.WORKER_TAB);
            pushIntent.putExtra("com.elletia.date", Utils.formatSqlLiteDate(cursor.getString(cursor.getColumnIndex("createdAt")), "d MMM yyyy ~ h:mm a"));

            // The owner message needs reportedByMe = 1. The facer message needs markFacing = 1 and
            // reportedByMe, markWorking and markResolved all 0, so a facer who also works on the
            // issue gets no facer notice.
            if (action.equals("com.elletia.worker.push.issue.mark.working.OWNER.NOTIFY")
                    && (cursor.getInt(cursor.getColumnIndex("reportedByMe")) == 1)) {

                Utils.popNotification(R.string.com_elletia_worker_push_issue_status_update_OWNER_NOTIFY, (int) issueSerialNo,
                        R.drawable.ic_stat_notify,
                        mContext.getString(R.string.push_mark_working_to_owner_header, issueTitle),
                        mContext.getString(R.string.push_mark_working_to_owner_body, workerName, issueSerialNo),
                        mContext.getString(R.string.push_mark_working_to_owner_body, workerName, issueSerialNo),
                        statusUpdateSoundUri,
                        true, NotificationCompat.PRIORITY_HIGH, pushIntent, mContext);

            } else if (action.equals("com.elletia.worker.push.issue.mark.working.FACER.NOTIFY")
                    && (cursor.getInt(cursor.getColumnIndex("markFacing")) == 1)
                    && (cursor.getInt(cursor.getColumnIndex("reportedByMe")) == 0)
                    && (cursor.getInt(cursor.getColumnIndex("markWorking")) == 0)
                    && (cursor.getInt(cursor.getColumnIndex("markResolved")) == 0)) {

                Utils.popNotification(R.string.com_elletia_worker_push_issue_status_update_FACER_NOTIFY,
                        (int) issueSerialNo,
                        R.drawable.ic_stat_facing,
                        mContext.getString(R.string.push_mark_working_to_facer_header, issueTitle),
                        mContext.getString(R.string.push_mark_working_to_facer_body, workerName),
                        mContext.getString(R.string.push_mark_working_to_facer_body, workerName),
                        mildThudSoundUri,
                        true, NotificationCompat.PRIORITY_DEFAULT, pushIntent, mContext);
            }
        }

        if(cursor!=null) cursor.close();
    }

    /**
     * Same structure as the working handler, except that an owner push also raises the stored
     * resolve-claim count before the notification.
     */
    private void onReceiveIssueMarkResolvedOwnerNotify(Cursor cursor, String workerName, String action) {

        if (cursor!=null && cursor.moveToFirst()) {

            int localId = cursor.getInt(cursor.getColumnIndex("_id"));
            String issueId = cursor.getString(cursor.getColumnIndex("objectId"));
            String issueTitle = cursor.getString(cursor.getColumnIndex("title"));
            long issueSerialNo = cursor.getLong(cursor.getColumnIndex("serialNumber"));

            refreshWorkerList(issueId);

            Intent pushIntent = new Intent(mContext, ViewIssueDetailActivity.class);
            pushIntent.putExtra("com.elletia.id", issueId);
            pushIntent.putExtra("com.elletia.extra.localId", localId);
            pushIntent.putExtra("com.elletia.extra.issue.serialno", issueSerialNo);
            pushIntent.putExtra("com.elletia.push.intent.extra.switchtab", ViewIssueDetailActivity.WORKER_TAB);
            pushIntent.putExtra("com.elletia.date", Utils.formatSqlLiteDate(cursor.getString(cursor.getColumnIndex("createdAt")), "d MMM yyyy ~ h:mm a"));

            // Owner branch: stored claim count 2 becomes 3 and is written to this issue's row,
            // addressed by appending its local _id to IssueFeed.CONTENT_URI.
            if (action.equals("com.elletia.worker.push.issue.mark.resolved.OWNER.NOTIFY")
                    && (cursor.getInt(cursor.getColumnIndex("reportedByMe")) == 1)) {

                int markResolvedClaimCount = cursor.getInt(cursor.getColumnIndex("myIssueMarkResolvedClaimCount"));

                Uri updateUri = IssueFeed.CONTENT_URI.buildUpon().appendPath(Integer.toString(localId)).build();
                ContentValues values = new ContentValues();
                values.put("myIssueMarkResolvedClaimCount", ++markResolvedClaimCount);
                mContentResolver.update(updateUri, values, null, null);

                Utils.popNotification(R.string.com_elletia_worker_push_issue_status_update_OWNER_NOTIFY, (int)issueSerialNo,
                        R.drawable.ic_stat_notify,
                        mContext.getString(R.string.push_mark_resolved_to_owner_header, issueSerialNo),
                        mContext.getString(R.string.push_mark_resolved_to_owner_body, workerName),
                        mContext.getString(R.string.push_mark_resolved_to_owner_ticker, workerName, issueSerialNo),
                        statusUpdateSoundUri,
                        true, NotificationCompat.PRIORITY_HIGH, pushIntent, mContext);

            } else if (action.equals("com.elletia.worker.push.issue.mark.resolved.FACER.NOTIFY")
                    && (cursor.getInt(cursor.getColumnIndex("markFacing")) == 1)
                    && (cursor.getInt(cursor.getColumnIndex("reportedByMe")) == 0)
                    && (cursor.getInt(cursor.getColumnIndex("markWorking")) == 0)
                    && (cursor.getInt(cursor.getColumnIndex("markResolved")) == 0)) {

                Utils.popNotification(R.string.com_elletia_worker_push_issue_status_update_FACER_NOTIFY, (int) issueSerialNo,
                        R.drawable.ic_stat_facing,
                        mContext.getString(R.string.push_mark_resolved_to_facer_header, issueSerialNo),
                        mContext.getString(R.string.push_mark_resolved_to_facer_body, workerName),
                        mContext.getString(R.string.push_mark_resolved_to_facer_ticker, workerName, issueSerialNo),
                        mildThudSoundUri,
                        true, NotificationCompat.PRIORITY_DEFAULT, pushIntent, mContext);
            }
        }

        if(cursor!=null) cursor.close();
    }

    /**
     * Handles an approved resolution for three audiences: the approved worker themselves, other
     * non-owner users on the WORKER push, and uninvolved nearby users on the NEARBY push. Each
     * audience gets its own status update and message.
     */
    private void onReceiveIssueResolutionApprovedWorkerNotify(Cursor cursor, String workerId, String workerName, String action) {

        if (cursor!=null && cursor.moveToFirst()) {

            String issueId = cursor.getString(cursor.getColumnIndex("objectId"));
            String issueTitle = cursor.getString(cursor.getColumnIndex("title"));
            String issueDescription = cursor.getString(cursor.getColumnIndex("description"));
            String issueMediaCover = cursor.getString(cursor.getColumnIndex("mediaCover"));
            double issueLat = cursor.getDouble(cursor.getColumnIndex("latitude"));
            double issueLon = cursor.getDouble(cursor.getColumnIndex("longitude"));
            long issueSerialNo = cursor.getLong(cursor.getColumnIndex("serialNumber"));
            int facerCount = cursor.getInt(cursor.getColumnIndex("facerCount"));

            refreshWorkerList(issueId);

            int localId = cursor.getInt(cursor.getColumnIndex("_id"));
            Uri updateUri = IssueFeed.CONTENT_URI.buildUpon().appendPath(Integer.toString(localId)).build();

            Intent pushIntent = new Intent(mContext, ViewIssueDetailActivity.class);
            pushIntent.putExtra("com.elletia.id", issueId);
            pushIntent.putExtra("com.elletia.extra.localId", cursor.getInt(cursor.getColumnIndex("_id")));
            pushIntent.putExtra("com.elletia.extra.issue.serialno", issueSerialNo);
            pushIntent.putExtra("com.elletia.date", Utils.formatSqlLiteDate(cursor.getString(cursor.getColumnIndex("createdAt")), "d MMM yyyy ~ h:mm a"));
            pushIntent.putExtra("com.elletia.push.intent.extra.switchtab", ViewIssueDetailActivity.WORKER_TAB);

            // Compares with currentUser's object id, so currentUser must already have been set by
            // onPushReceive.
            if (action.equals("com.elletia.owner.push.issue.resolution.approved.WORKER.NOTIFY")) {
                // For the approved worker, the row is closed and the approved/rejected flags are
                // set to 1/0 together, so a previously rejected resolution no longer shows as
                // rejected.
                if (workerId.equals(currentUser.getObjectId())) {

                    ContentValues values = new ContentValues();
                    values.put("status", IssueFeed.STATUS_CLOSED);
                    values.put("resolutionApproved", 1);
                    values.put("resolutionRejected", 0);
                    mContentResolver.update(updateUri, values, null, null);

                    Utils.popNotification(R.string.com_elletia_owner_push_issue_resolution_approved_WORKER_NOTIFY,
                            (int)issueSerialNo,
                            R.drawable.ic_stat_issue_resolution_approved,
                            mContext.getString(R.string.push_res_approved_to_resolver_header, issueSerialNo),
                            mContext.getString(R.string.push_res_approved_to_resolver_body),
                            mContext.getString(R.string.push_res_approved_to_resolver_body),
                            statusUpdateSoundUri,
                            true, NotificationCompat.PRIORITY_HIGH, pushIntent, mContext);

                    //service call to automatically post on the users Facebook feed that his work has been approved
                    if (autoPublishResApprovedFBBool) {
                        // With no stored cover image, a static map image URL is built from the
                        // issue's latitude and longitude and used as the post picture.
                        if(TextUtils.isEmpty(issueMediaCover))
                            issueMediaCover = "http://maps.google.com/maps/api/staticmap?zoom=15&sensor=false&scale=2&markers=" + issueLat+","+issueLon + "&" + "size=600x300";
                        autoPostResolutionApprovedOnFacebook(issueSerialNo, issueTitle, issueDescription, issueMediaCover, facerCount);
                    }

                } else if (cursor.getInt(cursor.getColumnIndex("reportedByMe")) == 0) {

                    ContentValues values = new ContentValues();
                    values.put("status", IssueFeed.STATUS_CLOSED);
                    mContentResolver.update(updateUri, values, null, null);

                    Utils.popNotification(R.string.com_elletia_owner_push_issue_resolution_approved_WORKER_NOTIFY, (int)issueSerialNo,
                            R.drawable.ic_stat_notify,
                            mContext.getString(R.string.push_res_approved_to_worker_header, issueSerialNo),
                            mContext.getString(R.string.push_res_approved_to_worker_body, workerName),
                            mContext.getString(R.string.push_res_approved_to_worker_body, workerName),
                            statusUpdateSoundUri,
                            true, NotificationCompat.PRIORITY_HIGH, pushIntent, mContext);
                }
            } else if (action.equals("com.elletia.owner.push.issue.resolution.approved.NEARBY.NOTIFY")) {
                // NEARBY push: only users who are not the approved worker and did not report,
                // face, work on or resolve the issue match; any one of these links skips both the
                // update and the notification.
                if (!workerId.equals(currentUser.getObjectId())
                        && cursor.getInt(cursor.getColumnIndex("reportedByMe")) == 0
                        && cursor.getInt(cursor.getColumnIndex("markFacing")) == 0
                        && cursor.getInt(cursor.getColumnIndex("markWorking")) == 0
                        && cursor.getInt(cursor.getColumnIndex("markResolved")) == 0) {

                    ContentValues values = new ContentValues();
                    values.put("status", IssueFeed.STATUS_CLOSED);
                    mContentResolver.update(updateUri, values, null, null);

                    // The status is closed for every matching user, but the notification is shown
                    // only to non-workers with the nearby-resolved setting on.
                    if (!isWorker && notifyNearbyIssueResolvedBool) {
                        Utils.popNotification(R.string.com_elletia_owner_push_issue_resolution_approved_NEARBY_NOTIFY, 0,
                                R.drawable.ic_stat_nearby_issue,
                                mContext.getString(R.string.push_res_approved_to_nearby_users_header, issueSerialNo),
                                mContext.getString(R.string.push_res_approved_to_nearby_users_body, workerName),
                                mContext.getString(R.string.push_res_approved_to_nearby_users_body, workerName),
                                mildThudSoundUri,
                                true, NotificationCompat.PRIORITY_LOW, pushIntent, mContext);
                    }
                }
            }

            // Signals the whole issue feed URI once, after whichever branch ran, so that observers
            // reload; it fires even when no branch matched.
            mContentResolver.notifyChange(IssueFeed.CONTENT_URI, null, false);
        }

        if(cursor!=null) cursor.close();
    }

    /**
     * Only the worker named in the push is affected: its local row gets approved 0 and rejected 1,
     * and a notification opens the worker tab.
     */
    private void onReceiveIssueResolutionRejectedWorkerNotify(Cursor cursor, String workerId) {

        if (cursor!=null && cursor.moveToFirst()) {

            String issueId = cursor.getString(cursor.getColumnIndex("objectId"));
            long issueSerialNo = cursor.getLong(cursor.getColumnIndex("serialNumber"));

            refreshWorkerList(issueId);

            int localId = cursor.getInt(cursor.getColumnIndex("_id"));
            Uri updateUri = IssueFeed.CONTENT_URI.buildUpon().appendPath(Integer.toString(localId)).build();

            // Users other than the named worker get no database change and no notification, but
            // the worker list was still refreshed above.
            if (workerId.equals(currentUser.getObjectId())) {

                ContentValues values = new ContentValues();
                values.put("resolutionApproved", 0);
                values.put("resolutionRejected", 1);
                mContentResolver.update(updateUri, values, null, null);

                Intent pushIntent = new Intent(mContext, ViewIssueDetailActivity.class);
                pushIntent.putExtra("com.elletia.id", issueId);
                pushIntent.putExtra("com.elletia.extra.localId", cursor.getInt(cursor.getColumnIndex("_id")));
                pushIntent.putExtra("com.elletia.extra.issue.serialno", issueSerialNo);
                pushIntent.putExtra("com.elletia.date", Utils.formatSqlLiteDate(cursor.getString(cursor.getColumnIndex("createdAt")), "d MMM yyyy ~ h:mm a"));
                pushIntent.putExtra("com.elletia.push.intent.extra.switchtab", ViewIssueDetailActivity.WORKER_TAB);

                Utils.popNotification(R.string.com_elletia_owner_push_issue_resolution_rejected_WORKER_NOTIFY, (int)issueSerialNo,
                        R.drawable.ic_stat_notify,
                        mContext.getString(R.string.push_res_rejected_to_worker_header),
                        mContext.getString(R.string.push_res_rejected_to_worker_body, issueSerialNo),
                        mContext.getString(R.string.push_res_rejected_to_worker_body, issueSerialNo),
                        statusUpdateSoundUri,
                        true, NotificationCompat.PRIORITY_HIGH, pushIntent, mContext);
            }
        }

        if(cursor!=null) cursor.close();
    }

    /**
     * Marks the local issue closed for every receiver, and then notifies either a worker who did
     * not report it or an uninvolved nearby non-worker.
     */
    private void onReceiveIssueClosedWorkerNotify(Cursor cursor, String action) {

        if (cursor!=null && cursor.moveToFirst()) {

            String issueId = cursor.getString(cursor.getColumnIndex("objectId"));
            String issueTitle = cursor.getString(cursor.getColumnIndex("title"));
            String issueDescription = cursor.getString(cursor.getColumnIndex("description"));
            String issueMediaCover = cursor.getString(cursor.getColumnIndex("mediaCover"));
            double issueLat = cursor.getDouble(cursor.getColumnIndex("latitude"));
            double issueLon = cursor.getDouble(cursor.getColumnIndex("longitude"));
            long issueSerialNo = cursor.getLong(cursor.getColumnIndex("serialNumber"));
            int facerCount = cursor.getInt(cursor.getColumnIndex("facerCount"));

            refreshWorkerList(issueId);

            int localId = cursor.getInt(cursor.getColumnIndex("_id"));
            Uri updateUri = IssueFeed.CONTENT_URI.buildUpon().appendPath(Integer.toString(localId)).build();

            // The status update happens before the action check, so even users who match neither
            // notification branch see the issue as closed.
            ContentValues values = new ContentValues();
            values.put("status", IssueFeed.STATUS_CLOSED);
            mContentResolver.update(updateUri, values, null, null);

            Intent pushIntent = new Intent(mContext, ViewIssueDetailActivity.class);
            pushIntent.putExtra("com.elletia.id", issueId);
            pushIntent.putExtra("com.elletia.extra.localId", cursor.getInt(cursor.getColumnIndex("_id")));
            pushIntent.putExtra("com.elletia.extra.issue.serialno", issueSerialNo);
            pushIntent.putExtra("com.elletia.date", Utils.formatSqlLiteDate(cursor.getString(cursor.getColumnIndex("createdAt")), "d MMM yyyy ~ h:mm a"));
            pushIntent.putExtra("com.elletia.push.intent.extra.switchtab", ViewIssueDetailActivity.WORKER_TAB);

            // WORKER push to a user who did not report the issue; the automatic post below
            // additionally needs markResolved = 1 and the auto-publish setting.
            if (action.equals("com.elletia.worker.push.issue.mark.closed.WORKER.NOTIFY")
                    && (cursor.getInt(cursor.getColumnIndex("reportedByMe")) == 0)) {

                Utils.popNotification(R.string.com_elletia_worker_push_issue_mark_closed_WORKER_NOTIFY, (int)issueSerialNo,
                        R.drawable.ic_stat_issue_resolution_approved,
                        mContext.getString(R.string.push_issue_closed_to_worker_header, issueSerialNo),
                        mContext.getString(R.string.push_issue_closed_to_worker_body, issueTitle),
                        mContext.getString(R.string.push_issue_closed_to_worker_body, issueTitle),
                        statusUpdateSoundUri,
                        true, NotificationCompat.PRIORITY_HIGH, pushIntent, mContext);

                //service call to automatically post on the users Facebook feed that his work has been approved
                if(autoPublishResApprovedFBBool && cursor.getInt(cursor.getColumnIndex("markResolved")) == 1) {
                    // Same static map fallback as in the approval handler, when the issue has no
                    // cover image.
                    if(TextUtils.isEmpty(issueMediaCover))
                        issueMediaCover = "http://maps.google.com/maps/api/staticmap?zoom=15&sensor=false&scale=2&markers=" + issueLat+","+issueLon + "&" + "size=600x300";
                    autoPostResolutionApprovedOnFacebook(issueSerialNo, issueTitle, issueDescription, issueMediaCover, facerCount);
                }

            } else if(action.equals("com.elletia.worker.push.issue.mark.closed.NEARBY.NOTIFY")
                    && cursor.getInt(cursor.getColumnIndex("reportedByMe")) == 0
                    && cursor.getInt(cursor.getColumnIndex("markFacing")) == 0
                    && cursor.getInt(cursor.getColumnIndex("markWorking")) == 0
                    && cursor.getInt(cursor.getColumnIndex("markResolved")) == 0
                    && !isWorker && notifyNearbyIssueResolvedBool) {

                Utils.popNotification(R.string.com_elletia_worker_push_issue_mark_closed_NEARBY_NOTIFY, 0,
                        R.drawable.ic_stat_nearby_issue,
                        mContext.getString(R.string.push_issue_closed_to_nearby_users_header),
                        mContext.getString(R.string.push_issue_closed_to_nearby_users_body, issueSerialNo, issueTitle),
                        mContext.getString(R.string.push_issue_closed_to_nearby_users_body, issueSerialNo, issueTitle),
                        mildThudSoundUri,
                        true, NotificationCompat.PRIORITY_LOW, pushIntent, mContext);
            }

            mContentResolver.notifyChange(IssueFeed.CONTENT_URI, null, false);
        }

        if(cursor!=null) cursor.close();
    }

    /**
     * Stores an incoming buzz post and may notify about it, unless the current user is a worker
     * whose profile id matches the post's profileId.
     */
    private void onReceiveBuzzLocalBroadcast(JsonObject buzzJson) {

        boolean publishedByMe = false;
        // Only workers with a stored profile id are checked for authorship; for other users
        // publishedByMe stays false.
        if(isWorker && mProfileId!=null) {
            publishedByMe = mProfileId.equals(buzzJson.get("profileId").getAsString());
        }

        if(!publishedByMe) {

            // Inserts the post when it is missing, then looks it up again; the notification
            // depends on that lookup finding the row, not on whether the row is new.
            Cursor cursor = getLocalBuzzCursor(buzzJson.get("objectId").getAsString());

            if (cursor == null) {
                insertBuzzLocal(buzzJson);
                cursor = getLocalBuzzCursor(buzzJson.get("objectId").getAsString());
            }

            if (cursor != null) {
                if (notifyNewActivityNearbyBool)
                    onReceiveBuzzLocalBroadcastNotify(buzzJson);

                cursor.close();
            }
        }
    }

    /**
     * Does not notify directly: it asks the sync service to pull the issue's comments, and the
     * listener's task 10 shows the notification once the service reports RESULT_OK.
     */
    private void onReceiveIssueDiscussCommentNotify(JsonObject data) {
        Intent syncSvcIntent = new Intent(mContext, SyncIntentService.class);
        syncSvcIntent.putExtra("issueId", data.get("issueId").getAsString());//issueObjId
        syncSvcIntent.putExtra("profileName", data.get("profileName").getAsString());
        syncSvcIntent.putExtra("message", data.get("message").getAsString());
        syncSvcIntent.putExtra("action", data.get("action").getAsString());
        syncSvcIntent.putExtra("task", SyncIntentService.SYNC_ISSUE_PULL_DISCUSS_COMMENTS_RESULT);
        syncSvcIntent.putExtra("com.elletia.extra.listener", new SyncIntentServiceListener(null));
        mContext.startService(syncSvcIntent);
    }

    /**
     * Tapping the notification opens the supporter's profile, identified by supporterProfileId
     * from the push.
     */
    private void onReceiveSupportGivenNotify(JsonObject data) {

        final String supporterProfileId = data.get("supporterProfileId").getAsString();
        final String supporterProfileName = data.get("supporterProfileName").getAsString();
        int supportCount = data.get("supportCount").getAsInt();

        Intent pushIntent = new Intent(mContext, ViewProfileActivity.class);
        pushIntent.putExtra("com.elletia.extra.profileId", supporterProfileId);

        Utils.popNotification(R.string.com_elletia_worker_push_support_given_WORKER_NOTIFY, 0,
                R.drawable.ic_stat_handshake,
                mContext.getString(R.string.push_support_received_from_worker_header),
                mContext.getString(R.string.push_support_received_from_worker_body, supporterProfileName),
                mContext.getString(R.string.push_support_received_from_worker_body, supporterProfileName),
                mildThudSoundUri,
                true, NotificationCompat.PRIORITY_DEFAULT, pushIntent, mContext);
    }

    /**
     * supportCount picks the plural form and also fills the placeholder; for example, 1 selects
     * the "one" quantity and 3 the "other" quantity in English.
     */
    private void onReceiveAnonSupportGivenNotify(JsonObject data) {

        int supportCount = data.get("supportCount").getAsInt();

        // getQuantityString is passed the count twice: once to choose the plural form and once as
        // the format argument.
        String message = mContext.getResources().getQuantityString(R.plurals.push_anon_support_received_from_worker_body, supportCount, supportCount);

        Intent pushIntent = new Intent(mContext, ViewProfileActivity.class);
        pushIntent.putExtra("com.elletia.extra.profileId", mProfileId);

        Utils.popNotification(R.string.com_elletia_anon_push_support_given_WORKER_NOTIFY, 0,
                R.drawable.ic_stat_handshake,
                mContext.getString(R.string.push_anon_support_received_from_worker_header),
                message,
                message,
                null,
                false, NotificationCompat.PRIORITY_LOW, pushIntent, mContext);
    }

    /**
     * Announces a new buzz post; the notification takes only profileName from the post and opens
     * HomeActivity.
     */
    private void onReceiveBuzzLocalBroadcastNotify(JsonObject data) {
        String buzzOwnerProfileName = data.get("profileName").getAsString();

        Intent pushIntent = new Intent(mContext, HomeActivity.class);
        // The extra asks HomeActivity to switch to tab index 2.
        pushIntent.putExtra("com.elletia.push.intent.extra.switchtab", 2);

        Utils.popNotification(R.string.com_elletia_worker_push_buzz_new_LOCAL_BROADCAST, 0,
                R.drawable.ic_stat_buzz,
                mContext.getString(R.string.push_new_buzz_feed_header),
                mContext.getString(R.string.push_new_buzz_feed_body, buzzOwnerProfileName),
                mContext.getString(R.string.push_new_buzz_feed_body, buzzOwnerProfileName),
                mildThudSoundUri,
                true, NotificationCompat.PRIORITY_LOW, pushIntent, mContext);
    }

    /**
     * Marks the local issue row as removed instead of deleting it, and then notifies observers of
     * the issue feed.
     */
    private void onReceiveSingleIssueRemoveLocalBroadcast(JsonObject data) {

        String issueId = data.get("issueId").getAsString();
        Cursor c = getLocalIssueCursor(issueId);

        if(c!=null) {
            // Column 0 is "_id" because it comes first in getLocalIssueCursor's projection, and
            // the cursor is already on its row.
            Uri updateUri = IssueFeed.CONTENT_URI.buildUpon().appendPath(Integer.toString(c.getInt(0))).build();
            ContentValues values = new ContentValues();
            values.put("status", IssueFeed.STATUS_REMOVED);
            mContentResolver.update(updateUri, values, null, null);
            mContentResolver.notifyChange(IssueFeed.CONTENT_URI, null, false);
            c.close();
        }
    }

    /**
     * Marks a local buzz row as removed instead of deleting it; nothing happens when the buzz is
     * not stored.
     */
    private void onReceiveSingleBuzzRemoveLocalBroadcast(JsonObject data) {

        String buzzId = data.get("buzzId").getAsString();
        Cursor c = getLocalBuzzCursor(buzzId);

        if(c!=null) {
            // Column 0 is the prefixed _id, the first entry in getLocalBuzzCursor's projection.
            Uri updateUri = BuzzFeed.CONTENT_URI.buildUpon().appendPath(Integer.toString(c.getInt(0))).build();
            ContentValues values = new ContentValues();
            values.put("isRemoved", Boolean.valueOf(true));
            mContentResolver.update(updateUri, values, null, null);
            mContentResolver.notifyChange(BuzzFeed.CONTENT_URI, null, false);
            c.close();
        }
    }

    /**
     * Tells the issue owner that the worker updated the resolution proof; the notification opens
     * the worker tab.
     */
    private void onReceiveIssueProofUpdateNotify(Cursor cursor, String workerName) {

        if(cursor!=null && cursor.moveToFirst()) {

            String issueId = cursor.getString(cursor.getColumnIndex("objectId"));
            long issueSerialNo = cursor.getLong(cursor.getColumnIndex("serialNumber"));

            refreshWorkerList(issueId);

            Intent pushIntent = new Intent(mContext, ViewIssueDetailActivity.class);
            pushIntent.putExtra("com.elletia.id", issueId);
            pushIntent.putExtra("com.elletia.extra.localId", cursor.getInt(cursor.getColumnIndex("_id")));
            pushIntent.putExtra("com.elletia.extra.issue.serialno", issueSerialNo);
            pushIntent.putExtra("com.elletia.date", Utils.formatSqlLiteDate(cursor.getString(cursor.getColumnIndex("createdAt")), "d MMM yyyy ~ h:mm a"));
            pushIntent.putExtra("com.elletia.push.intent.extra.switchtab", ViewIssueDetailActivity.WORKER_TAB);

            Utils.popNotification(R.string.com_elletia_worker_push_issue_resolution_proof_update_OWNER_NOTIFY,
                    (int)issueSerialNo,
                    R.drawable.ic_stat_notify,
                    mContext.getString(R.string.push_issue_resolution_proof_update_owner_notify_header),
                    mContext.getString(R.string.push_issue_resolution_proof_update_owner_notify_message, issueSerialNo, workerName),
                    mContext.getString(R.string.push_issue_resolution_proof_update_owner_notify_message, issueSerialNo, workerName),
                    mildThudSoundUri,
                    true, NotificationCompat.PRIORITY_DEFAULT, pushIntent, mContext);
        }

        if(cursor!=null) cursor.close();
    }

    /**
     * Increments the stored facer count for every facing push on a known issue, and notifies only
     * while the issue is neither closed nor removed.
     */
    private void onReceiveIssueFacingWorkerNotify(Cursor cursor) {

        if(cursor!=null && cursor.moveToFirst()) {

            String issueId = cursor.getString(cursor.getColumnIndex("objectId"));
            long issueSerialNo = cursor.getLong(cursor.getColumnIndex("serialNumber"));
            int issueStatus = cursor.getInt(cursor.getColumnIndex("status"));

            int localFacerCount = cursor.getInt(cursor.getColumnIndex("facerCount"));
            int localId = cursor.getInt(cursor.getColumnIndex("_id"));

            Uri updateUri = IssueFeed.CONTENT_URI.buildUpon().appendPath(Integer.toString(localId)).build();
            ContentValues values = new ContentValues();
            // Pre-increment, so the new value is both written and shown: stored 4 becomes 5, and
            // the message reads 5.
            values.put("facerCount", ++localFacerCount);
            mContentResolver.update(updateUri, values, null, null);

            // No notification for closed or removed issues, though the count is still updated.
            if(issueStatus!=IssueFeed.STATUS_CLOSED && issueStatus!=IssueFeed.STATUS_REMOVED) {

                Intent pushIntent = new Intent(mContext, ViewIssueDetailActivity.class);
                pushIntent.putExtra("com.elletia.id", issueId);
                pushIntent.putExtra("com.elletia.extra.localId", localId);
                pushIntent.putExtra("com.elletia.extra.issue.serialno", issueSerialNo);
                pushIntent.putExtra("com.elletia.date", Utils.formatSqlLiteDate(cursor.getString(cursor.getColumnIndex("createdAt")), "d MMM yyyy ~ h:mm a"));

                Utils.popNotification(R.string.com_elletia_facer_push_issue_facing_WORKER_NOTIFY, (int)issueSerialNo,
                        R.drawable.ic_stat_facing,
                        mContext.getString(R.string.push_issue_facing_worker_header),
                        mContext.getString(R.string.push_issue_facing_worker_body, localFacerCount, issueSerialNo),
                        mContext.getString(R.string.push_issue_facing_worker_ticker, localFacerCount, issueSerialNo),
                        mildThudSoundUri,
                        true, NotificationCompat.PRIORITY_DEFAULT, pushIntent, mContext);
            }
        }

        if(cursor!=null) cursor.close();
    }

    /**
     * Notifies about a worker review for this issue and signals the issue feed; unlike the other
     * status handlers, it applies no reportedByMe or flag condition.
     */
    private void onReceiveIssueWorkerReviewWorkerNotify(Cursor cursor) {

        if(cursor!=null && cursor.moveToFirst()) {

            String issueId = cursor.getString(cursor.getColumnIndex("objectId"));
            String issueTitle = cursor.getString(cursor.getColumnIndex("title"));
            String issueDescription = cursor.getString(cursor.getColumnIndex("description"));
            String issueMediaCover = cursor.getString(cursor.getColumnIndex("mediaCover"));
            double issueLat = cursor.getDouble(cursor.getColumnIndex("latitude"));
            double issueLon = cursor.getDouble(cursor.getColumnIndex("longitude"));
            long issueSerialNo = cursor.getLong(cursor.getColumnIndex("serialNumber"));
            int facerCount = cursor.getInt(cursor.getColumnIndex("facerCount"));

            refreshWorkerList(issueId);

            int localId = cursor.getInt(cursor.getColumnIndex("_id"));

            Uri updateUri = IssueFeed.CONTENT_URI.buildUpon().appendPath(Integer.toString(localId)).build();

            Intent pushIntent = new Intent(mContext, ViewIssueDetailActivity.class);
            pushIntent.putExtra("com.elletia.id", issueId);
            pushIntent.putExtra("com.elletia.extra.localId", cursor.getInt(cursor.getColumnIndex("_id")));
            pushIntent.putExtra("com.elletia.extra.issue.serialno", issueSerialNo);
            pushIntent.putExtra("com.elletia.date", Utils.formatSqlLiteDate(cursor.getString(cursor.getColumnIndex("createdAt")), "d MMM yyyy ~ h:mm a"));
            pushIntent.putExtra("com.elletia.push.intent.extra.switchtab", ViewIssueDetailActivity.WORKER_TAB);

            Utils.popNotification(R.string.com_elletia_worker_push_issue_worker_review_worker_notify, (int)issueSerialNo,
                    R.drawable.ic_stat_feedback,
                    mContext.getString(R.string.push_issue_worker_review_to_worker_header, issueSerialNo),
                    mContext.getString(R.string.push_issue_worker_review_to_worker_body, issueTitle),
                    mContext.getString(R.string.push_issue_worker_review_to_worker_body, issueTitle),
                    statusUpdateSoundUri,
                    true, NotificationCompat.PRIORITY_HIGH, pushIntent, mContext);

            mContentResolver.notifyChange(IssueFeed.CONTENT_URI, null, false);
        }

        if(cursor!=null) cursor.close();
    }

    /**
     * Looks up one issue by its server object id. The projection lists every column that any
     * handler reads from the cursor, so a column a handler needs must be added here too.
     */
    private Cursor getLocalIssueCursor(String issueId) {

        String[] projection = { "_id",
                "objectId",
                "title",
                "reportedByMe",
                "serialNumber",
                "status",
                "latitude",
                "longitude",
                "isPublished",
                "createdAt",
                "mediaCover",
                "description",
                "markFacing",
                "markWorking",
                "markResolved",
                "myIssueMarkResolvedClaimCount",
                "facerCount"};

        // sqlEscapeString quotes the id and doubles inner quotes, so "ab'c" becomes 'ab''c'; a
        // null id becomes the text null in quotes through String.valueOf.
        String selection = "objectId = " + DatabaseUtils.sqlEscapeString(String.valueOf(issueId));

        Cursor c = mContentResolver.query(IssueFeed.CONTENT_URI, projection, selection, null, null);

        // The returned cursor is already positioned on its first row, so callers may read columns
        // directly; a query with no row gives null, and in that case the empty cursor is closed
        // here.
        if(c!=null && c.moveToFirst()) {
            return c;
        } else {
            if(c!=null) c.close();
            return null;
        }
    }

    /**
     * Same contract as getLocalIssueCursor (first row or null) for buzz posts; the column names go
     * through BuzzFeed.addPrefix.
     */
    private Cursor getLocalBuzzCursor(String buzzId) {

        String[] projection = { BuzzFeed.addPrefix("_id"),
                BuzzFeed.addPrefix("objectId"),
                BuzzFeed.addPrefix("buzzForProfileFeed")};

        // The selection escapes the id with sqlEscapeString, as in the issue lookup.
        String selection = BuzzFeed.addPrefix("objectId") + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(buzzId));

        Cursor c = mContentResolver.query(BuzzFeed.CONTENT_URI, projection, selection, null, null);

        if(c!=null && c.moveToFirst()) {
            return c;
        } else {
            if(c!=null) c.close();
            return null;
        }
    }

    /**
     * Builds a local issue row from the pushed JSON: it resolves the location, cleans the text,
     * converts dates, and marks the row as not reported by this user and not dirty.
     */
    private void insertIssueLocal(JsonObject issueJson) {

        // With no "geoPoint" in the push, 0.0/0.0 is stored and is also what gets
        // reverse-geocoded.
        double tmpLat = 0.0, tmpLon = 0.0;

        ParseGeoPoint parseGeoPoint = gson.fromJson(issueJson.get("geoPoint"), ParseGeoPoint.class);
        if(parseGeoPoint!=null) {
            tmpLat = parseGeoPoint.getLatitude();
            tmpLon = parseGeoPoint.getLongitude();
        }

        String mediaCoverUrl = null;
        if(issueJson.has("mediaCoverUrl"))
            mediaCoverUrl = issueJson.get("mediaCoverUrl").getAsString();

        ArrayList<String> mediaFileUrlList = null;
        if(issueJson.has("mediaFileUrlList"))
            mediaFileUrlList = gson.fromJson(issueJson.get("mediaFileUrlList"), arrayListStringToken.getType());

        // The media URL list is flattened into one string, and an empty result is stored as null
        // instead of "".
        String imageFileUrlsStr = Utils.convertListToString(mediaFileUrlList);
        if(TextUtils.isEmpty(imageFileUrlsStr)) imageFileUrlsStr = null;

        //generate or get the address and locality
        String addr, locality;
        // A device-side reverse geocode takes priority; the address and locality sent in the push
        // are used only when it returns null.
        Address address = Utils.reverseGeoCode(mContext, tmpLat, tmpLon);
        if(address!=null) {
            String[] addressList = Utils.generateAddresses(address);
            addr = addressList[0];
            locality = addressList[1];
        } else {
            addr = issueJson.get("address").getAsString();
            locality = issueJson.get("locality").getAsString();
        }

        String title = Utils.removeExtraSpaces(issueJson.get("title").getAsString());

        String description = "";
        if(issueJson.get("description")!=null) {
            description = Utils.removeExtraSpaces(issueJson.get("description").getAsString());
        }

        //insert the issue considering its new to this device
        ContentValues values = new ContentValues();
        // Rows created here are feed rows (issueForProfileFeed false), not rows of the user's own
        // profile feed.
        values.put("issueForProfileFeed", false);
        values.put("objectId", issueJson.get("objectId").getAsString());
        values.put("title", title);
        values.put("description", description);
        values.put("mediaCover", mediaCoverUrl);
        values.put("mediaFiles", imageFileUrlsStr);
        values.put("latitude", tmpLat);
        values.put("longitude", tmpLon);
        values.put("address", addr);
        values.put("locality", locality);
        values.put("serialNumber", issueJson.get("serialNumber").getAsLong());
        values.put("facerCount", issueJson.get("facerCount").getAsInt());
        values.put("status", issueJson.get("status").getAsInt());
        values.put("reportedByMe", false);
        values.put("matchKey", issueJson.get("matchKey").getAsString());
        // The server timestamps are parsed with the ISO pattern ending in a literal 'Z' and
        // converted to local strings before storage.
        values.put("createdAt", Utils.convertDateStrToLocalStr(issueJson.get("createdAt").getAsString(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        values.put("updatedAt", Utils.convertDateStrToLocalStr(issueJson.get("updatedAt").getAsString(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        values.put("dirtyFlag", 0);
        values.put("version", issueJson.get("version").getAsInt());
        values.put("isModeratorApproved", issueJson.get("isModeratorApproved").getAsBoolean());
        values.put("isModeratorReviewed", issueJson.get("isModeratorReviewed").getAsBoolean());
        values.put("isPublished", issueJson.get("isPublished").getAsBoolean());

        // Inserts and then signals the feed URI so that open lists reload.
        mContentResolver.insert(IssueFeed.CONTENT_URI, values);
        mContentResolver.notifyChange(IssueFeed.CONTENT_URI, null, false);

    }

    /**
     * Writes a buzz post together with its author profile and party in one applyBatch. Each
     * related row is inserted when missing, or updated only when the pushed version is newer.
     */
    private void insertBuzzLocal(JsonObject buzzJson) {

        double tmpLat = 0.0, tmpLon = 0.0;

        ParseGeoPoint parseGeoPoint = gson.fromJson(buzzJson.get("location"), ParseGeoPoint.class);
        if(parseGeoPoint!=null) {
            tmpLat = parseGeoPoint.getLatitude();
            tmpLon = parseGeoPoint.getLongitude();
        }

        String mediaCoverUrl = null;
        if(buzzJson.has("mediaCoverUrl"))
            mediaCoverUrl = buzzJson.get("mediaCoverUrl").getAsString();

        ArrayList<String> mediaFileUrlList = null;
        if(buzzJson.has("mediaFileUrlList"))
            mediaFileUrlList = gson.fromJson(buzzJson.get("mediaFileUrlList"), arrayListStringToken.getType());

        String imageFileUrlsStr = Utils.convertListToString(mediaFileUrlList);
        if(TextUtils.isEmpty(imageFileUrlsStr)) imageFileUrlsStr = null;

        //generate or get the address and locality
        String locality = "";
        Address address = Utils.reverseGeoCode(mContext, tmpLat, tmpLon);

        if(address!=null) {
            String[] addressList = Utils.generateAddresses(address);
            locality = addressList[1];
        } else if(buzzJson.has("locality")) {
            locality = buzzJson.get("locality").getAsString();
        }

        // Repeats the authorship test from onReceiveBuzzLocalBroadcast so the stored row records
        // publishedByMe.
        boolean publishedByMe = false;
        if(isWorker && mProfileId!=null) {
            publishedByMe = mProfileId.equals(buzzJson.get("profileId").getAsString());
        }

        // The operations are applied together in one applyBatch call, and the feed is signalled
        // only after it returns.
        ArrayList<ContentProviderOperation> batchOperations = new ArrayList<>();

        batchOperations.add(ContentProviderOperation.newInsert(BuzzFeed.CONTENT_URI)
                .withValue("objectId", buzzJson.get("objectId").getAsString())
                .withValue("profileId", buzzJson.get("profileId").getAsString())
                .withValue("partyId", buzzJson.get("partyId").getAsString())
                .withValue("message", Utils.removeExtraSpaces(buzzJson.get("message").getAsString()))
                .withValue("mediaCover", mediaCoverUrl)
                .withValue("mediaFiles", imageFileUrlsStr)
                .withValue("latitude", tmpLat)
                .withValue("longitude", tmpLon)
                .withValue("locality", locality)
                .withValue("locationHidden", buzzJson.get("locationHidden").getAsBoolean())
                .withValue("publishedByMe", publishedByMe)
                .withValue("dirtyFlag", 0)
                .withValue("likesCount", buzzJson.get("likesCount").getAsInt())
                .withValue("version", buzzJson.get("version").getAsInt())
                .withValue("buzzForProfileFeed", false)
                .withValue("isRemoved", Boolean.valueOf(false))
                .withValue("createdAt", Utils.convertDateStrToLocalStr(buzzJson.get("createdAt").getAsString(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
                .withValue("updatedAt", Utils.convertDateStrToLocalStr(buzzJson.get("updatedAt").getAsString(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
                .withValue("matchKey", buzzJson.get("matchKey").getAsString())
                .build());

        // Reads the author's stored profile; column 2 is "version" and column 0 is "_id",
        // following this projection's order.
        Cursor cPP = mContentResolver.query(PublicProfile.CONTENT_URI, new String[]{ "_id", "objectId", "version"},
                "objectId = " + DatabaseUtils.sqlEscapeString(buzzJson.get("profileId").getAsString()), null, null);

        if (cPP != null && cPP.moveToFirst()) {

            //to update profile object
            if (buzzJson.get("profileVersion").getAsInt() > cPP.getInt(2)) {
                // Update only when the pushed profileVersion is higher: stored 3 with pushed 4
                // updates, while pushed 3 leaves the row as it is.
                Uri updateUri = PublicProfile.CONTENT_URI.buildUpon().appendPath(Integer.toString(cPP.getInt(0))).build();
                batchOperations.add(ContentProviderOperation.newUpdate(updateUri)
                        .withValue("profileName", buzzJson.get("profileName").getAsString())
                        .withValue("profileDisplayName", buzzJson.get("profileDisplayName").getAsString())
                        .withValue("profilePicThumb", buzzJson.get("profilePicThumb").getAsString())
                        .withValue("profileCoverPic", buzzJson.get("profileCoverPic").getAsString())
                        .withValue("version", buzzJson.get("profileVersion").getAsInt())
                        .build());
            }

            cPP.close();

        } else {
            if (cPP != null) cPP.close();

            // For a new profile, a missing thumbnail or cover picture is stored as "" instead of
            // failing the insert.
            String thumbStr = "";
            if(buzzJson.get("profilePicThumb")!=null) {
                thumbStr = buzzJson.get("profilePicThumb").getAsString();
            }

            String coverPicStr = "";
            if(buzzJson.get("profileCoverPic")!=null) {
                coverPicStr = buzzJson.get("profileCoverPic").getAsString();
            }

            //to add profile object
            batchOperations.add(ContentProviderOperation.newInsert(PublicProfile.CONTENT_URI)
                    .withValue("objectId", buzzJson.get("profileId").getAsString())
                    .withValue("profileName", buzzJson.get("profileName").getAsString())
                    .withValue("profileDisplayName", buzzJson.get("profileDisplayName").getAsString())
                    .withValue("profilePicThumb", thumbStr)
                    .withValue("profileCoverPic", coverPicStr)
                    .withValue("version", buzzJson.get("profileVersion").getAsInt())
                    .build());
        }

        // The party row is handled the same way as the profile row: update when partyVersion is
        // higher, insert when the party is missing.
        if(buzzJson.get("partyId")!=null) {

            Cursor cP = mContentResolver.query(PartyFeed.CONTENT_URI, new String[]{"_id", "objectId", "version"},
                    "objectId = " + DatabaseUtils.sqlEscapeString(buzzJson.get("partyId").getAsString()), null, null);

            if (cP != null && cP.moveToFirst()) {

                //to update party object
                if (buzzJson.get("partyVersion").getAsInt() > cP.getInt(2)) {

                    Uri updateUri = PartyFeed.CONTENT_URI.buildUpon().appendPath(Integer.toString(cP.getInt(0))).build();
                    batchOperations.add(ContentProviderOperation.newUpdate(updateUri)
                            .withValue("partyName", buzzJson.get("partyName").getAsString())
                            .withValue("symbolThumb", buzzJson.get("partyThumb").getAsString())
                            .withValue("version", buzzJson.get("partyVersion").getAsInt())
                            .build());
                }

                cP.close();
            } else {
                if (cP != null) cP.close();

                //to add party object
                batchOperations.add(ContentProviderOperation.newInsert(PartyFeed.CONTENT_URI)
                        .withValue("objectId", buzzJson.get("partyId").getAsString())
                        .withValue("partyCode", buzzJson.get("partyCode").getAsString())
                        .withValue("partyName", buzzJson.get("partyName").getAsString())
                        .withValue("symbolThumb", buzzJson.get("partyThumb").getAsString())
                        .withValue("version", buzzJson.get("partyVersion").getAsInt())
                        .build());
            }
        }

        // The batch goes to the "com.elletia.network.sync.syncadapter" authority; on any exception
        // nothing is reported, and the notifyChange after it is skipped.
        try {

            //update items
            mContentResolver.applyBatch("com.elletia.network.sync.syncadapter", batchOperations);
            mContentResolver.notifyChange(BuzzFeed.CONTENT_URI, null, false);

        } catch (Exception e) {
        }
    }

    //auto post Facebook feed on issue resolution approved
    private void autoPostResolutionApprovedOnFacebook(long issueSerialNo, String issueTitle, String issueDescription,
                                                      String issueMediaCover, int facerCount) {

        // Falls back to "" when no profile name is stored, so the post name is still formatted.
        String profileName = pref.getString("backup_profile_name","");

        String name;

        // A facerCount of 0 or 1 selects the single-facer wording; 3 selects the multiple wording
        // with 3 filled in.
        if(facerCount > 1) {
            name = mContext.getString(R.string.issue_resolved_share_fb_post_name_facer_multiple, profileName, facerCount);
        } else {
            name = mContext.getString(R.string.issue_resolved_share_fb_post_name_facer_single, profileName);
        }

        String caption = mContext.getString(R.string.issue_resolved_share_fb_post_caption);
        String description = mContext.getString(R.string.issue_resolved_share_fb_post_description, issueTitle, issueSerialNo, issueDescription);
        String link = mContext.getString(R.string.social_share_issue_facebook_web_link, issueSerialNo);
        String picture = issueMediaCover;

        // Publishing is left to the sync service's PUBLISH_ON_FACEBOOK_FEED task; this method only
        // prepares the post text, link and picture.
        Intent svcIntent = new Intent(mContext, SyncIntentService.class);
        svcIntent.putExtra("name", name);
        svcIntent.putExtra("caption", caption);
        svcIntent.putExtra("description", description);
        svcIntent.putExtra("link", link);
        svcIntent.putExtra("picture", picture);
        svcIntent.putExtra("task", SyncIntentService.PUBLISH_ON_FACEBOOK_FEED);
        mContext.startService(svcIntent);
    }

    /**
     * Implemented by the screen showing an issue's discussion; it is called instead of posting a
     * notification when a comment arrives for that issue.
     */
    public interface DiscussPingListener {
        void refreshDiscussList();
    }

    /**
     * Implemented by a screen listing an issue's workers; it receives the issue id whose list
     * should be reloaded.
     */
    public interface WorkerListListener {
        void refreshWorkerList(String issueId);
    }

    /**
     * Inner, non-static class, so results from the sync service reuse this receiver's context,
     * preferences, resolver and sound fields from the onPushReceive that started the sync.
     */
    private class SyncIntentServiceListener extends ResultReceiver {

        /**
         * The Handler is passed through to ResultReceiver; every use in this file passes null.
         */
        SyncIntentServiceListener(Handler handler) {
            super(handler);
        }

        /**
         * A second dispatch for pushes whose issue was missing locally. After the service has
         * pulled the issue, the action read back from the result picks the same handler
         * onPushReceive would have used.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            // Any other code from SyncIntentService is ignored and no notification is shown for
            // that push.
            if (resultCode == Activity.RESULT_OK) {

                // Keys read from resultData (action, issueId, workerId, workerProfileName,
                // profileName, message) match the extras placed on the sync intents in
                // onPushReceive.
                String action = resultData.getString("action");
                Cursor cursor;

                // The numbering here is separate from onPushReceive's: for example, the working
                // OWNER action is 0 here but 3 there.
                int taskId = -1;

                switch (action) {
                    case "com.elletia.worker.push.issue.mark.working.OWNER.NOTIFY":
                        taskId = 0;
                        break;
                    case "com.elletia.worker.push.issue.mark.working.FACER.NOTIFY":
                        taskId = 1;
                        break;
                    case "com.elletia.worker.push.issue.mark.resolved.OWNER.NOTIFY":
                        taskId = 2;
                        break;
                    case "com.elletia.worker.push.issue.mark.resolved.FACER.NOTIFY":
                        taskId = 3;
                        break;
                    case "com.elletia.owner.push.issue.resolution.approved.WORKER.NOTIFY":
                        taskId = 4;
                        break;
                    case "com.elletia.owner.push.issue.resolution.approved.NEARBY.NOTIFY":
                        taskId = 5;
                        break;
                    case "com.elletia.worker.push.issue.mark.closed.WORKER.NOTIFY":
                        taskId = 6;
                        break;
                    case "com.elletia.worker.push.issue.mark.closed.NEARBY.NOTIFY":
                        taskId = 7;
                        break;
                    case "com.elletia.owner.push.issue.resolution.rejected.WORKER.NOTIFY":
                        taskId = 8;
                        break;
                    case "com.elletia.worker.push.issue.worker.review.WORKER.NOTIFY":
                        taskId = 9;
                        break;
                    case "com.elletia.owner.push.issue.comment.new.CUSTOM.NOTIFY":
                        taskId = 10;
                        break;
                }

                // After the sync, each handler receives a fresh lookup; if the issue is still
                // missing, the cursor is null and the handler does nothing.
                switch (taskId) {

                    case 0:
                    case 1:

                        // Cases 0 and 1 both reuse the working handler, which checks the action
                        // again to pick the owner or facer message.
                        String issueId = resultData.getString("issueId");
                        cursor = getLocalIssueCursor(issueId);
                        onReceiveIssueMarkWorkingOwnerNotify(cursor, resultData.getString("workerProfileName"), action);
                        break;

                    case 2:
                    case 3:

                        issueId = resultData.getString("issueId");
                        cursor = getLocalIssueCursor(issueId);
                        onReceiveIssueMarkResolvedOwnerNotify(cursor, resultData.getString("workerProfileName"), action);
                        break;

                    case 4:
                    case 5:

                        issueId = resultData.getString("issueId");
                        cursor = getLocalIssueCursor(issueId);
                        onReceiveIssueResolutionApprovedWorkerNotify(
                                cursor,
                                resultData.getString("workerId"),
                                resultData.getString("workerProfileName"),
                                action);
                        break;

                    case 6:
                    case 7:

                        issueId = resultData.getString("issueId");
                        cursor = getLocalIssueCursor(issueId);
                        onReceiveIssueClosedWorkerNotify(cursor, action);
                        break;

                    case 8:

                        issueId = resultData.getString("issueId");
                        cursor = getLocalIssueCursor(issueId);
                        onReceiveIssueResolutionRejectedWorkerNotify(cursor, resultData.getString("workerId"));
                        break;

                    case 9:

                        issueId = resultData.getString("issueId");
                        cursor = getLocalIssueCursor(issueId);
                        onReceiveIssueWorkerReviewWorkerNotify(cursor);
                        break;

                    case 10:

                        // Comment results arrive either after a single-issue pull or after a
                        // comments pull, and both end here.
                        issueId = resultData.getString("issueId");
                        cursor = getLocalIssueCursor(issueId);

                        // The discussion test is repeated because the screen may have opened or
                        // closed while the sync was running.
                        if (cursor!=null) {

                            // notify only when the discussion of this issue is not currently shown
                            if (discussRefreshListener == null
                                    || !issueId.equals(discussIssueId)) {

                                Intent pushIntent = new Intent(mContext, ViewIssueDetailActivity.class);
                                pushIntent.putExtra("com.elletia.id", issueId);
                                pushIntent.putExtra("com.elletia.extra.localId", cursor.getInt(cursor.getColumnIndex("_id")));
                                pushIntent.putExtra("com.elletia.extra.issue.serialno", cursor.getLong(cursor.getColumnIndex("serialNumber")));
                                pushIntent.putExtra("com.elletia.date", Utils.formatSqlLiteDate(cursor.getString(cursor.getColumnIndex("createdAt")), "d MMM yyyy ~ h:mm a"));
                                pushIntent.putExtra("com.elletia.push.intent.extra.switchtab", ViewIssueDetailActivity.DISCUSS_TAB);

                                // Issues in the "discuss_mute_notify_sound_list" preference get no
                                // comment notification at all, not just a silent one.
                                ArrayList<String> muteListIssueIds = Utils.getStringArrayListPref("discuss_mute_notify_sound_list", pref);

                                if (!muteListIssueIds.contains(issueId)) {

                                    // The serial number is read with getInt here, so the id comes
                                    // from the column directly instead of from a long narrowed in
                                    // Java.
                                    int uniqueId = cursor.getInt(cursor.getColumnIndex("serialNumber"));

                                    // Facers who neither reported, work on nor resolved the issue
                                    // get a silent default-priority notice; everyone else gets the
                                    // comment sound at high priority.
                                    if (cursor.getInt(cursor.getColumnIndex("markFacing")) == 1
                                            && (cursor.getInt(cursor.getColumnIndex("reportedByMe")) == 0)
                                            && cursor.getInt(cursor.getColumnIndex("markWorking")) == 0
                                            && cursor.getInt(cursor.getColumnIndex("markResolved")) == 0) {

                                        Utils.popNotification(R.string.com_elletia_owner_push_issue_comment_new_FACER_NOTIFY, uniqueId,
                                                R.drawable.ic_stat_facing,
                                                mContext.getString(R.string.push_new_issue_discuss_comment_header),
                                                mContext.getString(R.string.push_new_issue_discuss_comment_body_single,
                                                        resultData.getString("profileName"),
                                                        cursor.getLong(cursor.getColumnIndex("serialNumber"))),
                                                mContext.getString(R.string.push_new_comment_ticker,
                                                        resultData.getString("profileName"),
                                                        cursor.getLong(cursor.getColumnIndex("serialNumber")),
                                                        resultData.getString("message")),
                                                null,
                                                false, NotificationCompat.PRIORITY_DEFAULT, pushIntent, mContext);
                                    } else {

                                        // Built with the same header, body and ticker as the facer
                                        // branch; only the id constant, icon, sound and priority
                                        // differ.
                                        Utils.popNotification(R.string.com_elletia_owner_push_issue_comment_new_CUSTOM_NOTIFY, uniqueId,
                                                R.drawable.ic_stat_notify,
                                                mContext.getString(R.string.push_new_issue_discuss_comment_header),
                                                mContext.getString(R.string.push_new_issue_discuss_comment_body_single,
                                                        resultData.getString("profileName"),
                                                        cursor.getLong(cursor.getColumnIndex("serialNumber"))),
                                                mContext.getString(R.string.push_new_comment_ticker,
                                                        resultData.getString("profileName"),
                                                        cursor.getLong(cursor.getColumnIndex("serialNumber")),
                                                        resultData.getString("message")),
                                                commentSoundUri,
                                                true, NotificationCompat.PRIORITY_HIGH, pushIntent, mContext);
                                    }
                                }
                            }
                            cursor.close();
                        }
                        break;
                }
            }
        }
    }

}
