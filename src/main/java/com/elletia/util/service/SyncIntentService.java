/*
 * Runs background sync jobs on the IntentService worker thread, one intent at a time. Each intent
 * carries an integer task code under TASK_PARAM. Its other extras become a params map, with any
 * referenceGeoPoint turned into a ParseGeoPoint, and a switch sends the work to SyncIssueFeed,
 * SyncBuzzFeed, Parse cloud functions or Utils. Some tasks report back through an optional
 * ResultReceiver, giving RESULT_OK or 0 plus the stripped extras bundle. Others report errors
 * silently to ACRA or drop them. The feed objects and the SharedPreferences editor are built once
 * in onCreate and shared by every task.
 */
package com.elletia.util.service;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.elletia.model.IssueComment;
import com.elletia.network.sync.main.SyncBuzzFeed;
import com.elletia.network.sync.main.SyncIssueFeed;
import com.elletia.util.Constants;
import com.elletia.util.Utils;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.acra.ACRA;

public class SyncIntentService extends IntentService {

    /**
     * Extra key for the task code; a missing code or one that no case below matches does nothing.
     */
    public static final String TASK_PARAM = "task";
    public static final int SYNC_ISSUE_PULL_SINGLE_RESULT = 1;
    public static final int SYNC_ISSUE_PUSH_DIRTY = 2;
    public static final int SYNC_ISSUE_PUSH_THEN_PULL_RESULT = 3;
    public static final int SYNC_PULL_MY_ISSUE_FEED = 4;
    public static final int SYNC_BUZZ_PUSH_DIRTY = 5;
    public static final int SYNC_BUZZ_PUSH_THEN_PULL_RESULT = 6;
    public static final int SYNC_ISSUE_BUZZ_PUSH_DIRTY = 7;
    public static final int MARK_ISSUE_WORKER_NOTIFIED = 8;
    public static final int SYNC_ISSUE_PULL_DISCUSS_COMMENTS_RESULT = 9;
    public static final int SYNC_ISSUE_PUSH_NEW_DISCUSS_COMMENT = 10;
    public static final int BATCH_SYNC_ISSUE_BUZZ_FEED = 11;
    public static final int SYNC_ISSUE_MODERATOR_REVIEW_STATUS = 12;
    public static final int PUBLISH_ON_FACEBOOK_FEED = 13;
    public static final int SYNC_WORK_AREA = 14;
    public static final int DAILY_REMINDER_TASKS=15;
    public static final int FETCH_STORE_WORKER_PROFILE_ID_LIST_SUPPORTED_BY_ME=16;
    public static final int CLEAR_LOCAL_DB=71;

    /**
     * Built in onCreate before any intent is handled and reused for every later intent, so each
     * task writes through the same editor.
     */
    private SyncIssueFeed syncIssueFeed;
    private SyncBuzzFeed syncBuzzFeed;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public SyncIntentService() {
        super("SyncIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        syncIssueFeed = new SyncIssueFeed(this);
        syncBuzzFeed = new SyncBuzzFeed(this);
        preferences = getSharedPreferences("com.elletia.sharedPref",
                Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        // A missing task extra yields -1, which matches no case.
        int task = bundle.getInt(TASK_PARAM, -1);
        // 0 means at least one step failed; the listener receives this as its result code.
        int taskResult = Activity.RESULT_OK;
        LatLng refLatLng = bundle.getParcelable("referenceGeoPoint");
        ResultReceiver syncListener = bundle.getParcelable("com.elletia.extra.listener");

        // Task code and listener are stripped before conversion, so neither reaches the params
        // passed to feeds or cloud functions, nor the bundle sent back to the listener.
        bundle.remove(TASK_PARAM);
        bundle.remove("com.elletia.extra.listener");
        HashMap<String, Object> params = Utils.convertBundleToMap(bundle);
        ParseGeoPoint refGeoPoint;

        if(refLatLng != null){
            refGeoPoint = new ParseGeoPoint(refLatLng.latitude, refLatLng.longitude);
            // Stored under the same key as the incoming extra, so params holds the ParseGeoPoint
            // form.
            params.put("referenceGeoPoint", refGeoPoint);
        }

        switch (task) {
            case SYNC_ISSUE_PULL_SINGLE_RESULT:
                try {
                    syncIssueFeed.pullNew(params);
                } catch (Exception e) {
                    taskResult = 0;
                }

                if(syncListener != null){
                    // The listener gets the bundle with the task code and listener already
                    // removed.
                    syncListener.send(taskResult, bundle);
                }
                break;

            case SYNC_ISSUE_PUSH_DIRTY:
                try {
                    syncIssueFeed.pushDirty();
                } catch (Exception e) {}
                break;

            // Push new, push dirty, then pull, each in its own try so one failure does not skip
            // later steps. For example, if pushNew throws but the other two succeed, the listener
            // still gets 0.
            case SYNC_ISSUE_PUSH_THEN_PULL_RESULT:
                try {
                    syncIssueFeed.pushNew();
                } catch (Exception e){
                    taskResult = 0;
                }

                try {
                    syncIssueFeed.pushDirty();
                } catch (Exception e){
                    taskResult = 0;
                }

                try {
                    syncIssueFeed.pullNew(params);
                } catch (Exception e) {
                    taskResult = 0;
                }

                if(syncListener != null){
                    /*For a profile's issues, also hand the fetched issue lists back to the listener*/
                    if(bundle.getInt("fetchType")== Constants.FETCH_TYPE_PROFILE){
                        bundle.putSerializable("issueIdList", (ArrayList) params.get("issueIdList"));
                        bundle.putSerializable("issueWorkerStatusMap", (HashMap) params.get("issueWorkerStatusMap"));
                        bundle.putSerializable("issueWorkStatusCountMap", (HashMap) params.get("issueWorkStatusCountMap"));
                    }
                    syncListener.send(taskResult, bundle);
                }
                break;

            case SYNC_PULL_MY_ISSUE_FEED:
                // Skipped entirely when offline; errors are dropped.
                if(Utils.isNetworkAvailable(this)) {
                    try {
                        syncIssueFeed.pullAllIssuesReportedByMe();
                    } catch (Exception e) {}
                }
                break;

            case SYNC_BUZZ_PUSH_DIRTY:
                try {
                    syncBuzzFeed.pushDirty();
                } catch (Exception e) {}
                break;

            case SYNC_BUZZ_PUSH_THEN_PULL_RESULT:
                try {
                    syncBuzzFeed.pushNew();
                } catch (Exception e){
                    taskResult = 0;
                }

                try {
                    syncBuzzFeed.pushDirty();
                } catch (Exception e){
                    taskResult = 0;
                }

                try {
                    syncBuzzFeed.pullNew(params);
                } catch (Exception e) {
                    taskResult = 0;
                }

                if(syncListener != null){
                    syncListener.send(taskResult, bundle);
                }
                break;

            // Same four pushes for issues and buzz with no listener; CustomReceiver starts this
            // task when connectivity returns.
            case SYNC_ISSUE_BUZZ_PUSH_DIRTY:
                try {
                    syncIssueFeed.pushNew();
                } catch (Exception e){}

                try {
                    syncIssueFeed.pushDirty();
                } catch (Exception e){}

                try {
                    syncBuzzFeed.pushNew();
                } catch (Exception e){}

                try {
                    syncBuzzFeed.pushDirty();
                } catch (Exception e){}

                break;

            case MARK_ISSUE_WORKER_NOTIFIED:
                try {
                    ParseCloud.callFunction("markNotifiedIssueStatus", params);
                }catch (ParseException e){
                    // A failed cloud call is reported to ACRA without crashing; no result is sent
                    // back.
                    ACRA.getErrorReporter().handleSilentException(e);
                }
                break;

            case SYNC_ISSUE_PULL_DISCUSS_COMMENTS_RESULT:
                try{
                    String issueId = (String) params.get("issueId");
                    Date checkPoint;

                    // Local comments for the issue are sorted newest first, so the first row holds
                    // the latest createdAt.
                    String SQL_WHERE = "issueId = ?";
                    String SQL_ORDER_BY = "createdAt DESC";

                    Cursor cursor = getContentResolver().query(IssueComment.CONTENT_URI, IssueComment.TABLE_COLUMNS, SQL_WHERE, new String[]{String.valueOf(issueId)}, SQL_ORDER_BY);

                    if(cursor != null){
                        if(cursor.moveToFirst()){
                            /*Send checkPoint value with latest createdAt date of issue discuss comment.*/
                            checkPoint = Utils.formatStringToDate(cursor.getString(IssueComment.POS_CREATED_AT), "yyyy-MM-dd HH:mm:ss.SSS");
                            params.put("checkPoint", checkPoint);
                        }
                        cursor.close();
                    }
                    syncIssueFeed.pullIssueDiscussComments(params);

                }catch (Exception e){
                    taskResult = 0;
                }

                if(syncListener != null){
                    syncListener.send(taskResult, bundle);
                }

                break;

            case SYNC_ISSUE_PUSH_NEW_DISCUSS_COMMENT:
                try {
                    syncIssueFeed.pushIssueNewDiscussComment(params);
                }catch (Exception e){
                    ACRA.getErrorReporter().handleSilentException(e);
                }
                break;

            case BATCH_SYNC_ISSUE_BUZZ_FEED:
                // Started by the half-day alarm from BootAlarmReceiver; nothing is done offline,
                // and the issue and buzz syncs fail independently.
                if(Utils.isNetworkAvailable(this)){
                    try{
                        syncIssueFeed.batchSyncUpdateLocalIssueFeed();
                    }catch (Exception e){}

                    try{
                        syncBuzzFeed.batchSyncUpdateLocalBuzzFeed();
                    }catch (Exception e){}
                }
                break;

            case SYNC_ISSUE_MODERATOR_REVIEW_STATUS:
                if(Utils.isNetworkAvailable(this)) {
                    try{
                        // This task reads its id from the "com.elletia.id" extra, not "issueId".
                        String issueId = (String) params.get("com.elletia.id");
                        syncIssueFeed.fetchIssueModeratorReview(issueId);
                    }catch (Exception e){
                        ACRA.getErrorReporter().handleSilentException(e);
                    }
                }


            break;

            case PUBLISH_ON_FACEBOOK_FEED:
                // The whole stripped bundle goes to Utils, which publishes asynchronously; no
                // result is reported here.
                Utils.publishFacebookGraphAsync(bundle);
            break;

            case SYNC_WORK_AREA:

                /*Fetch the user's work area from the parse server by profile id and store it in preferences.
                * */
                Gson gson = new Gson();
                HashMap<String, Object> par = new HashMap<>();
                // An unset profile id is sent as an empty string.
                par.put("profileId", preferences.getString("backup_profile_id", ""));

                try {

                    HashMap<String, Object> res = ParseCloud.callFunction("fetchProfileDetail", par);
                    boolean isWardAssigned = (Boolean) res.get("isWardAssigned");
                    editor.putBoolean("backup_work_area_is_ward_assigned", isWardAssigned);

                    // A ward gives a list of polygons, each a list of points; otherwise the work
                    // area is one point list. Both are stored as Gson JSON strings.
                    if(isWardAssigned) {
                        String wardId = (String) res.get("wardId");
                        /*This is an ArrayList of ArrayList of PolyPoints, since a ward may consist of several polygons.
                         * */
                        ArrayList<ArrayList<LatLng>> wardBoundaryList = Utils.getWorkAreaBoundariesLatLngList((ArrayList<ArrayList<ParseGeoPoint>>) res.get("wardBoundaryList"));
                        editor.putString("backup_work_area_ward_id", wardId);
                        editor.putString("backup_work_area_ward_boundary_list", gson.toJson(wardBoundaryList));
                    }else{
                        ArrayList<LatLng> workAreaPointList = Utils.getWorkAreaLatLngPointList((ArrayList<ParseGeoPoint>) res.get("workAreaPointList"));
                        editor.putString("backup_work_area_point_list", gson.toJson(workAreaPointList));
                    }
                    // The saved flag and apply are reached only when the whole cloud response was
                    // read without a ParseException.
                    editor.putBoolean("backup_work_area_preference_saved", true);
                    editor.apply();

                }catch (ParseException e){
                    ACRA.getErrorReporter().handleSilentException(e);
                }

                break;


            case DAILY_REMINDER_TASKS:
                syncIssueFeed.remindIssueMarkResolvePending();
                syncIssueFeed.remindIssueOwnerResponsePending();
                // Both issue reminders always run; then workers get the voter-tip reminder and
                // everyone else, including users with no stored flag, gets the post-issue
                // reminder.
                if(preferences.getBoolean("backup_isworker",false)){
                    syncBuzzFeed.remindInactiveWorkerIncreaseVoterTip();
                }else{
                    syncIssueFeed.remindInactiveUserPostNewIssue();
                }

                break;

            case FETCH_STORE_WORKER_PROFILE_ID_LIST_SUPPORTED_BY_ME:
                try{
                    HashMap<String, Object> param=new HashMap<>();
                    // Takes no arguments; the returned list of profile ids is copied into an array
                    // sized to match before it is stored in preferences through the shared editor.
                    ArrayList<String> profileIdList=ParseCloud.callFunction("fetchWorkerListSupportedByMeWithPassive",param);

                    String[] profileIdArray = new String[profileIdList.size()];
                    profileIdList.toArray(profileIdArray);

                    Utils.setStringArrayPref("backup_worker_profile_id_list_supported_by_me",
                            profileIdArray, editor);

                }catch (ParseException e){
                    ACRA.getErrorReporter().handleSilentException(e);
                }

                break;

            case CLEAR_LOCAL_DB:
                // Clears the local SQLite data through the content resolver.
                Utils.clearSqlLite(getContentResolver());
                break;

        }
    }

}
