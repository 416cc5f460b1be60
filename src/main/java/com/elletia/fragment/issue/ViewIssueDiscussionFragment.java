/*
 * Shows the comment thread of one locally stored issue and lets eligible users post to it.
 * refreshDiscussList reads the issue row for the local id in the arguments, decides from its flags
 * whether the comment bar appears, installs a cursor adapter, starts a CursorLoader over that
 * issue's comments and asks SyncIntentService to pull remote comments. The service answers through
 * SyncIntentServiceListener, which clears isFetching and notifies the comment URI so the loader
 * requeries. Posting inserts a draft row, then starts a push task carrying that row's URI. The
 * notify button in the activity's custom action bar toggles the issue id in a mute list kept in
 * shared preferences.
 */
package com.elletia.fragment.issue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.model.IssueComment;
import com.elletia.model.IssueFeed;
import com.elletia.push.CustomPushReceiver;
import com.elletia.util.Utils;
import com.elletia.util.adapter.IssueDiscussionCursorAdapter;
import com.elletia.util.service.SyncIntentService;

import java.util.ArrayList;
import java.util.Date;

public class ViewIssueDiscussionFragment extends ListFragment implements OnScrollListener,
        LoaderManager.LoaderCallbacks<Cursor>, CustomPushReceiver.DiscussPingListener {

    private AppCompatActivity parentActivity;
    private View actionBarLayout;

    private SharedPreferences preferences;
    /**
     * Issue ids whose discussion notification sound is muted, loaded in onCreate and written back
     * in full on every toggle.
     */
    private ArrayList<String> muteList;
    private Editor editor;
    private String[] muteArray;

    private TextView absEditButton;
    private ImageView absFlagButton;
    private View absShareButtonL;
    private ImageView absNtfnButton;
    private ImageView absInfoButton;

    private View discussListL;
    private TextView discussListStatusV;
    private EditText messageV;
    private ImageView postCommentButtonV;
    private View commentBarV;
    private View progressBarV;

    private String profileId;
    private String profileName;
    private String profileThumb;
    private String partyName;
    private String partyThumb;

    private String issueId;
    private boolean reportedByMe;
    /**
     * isFacing and canComment come from the issue row in refreshDiscussList and decide whether the
     * notify button is shown.
     */
    private boolean isFacing;
    /**
     * Stays true from onCreate until the sync service reports back, which keeps an empty comment
     * list from showing its status text too early.
     */
    private boolean isFetching;
    private boolean canComment;

    /**
     * Builds fragment arguments; getIssueLocalCursor reads the local id back under the same key,
     * defaulting to 0 when it is missing.
     */
    public static Bundle createBundle(String title, int localId) {

        Bundle args = new Bundle();
        args.putString("com.elletia.title", title);

        args.putInt("com.elletia.extra.localId", localId);

        return args;
    }

    public ViewIssueDiscussionFragment() {
        // Required empty public constructor.
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an AppCompatActivity, since the cast fails otherwise and later code
        // needs its support action bar.
        parentActivity = (AppCompatActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        InputMethodManager imd = (InputMethodManager) parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        preferences = parentActivity.getSharedPreferences("com.elletia.sharedPref", Context.MODE_PRIVATE);
        editor = preferences.edit();
        isFetching = true;

        // These values may be null if the preferences were never stored; they are copied into
        // every comment this fragment posts.
        profileId = preferences.getString("backup_profile_id", null);
        profileName = preferences.getString("backup_profile_name", null);
        profileThumb = preferences.getString("backup_profile_thumb", null);

        partyName = preferences.getString("backup_party_name", null);
        partyThumb = preferences.getString("backup_party_symbol_thumb", null);

        muteList = Utils.getStringArrayListPref("discuss_mute_notify_sound_list", preferences);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The action bar must already have a custom view, because onCreateOptionsMenu looks up
        // every action-bar button inside it.
        actionBarLayout = parentActivity.getSupportActionBar().getCustomView();
        View discussView = inflater.inflate(R.layout.discuss_list_main, container, false);
        discussListL = discussView.findViewById(R.id.discuss_list_layout);
        discussListStatusV = (TextView)discussView.findViewById(R.id.list_status);
        commentBarV = discussView.findViewById(R.id.discuss_comment_bar);
        messageV = (EditText)commentBarV.findViewById(R.id.discuss_text_message);
        postCommentButtonV = ((ImageView) commentBarV.findViewById(R.id.discuss_btn_post_comment));

        return discussView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // Buttons are looked up here, so onPrepareOptionsMenu only works after this has run at
        // least once.
        absEditButton = ((TextView)actionBarLayout.findViewById(R.id.actionbar_btn_next));
        absFlagButton = ((ImageView)actionBarLayout.findViewById(R.id.actionbar_btn_flag));
        absShareButtonL = actionBarLayout.findViewById(R.id.actionbar_view_share);
        absNtfnButton = ((ImageView)actionBarLayout.findViewById(R.id.actionbar_btn_ntfn));
        absInfoButton = ((ImageView)actionBarLayout.findViewById(R.id.actionbar_btn_info));
        absInfoButton.setOnClickListener(discussInfoClickListener);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        absInfoButton.setVisibility(View.VISIBLE);
        absEditButton.setVisibility(View.GONE);
        absFlagButton.setVisibility(View.GONE);
        absShareButtonL.setVisibility(View.GONE);

        // The notify button shows if either flag is true; for example isFacing false and
        // canComment true still shows it.
        if (!(isFacing || canComment)) {
            absNtfnButton.setVisibility(View.GONE);
        } else {
            absNtfnButton.setVisibility(View.VISIBLE);
            // Before the issue is loaded issueId is null, which is not in the list, so the icon
            // shows sound on.
            if (muteList.contains(issueId)) {
                absNtfnButton.setImageResource(R.drawable.ic_menu_notify_off_light);
            } else {
                absNtfnButton.setImageResource(R.drawable.ic_menu_notify_on_light);
            }

            absNtfnButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Not muted yet, so this click mutes: the event value is 0 for muting and 1
                    // for unmuting.
                    if (!muteList.contains(issueId)) {
                        Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                                getString(R.string.ga_event_category_issue),
                                getString(R.string.ga_event_action_issue_discuss),
                                getString(R.string.ga_event_label_notify_sound), 0L);

                        muteList.add(issueId);
                        absNtfnButton.setImageResource(R.drawable.ic_menu_notify_off_light);
                        Toast.makeText(parentActivity, getString(R.string.discuss_mute_toast),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                                getString(R.string.ga_event_category_issue),
                                getString(R.string.ga_event_action_issue_discuss),
                                getString(R.string.ga_event_label_notify_sound), 1L);

                        muteList.remove(issueId);
                        absNtfnButton.setImageResource(R.drawable.ic_menu_notify_on_light);
                    }

                    // The whole list is copied to an array and saved on each click, so the stored
                    // preference always mirrors muteList.
                    muteArray = new String[muteList.size()];
                    muteList.toArray(muteArray);
                    Utils.setStringArrayPref("discuss_mute_notify_sound_list", muteArray, editor);
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Default empty-list text, set before the refresh, which may replace it for workers or for
        // an issue that is not synced.
        discussListStatusV.setText(R.string.discuss_list_empty);
        refreshDiscussList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onActivityCreated has already run the refresh, so issueId here is the loaded id, or null
        // if the issue was not synced.
        CustomPushReceiver.setDiscussListener(this, issueId);
    }

    @Override
    public void onPause() {
        // Unregistering on pause means pushes for this issue reach the fragment only while it is
        // in the foreground.
        CustomPushReceiver.setDiscussListener(null, null);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        CustomPushReceiver.setDiscussListener(null, null);
        super.onDestroy();
    }

    @Override
    public void refreshDiscussList() {
        Cursor issueCursor = getIssueLocalCursor();

        // A missing or empty issue row changes nothing except closing the cursor and refreshing
        // the menu.
        if (issueCursor != null && issueCursor.moveToFirst()) {
            // These indices must follow the column order of PROJECTION in getIssueLocalCursor.
            final int COL_INDX_ENTRY_ID = 0;
            final int COL_INDX_REPORTED_BY_ME = 1;
            final int COL_INDX_MARK_WORKING = 2;
            final int COL_INDX_MARK_RESOLVED = 3;
            final int COL_INDX_RES_APPROVED = 4;
            final int COL_INDX_RES_REJECTED = 5;
            final int COL_INDX_MARK_FACING = 6;
            final int COL_INDX_ISSUE_PUBLISHED = 7;

            issueId = issueCursor.getString(COL_INDX_ENTRY_ID);
            reportedByMe = issueCursor.getInt(COL_INDX_REPORTED_BY_ME) == 1;
            // Any one of the four progress or resolution flags counts as working on the issue.
            boolean isWorking = (issueCursor.getInt(COL_INDX_MARK_WORKING) == 1) ||
                    (issueCursor.getInt(COL_INDX_MARK_RESOLVED) == 1) ||
                    (issueCursor.getInt(COL_INDX_RES_APPROVED) == 1) ||
                    (issueCursor.getInt(COL_INDX_RES_REJECTED) == 1);

            isFacing = issueCursor.getInt(COL_INDX_MARK_FACING) == 1;

            boolean isPublished = issueCursor.getInt(COL_INDX_ISSUE_PUBLISHED) == 1;

            if (issueId != null) {
                if (preferences.getBoolean("backup_isworker", false)) {
                    discussListStatusV.setText(R.string.discuss_list_empty_for_worker);
                }
                // Commenting needs a published issue plus either working on it or having reported
                // it; for example reportedByMe true with isPublished false leaves canComment
                // false.
                if ((isWorking || reportedByMe) && isPublished) {
                    canComment = true;
                    commentBarV.setVisibility(View.VISIBLE);
                    postCommentButtonV.setOnClickListener(postCommentClickListener);
                } else {
                    canComment = false;
                }

                // The adapter starts with no cursor; onLoadFinished swaps the loaded comments in.
                setListAdapter(new IssueDiscussionCursorAdapter(parentActivity, null));
                // initLoader keeps an existing loader with id 0, so the comment query is built
                // with the issueId present when that loader was first created.
                getLoaderManager().initLoader(0, null, this);

                // Starts a background pull of this issue's comments; the local list updates when
                // the listener notifies the comment URI.
                Intent syncSvcIntent = new Intent(parentActivity, SyncIntentService.class);
                syncSvcIntent.putExtra("issueId", issueId);
                // The service reports back through this receiver.
                syncSvcIntent.putExtra("com.elletia.extra.listener", new SyncIntentServiceListener(null));
                syncSvcIntent.putExtra("task", SyncIntentService.SYNC_ISSUE_PULL_DISCUSS_COMMENTS_RESULT);
                parentActivity.startService(syncSvcIntent);

            } else {
                // With no remote id the issue is not synced yet, so there is no list, no
                // commenting and a status message instead.
                canComment = false;
                setListAdapter(null);
                discussListStatusV.setText(R.string.issue_not_synced);
                discussListStatusV.setVisibility(View.VISIBLE);
            }

            issueCursor.close();
        } else if (issueCursor != null) {
            issueCursor.close();
        }
        // Makes the system call onPrepareOptionsMenu again so the notify button follows the new
        // isFacing and canComment values.
        parentActivity.invalidateOptionsMenu();
    }

    private Cursor getIssueLocalCursor() {
        // The int argument is widened to long and used as the last path segment of the issue URI.
        long localId = getArguments().getInt("com.elletia.extra.localId", 0);

        final String[] PROJECTION = {"objectId", "reportedByMe",
                "markWorking", "markResolved", "resolutionApproved",
                "resolutionRejected", "markFacing", "isPublished"};

        // For example, a local id of 42 gives CONTENT_URI with "42" appended, addressing that
        // single row.
        Uri uri = IssueFeed.CONTENT_URI.buildUpon()
                .appendPath(String.valueOf(localId)).build();

        return parentActivity.getContentResolver().query(uri, PROJECTION,
                null, null, null);
    }

    /**
     * Empty bodies; scrolling needs no handling here.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only comments of this issue are loaded, and rows with status 5 are left out.
        String whereClause = "issueId = ? AND status!=5";
        String[] whereArgs = {issueId};
        // createdAt is parsed as a date-time by SQLite, so ascending order puts the oldest comment
        // first.
        String sortOrder = "strftime('%Y-%m-%d %H:%M:%S.%f',createdAt) ASC";

        return new CursorLoader(parentActivity, IssueComment.CONTENT_URI,
                IssueComment.TABLE_COLUMNS, whereClause, whereArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The list is shown first and hidden again below only when there are no comments.
        discussListL.setVisibility(View.VISIBLE);

        // The adapter is null when the issue is not synced, and then the cursor is not attached
        // anywhere.
        if (getListAdapter() != null) {
            ((IssueDiscussionCursorAdapter) getListAdapter()).swapCursor(data);
        }

        // Empty result while still fetching: the list is hidden and the status text is left as it
        // is; once fetching ends the status shows, and the list layout comes back if the user may
        // comment.
        if (! data.moveToFirst()) {
            discussListL.setVisibility(View.INVISIBLE);

            if (!isFetching) {
                discussListStatusV.setVisibility(View.VISIBLE);
                if (canComment) {
                    discussListL.setVisibility(View.VISIBLE);
                }
            }
        } else {
            discussListStatusV.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((IssueDiscussionCursorAdapter) getListAdapter()).swapCursor(null);
    }

    private OnClickListener postCommentClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Extra whitespace is removed first, so a message of only spaces counts as empty and
            // is not posted.
            final String msg = Utils.removeExtraSpaces(messageV.getText().toString());

            // The listener is detached while this click runs and attached again at the end of
            // every branch, so repeat taps are ignored meanwhile.
            postCommentButtonV.setOnClickListener(null);

            // Without a network nothing is stored and the typed text stays in the field.
            if ( ! Utils.isNetworkAvailable(parentActivity)) {
                Toast.makeText(parentActivity, R.string.no_network_connection, Toast.LENGTH_SHORT).show();

            } else if (issueId != null && !TextUtils.isEmpty(msg)) {

                // The field is cleared only once the message has passed the checks and is about to
                // be saved.
                messageV.setText(null);

                // This local time string fills createdAt, which the loader's sort parses.
                String creationTime = Utils.formatDateTime(new Date());

                ContentValues values = new ContentValues();
                values.put("issueId", issueId);
                values.put("message", msg);
                values.put("profileId", profileId);
                values.put("profileName", profileName);
                values.put("profileThumb", profileThumb);
                values.put("partyName", partyName);
                values.put("partyThumb", partyThumb);
                values.put("isIssueOwner", reportedByMe);
                values.put("createdAt", creationTime);
                // The row is saved locally as a draft before the service pushes it.
                values.put("status", IssueComment.STATUS_DRAFT);

                Uri newUri = parentActivity.getContentResolver().insert(
                        IssueComment.CONTENT_URI,
                        values
                );

                // Starts the push task; if the insert returned no URI, the extra is null.
                Intent addIssueIntent = new Intent(parentActivity, SyncIntentService.class);
                // The new row's URI goes with the message so the sync task can update the same
                // local row.
                addIssueIntent.putExtra("uri", newUri);
                addIssueIntent.putExtra("issueId", issueId);
                addIssueIntent.putExtra("message", msg);
                addIssueIntent.putExtra("task", SyncIntentService.SYNC_ISSUE_PUSH_NEW_DISCUSS_COMMENT);

                parentActivity.startService(addIssueIntent);
            }

            postCommentButtonV.setOnClickListener(postCommentClickListener);
        }
    };

    private OnClickListener discussInfoClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The event is sent with a null value, unlike the notify toggle, which passes 0 or 1.
            Utils.gaSendEvent(((ElleTia)parentActivity.getApplication()).getDefaultTracker(),
                    getString(R.string.ga_event_category_issue),
                    getString(R.string.ga_event_action_issue_discuss),
                    getString(R.string.ga_event_label_info), null);

            Utils.showMessage(parentActivity, R.string.discuss_info_dialog_title,
                    R.string.discuss_info_dialog_body);
        }
    };

    /**
     * Built with a null handler, so onReceiveResult runs on whichever thread sends the result,
     * hence the switch to the UI thread below.
     */
    private class SyncIntentServiceListener extends ResultReceiver {

        public SyncIntentServiceListener(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(final int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            // Set before the UI work, so the requery triggered below sees fetching as finished.
            isFetching = false;

            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been detached before the result arrived; then its
                    // views and resources are not touched.
                    if (isAdded()) {
                        // A failed pull changes only the empty-list text; comments already stored
                        // stay listed.
                        if (resultCode != Activity.RESULT_OK) {
                            discussListStatusV.setText(R.string.err_msg_page_empty);
                        }

                        // Notifying the comment URI makes the CursorLoader requery, so
                        // onLoadFinished runs again with isFetching now false.
                        parentActivity.getContentResolver().notifyChange(IssueComment.CONTENT_URI, null, false);
                    }
                }
            });
        }
    }

}
