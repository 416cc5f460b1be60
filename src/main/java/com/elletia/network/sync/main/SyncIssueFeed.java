/*
 * Keeps a local issue table, reached through a content provider, in step with cloud functions on a
 * Parse server, and raises local reminder notifications from that table. Push methods read rows
 * flagged dirty, upload any local media files first, call a cloud function and queue the server's
 * answer as ContentProviderOperation updates that are applied in one batch after the cursor loop.
 * Pull methods call a cloud function, drop the ids already stored locally, and insert or update
 * the rest. Rows are never deleted here; a removed issue instead gets IssueFeed.STATUS_REMOVED in
 * its status column. Feed timestamps and reminder dates live in a private SharedPreferences file
 * written through one shared editor, and each method that stages values on it calls apply itself.
 */
package com.elletia.network.sync.main;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.elletia.R;
import com.elletia.activity.issue.ViewIssueDetailActivity;
import com.elletia.activity.util.TipUserToContributeActivity;
import com.elletia.model.IssueComment;
import com.elletia.model.IssueFeed;
import com.elletia.util.Constants;
import com.elletia.util.Utils;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.acra.ACRA;

/**
 * The sync and pull methods call ParseCloud.callFunction and ParseFile.save, which block until the
 * server answers, so every such method runs its network work on the calling thread.
 */
public class SyncIssueFeed {

    /**
     * Used for reverse geocoding, string resources, intents and notifications, besides giving the
     * content resolver and preferences.
     */
    private Context context;
    private ContentResolver mContentResolver;
    /**
     * Sent as appVersion with every new or edited issue; it stays 0 when the package lookup in the
     * constructor fails.
     */
    private int currentAppVersion;

    /**
     * Holds the feed timestamps and reminder settings read and written by pullNew and the reminder
     * methods.
     */
    private SharedPreferences preferences;
    /**
     * One editor shared by all methods, so values staged in one method are written by whichever
     * apply runs next.
     */
    private SharedPreferences.Editor defaultEditor;
    /**
     * Sound passed to every notification raised by the three reminder methods.
     */
    private Uri reminderSoundUri;
    private static final String TAG = "SyncIssueFeed";

    /**
     * Only gathers handles and the app version code; no query or network call runs until a public
     * method is called.
     */
    public SyncIssueFeed(Context context) {
        this.context = context;
        this.mContentResolver = this.context.getContentResolver();
        preferences = this.context.getSharedPreferences("com.elletia.sharedPref", Context.MODE_PRIVATE);
        defaultEditor = preferences.edit();
        // Builds an android.resource Uri that points at the raw resource sound_reminder inside
        // this package.
        reminderSoundUri = Uri.parse("android.resource://" + this.context.getPackageName() + "/raw/sound_reminder");
        try {
            // On NameNotFoundException only the stack trace is printed and currentAppVersion keeps
            // its default of 0.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentAppVersion = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }  //end try catch

    }

    /**
     * Uploads issues created on this device and never submitted. Each selected row's media is
     * saved first, then the issue is posted through postNewIssueToServer, which queues an update
     * carrying the server's ids and URLs; all queued updates are applied together once the cursor
     * is done.
     */
    public void pushNew() throws IOException, OperationApplicationException, RemoteException {
        final Uri uri = IssueFeed.CONTENT_URI;
        // Selects only unsubmitted local issues: still dirty, no server objectId yet, version 0,
        // and status not 10.
        String selection = "dirtyFlag= 1 AND objectId IS NULL AND status != 10 AND version=0";
        Cursor cursor = mContentResolver.query(uri, IssueFeed.PROJECTION, selection, null, null);
        // With no cursor nothing is uploaded and no batch is applied.
        if (cursor == null) {
            return;
        }

        // Filled by postNewIssueToServer for each issue the server accepts and applied once after
        // the loop.
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        HashMap<String, Object> callParams;
        boolean mediaSaveError;
        while (cursor.moveToNext()) {
            // Initialize the flag for saving media status
            mediaSaveError = false;

            //set up parameters
            callParams = new HashMap<String, Object>();
            callParams.put("title", cursor.getString(IssueFeed.POS_TITLE));
            callParams.put("description", cursor.getString(IssueFeed.POS_DESC));
            // The column holds a local file path; its bytes are read and uploaded as a ParseFile
            // before the issue itself is posted.
            String mediaCoverUrl = cursor.getString(IssueFeed.POS_MEDIA_COVER);
            ParseFile pFile;
            if (mediaCoverUrl != null) {
                byte[] mediaBytes = Utils.convertFileToByteArray(mediaCoverUrl);
                pFile = new ParseFile("original", mediaBytes);
                try {
                    // save blocks until the upload ends; a failure only sets the flag, so the
                    // remaining files of this row are still tried.
                    pFile.save();
                    callParams.put("mediaCover", pFile);
                } catch (ParseException | RuntimeException e) {
                    // A file that can no longer be read gives null data, and its save throws a
                    // RuntimeException.
                    mediaSaveError = true;
                }//end try catch
            }
            // The media files column is a single string that Utils turns back into a list of local
            // paths; a null list means the issue has no extra files.
            String mediaFilesUrlString = cursor.getString(IssueFeed.POS_MEDIA_FILES);
            List<String> mediaFilesUrlList = Utils.convertStringToList(mediaFilesUrlString);
            if (mediaFilesUrlList != null) {
                ArrayList<ParseFile> mediaFilesList = new ArrayList<ParseFile>();
                // A path whose upload fails is left out of mediaFilesList, but the flag it sets
                // keeps the whole issue from being posted anyway.
                for (String mediaUrl : mediaFilesUrlList) {
                    byte[] mediaBytes = Utils.convertFileToByteArray(mediaUrl);
                    pFile = new ParseFile("original", mediaBytes);
                    try {
                        pFile.save();
                        mediaFilesList.add(pFile);
                    } catch (ParseException | RuntimeException e) {
                        mediaSaveError = true;
                    }//end try catch
                }
                callParams.put("mediaFiles", mediaFilesList);
            }
            // Rebuilt from the stored latitude and longitude, and also used as the input for
            // reverse geocoding.
            ParseGeoPoint gp = new ParseGeoPoint(cursor.getDouble(IssueFeed.POS_LATITUDE),
                    cursor.getDouble(IssueFeed.POS_LONGITUDE));
            callParams.put("geoPoint", gp);
            // When geocoding gives no Address, the address and locality keys are simply not sent;
            // postNewIssueToServer later stores whatever address the server returns.
            Address address = Utils.reverseGeoCode(context, gp.getLatitude(), gp.getLongitude());
            if (address != null) {
                String[] addresses = Utils.generateAddresses(address);
                callParams.put("address", addresses[0]);
                callParams.put("locality", addresses[1]);
            }
            // The locally stored creation time is sent as text; after a successful post it is
            // replaced by the server's createdAt.
            callParams.put("createdAt", cursor.getString(IssueFeed.POS_CREATED_AT));
            callParams.put("appVersion", currentAppVersion);

            //parameters for forwarding the issue to the government
            if (cursor.getInt(IssueFeed.POS_FORWARD_TO_GOVT) == 1) {
                callParams.put("forwardToGovt", true);
                callParams.put("ownerFullName", cursor.getString(IssueFeed.POS_OWNER_FULL_NAME));
                callParams.put("ownerEmail", cursor.getString(IssueFeed.POS_OWNER_EMAIL));
                // The mobile number is read as a long, so a number kept as text with a leading
                // zero or plus sign would not keep that form here.
                callParams.put("ownerMobileNumber", cursor.getLong(IssueFeed.POS_OWNER_MOBILE_NUMBER));
                boolean isMobileVerified = (cursor.getInt(IssueFeed.POS_OWNER_IS_MOBILE_VERIFIED) == 1);
                callParams.put("ownerIsMobileVerified", isMobileVerified);
            }
            // A row with any failed upload is not posted and keeps dirtyFlag 1, so it matches the
            // selection again and is retried, media included, on the next pushNew.
            if (!mediaSaveError) {
                postNewIssueToServer(callParams, cursor, batch);
            }
        }
        // Closed only after the loop, because postNewIssueToServer reads columns from the row the
        // cursor currently points at.
        cursor.close();

        // An empty batch applies nothing; notifyChange passes false so the notification does not
        // itself ask for a network sync.
        mContentResolver.applyBatch("com.elletia.network.sync.syncadapter", batch);
        mContentResolver.notifyChange(IssueFeed.CONTENT_URI, null, false);
    }

    /**
     * Fetches one page of issues from the server and stores the ones not yet local. callParams
     * must carry fetchLimit and fetchType as Integer and fetchNew as Boolean, and it is passed
     * whole to the cloud function. On a profile fetch, results are also written back into the same
     * map for the caller to read.
     */
    public void pullNew(HashMap<String, Object> callParams) throws IOException, OperationApplicationException, RemoteException {
        ArrayList<HashMap<String, Object>> resultList;
        ArrayList<String> issueIdList;
        HashMap<String, Object> resultMap;
        // These three unboxings throw NullPointerException when a key is missing, before any
        // network call is made.
        int fetchLimit = (Integer) callParams.get("fetchLimit");
        boolean isLoadNew = (Boolean) callParams.get("fetchNew");
        int fetchNature = (Integer) callParams.get("fetchType");
        // Only the main feed (FETCH_TYPE_LOCAL) updates the timestamps and clears the profile flags.
        boolean isFetchedForProfile = (fetchNature == Constants.FETCH_TYPE_PROFILE);
        // Search results, like profile results, are stored with issueForProfileFeed set so that
        // main-feed queries can leave them out.
        boolean isFetchedForSearch = (fetchNature == Constants.FETCH_TYPE_SEARCH);

        if (isFetchedForProfile) {
            try {
                resultMap = ParseCloud.callFunction("fetchIssueFeedForProfile", callParams);
                resultList = (ArrayList<HashMap<String, Object>>) resultMap.get("issueList");
                issueIdList = (ArrayList<String>) resultMap.get("issueIdList");
                // Maps an issue objectId to a worker status code, as returned by the server.
                HashMap<String, Integer> issueWorkerStatusMap = (HashMap<String, Integer>) resultMap.get("issueWorkerStatusMap");
                // Counts how many issues share each status, keyed by the status as text; for
                // example the statuses 3, 3 and 5 give {"3"=2, "5"=1}.
                HashMap<String, Integer> issueWorkStatusCountMap = new HashMap<String, Integer>();
                if (issueWorkerStatusMap != null) {
                    for (Integer i : issueWorkerStatusMap.values()) {
                        String statusTxt = String.valueOf(i);
                        if (issueWorkStatusCountMap.containsKey(statusTxt)) {
                            issueWorkStatusCountMap.put(statusTxt, issueWorkStatusCountMap.get(statusTxt) + 1);
                        } else {
                            issueWorkStatusCountMap.put(statusTxt, 1);
                        }//end if else
                    }//end for
                }
                // A copy is stored because issueIdList is trimmed below to only the ids that are
                // new locally, while the caller is handed the full list. A null list makes this
                // copy throw, and the catch below turns that into a failed pull.
                callParams.put("issueIdList", new ArrayList<String>(issueIdList));
                callParams.put("issueWorkerStatusMap", issueWorkerStatusMap);
                callParams.put("issueWorkStatusCountMap", issueWorkStatusCountMap);
            } catch (Exception e) {
                throw new OperationApplicationException("failed to pullNew issues");
            }//end try catch
        } else {
            try {
                resultMap = ParseCloud.callFunction("fetchIssueFeed", callParams);
                resultList = (ArrayList<HashMap<String, Object>>) resultMap.get("issueList");
                issueIdList = (ArrayList<String>) resultMap.get("issueIdList");
            } catch (ParseException e) {
                throw new OperationApplicationException("failed to pullNew issues");
            }//end try catch
        }
        // An empty page returns early, so no flags, timestamps or refresh times are written.
        if ((resultList == null) || resultList.isEmpty()) return;
        ArrayList<String> issueIdListForProfileFeed = new ArrayList<String>();
        // Looks up which of the returned ids are already stored, so that only the remaining ids
        // get inserted.
        String issueIdListString = Utils.convertListToLiteral(issueIdList);
        Cursor cursor = mContentResolver.query(IssueFeed.CONTENT_URI, new String[]{"objectId", "issueForProfileFeed"},
                "objectId IN (" + issueIdListString + " )", null, null);
        if (cursor != null) {
            // For profile and search fetches, removing the stored ids from issueIdList leaves
            // exactly the ids that insertNewIssuesInLocal will insert.
            if (isFetchedForProfile || isFetchedForSearch) {
                while (cursor.moveToNext()) {
                    issueIdList.remove(cursor.getString(0));
                }//end while
            } else {
                // For the main feed, stored rows that were first saved by a profile or search
                // fetch are also collected so their flag can be cleared below.
                while (cursor.moveToNext()) {
                    issueIdList.remove(cursor.getString(0));
                    if (cursor.getInt(1) == 1) {
                        issueIdListForProfileFeed.add(cursor.getString(0));
                    }//end if
                }//end while
            }//end if else
            cursor.close();
        }//end if
        // Rows the main feed has now returned are switched to issueForProfileFeed 0, so they count
        // as main-feed rows in the timestamp query further down.
        if (fetchNature == Constants.FETCH_TYPE_LOCAL) {
            //reset isForProfileFeed flag for older local records
            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
            String issueIdListForProfileFeedString = Utils.convertListToLiteral(issueIdListForProfileFeed);
            cursor = mContentResolver.query(IssueFeed.CONTENT_URI, new String[]{"_id", "issueForProfileFeed"},
                    "objectId IN (" + issueIdListForProfileFeedString + " )", null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Each update targets the row by its _id appended to the content Uri.
                    Uri uriForUpdate = IssueFeed.CONTENT_URI.buildUpon().appendPath(Integer.toString(cursor.getInt(0))).build();
                    batch.add(ContentProviderOperation.newUpdate(uriForUpdate)
                            .withValue("issueForProfileFeed", 0)
                            .build());
                }//end while
                cursor.close();
                // Applied inside the null check, so without a cursor no flag is reset.
                mContentResolver.applyBatch("com.elletia.network.sync.syncadapter", batch);
                mContentResolver.notifyChange(IssueFeed.CONTENT_URI, null, false);
            }//end if
        }//end if
        // Inserted before the timestamp query, so the new rows already count towards MAX and MIN
        // below.
        insertNewIssuesInLocal(resultList, issueIdList, isFetchedForProfile, isFetchedForSearch);
        //issue latest(first) and oldest(last) timestamps from local db
        String whereClauseIssueFeed = "issueForProfileFeed = 0";
        whereClauseIssueFeed = whereClauseIssueFeed + " AND objectId IS NOT NULL";
        cursor = mContentResolver.query(IssueFeed.CONTENT_URI, new String[]{"MAX(createdAt) AS recent_date",
                "MIN(createdAt) AS oldest_date"}, whereClauseIssueFeed, null, null);
        if (cursor != null) {
            // An aggregate query yields one row even on an empty table, with null values, which is
            // why each parsed date is checked for null before it is stored.
            if (cursor.moveToFirst() && fetchNature == Constants.FETCH_TYPE_LOCAL) {
                //RECORD UPDATED DATETIME
                Log.v(TAG, "SyncIssueFeed, ISSUE_LATEST_POST_TS: " + cursor.getString(0) + ", ISSUE_OLDEST_POST_TS: " + cursor.getString(1));
                // The stored createdAt text must match this pattern; text that does not parse
                // leaves the earlier preference value in place.
                Date date = Utils.formatStringToDate(cursor.getString(0), "yyyy-MM-dd HH:mm:ss.SSS");
                if (date != null) {
                    defaultEditor.putLong("issue_latest_post_timestamp", date.getTime());
                }//end if
                date = Utils.formatStringToDate(cursor.getString(1), "yyyy-MM-dd HH:mm:ss.SSS");
                if (date != null) {
                    defaultEditor.putLong("issue_oldest_post_timestamp", date.getTime());
                }//end if
            }//end if
            cursor.close();
        }//end if
        // A page shorter than fetchLimit means the server had nothing more in that direction; for
        // example, with a limit of 20 and 12 results, the refresh time is saved when fetchNew is
        // true and the load-more time otherwise.
        if ((resultList.size() < fetchLimit) && (fetchNature == Constants.FETCH_TYPE_LOCAL)) {
            //SAVE LAST UPDATED DATETIME
            if (isLoadNew) {
                defaultEditor.putLong("issue_last_refresh_datetime", Constants.getCurrentDateTimeLong());
            } else {
                defaultEditor.putLong("issue_last_loadmore_datetime", Constants.getCurrentDateTimeLong());
            }//end if else
        }//end if
        // Writes every value staged above on the shared editor, including any left staged by
        // another method.
        defaultEditor.apply();
    }

    /**
     * Queues one insert per issue in resultList whose objectId appears in newIssueIdList and
     * applies them in a single batch. Issues that are not new are skipped entirely, not updated.
     */
    private void insertNewIssuesInLocal(ArrayList<HashMap<String, Object>> resultList, ArrayList<String> newIssueIdList, boolean fetchForProfileFeed, boolean fetchForSearch) throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        for (HashMap<String, Object> issue : resultList) {
            // Entries whose objectId is not in the list, meaning they are already stored, are
            // passed over.
            if (newIssueIdList.contains(issue.get("objectId"))) {
                // A missing geoPoint stores 0.0 for both coordinates, and the reverse geocoding
                // below then runs on those zeros.
                double latitude = 0.0;
                double longitude = 0.0;
                ParseGeoPoint gp = (ParseGeoPoint) issue.get("geoPoint");
                if (gp != null) {
                    latitude = gp.getLatitude();
                    longitude = gp.getLongitude();
                }//end if
                ParseFile pFile = (ParseFile) issue.get("mediaCover");
                String mediaCoverUrl = null;
                if (pFile != null) {
                    mediaCoverUrl = pFile.getUrl();
                }
                ArrayList<ParseFile> mediaFiles = (ArrayList<ParseFile>) issue.get("mediaFiles");
                ArrayList<String> mediaFilesURLList = new ArrayList<String>();
                if (mediaFiles != null) {
                    for (ParseFile mediaFile : mediaFiles) {
                        mediaFilesURLList.add(mediaFile.getUrl());
                    }//end for
                }//end if
                // Both an empty and a null string become null, so an issue with no files stores
                // NULL rather than an empty string.
                String mediaFilesURLString = Utils.convertListToString(mediaFilesURLList);
                if (TextUtils.isEmpty(mediaFilesURLString)) {
                    mediaFilesURLString = null;
                }//end if
                String addressString = null;
                String localityString = null;
                // The device's geocoder is tried first; the server's address and locality are used
                // only when it returns nothing.
                Address address = Utils.reverseGeoCode(context, latitude, longitude);
                if (address != null) {
                    String[] addresses = Utils.generateAddresses(address);
                    addressString = addresses[0];
                    localityString = addresses[1];
                } else {
                    // If reverse geocoding fails, use the address sent by the server
                    addressString = (String) issue.get("address");
                    localityString = (String) issue.get("locality");
                }//end of if else
                // Stored as text. The reminder queries pass these columns to julianday, and
                // pullNew parses their MAX and MIN with the pattern yyyy-MM-dd HH:mm:ss.SSS, so
                // the format Utils.formatDateTime produces must suit both.
                String issueCreateDateTimeStr = Utils.formatDateTime((Date) issue.get("createdAt"));
                String issueUpdateDateTimeStr = Utils.formatDateTime((Date) issue.get("updatedAt"));
                String title = Utils.removeExtraSpaces((String) issue.get("title"));
                String description = Utils.removeExtraSpaces((String) issue.get("description"));
                // reportedByMe and status are unboxed, so an issue missing either field throws
                // NullPointerException and the whole batch is lost.
                boolean reportedByMe = (Boolean) issue.get("reportedByMe");
                int status = (Integer) issue.get("status");
                // An own issue that the server still reports as 1 is stored as 2, the same value
                // postNewIssueToServer writes after a successful submit.
                if (reportedByMe && (status == 1)) {
                    status = 2;
                }//end if
                // The row is stored clean (dirtyFlag 0) so neither push method resends it, the
                // local worker flags start at 0, and both reminder dates start at the creation
                // time, so reminder day counts run from when the issue was posted.
                batch.add(ContentProviderOperation.newInsert(IssueFeed.CONTENT_URI)
                        .withValue("issueForProfileFeed", (fetchForProfileFeed || fetchForSearch))
                        .withValue("serialNumber", issue.get("serialNumber"))
                        .withValue("objectId", issue.get("objectId"))
                        .withValue("title", title)
                        .withValue("description", description)
                        .withValue("mediaCover", mediaCoverUrl)
                        .withValue("mediaFiles", mediaFilesURLString)
                        .withValue("latitude", latitude)
                        .withValue("longitude", longitude)
                        .withValue("address", addressString)
                        .withValue("locality", localityString)
                        .withValue("facerCount", issue.get("facerCount"))
                        .withValue("status", status)
                        .withValue("reportedByMe", reportedByMe)
                        .withValue("createdAt", issueCreateDateTimeStr)
                        .withValue("updatedAt", issueUpdateDateTimeStr)
                        .withValue("matchKey", issue.get("matchKey"))
                        .withValue("dirtyFlag", 0)
                        .withValue("version", issue.get("version"))
                        .withValue("markWorking", 0)
                        .withValue("markResolved", 0)
                        .withValue("resolutionApproved", 0)
                        .withValue("resolutionRejected", 0)
                        .withValue("isModeratorApproved", issue.get("isModeratorApproved"))
                        .withValue("isModeratorReviewed", issue.get("isModeratorReviewed"))
                        .withValue("isPublished", issue.get("isPublished"))
                        .withValue("lastReminderDateMarkResolvedPending", issueCreateDateTimeStr)
                        .withValue("lastReminderDateIssueOwnerResponsePending", issueCreateDateTimeStr)
                        .build());
            }//end if
        }//end for
        // The inserts are applied as one batch; if resultList holds no new ids, the empty batch
        // changes nothing.
        mContentResolver.applyBatch("com.elletia.network.sync.syncadapter", batch);
        mContentResolver.notifyChange(IssueFeed.CONTENT_URI, null, false);
    }

    /**
     * Sends local edits of already submitted issues. Media entries that are still local paths are
     * uploaded first; the edited fields and both media lists go to the server through
     * postDirtyIssueToServer, and the returned values are applied in one batch after the loop.
     */
    public void pushDirty() throws IOException, OperationApplicationException, RemoteException {
        final Uri uri = IssueFeed.CONTENT_URI;
        // A non-null objectId separates edited issues from the unsubmitted ones that pushNew
        // handles.
        String selection = "dirtyFlag = 1 AND ";
        selection += "objectId IS NOT NULL ";
        Cursor cursor = mContentResolver.query(uri, IssueFeed.PROJECTION, selection, null, null);
        if (cursor != null) {
            HashMap<String, Object> callParams;
            boolean mediaSaveError;
            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
            while (cursor.moveToNext()) {
                // Initialize the flag for saving media status
                mediaSaveError = false;
                //set up parameters
                ArrayList<ParseFile> newParseFilesList = new ArrayList<ParseFile>();
                // Entries already on the server are kept as URLs, while newly uploaded files go
                // into newParseFilesList.
                ArrayList<String> existingUrlList = new ArrayList<String>();

                String mediaFilesUrlString = cursor.getString(IssueFeed.POS_MEDIA_FILES);
                List<String> mediaFilesUrlList = Utils.convertStringToList(mediaFilesUrlString);
                // A null or empty media list skips uploading, and both lists are then sent empty.
                if (mediaFilesUrlList != null && mediaFilesUrlList.size() > 0) {
                    ParseFile pFile;

                    for (String url : mediaFilesUrlList) {
                        // An entry beginning with http is taken as already uploaded; any other
                        // entry is read as a local file path and uploaded now.
                        if (url.startsWith("http")) {
                            existingUrlList.add(url);
                        } else {
                            byte[] mediaBytes = Utils.convertFileToByteArray(url);
                            // Files here are uploaded under the name mediaFile, while pushNew uses
                            // original.
                            pFile = new ParseFile("mediaFile", mediaBytes);
                            try {
                                pFile.save();
                                newParseFilesList.add(pFile);
                            } catch (ParseException | RuntimeException e) {
                                mediaSaveError = true;
                            }//end try catch
                        }//end if else
                    }//end for
                }//end if

                ParseGeoPoint gp = new ParseGeoPoint(cursor.getDouble(IssueFeed.POS_LATITUDE),
                        cursor.getDouble(IssueFeed.POS_LONGITUDE));

                callParams = new HashMap<String, Object>();
                callParams.put("objectId", cursor.getString(IssueFeed.POS_OBJECT_ID));
                callParams.put("title", cursor.getString(IssueFeed.POS_TITLE));
                callParams.put("description", cursor.getString(IssueFeed.POS_DESC));
                callParams.put("geoPoint", gp);
                // New ParseFile objects and the URLs of existing media are sent under separate
                // keys; the cover image is not sent by this method.
                callParams.put("mediaFiles", newParseFilesList);
                callParams.put("oldMediaUrlList", existingUrlList);

                // Retrieve Address Fresh
                Address address = Utils.reverseGeoCode(context, gp.getLatitude(), gp.getLongitude());
                if (address != null) {
                    String[] addresses = Utils.generateAddresses(address);
                    callParams.put("address", addresses[0]);
                    callParams.put("locality", addresses[1]);
                }//end if
                // Unlike pushNew, no createdAt or owner fields are sent for an edit.
                callParams.put("appVersion", currentAppVersion);
                // A failed upload skips the post, so the row stays dirty and is tried again on the
                // next pushDirty.
                if (!mediaSaveError) {
                    postDirtyIssueToServer(callParams, cursor, batch);
                }
            }//end while
            // Closed after the loop because postDirtyIssueToServer reads the current row.
            cursor.close();
            mContentResolver.applyBatch("com.elletia.network.sync.syncadapter", batch);
            mContentResolver.notifyChange(IssueFeed.CONTENT_URI, null, false);
        }//end if
    }//end pushdirty


    /**
     * Downloads the comment list for one issue and inserts each returned comment as a new local
     * row marked as sent. callParams must contain issueId, which is copied into every inserted
     * row.
     */
    public void pullIssueDiscussComments(final HashMap<String, Object> callParams) throws RemoteException, OperationApplicationException {
        try {
            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
            // The cloud function returns a list of maps, one per comment.
            ArrayList<HashMap<String, Object>> resultList = ParseCloud.callFunction("fetchIssueCommentList", callParams);
            for (HashMap<String, Object> resultMap : resultList) {
                // The server date is stored as formatted text, like the issue timestamps.
                String commentTimestamp = Utils.formatDateTime((Date) resultMap.get("createdAt"));

                batch.add(ContentProviderOperation.newInsert(IssueComment.CONTENT_URI)
                        .withValue("createdAt", commentTimestamp)
                        .withValue("isIssueOwner", resultMap.get("isIssueOwner"))
                        .withValue("issueId", callParams.get("issueId"))
                        .withValue("message", resultMap.get("message"))
                        .withValue("profileId", resultMap.get("profileId"))
                        .withValue("profileName", resultMap.get("profileName"))
                        .withValue("profileThumb", resultMap.get("profileThumb"))
                        .withValue("partyName", resultMap.get("partyName"))
                        .withValue("partyThumb", resultMap.get("partyThumb"))
                        .withValue("status", IssueComment.STATUS_SENT_TO_SERVER)
                        .build());
            }
            // Inserts are applied only after every comment has been built, so a ParseException
            // leaves the local comments untouched.
            mContentResolver.applyBatch("com.elletia.network.sync.syncadapter", batch);
            mContentResolver.notifyChange(IssueComment.CONTENT_URI, null, false);
        } catch (ParseException e) {
            // Reported to ACRA without a crash dialog, then rethrown as
            // OperationApplicationException so the caller still learns the pull failed.
            ACRA.getErrorReporter().handleSilentException(e);
            throw new OperationApplicationException("pullIssueDiscussComments failed");
        }//end try catch
    }


    /**
     * Posts one comment that is already stored locally and records the outcome in that local row.
     * callParams must hold the local row's Uri under uri, next to the fields the cloud function
     * expects.
     */
    public void pushIssueNewDiscussComment(HashMap<String, Object> callParams) {
        final Uri commentUri = (Uri) callParams.get("uri");
        ContentValues contentValues;
        // The Uri is removed before the call so it is not sent to the server; this also changes
        // the caller's map.
        callParams.remove("uri");
        try {
            // The cloud function answers with the server's creation date for the comment.
            Date createdDate = ParseCloud.callFunction("postNewIssueComment", callParams);
            Log.d("DiscussCommentServer", Utils.formatDateTime(createdDate));
            contentValues = new ContentValues();
            // On success, the local creation time is replaced by the server's date.
            contentValues.put("createdAt", Utils.formatDateTime(createdDate));
            contentValues.put("status", IssueComment.STATUS_SENT_TO_SERVER);
            mContentResolver.update(commentUri, contentValues, null, null);
        } catch (ParseException parExc) {
            // Mark the local comment as failed to post
            contentValues = new ContentValues();
            // On failure only the status changes, which keeps the local text so the comment can be
            // sent again.
            contentValues.put("status", IssueComment.STATUS_SEND_TO_SERVER_FAILED);
            mContentResolver.update(commentUri, contentValues, null, null);
        }//end try catch
        // Runs on both success and failure so observers of the comment list re-query.
        mContentResolver.notifyChange(IssueComment.CONTENT_URI, null, false);
    }//end function


    /**
     * Refreshes facerCount for every stored issue, and marks issues the server reports as gone,
     * asking the server in chunks of 100 objectIds. A chunk whose call or update fails is skipped
     * and the next chunk is tried.
     */
    public void batchSyncIssueFacerCount() {
        String whereClause = null;
        // No filter is applied, so rows without an objectId add null entries to the list.
        Cursor cursor = mContentResolver.query(IssueFeed.CONTENT_URI, new String[]{"_id", "objectId"}, whereClause, null, "createdAt DESC");
        if (cursor != null) {
            ArrayList<String> issueIdList = new ArrayList<String>();
            String issueId;
            while (cursor.moveToNext()) {
                issueId = cursor.getString(1);
                issueIdList.add(issueId);
            }//end while
            cursor.close();

            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
            // Chunking example: 250 ids give remainder 50 and quotient 2, so the loop runs for
            // index 0 to 2 over [0,100), [100,200) and [200,250).
            int remainder = issueIdList.size() % 100;
            int quotient = issueIdList.size() / 100;
            int firstIndex, lastIndex;
            // With an exact multiple the last chunk would be empty, so quotient drops by one; for
            // example 200 ids run index 0 and 1. An empty table gives -1, and the loop does not
            // run.
            quotient = (remainder == 0) ? (quotient - 1) : quotient;
            for (int index = 0; index <= quotient; index++) {
                firstIndex = (100 * index);
                if (remainder == 0) {
                    // When remainder is 0 the final chunk ends at the list size, which equals 100
                    // * (index + 1).
                    lastIndex = (index == quotient) ? issueIdList.size() : (100 * (index + 1));
                } else {
                    lastIndex = (index == quotient) ? (100 * index) + remainder : (100 * (index + 1));
                }//end if else
                HashMap<String, Object> callParams = new HashMap<String, Object>();
                // subList is a view of issueIdList, which is not changed while the call runs.
                callParams.put("issueIdList", issueIdList.subList(firstIndex, lastIndex));
                HashMap<String, Object> data;
                try {
                    // The answer maps each objectId to a map holding facerCount and exists.
                    data = ParseCloud.callFunction("batchFetchIssueFacerCount", callParams);
                    String issueIdListString = Utils.convertListToLiteral(issueIdList);
                    cursor = mContentResolver.query(IssueFeed.CONTENT_URI, new String[]{"_id", "objectId", "status"}, "objectId IN (" + issueIdListString + " )", null, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            // Rows whose objectId is not a key in the answer get no update.
                            if (data != null && data.containsKey(cursor.getString(1))) {
                                Uri uri = IssueFeed.CONTENT_URI.buildUpon().appendPath(Integer.toString(cursor.getInt(0))).build();
                                HashMap<String, Object> issueMetadata = (HashMap<String, Object>) data.get(cursor.getString(1));
                                // An issue that no longer exists gets STATUS_REMOVED; otherwise
                                // its local status is kept and only facerCount changes. A missing
                                // exists value throws, and the catch below skips the chunk.
                                int status = (Boolean) issueMetadata.get("exists") ? cursor.getInt(2) : IssueFeed.STATUS_REMOVED;
                                batch.add(ContentProviderOperation.newUpdate(uri)
                                        .withValue("facerCount", issueMetadata.get("facerCount"))
                                        .withValue("status", status)
                                        .build());
                            }//end if
                        }//end while
                        cursor.close();
                        mContentResolver.applyBatch("com.elletia.network.sync.syncadapter", batch);
                        mContentResolver.notifyChange(IssueFeed.CONTENT_URI, null, false);
                    }//end if
                } catch (Exception e) {
                    //ignore and continue with the next chunk
                }//end try catch
            }
        }//end if
    }


    /**
     * Copies the moderation flags for one issue from the server into its local row. When no local
     * row has that objectId the server answer is dropped, and a ParseException only prints its
     * stack trace.
     */
    public void fetchIssueModeratorReview(final String issueId) {
        HashMap<String, Object> callParams;
        try {
            callParams = new HashMap<String, Object>();
            callParams.put("issueId", issueId);
            HashMap<String, Object> data = ParseCloud.callFunction("fetchMyIssueReviewStatus", callParams);
            // The objectId is passed as a bound argument, not joined into the selection text.
            Cursor cursor = mContentResolver.query(IssueFeed.CONTENT_URI, new String[]{"_id", "objectId"}, "objectId = ?", new String[]{issueId}, null);
            if (cursor != null) {
                // Only the first matching row is updated.
                if (cursor.moveToFirst()) {
                    Uri uri = IssueFeed.CONTENT_URI.buildUpon().appendPath(String.valueOf(cursor.getInt(0))).build();
                    // These unboxings throw NullPointerException if the server leaves a flag out;
                    // only ParseException is caught here.
                    boolean isPublished = (Boolean) data.get("isPublished");
                    boolean isModeratorApproved = (Boolean) data.get("isModeratorApproved");
                    boolean isModeratorReviewed = (Boolean) data.get("isModeratorReviewed");
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("isPublished", isPublished);
                    contentValues.put("isModeratorApproved", isModeratorApproved);
                    contentValues.put("isModeratorReviewed", isModeratorReviewed);
                    mContentResolver.update(uri, contentValues, null, null);
                }//end if
                cursor.close();
            }//end if
        } catch (ParseException e) {
            e.printStackTrace();
        }//end try catch
    }


    /**
     * Re-reads every stored issue from the server in chunks of 100 and overwrites the local copy
     * with the server's fields. An issue the server does not return is marked STATUS_REMOVED. Each
     * chunk's updates are applied right after that chunk, whether or not its fetch succeeded.
     */
    public void batchSyncUpdateLocalIssueFeed() {
        String whereClause = null;
        ArrayList<ContentProviderOperation> batch = null;
        Cursor cursor = mContentResolver.query(IssueFeed.CONTENT_URI, new String[]{"_id", "objectId"}, whereClause, null, "createdAt DESC");
        if (cursor != null) {
            ArrayList<String> issueIdList = new ArrayList<String>();
            String issueId;
            while (cursor.moveToNext()) {
                issueId = cursor.getString(1);
                issueIdList.add(issueId);
            }//end while
            cursor.close();
            HashMap<String, Object> callParams;
            HashMap<String, Object> data;
            int firstIndex, lastIndex;
            List<String> subList;
            double latitude, longitude;
            ParseGeoPoint gp;
            ParseFile mediaCoverFile;
            String mediaCoverUrl;
            ArrayList<ParseFile> mediaFiles;
            ArrayList<String> mediaFilesURLList;
            String mediaFilesURLString;
            // Same chunk bounds as batchSyncIssueFacerCount: 250 ids give [0,100), [100,200) and
            // [200,250), and an empty table runs no chunk.
            int remainder = issueIdList.size() % 100;
            int quotient = issueIdList.size() / 100;
            quotient = (remainder == 0) ? (quotient - 1) : quotient;
            batch = new ArrayList<ContentProviderOperation>();
            for (int index = 0; index <= quotient; index++) {
                firstIndex = (100 * index);
                if (remainder == 0) {
                    lastIndex = (index == quotient) ? issueIdList.size() : (100 * (index + 1));
                } else {
                    lastIndex = (index == quotient) ? (100 * index) + remainder : (100 * (index + 1));
                }
                callParams = new HashMap<String, Object>();
                subList = issueIdList.subList(firstIndex, lastIndex);
                // Only this chunk's ids are sent and used in the local query below.
                callParams.put("issueIdList", subList);
                try {
                    // The answer maps objectId to a full issue map, holding only the issues the
                    // server still returns.
                    data = ParseCloud.callFunction("batchFetchIssueList", callParams);
                    String issueIdListString = Utils.convertListToLiteral(subList);
                    //build update batch
                    cursor = mContentResolver.query(IssueFeed.CONTENT_URI, new String[]{"_id", "objectId", "status"}, "objectId IN (" + issueIdListString + " )", null, null);
                    // A null answer leaves every row of the chunk untouched, rather than marking
                    // all of them removed.
                    if (cursor != null && data!=null) {
                        while (cursor.moveToNext()) {
                            Uri uri = IssueFeed.CONTENT_URI.buildUpon().appendPath(Integer.toString(cursor.getInt(0))).build();
                            // A present key means the row is refreshed; an absent one means the
                            // server dropped the issue.
                            if(data.containsKey(cursor.getString(1))){
                                HashMap<String, Object> resultMap = (HashMap<String, Object>) data.get(cursor.getString(1));
                                // Each row starts again from 0.0, so a missing geoPoint cannot
                                // carry over the coordinates of the previous row.
                                latitude = 0.0;
                                longitude = 0.0;
                                gp = (ParseGeoPoint) resultMap.get("geoPoint");
                                if (gp != null) {
                                    latitude = gp.getLatitude();
                                    longitude = gp.getLongitude();
                                }//end if
                                //fetch mediaCover
                                mediaCoverFile = (ParseFile) resultMap.get("mediaCover");
                                mediaCoverUrl = null;
                                if (mediaCoverFile != null) {
                                    mediaCoverUrl = mediaCoverFile.getUrl();
                                }//end if
                                //fetch mediafiles
                                mediaFiles = (ArrayList<ParseFile>) resultMap.get("mediaFiles");
                                mediaFilesURLList = new ArrayList<String>();
                                if (mediaFiles != null) {
                                    for (ParseFile mediaFile : mediaFiles) {
                                        mediaFilesURLList.add(mediaFile.getUrl());
                                    }//end for
                                }//end if
                                mediaFilesURLString = Utils.convertListToString(mediaFilesURLList);
                                // Both an empty and a null string are stored as NULL, as in
                                // insertNewIssuesInLocal.
                                if (TextUtils.isEmpty(mediaFilesURLString)) {
                                    mediaFilesURLString = null;
                                }//end if
                                String addressString;
                                String localityString;
                                //Reverse geocode, falling back to the address sent by the server
                                Address address = Utils.reverseGeoCode(context, latitude, longitude);
                                if (address != null) {
                                    String[] addresses = Utils.generateAddresses(address);
                                    addressString = addresses[0];
                                    localityString = addresses[1];
                                } else {
                                    addressString = (String) resultMap.get("address");
                                    localityString = (String) resultMap.get("locality");
                                }//endif else
                                String issueUpdateDateTimeStr = Utils.formatDateTime((Date) resultMap.get("updatedAt"));
                                String description = Utils.removeExtraSpaces((String) resultMap.get("description"));
                                int status = (Integer) resultMap.get("status");
                                // A server status of 1 keeps the local status, so the value 2
                                // stored for own issues, or any other local status, is not
                                // overwritten by 1.
                                if (status == 1) {
                                    status = cursor.getInt(2);
                                }//end if
                                // Only these columns change; local-only columns such as the dirty
                                // flag and the worker marks keep their values.
                                batch.add(ContentProviderOperation.newUpdate(uri)
                                        .withValue("matchKey", resultMap.get("matchKey"))
                                        .withValue("description", description)
                                        .withValue("mediaCover", mediaCoverUrl)
                                        .withValue("mediaFiles", mediaFilesURLString)
                                        .withValue("latitude", latitude)
                                        .withValue("longitude", longitude)
                                        .withValue("address", addressString)
                                        .withValue("locality", localityString)
                                        .withValue("facerCount", resultMap.get("facerCount"))
                                        .withValue("status", status)
                                        .withValue("updatedAt", issueUpdateDateTimeStr)
                                        .withValue("version", resultMap.get("version"))
                                        .withValue("isPublished", resultMap.get("isPublished"))
                                        .withValue("isModeratorApproved", resultMap.get("isModeratorApproved"))
                                        .withValue("isModeratorReviewed", resultMap.get("isModeratorReviewed"))
                                        .build());
                            } else {
                                // The row is kept and only its status changes to STATUS_REMOVED.
                                batch.add(ContentProviderOperation.newUpdate(uri)
                                        .withValue("status", IssueFeed.STATUS_REMOVED)
                                        .build());
                            }//end if else
                        }//end while
                    }//end if
                    if (cursor != null) {
                        cursor.close();
                    }//end if
                }//end try
                catch (Exception e) {
                    //ignore and continue with the next chunk
                }//end try catch
                // Applied after every chunk, including one whose fetch threw, with errors only
                // printed.
                try {
                    mContentResolver.applyBatch("com.elletia.network.sync.syncadapter", batch);
                    mContentResolver.notifyChange(IssueFeed.CONTENT_URI, null, false);
                }//end try
                catch (Exception e) {
                    e.printStackTrace();
                }//end try catch
            }//end for
        }//end if
    }//end function


    /**
     * Fetches every issue the current user reported and inserts the ones not stored yet as
     * main-feed rows. Any failure, including a null id list or a failed insert batch, is caught
     * and only printed.
     */
    public void pullAllIssuesReportedByMe() {
        HashMap<String, Object> callParams;
        ArrayList<HashMap<String, Object>> resultList;
        ArrayList<String> issueIdList;
        HashMap<String, Object> resultMap;
        try {
            callParams = new HashMap<String, Object>();
            // The call sends no parameters.
            resultMap = ParseCloud.callFunction("fetchMyIssueFeed", callParams);
            resultList = (ArrayList<HashMap<String, Object>>) resultMap.get("issueList");
            issueIdList = (ArrayList<String>) resultMap.get("issueIdList");
            String issueIdListString = Utils.convertListToLiteral(issueIdList);
            Cursor cursor = mContentResolver.query(IssueFeed.CONTENT_URI, new String[]{"objectId", "issueForProfileFeed"},
                    "objectId IN (" + issueIdListString + " )", null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Removing the stored ids leaves only new ones, so existing rows are neither
                    // duplicated nor updated.
                    issueIdList.remove(cursor.getString(0));
                }//end while
                cursor.close();
            }//end if
            // Both flags are false, so these rows get issueForProfileFeed false and count in the
            // main-feed timestamp query.
            insertNewIssuesInLocal(resultList, issueIdList, false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }//end try catch
    }

    /**
     * Submits one new issue and queues the local update that records the server's answer. The
     * cursor must point at the issue's row and is only read, never moved. On a server rejection
     * the row may be marked removed at once, outside the batch.
     */
    private void postNewIssueToServer(final HashMap<String, Object> callParams, final Cursor cursor, final ArrayList<ContentProviderOperation> batch) {
        try {
            HashMap<String, Object> data = ParseCloud.callFunction("submitIssue", callParams);
            // _id is read by column name, while the error branch below reads it by the
            // IssueFeed.POS_ID position.
            String id = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
            Uri uri = IssueFeed.CONTENT_URI.buildUpon().appendPath(id).build();

            ArrayList<String> mediaFilesList = new ArrayList<String>();
            // The server returns the saved media as ParseFile objects, and only their URLs are
            // stored locally.
            ArrayList<ParseFile> mediaFiles = (ArrayList<ParseFile>) data.get("mediaFiles");
            if (mediaFiles != null) {
                for (ParseFile mediaFile : mediaFiles) {
                    mediaFilesList.add(mediaFile.getUrl());
                }//end for
            }//end if
            String mediaCoverUrl = null;
            ParseFile mediaCover = (ParseFile) data.get("mediaCover");
            if (mediaCover != null) {
                mediaCoverUrl = mediaCover.getUrl();
            }//end if
            String createdDateStr = Utils.formatDateTime((Date) data.get("createdAt"));
            String updatedDateStr = Utils.formatDateTime((Date) data.get("updatedAt"));
            // Records the server objectId and serial number, stores status 2 and dirtyFlag 0 so
            // the row no longer matches pushNew's selection, and resets both reminder dates to the
            // server creation time.
            batch.add(ContentProviderOperation.newUpdate(uri)
                    .withValue("objectId", data.get("objectId"))
                    .withValue("serialNumber", data.get("serialNumber"))
                    .withValue("address", data.get("address"))
                    .withValue("locality", data.get("locality"))
                    .withValue("mediaCover", mediaCoverUrl)
                    .withValue("mediaFiles", Utils.convertListToString(mediaFilesList))
                    .withValue("status", 2)
                    .withValue("dirtyFlag", 0)
                    .withValue("createdAt", createdDateStr)
                    .withValue("updatedAt", updatedDateStr)
                    .withValue("lastReminderDateMarkResolvedPending", createdDateStr)
                    .withValue("lastReminderDateIssueOwnerResponsePending", createdDateStr)
                    .build());
        } catch (ParseException e) {
            // The error message carries JSON; code 142 from the outer error is unpacked once more
            // to reach the custom code inside.
            ParseException pExc = Utils.getParseExcFromJSON(e.getMessage());
            if (pExc != null && pExc.getCode() == 142) {
                pExc = Utils.getCustomParseExcFromJSON(pExc.getMessage());
                if (pExc != null) {
                    // Code 939 removes the local issue only when a synced row already has the same
                    // matchKey, and code 940 removes it unconditionally. Any other error leaves
                    // the row dirty, so pushNew tries it again.
                    if (pExc.getCode() == 939) {
                        removeIfMatchKeyDuplicateLocalIssue(cursor.getInt(IssueFeed.POS_ID), cursor.getString(IssueFeed.POS_MATCH_KEY));
                    } else if (pExc.getCode() == 940) {
                        removeLocalIssue(cursor.getInt(IssueFeed.POS_ID));
                    }//end if else if
                }//end if
            }//end if
        }//end try catch
    }

    /**
     * Sends one edited issue and queues an update with the server's answer, including the new
     * version number. The cursor must point at the issue's row.
     */
    private void postDirtyIssueToServer(HashMap<String, Object> callParams, final Cursor cursor, final ArrayList<ContentProviderOperation> batch) {
        try {
            HashMap<String, Object> data = ParseCloud.callFunction("updateIssuePost", callParams);
            String id = Integer.toString(cursor.getInt(IssueFeed.POS_ID));
            Uri uri = IssueFeed.CONTENT_URI.buildUpon().appendPath(id).build();
            //save media urls from server
            ArrayList<String> mediaFilesList = new ArrayList<String>();
            // The server returns the full current media list, old and new files together, as
            // ParseFile objects, and their URLs replace the local paths.
            ArrayList<ParseFile> mediaFiles = (ArrayList<ParseFile>) data.get("mediaFiles");
            if (mediaFiles != null) {
                for (ParseFile mediaFile : mediaFiles) {
                    mediaFilesList.add(mediaFile.getUrl());
                }//end for
            }//end if
            String updatedDateStr = Utils.formatDateTime((Date) data.get("updatedAt"));
            ParseFile pFile = (ParseFile) data.get("mediaCover");
            String mediaCoverUrl = null;
            if (pFile != null) {
                mediaCoverUrl = pFile.getUrl();
            }//end if
            // Clearing dirtyFlag ends retries, and storing the server version keeps the local copy
            // numbered like the server's.
            batch.add(ContentProviderOperation.newUpdate(uri)
                    .withValue("address", data.get("address"))
                    .withValue("locality", data.get("locality"))
                    .withValue("mediaCover", mediaCoverUrl)
                    .withValue("mediaFiles", Utils.convertListToString(mediaFilesList))
                    .withValue("dirtyFlag", 0)
                    .withValue("updatedAt", updatedDateStr)
                    .withValue("version", data.get("version"))
                    .build());
        } catch (ParseException e) {
            // On failure nothing is queued and the row stays dirty for the next pushDirty.
            e.printStackTrace();
        }//end try catch
    }

    /**
     * Marks the unsubmitted issue keyId removed when a synced issue with the same matchKey is
     * already stored locally.
     */
    private void removeIfMatchKeyDuplicateLocalIssue(int keyId, String matchKey) {
        // Only synced rows (objectId set) can match, so the unsubmitted row itself, whose objectId
        // is null, never counts as its own duplicate.
        Cursor cursor = mContentResolver.query(IssueFeed.CONTENT_URI, IssueFeed.PROJECTION,
                "objectId IS NOT NULL AND matchKey = ? ", new String[]{matchKey}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                removeLocalIssue(keyId);
            }//end if
            cursor.close();
        }//end if
    }


    /**
     * Soft-deletes one row by status, applying the change at once and notifying observers, rather
     * than going through a pending batch.
     */
    private void removeLocalIssue(int localId) {
        final Uri uri = IssueFeed.CONTENT_URI.buildUpon().appendPath(Integer.toString(localId)).build();
        final ContentValues contentValues = new ContentValues();
        contentValues.put("status", IssueFeed.STATUS_REMOVED);
        mContentResolver.update(uri, contentValues, null, null);
        mContentResolver.notifyChange(IssueFeed.CONTENT_URI, null, false);
    }


    /**
     * Picks the marked-working, not yet resolved issue whose last reminder is oldest, and notifies
     * about it if that reminder is older than the user's set interval. At most one notification is
     * raised per call.
     */
    public void remindIssueMarkResolvePending() {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        // dateDiff and pendingDays are fractional day counts that SQLite works out from the stored
        // date text.
        String[] PROJECTION_MARK_RESOLVED_PENDING_ISSUE = new String[]{"_id", "objectId", "serialNumber", "title", "facerCount",
                "createdAt", "lastReminderDateMarkResolvedPending", "markWorking", "markResolved",
                "(julianday('NOW') - julianday(lastReminderDateMarkResolvedPending)) AS dateDiff",
                "(julianday('NOW') - julianday(createdAt)) AS pendingDays"};
        // Only issues marked working but not resolved are considered, excluding status 7 and
        // status 10.
        String selection = "markWorking = 1 AND status!=7 AND status!=10 AND markResolved=0";
        // Sorting by dateDiff in descending order puts the issue reminded longest ago first, and
        // only that row is read.
        String sortOrder = "dateDiff DESC";
        Cursor cursor = mContentResolver.query(IssueFeed.CONTENT_URI, PROJECTION_MARK_RESOLVED_PENDING_ISSUE, selection, null, sortOrder);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int localId = cursor.getInt(cursor.getColumnIndex("_id"));
                int noOfFacers = cursor.getInt(cursor.getColumnIndex("facerCount"));
                // getInt truncates the fractional days; for example 7.9 days reads as 7.
                int daysSinceLastReminder = cursor.getInt(cursor.getColumnIndex("dateDiff"));
                int daysPending = cursor.getInt(cursor.getColumnIndex("pendingDays"));
                String objectId = cursor.getString(cursor.getColumnIndex("objectId"));
                long serialNumber = cursor.getLong(cursor.getColumnIndex("serialNumber"));

                // The interval is stored in milliseconds and turned into whole days by dividing by
                // Constants.DAY_IN_MS, with Constants.WEEK_IN_MS as the default.
                long days = preferences.getLong("settings_worker_reminder_issue_mr_pending", Constants.WEEK_IN_MS) / Constants.DAY_IN_MS;
                // The comparison is strict: with a 7-day interval, 8.2 days (read as 8) notifies,
                // while 7.9 days (read as 7) does not.
                if (daysSinceLastReminder > days) {
                    String message;
                    // The plural message includes the facer count, while the single one gives only
                    // the days pending.
                    if (noOfFacers > 1) {
                        message = context.getString(R.string.reminder_mark_resolved_pending_issue_message_multiple, noOfFacers, daysPending);
                    } else {
                        message = context.getString(R.string.reminder_mark_resolved_pending_issue_message_single, daysPending);
                    }//end if else
                    // The extras let the detail screen open this issue by objectId, local id and
                    // serial number.
                    Intent intent = new Intent(context, ViewIssueDetailActivity.class);
                    intent.putExtra("com.elletia.id", objectId);
                    intent.putExtra("com.elletia.extra.localId", localId);
                    intent.putExtra("com.elletia.extra.issue.serialno", serialNumber);
                    intent.putExtra("com.elletia.date", Utils.formatSqlLiteDate(cursor.getString(cursor.getColumnIndex("createdAt")), "d MMM yyyy ~ h:mm a"));
                    // The serial number, cast to int, is passed as the notification id, and the
                    // header text is used for both title and ticker.
                    Utils.popNotification(R.string.com_elletia_issue_mark_resolved_pending_worker_REMINDER, (int) serialNumber, R.drawable.ic_stat_notify, context.getString(R.string.reminder_mark_resolved_pending_issue_header, serialNumber), message, context.getString(R.string.reminder_mark_resolved_pending_issue_header, serialNumber), reminderSoundUri, true, NotificationCompat.PRIORITY_HIGH, intent, context);
                    //update the last reminder datetime in sqlite
                    Uri uri = IssueFeed.CONTENT_URI.buildUpon().appendPath(Integer.toString(localId)).build();
                    // Resetting the date to now drops this issue to the bottom of the sort, so the
                    // next call considers the next-oldest one.
                    batch.add(ContentProviderOperation.newUpdate(uri)
                            .withValue("lastReminderDateMarkResolvedPending", Utils.formatDateTime(new Date()))
                            .build());
                }//end if
            }//end if
        }//end if
        // Closed on every path, including when no row matched.
        if (cursor != null) {
            cursor.close();
        }//end if
        try {
            // Runs even with an empty batch; failures are only printed.
            mContentResolver.applyBatch("com.elletia.network.sync.syncadapter", batch);
            mContentResolver.notifyChange(IssueFeed.CONTENT_URI, null, false);
        }//end try
        catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }//end try catch
    }//end function


    /**
     * Picks the user's own issue with unanswered mark-resolved claims whose owner reminder is
     * oldest, and notifies about it if that reminder is older than the set interval. At most one
     * notification is raised per call.
     */
    public void remindIssueOwnerResponsePending() {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        String[] PROJECTION_ISSUE_OWNER_RESPONSE_PENDING = new String[]{"_id", "objectId", "serialNumber", "createdAt",
                "myIssueMarkResolvedClaimCount", "(julianday('NOW') - julianday(lastReminderDateIssueOwnerResponsePending)) AS dateDiff"};
        // Only the user's own issues count, excluding status 10, with at least one mark-resolved
        // claim.
        String selection = "reportedByMe = 1 AND status!=10 AND myIssueMarkResolvedClaimCount> 0";
        String sortOrder = "dateDiff DESC";
        Cursor cursor = mContentResolver.query(IssueFeed.CONTENT_URI, PROJECTION_ISSUE_OWNER_RESPONSE_PENDING, selection, null, sortOrder);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int localId = cursor.getInt(cursor.getColumnIndex("_id"));
                String objectId = cursor.getString(cursor.getColumnIndex("objectId"));
                long serialNumber = cursor.getLong(cursor.getColumnIndex("serialNumber"));
                int markResolveClaimCount = cursor.getInt(cursor.getColumnIndex("myIssueMarkResolvedClaimCount"));
                int daysSinceLastReminder = cursor.getInt(cursor.getColumnIndex("dateDiff"));
                // The interval is read from the same preference key that the mark-resolved
                // reminder uses.
                long days = preferences.getLong("settings_worker_reminder_issue_mr_pending", Constants.WEEK_IN_MS) / Constants.DAY_IN_MS;
                // Strictly greater, as in remindIssueMarkResolvePending.
                if (daysSinceLastReminder > days) {
                    String message;
                    if (markResolveClaimCount > 1) {
                        message = context.getString(R.string.reminder_issue_owner_response_pending_message_multiple, markResolveClaimCount);
                    } else {
                        message = context.getString(R.string.reminder_issue_owner_response_pending_message_single);
                    }//end if else
                    Intent intent = new Intent(context, ViewIssueDetailActivity.class);
                    intent.putExtra("com.elletia.id", objectId);
                    intent.putExtra("com.elletia.extra.localId", localId);
                    intent.putExtra("com.elletia.extra.issue.serialno", serialNumber);
                    // Also asks the detail screen to open on ViewIssueDetailActivity.WORKER_TAB.
                    intent.putExtra("com.elletia.push.intent.extra.switchtab", ViewIssueDetailActivity.WORKER_TAB);

                    intent.putExtra("com.elletia.date", Utils.formatSqlLiteDate(cursor.getString(cursor.getColumnIndex("createdAt")), "d MMM yyyy ~ h:mm a"));
                    Utils.popNotification(R.string.com_elletia_issue_response_pending_owner_REMINDER, (int) serialNumber, R.drawable.ic_stat_notify, context.getString(R.string.reminder_issue_owner_response_pending_header, serialNumber),
                            message, context.getString(R.string.reminder_issue_owner_response_pending_header, serialNumber), reminderSoundUri, true, NotificationCompat.PRIORITY_HIGH, intent, context);
                    //update the last reminder datetime in sqlite
                    Uri uri = IssueFeed.CONTENT_URI.buildUpon().appendPath(Integer.toString(localId)).build();
                    // Resetting this date to now moves the issue to the end of the dateDiff sort
                    // for the next call.
                    batch.add(ContentProviderOperation.newUpdate(uri)
                            .withValue("lastReminderDateIssueOwnerResponsePending", Utils.formatDateTime(new Date()))
                            .build());
                }//end if
            }//end if
        }//end if
        if (cursor != null) {
            cursor.close();
        }//end if
        try {
            mContentResolver.applyBatch("com.elletia.network.sync.syncadapter", batch);
            mContentResolver.notifyChange(IssueFeed.CONTENT_URI, null, false);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }//end try catch
    }//end function


    /**
     * Nudges the user to post when their newest own issue is at least 3 days old and the last
     * nudge was at least 7 days ago; the time of the nudge is stored in preferences.
     */
    public void remindInactiveUserPostNewIssue() {
        // 999 stands for having no own issue, so a user who never posted passes the 3-day test.
        int daysDiff = 999;
        // A default of 0 makes the first difference span the whole epoch, so the first nudge is
        // not held back by the 7-day test.
        long lastReminderDate = preferences.getLong("settings_public_reminder_inactive_post_new_issue", 0L);
        // Whole days since the last nudge, found by integer division of the millisecond
        // difference.
        long lastReminderDateDiff = (Constants.getCurrentDateTimeLong() - lastReminderDate) / Constants.DAY_IN_MS;
        String[] PROJECTION_LAST_ISSUE_POST_DATE = new String[]{"_id", "objectId", "createdAt", "(julianday('NOW') - julianday(createdAt)) AS dateDiff"};
        String selection = "reportedByMe = 1 AND status!=10";
        String sortOrder = "createdAt DESC";
        // Newest first, so the first row holds the most recent own post.
        Cursor cursor = mContentResolver.query(IssueFeed.CONTENT_URI, PROJECTION_LAST_ISSUE_POST_DATE, selection, null, sortOrder);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                daysDiff = cursor.getInt(cursor.getColumnIndex("dateDiff"));
            }//end if
        }//end if
        if (cursor != null) {
            cursor.close();
        }//end if
        // Example: a last post 4.5 days ago reads as 4, which passes; with a last nudge 6 days ago
        // the 7-day test fails and nothing is shown.
        if (daysDiff >= 3 && lastReminderDateDiff >= 7) {
            Utils.popNotification(R.string.com_elletia_contribute_citizen_REMINDER, R.string.com_elletia_contribute_citizen_REMINDER, R.drawable.ic_stat_reminder, context.getString(R.string.reminder_citizen_proactive_tip_header), context.getString(R.string.reminder_citizen_proactive_tip_message), context.getString(R.string.reminder_citizen_proactive_tip_ticker_message), reminderSoundUri, true, NotificationCompat.PRIORITY_HIGH, new Intent(context, TipUserToContributeActivity.class), context);
            // Storing now restarts the 7-day wait before the next nudge.
            defaultEditor.putLong("settings_public_reminder_inactive_post_new_issue", Constants.getCurrentDateTimeLong());
            defaultEditor.apply();
        }//end if
    }//end function
}//end class
