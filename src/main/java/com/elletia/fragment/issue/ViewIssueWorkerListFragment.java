/*
 * Shows the workers attached to one issue, which is found in the content provider by the local id
 * passed in the fragment's arguments. onActivityCreated reads that issue row for its server id,
 * ownership, status and publish flag, then either starts FetchIssueWorkerList or shows a status
 * message. The background task calls the Parse cloud function "fetchIssueWorkerList", and
 * onPostExecute either picks a message or refills the shared workerList through fillWorkerList,
 * whose resolver counts decide whether the reporter is asked if the issue is resolved. While
 * resumed, the fragment registers with CustomPushReceiver and the host activity so that
 * refreshWorkerList can rerun the fetch. A "yes" answer calls "markClosedIssueStatus" and writes
 * the closed status into the local row; the host must be an AppCompatActivity, and several methods
 * cast it to ViewIssueDetailActivity.
 */
package com.elletia.fragment.issue;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.activity.issue.ViewIssueDetailActivity;
import com.elletia.model.IssueFeed;
import com.elletia.model.Worker;
import com.elletia.push.CustomPushReceiver;
import com.elletia.util.ParseSessionErrorHandler;
import com.elletia.util.Utils;
import com.elletia.util.adapter.IssueWorkerListAdapter;
import com.elletia.util.widget.RobotoMediumTextView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.acra.ACRA;

/**
 * The OnScrollListener methods here are empty; the listener actually installed on the list is a
 * PauseOnScrollListener, and refreshWorkerList comes from CustomPushReceiver.WorkerListListener.
 */
public class ViewIssueWorkerListFragment extends ListFragment implements AbsListView.OnScrollListener, CustomPushReceiver.WorkerListListener {
    private View listStatusLayout, resolvedQuesL, absShareButtonL;
    private TextView listStatusV, absEditButton, issueStatusClosedV;
    private ImageView absNtfnButton, absInfoButton, absFlagButton;
    /**
     * isWorker comes from shared preferences, the issue flags come from the cursor in
     * onActivityCreated, and markResolverExists is recomputed on each fillWorkerList call.
     */
    private boolean isWorker, isReportedByMe, isRemoved, isClosed, markResolverExists;
    private String issueId, singleMarkResolverProfileName;
    /**
     * markResolverCount is reset to zero at the start of every fillWorkerList so repeated fetches
     * do not add up.
     */
    private int localId, markResolverCount = 0;
    /**
     * The running task is kept so that refreshWorkerList and onDestroy can cancel it.
     */
    private FetchIssueWorkerList fetchWorkerTask;
    private IssueWorkerListAdapter mAdapter;
    private AppCompatActivity parentActivity;
    /**
     * The adapter holds this same list instance, so fillWorkerList clears and refills it in place
     * and a plain notifyDataSetChanged shows new data.
     */
    private ArrayList<Worker> workerList;

    /**
     * Only the localId key is read by this fragment, in onActivityCreated; the title key is stored
     * for other readers of the bundle.
     */
    public static Bundle createBundle(String title, int localId) {
        Bundle b = new Bundle();
        b.putString("com.elletia.title", title);
        b.putInt("com.elletia.extra.localId", localId);
        return b;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context must be an AppCompatActivity or this cast throws; onCreate reads
        // parentActivity, which works because onAttach runs before onCreate.
        parentActivity = (AppCompatActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The worker flag is read once per creation and defaults to false when the preference is
        // absent.
        SharedPreferences backupPref = parentActivity.getSharedPreferences("com.elletia.sharedPref", Context.MODE_PRIVATE);
        isWorker = backupPref.getBoolean("backup_isworker", false);
        workerList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Click listeners for the resolved question and the invite button are wired here, but the
        // question layout stays hidden until onPostExecute decides to show it.
        View v = inflater.inflate(R.layout.issue_worker_list_main, container, false);
        listStatusLayout = v.findViewById(R.id.list_status_layout);
        listStatusV = (TextView) v.findViewById(R.id.list_status);

        resolvedQuesL = v.findViewById(R.id.issue_worker_list_btn_resolved_question_layout);
        TextView resolvedYesV = (TextView) v.findViewById(R.id.issue_worker_list_btn_resolved_yes);
        TextView resolvedNoV = (TextView) v.findViewById(R.id.issue_worker_list_btn_resolved_no);
        TextView resolvedDontKnowV = (TextView) v.findViewById(R.id.issue_worker_list_btn_resolved_dont_know);
        RobotoMediumTextView invitePolitician = (RobotoMediumTextView) v.findViewById(R.id.issue_worker_list_btn_invite_politician);
        issueStatusClosedV = (TextView) v.findViewById(R.id.issue_worker_list_text_status_closed);

        invitePolitician.setOnClickListener(onInvitePoliticianClickListener);
        resolvedYesV.setOnClickListener(onResolvedQuesYesClickListener);
        resolvedNoV.setOnClickListener(onResolvedQuesNoClickListener);
        resolvedDontKnowV.setOnClickListener(onResolvedQuesDontKnowClickListener);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The action bar's custom view must contain these ids; the references are kept so
        // onPrepareOptionsMenu can hide them.
        View actionBarLayout = parentActivity.getSupportActionBar().getCustomView();
        absEditButton = (TextView) actionBarLayout.findViewById(R.id.actionbar_btn_next);
        absNtfnButton = (ImageView) actionBarLayout.findViewById(R.id.actionbar_btn_ntfn);
        absInfoButton = (ImageView) actionBarLayout.findViewById(R.id.actionbar_btn_info);
        absFlagButton = (ImageView) actionBarLayout.findViewById(R.id.actionbar_btn_flag);
        absShareButtonL = actionBarLayout.findViewById(R.id.actionbar_view_share);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Every time the menu is prepared, all five action bar controls are hidden on this tab.
        absEditButton.setVisibility(View.GONE);
        absFlagButton.setVisibility(View.GONE);
        absNtfnButton.setVisibility(View.GONE);
        absInfoButton.setVisibility(View.GONE);
        absShareButtonL.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListView listView = getListView();
        // With pauseOnScroll false and pauseOnFling true, image loading pauses only during a
        // fling, not during a slow drag.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

        // The id is read as an int (default 0) and widened to long; for example, 42 gives the URI
        // CONTENT_URI/42.
        long id = getArguments().getInt("com.elletia.extra.localId", 0);
        String[] projection = {"_id", "objectId", "status", "reportedByMe", "isPublished"};
        Uri feedUri = IssueFeed.CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
        Cursor mCursor = getActivity().getContentResolver().query(feedUri, projection, null, null, null);
        // If no row matches, no fetch starts and no message is shown, but the cursor is still
        // closed.
        if (mCursor != null && mCursor.moveToFirst()) {
            localId = mCursor.getInt(mCursor.getColumnIndex("_id"));
            issueId = mCursor.getString(mCursor.getColumnIndex("objectId"));
            isReportedByMe = mCursor.getInt(mCursor.getColumnIndex("reportedByMe")) == 1;
            // Removed and closed are separate status values, so at most one of these two flags is
            // true.
            isRemoved = (mCursor.getInt(mCursor.getColumnIndex("status")) == IssueFeed.STATUS_REMOVED);
            isClosed = (mCursor.getInt(mCursor.getColumnIndex("status")) == IssueFeed.STATUS_CLOSED);
            //Determine issue is published or not
            boolean isIssuePublished = (mCursor.getInt(mCursor.getColumnIndex("isPublished")) == 1);
            // The sync check comes first, so an issue without a server objectId shows
            // issue_not_synced whatever its publish flag is; only a synced, published issue is
            // fetched.
            if (!TextUtils.isEmpty(issueId)) {
                if (isIssuePublished) {
                    fetchWorkerTask = new FetchIssueWorkerList();
                    fetchWorkerTask.execute();
                } else {
                    showWorkerListStatus(R.string.issue_not_published);
                }
            } else {
                showWorkerListStatus(R.string.issue_not_synced);
            }
            mCursor.close();
        } else if (mCursor != null) {
            mCursor.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is redrawn on return to the screen so its rows pick up any change made while
        // paused.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        // The fragment registers for worker-list pushes only while resumed; issueId is null here
        // if the row was not found.
        CustomPushReceiver.setWorkerRefreshListener(this, issueId);
        ((ViewIssueDetailActivity) getActivity()).setWorkerRefreshListener(this);
    }

    @Override
    public void onPause() {
        // Both listeners are cleared before pausing so a push cannot trigger a refresh on a
        // fragment that is not visible.
        CustomPushReceiver.setWorkerRefreshListener(null, null);
        ((ViewIssueDetailActivity) getActivity()).setWorkerRefreshListener(null);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The clearing is repeated here, and cancel(true) interrupts the background call; a
        // cancelled AsyncTask skips onPostExecute, so no views are touched after destruction.
        CustomPushReceiver.setWorkerRefreshListener(null, null);
        ((ViewIssueDetailActivity) getActivity()).setWorkerRefreshListener(null);
        if (fetchWorkerTask != null) {
            fetchWorkerTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Copies each server map into a Worker. Each value must already have the cast type, and
     * workStatusCode must be present because it is unboxed below. A missing rating becomes 0.
     */
    private void fillWorkerList(ArrayList<HashMap<String, Object>> statusList, ArrayList<Worker> workerList) {
        workerList.clear();
        // These are reset before the loop so the counts describe only the current result.
        markResolverCount = 0;
        markResolverExists = false;
        for (HashMap<String, Object> logItem : statusList) {
            Worker worker = new Worker();
            worker.setUserId((String) logItem.get("workerId"));
            worker.setProfileId((String) logItem.get("workerProfileId"));
            worker.setProfileName((String) logItem.get("workerProfileName"));
            worker.setProfileGender((String) logItem.get("workerProfileGender"));
            worker.setProfileThumb((String) logItem.get("workerProfileThumb"));
            worker.setPartyName((String) logItem.get("workerPartyName"));
            worker.setPartyCode((String) logItem.get("workerPartyCode"));
            worker.setWorkStatusCode((Integer) logItem.get("workStatusCode"));
            worker.setStatusDate((Date) logItem.get("workStatusCreatedDate"));
            worker.setDelegateProfileId((String) logItem.get("delegateProfileId"));
            worker.setDelegateProfileName((String) logItem.get("delegateProfileName"));
            worker.setDelegateProfileThumb((String) logItem.get("delegateProfileThumb"));
            worker.setResolver((Boolean) logItem.get("workerIsResolver"));
            worker.setNotifiedStatusDate((Date) logItem.get("workerNotifiedDate"));
            worker.setMarkWorkingStatusDate((Date) logItem.get("workerMarkWorkingDate"));
            worker.setMarkResolvedStatusDate((Date) logItem.get("workerMarkResolvedDate"));
            worker.setResolutionApprovedStatusDate((Date) logItem.get("workerResolutionApprovedDate"));
            worker.setResolutionRejectedStatusDate((Date) logItem.get("workerResolutionRejectedDate"));
            worker.setResolutionProofList((ArrayList) logItem.get("resolutionProofList"));
            worker.setRating(logItem.get("rating") != null ? (Integer) logItem.get("rating") : 0);
            worker.setReview((String) logItem.get("review"));

            // status codes 3, 4 and 5 mean the worker has marked the issue as resolved
            int workerStatusCode = (Integer) logItem.get("workStatusCode");
            // For example, statuses [1, 3, 5] give a count of 2 and markResolverExists true, and
            // singleMarkResolverProfileName holds the third worker's name; that name is only shown
            // when the count is exactly 1.
            if (workerStatusCode == 3 ||
                    workerStatusCode == 4 ||
                    workerStatusCode == 5) {
                markResolverCount++;
                singleMarkResolverProfileName = worker.getProfileName();
                if (!markResolverExists) {
                    markResolverExists = true;
                }
            }
            workerList.add(worker);
        }
    }

    /**
     * This only makes the status layout visible and sets its text; it does not change the list
     * view's visibility.
     */
    private void showWorkerListStatus(int stringId) {
        listStatusLayout.setVisibility(View.VISIBLE);
        listStatusV.setText(stringId);
    }

    /**
     * The task reads issueId from the fragment field; the String arguments passed to execute are
     * never read.
     */
    private class FetchIssueWorkerList extends AsyncTask<String, Void, ArrayList<HashMap<String, Object>>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cancelling inside onPreExecute means onPostExecute will not run, so the offline
            // message set here stays on screen.
            if (!Utils.isNetworkAvailable(parentActivity)) {
                showWorkerListStatus(R.string.no_network_connection);
                this.cancel(true);
            } else {
                // The list and any earlier message are hidden while the call runs; onPostExecute
                // shows one of them again.
                getListView().setVisibility(View.INVISIBLE);
                listStatusLayout.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(String... params) {
            HashMap<String, Object> callParams = new HashMap<>();
            callParams.put("issueId", issueId);
            try {
                // callFunction blocks, which is fine on this background thread; the result is
                // expected to be a list of string-keyed maps.
                return ParseCloud.callFunction("fetchIssueWorkerList", callParams);
            } catch (ParseException e) {
                // Any Parse failure is passed to the session handler and turned into null, which
                // onPostExecute shows as issue_worker_list_error.
                ParseSessionErrorHandler.handleParseError(e, parentActivity);
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, Object>> resultList) {
            // The checks run in priority order: a removed issue shows its message even if data
            // came back, and the network is checked again after the call before the result is
            // trusted.
            if (isRemoved) {
                showWorkerListStatus(R.string.fetch_failed_when_issue_removed);
            } else if (!Utils.isNetworkAvailable(parentActivity)) {
                showWorkerListStatus(R.string.no_network_connection);
            } else if (resultList != null) {
                // The message for an empty list depends on the viewer; the reporter check comes
                // before the worker check, so a reporter who is also a worker gets the owner text.
                if (resultList.isEmpty()) {
                    if (isReportedByMe) {
                        showWorkerListStatus(R.string.owner_sees_worker_list_empty);
                    } else if (isWorker) {
                        showWorkerListStatus(R.string.worker_sees_worker_list_empty);
                    } else {
                        showWorkerListStatus(R.string.others_see_worker_list_empty);
                    }
                } else {
                    fillWorkerList(resultList, workerList);
                    getListView().setVisibility(View.VISIBLE);

                    // The resolved question is shown only to the reporter of an open issue with at
                    // least one resolving worker. A count of 2 fills the multiple text with 2; a
                    // count of 1 fills the single text with that worker's name.
                    if (isReportedByMe && !isClosed && markResolverExists) {
                        TextView additionalInfo = (TextView) resolvedQuesL.findViewById(R.id.issue_worker_list_text_resolved_question_additional_info);
                        if (markResolverCount > 1) {
                            additionalInfo.setText(getString(R.string.issue_worker_list_text_resolved_question_multiple_additional_info, markResolverCount));
                        } else {
                            additionalInfo.setText(getString(R.string.issue_worker_list_text_resolved_question_single_additional_info, singleMarkResolverProfileName));
                        }
                        resolvedQuesL.setVisibility(View.VISIBLE);
                    }
                    if (isClosed) {
                        issueStatusClosedV.setVisibility(View.VISIBLE);
                    }
                    // The adapter is built once and captures isClosed at that moment, so later
                    // changes reach it through setIssueClosed; later fetches only notify because
                    // workerList was refilled in place.
                    if (mAdapter == null) {
                        mAdapter = new IssueWorkerListAdapter(parentActivity, R.layout.issue_worker_list_row, workerList,
                                issueId, localId, isReportedByMe, isWorker, isClosed);
                        setListAdapter(mAdapter);
                    } else {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                // A null result means the cloud call threw, as handled in doInBackground.
                showWorkerListStatus(R.string.issue_worker_list_error);
            }
        }
    }

    @Override
    public void refreshWorkerList(String issueId) {
        if (!Utils.isNetworkAvailable(parentActivity)) {
            showWorkerListStatus(R.string.no_network_connection);
        } else if (isAdded()) {
            if (fetchWorkerTask != null) {
                fetchWorkerTask.cancel(true);
            }
            fetchWorkerTask = new FetchIssueWorkerList();
            fetchWorkerTask.execute(this.issueId);
        }
    }

    /**
     * These are required by AbsListView.OnScrollListener and are left empty.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    private View.OnClickListener onInvitePoliticianClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An analytics event is logged, then a plain-text invite message is offered through
            // the system chooser.
            Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_issue),
                    getString(R.string.ga_event_action_external_app), getString(R.string.ga_event_label_app_referral_politician), null, true);
            Intent inviteIntent = new Intent();
            inviteIntent.setAction(android.content.Intent.ACTION_SEND);
            inviteIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_message_worker));
            inviteIntent.setType("text/plain");

            startActivity(Intent.createChooser(inviteIntent, getString(R.string.invite_via_third_party_dialog_title)));
        }
    };

    private View.OnClickListener onResolvedQuesYesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The flow here is: analytics event, a confirm dialog, then on confirm a progress
            // dialog and the cloud call to close the issue.
            Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_issue),
                    getString(R.string.ga_event_action_view), getString(R.string.ga_event_label_issue_close_yes, issueId), null);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(parentActivity);
            alertDialog.setTitle(getString(R.string.issue_worker_review_yes_dialog_title));
            alertDialog.setMessage(getString(R.string.issue_worker_review_yes_dialog_message));
            alertDialog.setPositiveButton(R.string.caps_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Utils.showProgressDialog(parentActivity, R.string.one_moment_please_title, R.string.raise_request_message, true);
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("issueId", issueId);
                    ParseCloud.callFunctionInBackground("markClosedIssueStatus", params, new FunctionCallback<Object>() {
                        @Override
                        public void done(Object result, ParseException e) {
                            // The progress dialog is dismissed first so it closes on both success
                            // and failure.
                            Utils.pdia.dismiss();
                            if (e == null) {
                                // After a successful close, the resolved question is hidden for
                                // good.
                                resolvedQuesL.setVisibility(View.GONE);

                                // Writing it locally keeps the stored row in line with the server
                                // without refetching.
                                ContentValues statusValues = new ContentValues();
                                // The local row gets STATUS_CLOSED, and isClosed is set so that
                                // later fetches skip the question and show the closed label.
                                statusValues.put("status", IssueFeed.STATUS_CLOSED);
                                Uri issueUri = IssueFeed.CONTENT_URI.buildUpon().
                                        appendPath(Integer.toString(localId)).build();
                                parentActivity.getContentResolver().update(issueUri, statusValues, null, null);
                                isClosed = true;

                                if (mAdapter != null) {
                                    // The adapter captured the old closed flag at construction, so
                                    // it has to be told explicitly before redrawing.
                                    mAdapter.setIssueClosed(true);
                                    mAdapter.notifyDataSetChanged();
                                }
                                // A title-less tip dialog follows the close; its OK button only
                                // dismisses it.
                                final Dialog dialog = new Dialog(parentActivity);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.issue_worker_review_tip);
                                View okayV = dialog.findViewById(R.id.issue_worker_review_tip_button_ok);
                                okayV.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            } else {
                                // On failure, the error goes to the session handler and is
                                // reported silently; the question stays visible so the reporter
                                // can try again.
                                ParseSessionErrorHandler.handleParseError(e, parentActivity);
                                ACRA.getErrorReporter().handleSilentException(e);
                                Utils.showMessage(parentActivity, R.string.failed_from_parse_exc_title, R.string.unknown_parse_exception);
                            }
                        }
                    });
                }
            });
            alertDialog.setNegativeButton(R.string.caps_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    };

    private View.OnClickListener onResolvedQuesNoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_issue),
                    getString(R.string.ga_event_action_view), getString(R.string.ga_event_label_issue_close_no, issueId), null);
            ((ViewIssueDetailActivity) parentActivity).switchTab(ViewIssueDetailActivity.DISCUSS_TAB);
            Utils.showMessage(parentActivity, null, getString(R.string.issue_worker_review_no_tip_dialog_message));
        }
    };

    private View.OnClickListener onResolvedQuesDontKnowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_issue),
                    getString(R.string.ga_event_action_view), getString(R.string.ga_event_label_issue_close_help, issueId), null);
            // "Don't know" only shows a tip, and the resolved question stays on screen.
            Utils.showMessage(parentActivity, null, getString(R.string.issue_worker_review_dontknow_tip_dialog_message));
        }
    };
}
