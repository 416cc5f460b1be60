/*
 * Shows one issue stored in a local content provider and lets the user mark it facing, mark it
 * working or resolved, flag it, edit it or share it. onActivityCreated starts a flag-list fetch
 * and calls fillData. fillData reads the row for the local id in the arguments, marks it seen when
 * it was new or updated, builds an IssueFeed and passes it to displayData. displayData fills the
 * views and either draws the action buttons from cached status columns or starts background tasks.
 * Those tasks call cloud functions and write the answers back to the row through updateUri. The
 * menu reads shared flags and shareBundle, so the code that changes them asks for the menu to be
 * rebuilt.
 */
package com.elletia.fragment.issue;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.activity.issue.NewIssueActivity;
import com.elletia.activity.issue.ViewIssueDetailActivity;
import com.elletia.activity.util.ImageDetailActivity;
import com.elletia.model.IssueFeed;
import com.elletia.util.AddressCallbackTask;
import com.elletia.util.Constants;
import com.elletia.util.ParseSessionErrorHandler;
import com.elletia.util.RecyclingImageView;
import com.elletia.util.Utils;
import com.elletia.util.adapter.IssueFlagDialogAdapter;
import com.elletia.util.widget.SocialSharePickerDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the address lookup callback and as the share picker listener, so AddressCallbackTask and
 * the picker dialog both call back into this fragment. The host must be an AppCompatActivity, and
 * for the mark tasks a ViewIssueDetailActivity.
 */
public class ViewIssueDetailFragment extends Fragment implements AddressCallbackTask.AddressCallbackListener,
        SocialSharePickerDialog.SocialSharePickerDialogListener {
    /**
     * Custom view of the host's support action bar, taken in onCreateView. onCreateOptionsMenu
     * finds the edit, share, flag and other buttons inside it rather than inflating menu items, so
     * it must be set before the menu callbacks run.
     */
    private View actionBarL;
    /**
     * Set by displayData from the row's latitude and longitude. The map listener and the static
     * map banner URL read it, so it is null until a row has been displayed.
     */
    private LatLng mapLatLng;
    /**
     * Content URI of this issue's row, set only when fillData finds the row. Every task writes its
     * results back through it, so a missing row leaves it null.
     */
    private Uri updateUri;
    /**
     * Server object id read from the row and sent with each cloud call. It can be empty or null
     * for a row not yet on the server; fillData then blocks editing, and
     * AsyncFetchMyIssueStatusTask checks it before calling out.
     */
    private String issueId;
    /**
     * Number of users facing the issue, as stored in the row. AsyncMarkFacingTask increments it
     * after a successful mark and copies it into the row and shareBundle; the text and email share
     * callbacks read this field directly.
     */
    private int facerCount;
    /**
     * Read from private shared preferences with an empty default. Only the value "POL" unlocks the
     * mark-working button and the local write after a successful working or resolved mark.
     */
    private String workerType;
    /**
     * Whether the current user reported this issue. It chooses between edit and flag in the menu,
     * and it keeps the mark-working button away from the reporter.
     */
    private boolean isReportedByMe;
    /**
     * True only when the row has a server id and has been moderator reviewed. The review task
     * later replaces it with the fresh reviewed value from the server.
     */
    private boolean isEditable;
    /**
     * Starts false and becomes true once sharing is allowed: for a non-reporter once the status is
     * shown, or for an approved issue. The share button needs this and a non-null shareBundle.
     */
    private boolean isShareable;
    private TextView titleV;
    private TextView descV;
    private TextView addressTextV;
    private TextView mediaCountV;
    private ImageView bannerV;
    private TextView reviewStatusTextV;
    private TextView moderatorCommentTextV;
    private ProgressBar reviewProgressBarV;
    private ProgressBar locationProgressBarV;
    private View actionLayout;
    private View reviewStatusV;
    /**
     * Snapshot of the fields the share callbacks format, rebuilt by each displayData call. The
     * share listener may add the MediaStore URI of the banner. The picker receives this bundle as
     * its arguments, and the callbacks read it back from there.
     */
    private Bundle shareBundle;
    private View moderatorCommentL;
    private View fetchStatusProgressL;
    private View facingButton;
    private View beforeFacingBtnSeparatorV;
    private View markResolvedButton;
    private View markWorkingButton;
    private TextView facingButtonTextV;
    private TextView facingCountTextV;
    private TextView markResolvedButtonTextV;
    private ProgressBar markFacingProgressV;
    private ProgressBar markWorkingProgressV;
    private ProgressBar markResolvedProgressV;
    private ProgressBar fetchStatusProgressBarV;
    private TextView fetchStatusProgressTextV;
    private ImageView facingImageV;
    private ImageView markResolvedImageV;
    private ArrayList<String> issueFlagNameList;
    private View absShareButton;
    private TextView absEditButton;
    private ImageView absNtfnButton;
    private ImageView absInfoButton;
    private ImageView absFlagButton;
    private DisplayImageOptions bannerDisplayOptions;

    /**
     * Opens NewIssueActivity in edit mode. fillData adds the loaded IssueFeed as the edit data
     * extra right where it sets isEditable, so the extra is in place whenever the menu shows the
     * edit button.
     */
    private Intent editIssueIntent;
    /**
     * Each background task has its own field, so starting a new run can cancel the previous one
     * and onDestroy can cancel them all. A cancelled AsyncTask skips onPostExecute and therefore
     * leaves the views alone.
     */
    private AsyncFetchIssueFlagListTask fetchIssueFlagListTask;
    private AsyncTask<Void, Void, ParseException> markResolvedTask;
    private AsyncTask<Void, Void, ParseException> markWorkingTask;
    private AsyncTask<Void, Void, HashMap<String, Object>> fetchStatusTask;
    private AsyncTask<Void, Void, ParseException> markFacingTask;
    private AsyncTask<Void, Void, HashMap<String, Object>> fetchMyIssueReviewStatusTask;
    private SocialSharePickerDialog socialSharePicker;
    /**
     * Flag choices from the fetchIssueFlagList cloud function, each a map read for an id and a
     * name. The flag dialog treats the last entry as the one that needs a typed reason.
     */
    private ArrayList<HashMap<String, Object>> issueFlagList;
    private ArrayList<HashMap<String, Object>> issueReviewClauseList;
    private ArrayList<String> reviewClauseNameList;

    private AddressCallbackTask addressTask;
    /**
     * Local row id from the arguments, 0 when none was given; fillData builds the row URI from it.
     */
    private int localId;
    private ContentResolver contentResolver;
    /**
     * Host activity, cast in onAttach. It is the context for dialogs, toasts, preferences and the
     * content resolver, and the mark tasks cast it further to ViewIssueDetailActivity.
     */
    private AppCompatActivity parentActivity;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them;
     * arguments go through createBundle instead.
     */
    public ViewIssueDetailFragment() {
    }

    /**
     * Builds the arguments for this fragment. onCreate reads back only the local id, using 0 when
     * it is missing, so callers must pass the row's local id for fillData to find it.
     */
    public static Bundle createBundle(String title, int issueLocalId) {
        Bundle args = new Bundle();
        args.putString("com.elletia.title", title);
        args.putInt("com.elletia.extra.localId", issueLocalId);
        return args;
    }

    /**
     * The cast throws ClassCastException if the host isn't an AppCompatActivity. The host is
     * stored here because onCreate and the later callbacks all need it before any view exists.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        parentActivity = (AppCompatActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework would not call onCreateOptionsMenu and
        // onPrepareOptionsMenu, and the action bar buttons would keep whatever state they had.
        setHasOptionsMenu(true);

        SharedPreferences prefs = this.parentActivity.getSharedPreferences("com.elletia.sharedPref",
                Context.MODE_PRIVATE);
        // An empty default means a user with no stored type never matches "POL", so no work
        // buttons beyond facing are offered.
        workerType = prefs.getString("backup_worker_type", "");

        // getArguments() is checked because a fragment created without createBundle has no
        // arguments. In that case 0 points fillData at a row that may not exist, and then nothing
        // is displayed.
        localId = (getArguments() != null) ? getArguments().getInt("com.elletia.extra.localId", 0) : 0;

        // One picker instance is reused for every share tap. The share listener dismisses it first
        // if it is still added, then resets its arguments.
        socialSharePicker = SocialSharePickerDialog.newInstance(this);

        contentResolver = parentActivity.getContentResolver();
        // The pagemode extra is fixed here; the issue data is added by fillData once the row is
        // read.
        editIssueIntent = new Intent(parentActivity, NewIssueActivity.class);
        editIssueIntent.putExtra("com.elletia.pagemode", "com.elletia.pagemode.edit");

        // Banner images show a transparent placeholder while loading, are cached on disk and are
        // rotated by their EXIF data. This applies to both media files and the static map.
        bannerDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.transparent)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        issueFlagNameList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needs the host's support action bar to have a custom view set; the menu callbacks later
        // search this view for their buttons.
        actionBarL = parentActivity.getSupportActionBar().getCustomView();
        View v = inflater.inflate(R.layout.view_issue_detail_fragment, container, false);
        titleV = (TextView) v.findViewById(R.id.detail_title);
        descV = (TextView) v.findViewById(R.id.detail_desc);
        mediaCountV = (TextView) v.findViewById(R.id.media_count);
        // The layout's banner view is a RecyclingImageView, but only ImageView methods are used on
        // it.
        bannerV = (RecyclingImageView) v.findViewById(R.id.detail_banner);
        bannerV.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addressTextV = (TextView) v.findViewById(R.id.detail_location);
        locationProgressBarV = (ProgressBar) v.findViewById(R.id.detail_loc_progress);
        View locationCardV = v.findViewById(R.id.detail_loc_card);
        // Tapping the location card opens the map at mapLatLng, which displayData sets.
        locationCardV.setOnClickListener(showMapListener);
        actionLayout = v.findViewById(R.id.action_layout);

        fetchStatusProgressL = v.findViewById(R.id.issue_detail_progress_status);
        reviewProgressBarV = (ProgressBar) v.findViewById(R.id.issue_detail_progressbar_fetch_review_status);
        reviewStatusTextV = (TextView) v.findViewById(R.id.issue_detail_text_review_status);
        reviewStatusV = v.findViewById(R.id.issue_detail_text_review_status_layout);
        beforeFacingBtnSeparatorV = v.findViewById(R.id.before_facing_button_separator);
        facingButton = v.findViewById(R.id.facing_button);
        markWorkingButton = v.findViewById(R.id.working_button);
        markResolvedButton = v.findViewById(R.id.mark_resolved_button);
        moderatorCommentL = v.findViewById(R.id.issue_detail_view_review_comment);
        moderatorCommentTextV = (TextView) v.findViewById(R.id.issue_detail_text_review_comment);
        TextView markWorkingButtonTextV = (TextView) v.findViewById(R.id.mark_working_button_text);
        markResolvedButtonTextV = (TextView) v.findViewById(R.id.mark_resolved_button_text);
        facingImageV = (ImageView) v.findViewById(R.id.facingImage);
        facingCountTextV = (TextView) v.findViewById(R.id.view_issue_detail_text_facing_count);
        facingButtonTextV = (TextView) v.findViewById(R.id.facing_button_text);
        markResolvedImageV = (ImageView) v.findViewById(R.id.markResImage);
        ImageView markWorkingIconV = (ImageView) v.findViewById(R.id.mark_working_icon);
        fetchStatusProgressBarV = (ProgressBar) v.findViewById(R.id.issue_detail_progressbar_fetch_status);
        fetchStatusProgressTextV = (TextView) v.findViewById(R.id.issue_detail_text_fetch_status);
        markFacingProgressV = (ProgressBar) v.findViewById(R.id.issue_detail_progressbar_facing_status);
        markWorkingProgressV = (ProgressBar) v.findViewById(R.id.issue_detail_progressbar_working_status);
        markResolvedProgressV = (ProgressBar) v.findViewById(R.id.issue_detail_progressbar_resolved_status);

        // The work buttons start with no click handler. Only showMarkWorkingButton,
        // showMarkResolvedButton and the working task attach one, after the issue's status is
        // known.
        markWorkingButton.setOnClickListener(null);
        markResolvedButton.setOnClickListener(null);

        return v;
    }

    /**
     * No menu items are inflated here. This only looks up the buttons inside the action bar custom
     * view and wires the share button, and onPrepareOptionsMenu depends on these lookups having
     * run.
     */
    @Override
    public void onCreateOptionsMenu(
            Menu menu,
            MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        absEditButton = (TextView) actionBarL.findViewById(R.id.actionbar_btn_next);
        absNtfnButton = (ImageView) actionBarL.findViewById(R.id.actionbar_btn_ntfn);
        absInfoButton = (ImageView) actionBarL.findViewById(R.id.actionbar_btn_info);
        absFlagButton = (ImageView) actionBarL.findViewById(R.id.actionbar_btn_flag);
        absShareButton = actionBarL.findViewById(R.id.actionbar_view_share);

        absShareButton.setOnClickListener(shareIssueListener);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The notification and info buttons of the shared action bar layout are hidden every time
        // on this screen.
        absNtfnButton.setVisibility(View.GONE);
        absInfoButton.setVisibility(View.GONE);
        // Share needs both conditions. isShareable is set only once the status or review is known,
        // and shareBundle only by displayData, so a missing row keeps share hidden.
        if (isShareable && shareBundle != null) absShareButton.setVisibility(View.VISIBLE);
        else absShareButton.setVisibility(View.GONE);

        // A reporter gets edit instead of flag. Edit appears only when isEditable is set, that is,
        // when the issue has a server id and has been reviewed.
        if (isReportedByMe) {
            absFlagButton.setVisibility(View.GONE);
            if (isEditable) {
                absEditButton.setVisibility(View.VISIBLE);
                // Edit starts NewIssueActivity with the intent prepared in onCreate and fillData,
                // then finishes the host, so this detail screen is not on the back stack when
                // editing ends.
                absEditButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(editIssueIntent);
                                parentActivity.finish();
                            }
                        });
            }
        } else {
            absEditButton.setVisibility(View.GONE);
            // A non-reporter sees flag only after the flag-list fetch has returned a non-empty
            // list. The dialog relies on this, since it preselects item 0 and compares against the
            // last item.
            if (issueFlagList != null && !issueFlagList.isEmpty()) {
                absFlagButton.setVisibility(View.VISIBLE);
                absFlagButton
                        .setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        alertFlagListDialog();
                                    }
                                });
            } else absFlagButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Any earlier fetch is cancelled before a new one starts, so only the newest fetch can
        // deliver onPostExecute. fillData then reads the row synchronously on the main thread
        // while the fetch runs in the background.
        if (fetchIssueFlagListTask != null)
            fetchIssueFlagListTask.cancel(true);
        fetchIssueFlagListTask =
                new AsyncFetchIssueFlagListTask();
        fetchIssueFlagListTask.execute();
        fillData(localId);
    }

    @Override
    public void onPause() {
        // Only the flag fetch is stopped on pause. The status, review, mark and address tasks keep
        // running until onDestroy cancels them.
        if (fetchIssueFlagListTask != null)
            fetchIssueFlagListTask.cancel(true);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Each task is cancelled with interruption. A cancelled AsyncTask gets onCancelled instead
        // of onPostExecute, so none of them touch the views or the row after the fragment is gone.
        // A cloud call that was already made may still have taken effect on the server.
        if (addressTask != null)
            addressTask.cancel(true);
        if (markFacingTask != null)
            markFacingTask.cancel(true);
        if (markWorkingTask != null)
            markWorkingTask.cancel(true);
        if (markResolvedTask != null)
            markResolvedTask.cancel(true);
        if (fetchMyIssueReviewStatusTask != null)
            fetchMyIssueReviewStatusTask.cancel(true);
        if (fetchStatusTask != null)
            fetchStatusTask.cancel(true);
        if (fetchIssueFlagListTask != null)
            fetchIssueFlagListTask.cancel(true);
        super.onDestroy();
    }

    /**
     * Shows a single-choice dialog of flag reasons with a comment box. It sends the choice to the
     * reportFlagIssuePost cloud function with the issue id, the flag's id and the typed reason.
     * The last flag needs a typed reason: with four flags, checking index 3 with no text disables
     * submit, while typing any character or picking index 0 to 2 enables it again.
     */
    private void alertFlagListDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(parentActivity);

        // Inflated with a null parent because the dialog supplies its own frame; the same view
        // holds both the list and the comment box.
        final View convertView = parentActivity.getLayoutInflater().inflate(R.layout.alert_dialog_radio_list, null);
        alertDialogBuilder.setView(convertView);
        alertDialogBuilder.setTitle(R.string.issue_flag_inappropriate_title);

        final ListView lv = (ListView) convertView.findViewById(R.id.dialog_list);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        IssueFlagDialogAdapter adapter =
                new IssueFlagDialogAdapter(parentActivity, R.layout.issue_flag_list_row, issueFlagList);
        lv.setAdapter(adapter);
        // Preselecting item 0 keeps getCheckedItemPosition from being -1 when submit is pressed,
        // as long as the list is non-empty, which the menu checks before showing the flag button.
        lv.setItemChecked(0, true);

        alertDialogBuilder
                .setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // This is the same EditText as flagReasonV below. Its text, possibly
                        // empty, is sent as the flag reason.
                        EditText modComment = (EditText) convertView.findViewById(R.id.dialog_input_comment);
                        HashMap<String, Object> flag =
                                issueFlagList.get(lv.getCheckedItemPosition());

                        HashMap<String, Object> callParam = new HashMap<>();
                        callParam.put("issueId", issueId);
                        callParam.put("issueFlagId", flag.get("id"));
                        callParam.put("flagReason", modComment.getText().toString());

                        // The callback dismisses this progress dialog through Utils.pdia, on
                        // success and on failure alike.
                        Utils.showProgressDialog(
                                parentActivity, R.string.one_moment_please_title, R.string.please_wait_under_process, true);
                        ParseCloud.callFunctionInBackground("reportFlagIssuePost", callParam, new FunctionCallback<Object>() {
                            public void done(Object result, ParseException e) {
                                Utils.pdia.dismiss();
                                // Errors go to the session error handler first, and then the
                                // message is parsed as a JSON error. An already-flagged code shows
                                // its own toast, any other parsed code shows no toast, and an
                                // unparsable message shows the generic error toast.
                                if (e == null) {
                                    Toast.makeText(parentActivity, R.string.issue_flag_report_toast_success, Toast.LENGTH_SHORT).show();
                                } else {
                                    ParseSessionErrorHandler.handleParseError(e, parentActivity);
                                    ParseException pExc = Utils.getParseExcFromJSON(e.getMessage());
                                    if (pExc != null) {
                                        if (pExc.getCode() == Constants.PARSE_ISSUE_FLAG_EXISTS) {
                                            Toast.makeText(parentActivity, R.string.issue_flag_report_toast_error_flag_exists, Toast.LENGTH_SHORT).show();
                                        }
                                    } else
                                        Toast.makeText(parentActivity, R.string.issue_flag_report_toast_error, Toast.LENGTH_SHORT).show();
                                }

                            }
                        });
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // The dialog is created but not yet shown, so the listeners below can capture it. They
        // only run after show(), when getButton returns the real positive button.
        final AlertDialog alertDialog = alertDialogBuilder.create();

        final EditText flagReasonV = (EditText) convertView.findViewById(R.id.dialog_input_comment);
        flagReasonV.setHint(R.string.issue_flag_input_hint);
        flagReasonV.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable editable) {
                // Same rule as the item click listener: an empty reason blocks submit only while
                // the last flag is checked.
                if (editable.toString().length() == 0 && lv.getCheckedItemPosition() == issueFlagList.size() - 1)
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                else alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Re-checks the rule after the selection changes, since moving to or away from the
                // last flag changes whether an empty reason is allowed.
                if (TextUtils.isEmpty(flagReasonV.getText()) && lv.getCheckedItemPosition() == issueFlagList.size() - 1)
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                else alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        });

        alertDialog.show();
    }

    /**
     * Loads the row for the given local id and copies its columns into an IssueFeed. It sets
     * issueId, facerCount, updateUri and the menu flags, then hands the issue to displayData. When
     * no row is found, nothing is displayed and the fields keep their defaults, but the menu is
     * still rebuilt.
     */
    private void fillData(long localId) {
        String[] projection = {
                "serialNumber",
                "_id",
                "objectId",
                "title",
                "description",
                "latitude",
                "longitude",
                "address",
                "reportedByMe",
                "markFacing",
                "markWorking",
                "markResolved",
                "resolutionApproved",
                "resolutionRejected",
                "markWorkingRequested",
                "markWorkingByTeam",
                "markResolutionProposed",
                "markResolvedByTeam",
                "facerCount",
                "mediaFiles",
                "mediaCover",
                "version",
                "status",
                "workStatusFetched",
                "isModeratorReviewed",
                "isModeratorApproved",
                "isPublished",
                "createdAt",
                "updatedAt"
        };

        // The row URI is the feed's content URI with the local id appended as a path segment, so
        // id 7 gives the base URI followed by /7.
        Uri issueUri = IssueFeed.CONTENT_URI.buildUpon().appendPath(String.valueOf(localId)).build();
        Cursor cursor = contentResolver.query(
                issueUri,
                projection,
                null,
                null,
                null);

        // moveToFirst is false for an empty result, and the cursor is closed on that path too; a
        // null cursor is skipped.
        if (cursor != null && cursor.moveToFirst()) {
            issueId = cursor.getString(cursor.getColumnIndex("objectId"));
            facerCount = cursor.getInt(cursor.getColumnIndex("facerCount"));

            updateUri = IssueFeed.CONTENT_URI.buildUpon().appendPath(String.valueOf(localId)).build();

            int status = cursor.getInt(cursor.getColumnIndex("status"));
            // Opening an unseen or updated issue records it as seen in the row; issues already
            // seen or in other states are not written.
            if (status == IssueFeed.STATUS_OPEN_UNSEEN || status == IssueFeed.STATUS_OPEN_UPDATED) {
                ContentValues values = new ContentValues();
                values.put("status", IssueFeed.STATUS_OPEN_SEEN);
                contentResolver.update(updateUri, values, null, null);
            }

            IssueFeed issue = new IssueFeed();
            issue.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            issue.setObjectId(cursor.getString(cursor.getColumnIndex("objectId")));
            issue.setSerialNumber(cursor.getInt(cursor.getColumnIndex("serialNumber")));
            issue.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            issue.setDescription(cursor.getString(cursor.getColumnIndex("description")));
            issue.setAddress(cursor.getString(cursor.getColumnIndex("address")));
            issue.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
            issue.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
            issue.setMediaFiles(Utils.convertStringToList(
                    cursor.getString(cursor.getColumnIndex("mediaFiles"))));
            issue.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
            issue.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            issue.setReportedByMe(cursor.getInt(cursor.getColumnIndex("reportedByMe")));
            issue.setMarkFacing(cursor.getInt(cursor.getColumnIndex("markFacing")));
            issue.setMarkWorking(cursor.getInt(cursor.getColumnIndex("markWorking")));
            issue.setMarkResolved(cursor.getInt(cursor.getColumnIndex("markResolved")));
            issue.setResolutionApproved(cursor.getInt(cursor.getColumnIndex("resolutionApproved")));
            issue.setResolutionRejected(cursor.getInt(cursor.getColumnIndex("resolutionRejected")));
            issue.setWorkStatusFetched(cursor.getInt(cursor.getColumnIndex("workStatusFetched")));
            issue.setModeratorReviewed(cursor.getInt(cursor.getColumnIndex("isModeratorReviewed")));
            issue.setModeratorApproved(cursor.getInt(cursor.getColumnIndex("isModeratorApproved")));
            issue.setPublished(cursor.getInt(cursor.getColumnIndex("isPublished")));
            // Timestamps are stored as text in this pattern with millisecond precision and parsed
            // back into dates. The share callbacks parse the created time with the same pattern.
            issue.setCreatedDateTime(Utils.formatStringToDate(cursor.getString(cursor.getColumnIndex(
                    "createdAt")), "yyyy-MM-dd HH:mm:ss.SSS"));
            issue.setUpdatedDateTime(Utils.formatStringToDate(cursor.getString(cursor.getColumnIndex(
                    "updatedAt")), "yyyy-MM-dd HH:mm:ss.SSS"));

            // The cursor is closed before displayData, which may start background tasks and does
            // not use it.
            cursor.close();

            isReportedByMe = issue.isReportedByMe();
            // Editing needs both a non-empty server id and a completed moderator review; the
            // review task later replaces this with the fresh reviewed flag.
            isEditable = !TextUtils.isEmpty(issue.getObjectId()) && issue.isModeratorReviewed();
            editIssueIntent.putExtra("com.elletia.issue.edit.data", issue);

            displayData(issue);
        } else if (cursor != null) {
            cursor.close();
        }
        // Runs whether or not a row was found, so the menu reflects the flags this call left.
        parentActivity.supportInvalidateOptionsMenu();
    }

    /**
     * Fills the views from the issue and decides which action buttons to show. When
     * workStatusFetched is set, it draws them from the row's cached columns; otherwise it starts
     * AsyncFetchMyIssueStatusTask. For the reporter of an issue with a server id, it also shows
     * the review state and fetches it unless the issue is already approved. It rebuilds
     * shareBundle and the click handlers for the banner and the review status.
     */
    private void displayData(IssueFeed issue) {
        String title = issue.getTitle();
        if (!TextUtils.isEmpty(title)) {
            // Only the first letter stays capital and the rest is lowered, so "bROKEN Street
            // LIGHT" becomes "Broken street light".
            title = title.substring(0, 1).toUpperCase() + title.substring(1).toLowerCase();
            titleV.setText(getString(R.string.single_text, title));
        }

        descV.setText(issue.getDescription());
        if (TextUtils.isEmpty(descV.getText())) descV.setVisibility(View.GONE);

        mapLatLng =
                new LatLng(issue.getLatitude(),
                        issue.getLongitude());
        // A stored address is shown as is. Otherwise a background reverse lookup of the
        // coordinates fills it in through onAddressReceived.
        if (!TextUtils.isEmpty(issue.getAddress())) addressTextV.setText(issue.getAddress());
        else displayAddress(mapLatLng);

        final List<String> thumbList = issue.getMediaFilesList();
        if (thumbList != null && !thumbList.isEmpty()) {
            String bannerUrl = thumbList.get(0);
            if (!bannerUrl.startsWith("http")) {
                bannerUrl = "file://" + bannerUrl;
            }
            ImageLoader.getInstance().displayImage(bannerUrl, bannerV, bannerDisplayOptions);
            mediaCountV.setVisibility(View.VISIBLE);
            // The plural resource takes the size both as quantity and as the formatted number, so
            // three files pick the plural form and show 3.
            mediaCountV.setText(
                    getResources().getQuantityString(
                            R.plurals.issue_detail_media_count, thumbList.size(), thumbList.size()));
            bannerV.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.gaSendEvent(
                                    ((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                                    getString(R.string.ga_event_category_issue),
                                    getString(R.string.ga_event_action_view),
                                    getString(R.string.ga_event_label_image_slideshow), null);

                            String[] imageUrls = new String[thumbList.size()];
                            thumbList.toArray(imageUrls);
                            Intent i = new Intent(parentActivity, ImageDetailActivity.class);
                            i.putExtra("com.elletia.extra.image_urls", imageUrls);
                            i.putExtra("extra_image", 0);
                            // Images of an issue with a server id are opened with sampling turned
                            // off; otherwise the extra is left out and the image screen's default
                            // applies.
                            if (!TextUtils.isEmpty(issueId)) i.putExtra("do_sampling", false);
                            startActivity(i);
                        }
                    });
        } else {
            // Without media, the banner is a static map at zoom 15 with a marker at the issue's
            // coordinates, 400x220 at scale 2. A tap opens the map, like the location card.
            String bannerPath =
                    "http://maps.google.com/maps/api/staticmap?" + "zoom=15&sensor=false&scale=2&markers=" + mapLatLng.latitude + "," +
                            mapLatLng.longitude + "&size=400x220";
            ImageLoader.getInstance().displayImage(bannerPath, bannerV, bannerDisplayOptions);
            bannerV.setOnClickListener(showMapListener);
        }

        issue.setFacerCount(facerCount);

        // All action views are hidden first, so each branch below only turns on the buttons it
        // needs, whatever an earlier call left visible.
        actionLayout.setVisibility(View.GONE);
        facingButton.setVisibility(View.GONE);
        markWorkingButton.setVisibility(View.GONE);
        markResolvedButton.setVisibility(View.GONE);
        beforeFacingBtnSeparatorV.setVisibility(View.GONE);

        initShareBundle(issue);

        facingCountTextV.setText(getString(R.string.single_text, Integer.toString(facerCount)));

        // A row whose work status was fetched before shows its buttons at once from the cached
        // columns, without a cloud call.
        if (issue.isWorkStatusFetched()) {
            fetchStatusProgressL.setVisibility(View.GONE);
            actionLayout.setVisibility(View.VISIBLE);
            if (issue.getMarkFacing() == 1) {
                showAlreadyFacingButton(facerCount);
            } else showMarkFacingButton(facerCount);

            // A non-reporter can share as soon as the status is shown; a reporter has to wait for
            // an approved review below.
            if (!isReportedByMe) {
                isShareable = true;
                parentActivity.invalidateOptionsMenu();
            }

            // Only one work state is shown, in this order: rejected, approved, posted, then
            // working, which offers the resolve button. A row with both markWorking and
            // markResolved set shows the posted state. If none is set, only a POL worker who did
            // not report the issue is offered mark working.
            if (issue.getResolutionRejected() == 1) showResolutionRejectedButton();
            else if (issue.getResolutionApproved() == 1) showResolutionApprovedButton();
            else if (issue.getMarkResolved() == 1) showResolutionPostedButton();
            else if (issue.getMarkWorking() == 1) showMarkResolvedButton();
            else if (workerType.equals("POL") && !isReportedByMe) showMarkWorkingButton();
        } else {
            // The status is not yet cached, so the progress layout stays up and any earlier status
            // fetch is replaced by a new one.
            fetchStatusProgressL.setVisibility(View.VISIBLE);

            if (fetchStatusTask != null)
                fetchStatusTask.cancel(true);
            fetchStatusTask =
                    new AsyncFetchMyIssueStatusTask();
            fetchStatusTask.execute();
        }

        // Review state is shown only for issues the user reported that have a server id.
        if (issue.isReportedByMe() && !TextUtils.isEmpty(issue.getObjectId())) {
            reviewStatusV.setVisibility(View.VISIBLE);
            // The condition reduces to "not reviewed or not approved", so the fetch runs unless
            // the issue is already reviewed and approved. The else branch therefore handles only
            // the reviewed-and-approved case, straight from the row.
            if (!issue.isModeratorReviewed() || (issue.isModeratorReviewed() && !issue.isModeratorApproved())) {
                if (fetchMyIssueReviewStatusTask != null)
                    fetchMyIssueReviewStatusTask.cancel(true);
                fetchMyIssueReviewStatusTask = new AsyncFetchMyIssueReviewStatusTask();
                fetchMyIssueReviewStatusTask.execute();
            } else if (issue.isModeratorApproved()) {
                parentActivity.invalidateOptionsMenu();

                moderatorCommentL.setVisibility(View.GONE);
                // A version above 0 picks the edit-approved text; version 0 picks the
                // publish-approved text.
                if (issue.getVersion() > 0)
                    reviewStatusTextV.setText(R.string.button_my_issue_moderator_review_status_edit_approved);
                else
                    reviewStatusTextV.setText(R.string.button_my_issue_moderator_review_status_publish_approved);
                reviewStatusV.setBackgroundResource(R.drawable.issue_review_approved_background);

                isShareable = true;
                parentActivity.invalidateOptionsMenu();
            }
        }

        // The handler is set even when the review area stays hidden. Tapping it logs an analytics
        // event and explains the review in a dialog whose links can be tapped.
        reviewStatusV.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.gaSendEvent(
                                ((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                                getString(R.string.ga_event_category_issue),
                                getString(R.string.ga_event_action_view),
                                getString(R.string.ga_event_label_issue_review_pending), null);


                        SpannableString s = new SpannableString(parentActivity.getString(R.string.issue_review_info_message));
                        Linkify.addLinks(s, Linkify.ALL);

                        AlertDialog alert = new AlertDialog.Builder(parentActivity)
                                .setTitle(R.string.issue_review_info_title)
                                .setMessage(R.string.issue_review_info_message)
                                .setNeutralButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                                .setCancelable(true)
                                .create();

                        alert.show();

                        // The message view only exists after show(), so its link colour and
                        // movement method are set afterwards; the movement method lets links in
                        // the message respond to taps.
                        TextView messageV = (TextView) alert.findViewById(android.R.id.message);
                        messageV.setLinkTextColor(Color.BLUE);
                        messageV.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                });
    }

    /**
     * Starts a reverse geocode of the coordinates and shows the location spinner. An earlier
     * lookup is cancelled, so only the latest can report back to onAddressReceived.
     */
    private void displayAddress(LatLng mapLocation) {
        if (addressTask != null)
            addressTask.cancel(true);
        locationProgressBarV.setVisibility(View.VISIBLE);
        addressTask =
                new AddressCallbackTask(parentActivity, this);
        addressTask.execute(mapLocation);
    }

    /**
     * Shared by the location card and the map banner. It logs a map lookup event and opens the map
     * at mapLatLng, labelled with the displayed title.
     */
    private View.OnClickListener showMapListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.gaSendEvent(
                            ((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                            getString(R.string.ga_event_category_issue),
                            getString(R.string.ga_event_action_view),
                            getString(R.string.ga_event_label_issue_map_lookup), null, true);

                    Utils.startMapIntent(parentActivity, mapLatLng, titleV.getText().toString());
                }
            };

    /**
     * Offers the facing action. The label uses facerCount as both the plural quantity and the
     * number, so 4 existing facers pick the plural form and show 4.
     */
    private void showMarkFacingButton(int facerCount) {
        facingButtonTextV.setText(
                getResources().getQuantityString(
                        R.plurals.button_facing, facerCount, facerCount));
        facingButton.setOnClickListener(markFacingListener);
        facingButton.setVisibility(View.VISIBLE);
        beforeFacingBtnSeparatorV.setVisibility(View.GONE);
    }

    /**
     * Shows that the user is already facing. facerCount includes this user, so the label counts
     * the others: 5 gives quantity 5 and the number 4, while 2 has its own string instead of the
     * plural. The button is disabled and loses its handler, so it can't be marked twice.
     */
    private void showAlreadyFacingButton(int facerCount) {
        facingImageV.setImageResource(R.drawable.ic_issue_facing_active);
        if (facerCount == 2) {
            facingButtonTextV.setText(getString(R.string.button_already_facing_two));
        } else {
            facingButtonTextV.setText(
                    getResources().getQuantityString(
                            R.plurals.button_already_facing, facerCount, facerCount - 1));
        }
        facingButton.setEnabled(false);
        facingButton.setOnClickListener(null);
        facingButton.setVisibility(View.VISIBLE);
        beforeFacingBtnSeparatorV.setVisibility(View.GONE);
    }

    /**
     * The separator between facing and the work buttons is shown whenever a work button is. The
     * facing methods hide it, and displayData calls them first, so the work button's setting is
     * the one that stays.
     */
    private void showMarkWorkingButton() {
        markWorkingButton.setVisibility(View.VISIBLE);
        markWorkingButton.setOnClickListener(markWorkingListener);
        beforeFacingBtnSeparatorV.setVisibility(View.VISIBLE);
    }

    /**
     * Offers the resolve action with its click handler. It is used for an issue marked working,
     * whether the state comes from the cached row or from the status fetch.
     */
    private void showMarkResolvedButton() {
        markResolvedButton.setVisibility(View.VISIBLE);
        markResolvedImageV.setImageResource(R.drawable.ic_mark_resolved);
        markResolvedButtonTextV.setText(R.string.button_resolved);
        markResolvedButton.setOnClickListener(markResolvedListener);
        beforeFacingBtnSeparatorV.setVisibility(View.VISIBLE);
    }

    /**
     * The three resolution states share one pattern. The resolve button stays visible but is
     * disabled and has no handler, the icon is faded by setAlpha(45) on the 0 to 255 scale (about
     * 18 percent opacity), and a state label is shown.
     */
    private void showResolutionPostedButton() {
        markResolvedButton.setVisibility(View.VISIBLE);
        markResolvedImageV.setAlpha(45);
        markResolvedImageV.setImageResource(R.drawable.ic_mark_resolved);
        markResolvedButtonTextV.setText(R.string.button_already_mark_resolved);
        markResolvedButton.setEnabled(false);
        markResolvedButton.setOnClickListener(null);
        beforeFacingBtnSeparatorV.setVisibility(View.VISIBLE);
    }

    /**
     * Same disabled layout as the posted state, with the approved icon and label.
     */
    private void showResolutionApprovedButton() {
        markResolvedButton.setVisibility(View.VISIBLE);
        markResolvedImageV.setAlpha(45);
        markResolvedImageV.setImageResource(R.drawable.ic_approved);
        markResolvedButtonTextV.setText(R.string.button_issue_resolution_accepted);
        markResolvedButton.setEnabled(false);
        markResolvedButton.setOnClickListener(null);
        beforeFacingBtnSeparatorV.setVisibility(View.VISIBLE);
    }

    /**
     * Same disabled layout as the posted state, with the rejected icon and label.
     */
    private void showResolutionRejectedButton() {
        markResolvedButton.setVisibility(View.VISIBLE);
        markResolvedImageV.setAlpha(45);
        markResolvedImageV.setImageResource(R.drawable.ic_rejected);
        markResolvedButtonTextV.setText(R.string.button_issue_resolution_rejected);
        markResolvedButton.setEnabled(false);
        markResolvedButton.setOnClickListener(null);
        beforeFacingBtnSeparatorV.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the share picker for the current shareBundle. Without storage write permission, it
     * asks for it and stops. When the issue has media and the banner holds a loaded bitmap, that
     * bitmap is saved to MediaStore under the title and its URI is added to the bundle, for the
     * app-specific callbacks to attach as an image. It is also called with a null view from the
     * dialog after marking facing; the view is not used.
     */
    private View.OnClickListener shareIssueListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!Utils.checkPermission(
                            parentActivity,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Utils.requestPermission(
                                ViewIssueDetailFragment.this,
                                parentActivity,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                R.string.permission_rationale_storage_media,
                                Constants.PERMISSION_SHARE_REQUEST_CODE);
                        // The share is not resumed after a grant, so the user has to tap share
                        // again.
                        return;
                    }

                    // Dismissing a still-added picker before changing its arguments lets the same
                    // instance be shown again.
                    if (socialSharePicker != null && socialSharePicker.isAdded()) socialSharePicker.dismiss();

                    ArrayList<String> mediaUrlList =
                            shareBundle.getStringArrayList("mediaFiles");
                    Drawable mDrawable = bannerV.getDrawable();
                    // Each check is needed before calling getBitmap, because the drawable may
                    // still be the transparent placeholder or another type while the image loads.
                    // A static map banner is not saved, since there are no media files.
                    if (mDrawable != null && mediaUrlList != null && !mediaUrlList.isEmpty()
                            && mDrawable instanceof BitmapDrawable && ((BitmapDrawable) mDrawable).getBitmap() != null) {
                        String path =
                                MediaStore.Images.Media.insertImage(
                                        contentResolver,
                                        ((BitmapDrawable) mDrawable).getBitmap(),
                                        shareBundle.getString("title"),
                                        shareBundle.getString("title")
                                );
                        Uri screenshotUri = Uri.parse(path);

                        shareBundle.putParcelable("com.elletia.extra.data", screenshotUri);
                    }

                    // The picker gets the bundle as its arguments, and each share callback reads
                    // it back from dialog.getArguments().
                    socialSharePicker.setArguments(shareBundle);
                    socialSharePicker.show(parentActivity.getSupportFragmentManager(), null);
                }
            };


    /**
     * Needs a network connection. It logs the tap with value 1 and replaces any running facing
     * task, whose onPreExecute removes this handler so a second tap can't start another call.
     */
    private View.OnClickListener markFacingListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!Utils.isNetworkAvailable(parentActivity)) {
                        Utils.showMessage(parentActivity,
                                R.string.no_network_title, R.string.no_network_connection);
                    } else {
                        Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                                getString(R.string.ga_event_category_issue),
                                getString(R.string.ga_event_action_view),
                                getString(R.string.ga_event_label_issue_mark_facing_click), (long) 1);

                        if (markFacingTask != null) markFacingTask.cancel(true);
                        markFacingTask = new AsyncMarkFacingTask();
                        markFacingTask.execute();
                    }
                }
            };

    /**
     * Asks for confirmation before calling out. Yes logs value 1 and starts AsyncMarkWorkingTask;
     * no logs value 0, so the analytics event records the answer as its value.
     */
    private View.OnClickListener markWorkingListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!Utils.isNetworkAvailable(parentActivity)) {
                        Utils.showMessage(parentActivity,
                                R.string.no_network_title, R.string.no_network_connection);
                    } else {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(parentActivity);
                        alertDialogBuilder
                                .setTitle(R.string.issue_worker_status_mark_working_info_title)
                                .setMessage(getString(R.string.marked_working_confirm_message))
                                .setPositiveButton(getString(R.string.caps_yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                                                getString(R.string.ga_event_category_issue),
                                                getString(R.string.ga_event_action_view),
                                                getString(R.string.ga_event_label_issue_mark_working_click), (long) 1);

                                        if (markWorkingTask != null) markWorkingTask.cancel(true);
                                        markWorkingTask = new AsyncMarkWorkingTask();
                                        markWorkingTask.execute();
                                    }
                                });
                        alertDialogBuilder.setNegativeButton(R.string.caps_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                                        getString(R.string.ga_event_category_issue),
                                        getString(R.string.ga_event_action_view),
                                        getString(R.string.ga_event_label_issue_mark_working_click), (long) 0);
                                dialog.cancel();
                            }
                        });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                }
            };

    /**
     * Same confirm flow as mark working, with its own texts, starting AsyncMarkResolvedTask on
     * yes.
     */
    private View.OnClickListener markResolvedListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!Utils.isNetworkAvailable(parentActivity)) {
                        Utils.showMessage(parentActivity,
                                R.string.no_network_title, R.string.no_network_connection);
                    } else {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(parentActivity);
                        alertDialogBuilder
                                .setTitle(R.string.issue_worker_status_mark_resolved_info_title)
                                .setMessage(getString(R.string.marked_resolved_confirm_message))
                                .setPositiveButton(
                                        getString(R.string.marked_resolved_confirm_yes), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                                                        getString(R.string.ga_event_category_issue),
                                                        getString(R.string.ga_event_action_view),
                                                        getString(R.string.ga_event_label_issue_mark_resolved_click), (long) 1);

                                                if (markResolvedTask != null) markResolvedTask.cancel(true);
                                                markResolvedTask = new AsyncMarkResolvedTask();
                                                markResolvedTask.execute();
                                            }
                                        });
                        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                                        getString(R.string.ga_event_category_issue),
                                        getString(R.string.ga_event_action_view),
                                        getString(R.string.ga_event_label_issue_mark_resolved_click), (long) 0);

                                dialog.cancel();
                            }
                        });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                }
            };

    /**
     * These keys are the ones the share callbacks read. facerCount comes from the field rather
     * than the issue, and the creation time is kept as text, which the callbacks parse with the
     * stored date pattern.
     */
    private void initShareBundle(IssueFeed issue) {
        shareBundle = new Bundle();
        shareBundle.putString("title", issue.getTitle());
        shareBundle.putString("description", issue.getDescription());
        shareBundle.putString("address", issue.getAddress());
        shareBundle.putInt("facerCount", facerCount);
        shareBundle.putString("createdAt", issue.getCreatedDateTime());
        shareBundle.putLong("serialNumber", issue.getSerialNumber());
        shareBundle.putInt("status", issue.getStatus());
        shareBundle.putStringArrayList("mediaFiles", issue.getMediaFilesList());
        shareBundle.putDouble("latitude", issue.getLatitude());
        shareBundle.putDouble("longitude", issue.getLongitude());
    }

    /**
     * Called by AddressCallbackTask. The isAdded check drops a result that arrives after the
     * fragment left its host, when views and resources can't be used. The first string from
     * Utils.generateAddresses is shown, or a no-address message when the address is null.
     */
    @Override
    public void onAddressReceived(Address address) {
        if (isAdded()) {
            locationProgressBarV.setVisibility(View.GONE);
            if (address != null) {
                addressTextV.setText(Utils.generateAddresses(address)[0]);
            } else {
                addressTextV.setText(R.string.no_address_found);
            }
        }
    }

    /**
     * Posts through the feed dialog helper when the target app is installed, and otherwise opens
     * its store page. The name depends on whether the issue is closed. The picture is the first
     * media file, or without media a 600x300 static map of the coordinates.
     */
    @Override
    public void onFacebookShareClick(DialogFragment dialog) {
        Bundle args = dialog.getArguments();

        Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                getString(R.string.ga_event_category_issue),
                getString(R.string.ga_event_action_share),
                getString(R.string.ga_event_label_share_facebook,
                        String.valueOf(args.getLong("serialNumber"))), null, true);

        int status = args.getInt("status");
        int facerCount = args.getInt("facerCount");
        long serialNumber = args.getLong("serialNumber");
        String title = args.getString("title");
        String description = args.getString("description");
        String name;
        String link = getString(R.string.social_share_issue_facebook_web_link, serialNumber);
        double latitude = args.getDouble("latitude");
        double longitude = args.getDouble("longitude");
        ArrayList<String> mediaCoverUrlList = args.getStringArrayList("mediaFiles");

        String targetAppPackage = "com.facebook.katana";
        if (Utils.isPackageInstalled(parentActivity, targetAppPackage)) {
            String caption = null;

            if (status == IssueFeed.STATUS_CLOSED) {
                name = getString(R.string.social_share_issue_closed_facebook_name, serialNumber, title);
            } else {
                name = getString(R.string.social_share_issue_open_facebook_name, serialNumber, title);
            }

            // The caption carries the facer count only when more than one user faces the issue; a
            // count of 0 or 1 takes the single-facer caption.
            if (facerCount > 1) {
                if (status == IssueFeed.STATUS_CLOSED) {
                    caption = getString(R.string.social_share_issue_closed_facebook_caption, facerCount);
                } else {
                    caption = getString(R.string.social_share_issue_open_facebook_caption, facerCount);
                }
            } else {
                if (status == IssueFeed.STATUS_CLOSED) {
                    caption = getString(R.string.social_share_issue_closed_single_facer_facebook_caption);
                } else {
                    caption = getString(R.string.social_share_issue_open_single_facer_facebook_caption);
                }
            }

            Bundle postParams = new Bundle();

            postParams.putString("name", name);
            postParams.putString("caption", caption);
            postParams.putString("link", link);

            if (!TextUtils.isEmpty(description)) postParams.putString("description", description);

            if (mediaCoverUrlList != null && !mediaCoverUrlList.isEmpty()) {
                postParams.putString("picture", mediaCoverUrlList.get(0));
            } else {
                postParams.putString("picture",
                        "http://maps.google.com/maps/api/staticmap?" + "zoom=15&sensor=false&scale=2&markers=" + latitude + "," +
                                longitude + "&size=600x300");
            }

            Utils.publishViaFacebookDialog(postParams, parentActivity);
        } else viewAppInPlayStore(targetAppPackage, parentActivity);
    }

    /**
     * Sends text, plus the saved banner image when the share listener stored one, straight to the
     * target app, or opens its store page when the app is missing. Open issues get the facer count
     * and how long they have been pending appended; closed ones get neither.
     */
    @Override
    public void onTwitterShareClick(DialogFragment dialog) {
        Bundle args = dialog.getArguments();

        Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                getString(R.string.ga_event_category_issue),
                getString(R.string.ga_event_action_share),
                getString(R.string.ga_event_label_share_twitter,
                        String.valueOf(args.getLong("serialNumber"))), null, true);

        String messageTitle = null;
        String pendingTime = "";
        int status = args.getInt("status");
        long serialNumber = args.getLong("serialNumber");
        String title = args.getString("title");
        String createdDateStr = args.getString("createdAt");
        Uri mediaCoverLocalUri = args.getParcelable("com.elletia.extra.data");

        String messageBody = getString(R.string.social_share_issue_twitter_message_link, serialNumber);

        String targetAppPackage = "com.twitter.android";
        if (Utils.isPackageInstalled(parentActivity, targetAppPackage)) {
            if (status == IssueFeed.STATUS_CLOSED) {
                String resolvedTitle = Utils.capitalizeInitials(title);
                messageTitle = getString(R.string.social_share_issue_closed_twitter_message_title, resolvedTitle, messageBody);
            } else {
                String resolvedTitle = Utils.capitalizeInitials(title);
                messageTitle = getString(R.string.social_share_issue_open_twitter_message_title, resolvedTitle, messageBody);
            }

            // Elapsed time since creation is divided into whole days, weeks and units of
            // 2592000000 ms, and the largest non-zero unit is used. For 10 days (864000000 ms),
            // months is 0, weeks 1 and days 10, so the text is the weeks plural for 1. Under a day
            // all three are 0, and pendingTime stays empty.
            long createdMillSec =
                    Utils.formatStringToDate(createdDateStr, "yyyy-MM-dd HH:mm:ss.SSS").getTime();
            long pendingElapsedMillSec = (Constants.getCurrentDateTimeLong() - createdMillSec);
            int pendingDays = (int) (pendingElapsedMillSec / DateUtils.DAY_IN_MILLIS);
            int pendingWeeks = (int) (pendingElapsedMillSec / DateUtils.WEEK_IN_MILLIS);
            int pendingMonths = (int) (pendingElapsedMillSec / 2592000000L);

            if (pendingMonths > 0) {
                pendingTime =
                        getResources().getQuantityString(
                                R.plurals.pending_months, pendingMonths, pendingMonths);
            } else if (pendingWeeks > 0) {
                pendingTime =
                        getResources().getQuantityString(
                                R.plurals.pending_weeks, pendingWeeks, pendingWeeks);
            } else if (pendingDays > 0) {
                pendingTime =
                        getResources().getQuantityString(
                                R.plurals.pending_days, pendingDays, pendingDays);
            }

            // With more than one facer, the pending text gets a "from" prefix and goes into the
            // facer count string; with one facer, only a non-empty pending text is appended.
            if (status != IssueFeed.STATUS_CLOSED) {
                if (facerCount > 1) {
                    if (!TextUtils.isEmpty(pendingTime)) pendingTime = "from " + pendingTime;
                    messageTitle += getString(R.string.social_share_issue_open_twitter_message_facerCount, facerCount, pendingTime);
                } else {
                    if (!TextUtils.isEmpty(pendingTime))
                        messageTitle += getString(R.string.social_share_issue_twitter_message_pending_days, pendingTime);
                }
            }

            // Create the new Intent using the 'Send' action.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setPackage(targetAppPackage);
            // Set the MIME type
            shareIntent.setType("text/*");
            // The type switches to image when a saved banner URI is present; the text stays in
            // EXTRA_TEXT and the image goes in EXTRA_STREAM.
            shareIntent.putExtra(Intent.EXTRA_TEXT, messageTitle);
            if (mediaCoverLocalUri != null) {
                shareIntent.setType("image/*");
                // Add the URI to the Intent.
                shareIntent.putExtra(Intent.EXTRA_STREAM, mediaCoverLocalUri);
            }
            startActivity(shareIntent);
        } else viewAppInPlayStore(targetAppPackage, parentActivity);
    }

    /**
     * Builds a multi-line message in this order: a status line with the capitalised title, the
     * link, the description, the facer count when above one, the pending time for open issues, the
     * address, and a footer with the link. Each optional line is skipped when its value is empty.
     * The message goes to the target app with the saved banner image if present, or the store page
     * opens when the app is missing.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onWhatsappShareClick(DialogFragment dialog) {
        Bundle args = dialog.getArguments();

        Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                getString(R.string.ga_event_category_issue),
                getString(R.string.ga_event_action_share),
                getString(R.string.ga_event_label_share_whatsapp,
                        String.valueOf(args.getLong("serialNumber"))), null, true);

        String messageTitle;
        // Starts as null rather than empty; TextUtils.isEmpty covers both when the issue is less
        // than a day old.
        String pendingTime = null;
        long serialNumber = args.getLong("serialNumber");
        int facerCount = args.getInt("facerCount");
        int status = args.getInt("status");
        String title = args.getString("title");
        String description = args.getString("description");
        String address = args.getString("address");
        String createdDateStr = args.getString("createdAt");
        Uri mediaCoverLocalUri = args.getParcelable("com.elletia.extra.data");

        String linkSerialEmoji = "\uD83D\uDC49";     //for "👉"
        String fireEmoji = "\uD83D\uDD25";      //for "🔥"
        String bangEmoji = "\uD83D\uDE31";          //for "😱"
        String checkMarkEmoji = "\uD83C\uDFAF";     //for "🎯";
        String personEmoji = "\uD83D\uDC64";    //for "👤"
        String hourGlassEmoji = "\u231B";   //for "⌛";
        String pinEmoji = "\uD83D\uDD30";    //for "🔰"
        String mobEmoji = "\uD83D\uDCF1";    //for "📱"

        String link = getString(R.string.web_link_issue_serial, serialNumber);

        // Same day, week and 2592000000 ms division as the other share texts; the result is used
        // only for open issues below.
        long createdMillSec =
                Utils.formatStringToDate(createdDateStr, "yyyy-MM-dd HH:mm:ss.SSS").getTime();
        long pendingElapsedMillSec = (Constants.getCurrentDateTimeLong() - createdMillSec);
        int pendingDays = (int) (pendingElapsedMillSec / DateUtils.DAY_IN_MILLIS);
        int pendingWeeks = (int) (pendingElapsedMillSec / DateUtils.WEEK_IN_MILLIS);
        int pendingMonths = (int) (pendingElapsedMillSec / 2592000000L);

        if (pendingMonths > 0) {
            pendingTime =
                    getResources().getQuantityString(
                            R.plurals.pending_months, pendingMonths, pendingMonths);
        } else if (pendingWeeks > 0) {
            pendingTime =
                    getResources().getQuantityString(
                            R.plurals.pending_weeks, pendingWeeks, pendingWeeks);
        } else if (pendingDays > 0) {
            pendingTime =
                    getResources().getQuantityString(
                            R.plurals.pending_days, pendingDays, pendingDays);
        }

        if (status == IssueFeed.STATUS_CLOSED) {
            messageTitle = getString(
                    R.string.social_share_issue_closed_whatsapp_message_title, checkMarkEmoji, Utils.capitalizeInitials(title));
        } else {
            messageTitle = getString(R.string.social_share_issue_open_whatsapp_message_title, bangEmoji, Utils.capitalizeInitials(title));
        }

        messageTitle += "\n" + linkSerialEmoji + " " + link;

        if (!TextUtils.isEmpty(description)) {
            messageTitle += "\n" + getString(R.string.social_share_issue_whatsapp_message_line_format, fireEmoji, description);
        }

        if (facerCount > 1) {
            if (status == IssueFeed.STATUS_CLOSED) {
                messageTitle += "\n" + getString(R.string.social_share_issue_whatsapp_message_facerCount_closed, personEmoji, facerCount);
            } else {
                messageTitle += "\n" + getString(R.string.social_share_issue_whatsapp_message_facerCount_open, personEmoji, facerCount);
            }
        }

        // The pending line is left out for closed issues and for issues under a day old.
        if (!TextUtils.isEmpty(pendingTime) && status != IssueFeed.STATUS_CLOSED) {
            messageTitle += "\n" +
                    getString(R.string.social_share_issue_whatsapp_message_pendingTime, hourGlassEmoji, pendingTime);
        }

        if (!TextUtils.isEmpty(address)) {
            messageTitle += "\n\n" +
                    getString(R.string.social_share_issue_whatsapp_message_line_format, pinEmoji, address);
        }

        messageTitle += "\n\n" + getString(R.string.social_share_issue_whatsapp_message_footer, mobEmoji, link);

        String targetAppPackage = "com.whatsapp";
        if (Utils.isPackageInstalled(parentActivity, targetAppPackage)) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setPackage("com.whatsapp");
            shareIntent.putExtra(Intent.EXTRA_TEXT, messageTitle);
            shareIntent.setType("text/plain");
            // Grants the receiving app read access to the MediaStore image URI added below.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (mediaCoverLocalUri != null) {
                shareIntent.setType("image/*");
                // Add the URI to the Intent.
                shareIntent.putExtra(Intent.EXTRA_STREAM, mediaCoverLocalUri);
            }
            startActivity(shareIntent);
        } else viewAppInPlayStore(targetAppPackage, parentActivity);
    }

    /**
     * Builds an SMS body from the title, description, address, facer count and pending time,
     * followed by the link, and hands it to a messaging app. The facer count comes from the
     * fragment field, which the facing task keeps equal to the bundle value.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onTextShareClick(DialogFragment dialog) {
        Bundle args = dialog.getArguments();

        Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                getString(R.string.ga_event_category_issue),
                getString(R.string.ga_event_action_share),
                getString(R.string.ga_event_label_share_sms,
                        String.valueOf(args.getLong("serialNumber"))), null, true);

        int status = args.getInt("status");
        long serialNumber = args.getLong("serialNumber");
        String title = args.getString("title");
        String address = args.getString("address");
        String description = args.getString("description");
        String createdDateStr = args.getString("createdAt");

        String link = getString(R.string.social_share_issue_sms_message_link, serialNumber);
        String messageBody = getString(R.string.social_share_issue_sms_message_title, title);

        if (!TextUtils.isEmpty(description)) {
            messageBody += getString(R.string.social_share_issue_sms_message_description, description);
        }

        if (!TextUtils.isEmpty(address)) {
            messageBody += getString(R.string.social_share_issue_sms_message_address, address);
        }

        long createdMillSec =
                Utils.formatStringToDate(createdDateStr, "yyyy-MM-dd HH:mm:ss.SSS").getTime();
        long pendingElapsedMillSec = (Constants.getCurrentDateTimeLong() - createdMillSec);
        int pendingDays = (int) (pendingElapsedMillSec / DateUtils.DAY_IN_MILLIS);
        int pendingWeeks = (int) (pendingElapsedMillSec / DateUtils.WEEK_IN_MILLIS);
        int pendingMonths = (int) (pendingElapsedMillSec / 2592000000L);
        String pendingTime = "";

        if (pendingMonths > 0) {
            pendingTime =
                    getResources().getQuantityString(
                            R.plurals.pending_months, pendingMonths, pendingMonths);
        } else if (pendingWeeks > 0) {
            pendingTime =
                    getResources().getQuantityString(
                            R.plurals.pending_weeks, pendingWeeks, pendingWeeks);
        } else if (pendingDays > 0) {
            pendingTime =
                    getResources().getQuantityString(
                            R.plurals.pending_days, pendingDays, pendingDays);
        }

        // Closed issues with more than one facer show only the count, open ones add the pending
        // time with a " from " prefix, and a single facer gets the pending text alone, only while
        // open. For 3 facers on an issue open two weeks, the open string gets 3 and " from " plus
        // the weeks text.
        if (facerCount > 1) {
            if (!TextUtils.isEmpty(pendingTime)) pendingTime = " from " + pendingTime;
            if (status == IssueFeed.STATUS_CLOSED) {
                messageBody += getString(R.string.social_share_issue_closed_sms_message_facerCount, facerCount);
            } else {
                messageBody += getString(R.string.social_share_issue_open_sms_message_facerCount, facerCount, pendingTime);
            }
        } else {
            if (status != IssueFeed.STATUS_CLOSED) {
                if (!TextUtils.isEmpty(pendingTime)) {
                    messageBody += getString(R.string.social_share_issue_sms_message_pending_days, pendingTime);
                }
            }
        }

        messageBody += link;

        Intent sendIntent;
        // From KitKat on, ACTION_SEND is aimed at the default SMS app when one is set, and
        // otherwise any sender can take it. Older versions open the sms: URI with the body in
        // sms_body.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String myPackageName = Telephony.Sms.getDefaultSmsPackage(parentActivity);
            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
            if (myPackageName != null) sendIntent.setPackage(myPackageName);
        } else {
            sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse("sms:"));
            sendIntent.putExtra("sms_body", messageBody);
        }
        parentActivity.startActivity(sendIntent);
    }

    /**
     * Shares by email through a chooser, using the same body as the SMS text and a subject of
     * "Issue #" plus the serial and title, for example "Issue #42 - Broken light". The facer count
     * again comes from the field.
     */
    @Override
    public void onOtherShareClick(DialogFragment dialog) {
        Bundle args = dialog.getArguments();

        Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                getString(R.string.ga_event_category_issue),
                getString(R.string.ga_event_action_share),
                getString(R.string.ga_event_label_share_email,
                        String.valueOf(args.getLong("serialNumber"))), null, true);


        int status = args.getInt("status");
        long serialNumber = args.getLong("serialNumber");
        String title = args.getString("title");
        String address = args.getString("address");
        String description = args.getString("description");
        String createdDateStr = args.getString("createdAt");

        String link = getString(R.string.social_share_issue_sms_message_link, serialNumber);
        String messageBody = getString(R.string.social_share_issue_sms_message_title, title);

        if (!TextUtils.isEmpty(description)) {
            messageBody += getString(R.string.social_share_issue_sms_message_description, description);
        }

        if (!TextUtils.isEmpty(address)) {
            messageBody += getString(R.string.social_share_issue_sms_message_address, address);
        }

        long createdMillSec =
                Utils.formatStringToDate(createdDateStr, "yyyy-MM-dd HH:mm:ss.SSS").getTime();
        long pendingElapsedMillSec = (Constants.getCurrentDateTimeLong() - createdMillSec);
        int pendingDays = (int) (pendingElapsedMillSec / DateUtils.DAY_IN_MILLIS);
        int pendingWeeks = (int) (pendingElapsedMillSec / DateUtils.WEEK_IN_MILLIS);
        int pendingMonths = (int) (pendingElapsedMillSec / 2592000000L);
        String pendingTime = "";

        if (pendingMonths > 0) {
            pendingTime =
                    getResources().getQuantityString(
                            R.plurals.pending_months, pendingMonths, pendingMonths);
        } else if (pendingWeeks > 0) {
            pendingTime =
                    getResources().getQuantityString(
                            R.plurals.pending_weeks, pendingWeeks, pendingWeeks);
        } else if (pendingDays > 0) {
            pendingTime =
                    getResources().getQuantityString(
                            R.plurals.pending_days, pendingDays, pendingDays);
        }

        if (facerCount > 1) {
            if (!TextUtils.isEmpty(pendingTime)) pendingTime = " from " + pendingTime;
            if (status == IssueFeed.STATUS_CLOSED) {
                messageBody += getString(R.string.social_share_issue_closed_sms_message_facerCount, facerCount);
            } else {
                messageBody += getString(R.string.social_share_issue_open_sms_message_facerCount, facerCount, pendingTime);
            }
        } else {
            if (status != IssueFeed.STATUS_CLOSED) {
                if (!TextUtils.isEmpty(pendingTime)) {
                    messageBody += getString(R.string.social_share_issue_sms_message_pending_days, pendingTime);
                }
            }
        }

        messageBody += link;

        Intent i = new Intent(Intent.ACTION_SEND);
        // message/rfc822 asks for apps that handle email, and the recipient array holds one empty
        // address for the user to fill in.
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        i.putExtra(Intent.EXTRA_SUBJECT, "Issue #" + serialNumber + " - " + title);
        i.putExtra(Intent.EXTRA_TEXT, messageBody);
        // A device with no app to take the intent gets a toast instead of an uncaught exception.
        try {
            startActivity(Intent.createChooser(i, getString(R.string.send_via_third_party_dialog_title)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(parentActivity, getString(R.string.error_no_email_client_dialog_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the app's store page through the market scheme, and falls back to the web page when no
     * app handles that scheme.
     */
    private void viewAppInPlayStore(String appPackageName, Context context) {
        try {
            context.startActivity(
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            context.startActivity(
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" +
                                    appPackageName)));
        }
    }

    /**
     * Only the share request code is handled here. shouldShowRequestPermissionRationale is true
     * after a plain denial and false once the user has blocked further prompts, so a grant or a
     * plain denial does nothing. A denial that can no longer be prompted leads to the forced-grant
     * message. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case Constants.PERMISSION_SHARE_REQUEST_CODE:
                if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        || ActivityCompat.shouldShowRequestPermissionRationale(parentActivity, permissions[0])) {
                    // The USER has either granted the permission or has simply denied, without checking `Don't ask again`
                } else {
                    // The USER has denied the permission and has also checked on `Don't ask again`
                    Utils.forcePermissionGrantRequest(
                            parentActivity,
                            R.string.permission_rationale_force_storage_media);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Calls markResolvedIssueStatus on a worker thread with the issue id and worker type. A
     * removed-issue error marks the row removed, and any other error shows a generic message and
     * refetches the status to redraw the buttons from the server.
     */
    protected class AsyncMarkResolvedTask extends AsyncTask<Void, Void, ParseException> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Removing the handler before the call stops a second tap from starting another
            // request while this one runs.
            markResolvedButton.setOnClickListener(null);
            markResolvedProgressV.setVisibility(View.VISIBLE);
        }

        @Override
        protected ParseException doInBackground(Void... nothing) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("issueId", issueId);
            params.put("workerType", workerType);
            try {
                ParseCloud.callFunction("markResolvedIssueStatus", params);
                return null;
            } catch (ParseException e) {
                ParseSessionErrorHandler.handleParseError(e, parentActivity);
                e.printStackTrace();
                return e;
            }
        }

        @Override
        protected void onPostExecute(ParseException e) {
            super.onPostExecute(e);
            markResolvedProgressV.setVisibility(View.GONE);
            ContentValues values = new ContentValues();
            if (e == null) {
                // Only a POL worker updates the local status.
                if (workerType.equals("POL")) {
                    markResolvedImageV.setAlpha(45);
                    markResolvedButtonTextV.setText(R.string.button_already_mark_resolved);
                    markResolvedButton.setEnabled(false);

                    values.put("markResolved", 1);
                    contentResolver.update(
                            updateUri,
                            values,
                            null,
                            null);

                    // The cast needs the host to be a ViewIssueDetailActivity; when its listener
                    // is null, no refresh is requested.
                    if (((ViewIssueDetailActivity) parentActivity).getWorkerRefreshListener() != null)
                        ((ViewIssueDetailActivity) parentActivity).getWorkerRefreshListener().refreshWorkerList(issueId);
                }
            } else {
                // The server error is read from the JSON in the exception message; only the
                // issue-removed code is handled specially.
                ParseException pExc = Utils.getParseExcFromJSON(e.getMessage());
                if (pExc != null && pExc.getCode() == Constants.PARSE_ISSUE_REMOVED_CODE) {
                    Utils.showMessage(
                            parentActivity, R.string.common_error_title,
                            R.string.mark_failed_when_issue_removed);
                    // The row's status becomes removed to match the server's answer; the buttons
                    // on screen are left as they are.
                    values.put("status", IssueFeed.STATUS_REMOVED);
                    contentResolver.update(
                            updateUri,
                            values,
                            null,
                            null);
                } else {
                    Utils.showMessage(
                            parentActivity, R.string.common_error_title,
                            R.string.unknown_parse_exception);
                    // Refetching the status redraws all action buttons from the server's view,
                    // which also restores the handler removed in onPreExecute.
                    if (fetchStatusTask != null)
                        fetchStatusTask.cancel(true);
                    fetchStatusTask =
                            new AsyncFetchMyIssueStatusTask();
                    fetchStatusTask.execute();
                }
            }
        }
    }

    /**
     * Same call pattern as the resolved task, using markWorkingIssueStatus. On success a POL
     * worker's working button is replaced by the resolve button with its handler, so the next step
     * can follow without reloading, and the row gets markWorking.
     */
    protected class AsyncMarkWorkingTask extends AsyncTask<Void, Void, ParseException> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            markWorkingButton.setOnClickListener(null);
            markWorkingProgressV.setVisibility(View.VISIBLE);
        }

        @Override
        protected ParseException doInBackground(Void... nothing) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("issueId", issueId);
            params.put("workerType", workerType);
            try {
                ParseCloud.callFunction("markWorkingIssueStatus", params);
                return null;
            } catch (ParseException e) {
                ParseSessionErrorHandler.handleParseError(e, parentActivity);
                e.printStackTrace();
                return e;
            }
        }

        @Override
        protected void onPostExecute(ParseException e) {
            super.onPostExecute(e);
            markWorkingProgressV.setVisibility(View.GONE);
            ContentValues values = new ContentValues();
            if (e == null) {
                // Only a POL worker updates the local status.
                if (workerType.equals("POL")) {
                    markWorkingButton.setVisibility(View.GONE);
                    markResolvedButton.setVisibility(View.VISIBLE);
                    markResolvedButton.setOnClickListener(markResolvedListener);

                    values.put("markWorking", 1);
                    contentResolver.update(
                            updateUri,
                            values,
                            null,
                            null);

                    if (((ViewIssueDetailActivity) parentActivity).getWorkerRefreshListener() != null)
                        ((ViewIssueDetailActivity) parentActivity).getWorkerRefreshListener().refreshWorkerList(issueId);
                }
            } else {
                ParseException pExc = Utils.getParseExcFromJSON(e.getMessage());
                if (pExc != null && pExc.getCode() == Constants.PARSE_ISSUE_REMOVED_CODE) {
                    Utils.showMessage(
                            parentActivity, R.string.common_error_title,
                            R.string.mark_failed_when_issue_removed);
                    values.put("status", IssueFeed.STATUS_REMOVED);
                    contentResolver.update(
                            updateUri,
                            values,
                            null,
                            null);
                } else {
                    Utils.showMessage(
                            parentActivity, R.string.common_error_title,
                            R.string.unknown_parse_exception);
                    if (fetchStatusTask != null)
                        fetchStatusTask.cancel(true);
                    fetchStatusTask =
                            new AsyncFetchMyIssueStatusTask();
                    fetchStatusTask.execute();
                }
            }
        }
    }

    /**
     * Calls markFacingIssueStatus with only the issue id. On success it raises facerCount, writes
     * it and markFacing to the row, updates the labels and offers to share. Errors are handled as
     * in the work tasks.
     */
    protected class AsyncMarkFacingTask extends AsyncTask<Void, Void, ParseException> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            facingButton.setOnClickListener(null);
            markFacingProgressV.setVisibility(View.VISIBLE);
        }

        @Override
        protected ParseException doInBackground(Void... nothing) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("issueId", issueId);
            try {
                ParseCloud.callFunction("markFacingIssueStatus", params);
                return null;
            } catch (ParseException e) {
                ParseSessionErrorHandler.handleParseError(e, parentActivity);
                e.printStackTrace();
                return e;
            }
        }

        @Override
        protected void onPostExecute(ParseException e) {
            super.onPostExecute(e);
            ContentValues values = new ContentValues();
            markFacingProgressV.setVisibility(View.GONE);
            if (e == null) {
                // Pre-increment means the stored count and the on-screen count both include this
                // user's new mark, and the field and the share bundle stay in step with the row for
                // later share texts.
                values.put("facerCount", ++facerCount);
                values.put("markFacing", 1);
                shareBundle.putInt("facerCount", facerCount);
                contentResolver.update(
                        updateUri,
                        values,
                        null,
                        null);

                facingButton.setEnabled(false);
                facingImageV.setImageResource(R.drawable.ic_issue_facing_active);
                // facerCount now includes this user: going from 1 to 2 uses the dedicated string,
                // while going from 3 to 4 shows the plural for quantity 4 with the number 3.
                if (facerCount == 2) {
                    facingButtonTextV.setText(R.string.button_already_facing_two);
                } else {
                    facingButtonTextV.setText(
                            getResources().getQuantityString(
                                    R.plurals.button_already_facing, facerCount, facerCount - 1));
                }
                facingCountTextV.setText(getString(R.string.single_text, Integer.toString(facerCount)));

                // After a successful mark, the user is asked to share. Share logs an event and
                // runs the share listener; Later only logs.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(parentActivity);
                alertDialogBuilder
                        .setTitle(R.string.after_issue_facing_refer_dialog_title)
                        .setMessage(getString(R.string.after_issue_facing_refer_dialog_message))
                        .setPositiveButton(getString(R.string.caps_share), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                                        getString(R.string.ga_event_category_issue),
                                        getString(R.string.ga_event_action_share),
                                        getString(R.string.ga_event_label_share_after_mark_facing_yes), null);
                                dialog.dismiss();
                                shareIssueListener.onClick(null);
                            }
                        });
                alertDialogBuilder.setNegativeButton(R.string.caps_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                                getString(R.string.ga_event_category_issue),
                                getString(R.string.ga_event_action_share),
                                getString(R.string.ga_event_label_share_after_mark_facing_later), null);

                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else {
                ParseException pExc = Utils.getParseExcFromJSON(e.getMessage());
                if (pExc != null && pExc.getCode() == Constants.PARSE_ISSUE_REMOVED_CODE) {
                    Utils.showMessage(
                            parentActivity, R.string.common_error_title,
                            R.string.mark_failed_when_issue_removed);
                    values.put("status", IssueFeed.STATUS_REMOVED);
                    contentResolver.update(
                            updateUri,
                            values,
                            null,
                            null);
                } else {
                    Utils.showMessage(
                            parentActivity, R.string.common_error_title,
                            R.string.unknown_parse_exception);
                    if (fetchStatusTask != null)
                        fetchStatusTask.cancel(true);
                    fetchStatusTask =
                            new AsyncFetchMyIssueStatusTask();
                    fetchStatusTask.execute();
                }
            }
        }
    }

    /**
     * Asks fetchMyStatusForIssue for the user's facing and work status, draws the matching
     * buttons, and caches the answer in the row with workStatusFetched set, so the next display
     * takes the cached branch. On failure the progress layout stays up with a failure message and
     * no action buttons.
     */
    protected class AsyncFetchMyIssueStatusTask extends AsyncTask<Void, Void, HashMap<String, Object>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            actionLayout.setVisibility(View.GONE);
            facingButton.setVisibility(View.GONE);
            markWorkingButton.setVisibility(View.GONE);
            markResolvedButton.setVisibility(View.GONE);
            beforeFacingBtnSeparatorV.setVisibility(View.GONE);

            // An issue without a server id has nothing to ask the server. Cancelling here makes
            // onCancelled run instead of onPostExecute, leaving all action views hidden.
            if (issueId == null) {
                actionLayout.setVisibility(View.GONE);
                fetchStatusProgressL.setVisibility(View.GONE);
                this.cancel(true);
            } else {
                fetchStatusProgressL.setVisibility(View.VISIBLE);
                fetchStatusProgressBarV.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected HashMap<String, Object> doInBackground(Void... params) {
            HashMap<String, Object> callParam = new HashMap<>();
            callParam.put("issueId", issueId);
            try {
                return ParseCloud.callFunction("fetchMyStatusForIssue", callParam);
            } catch (ParseException e) {
                ParseSessionErrorHandler.handleParseError(e, parentActivity);
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> resultMap) {
            super.onPostExecute(resultMap);

            fetchStatusProgressBarV.setVisibility(View.GONE);
            if (resultMap != null) {
                fetchStatusProgressL.setVisibility(View.GONE);
                actionLayout.setVisibility(View.VISIBLE);
                ContentValues values = new ContentValues();
                // The result values are unboxed directly, so isFacingStatus and isReportedByMe
                // must come back as booleans. workStatusCode may be missing, and then counts as 0.
                boolean isFacingStatus = (boolean) resultMap.get("isFacingStatus");
                if (isFacingStatus) {
                    showAlreadyFacingButton(facerCount);
                    values.put("markFacing", 1);
                } else showMarkFacingButton(facerCount);

                // reportedByMe is written only when the server says the user reported the issue
                // and the local flag is false; the isReportedByMe field itself is not changed
                // here.
                if (!isReportedByMe && (boolean) resultMap.get("isReportedByMe")) {
                    values.put("reportedByMe", (boolean) resultMap.get("isReportedByMe"));
                }

                if (!(boolean) resultMap.get("isReportedByMe")) {
                    isShareable = true;
                    parentActivity.invalidateOptionsMenu();
                }

                int workStatusCode = 0;
                if (resultMap.get("workStatusCode") != null)
                    workStatusCode = (int) resultMap.get("workStatusCode");
                // Codes map to 2 working, 3 resolution posted, 4 approved and 5 rejected, each
                // cached in its own column. Any other value, including 0, falls through to the
                // mark-working offer for a POL non-reporter.
                switch (workStatusCode) {
                    case 2:
                        showMarkResolvedButton();
                        values.put("markWorking", 1);
                        break;
                    case 3:
                        showResolutionPostedButton();
                        values.put("markResolved", 1);
                        break;
                    case 4:
                        showResolutionApprovedButton();
                        values.put("resolutionApproved", 1);
                        break;
                    case 5:
                        showResolutionRejectedButton();
                        values.put("resolutionRejected", 1);
                        break;
                    default:
                        if (workerType.equals("POL") && !isReportedByMe) showMarkWorkingButton();
                }
                // Set on every successful fetch, even when no other column changed, so displayData
                // uses the cached columns the next time.
                values.put("workStatusFetched", 1);
                contentResolver.update(
                        updateUri,
                        values,
                        null,
                        null);
            } else {
                fetchStatusProgressL.setVisibility(View.VISIBLE);
                fetchStatusProgressTextV.setText(R.string.button_fetching_my_issue_status_failed);
            }
        }
    }

    /**
     * For the reporter, asks fetchMyIssueReviewStatus for the moderation state and writes
     * isPublished, isModeratorApproved and isModeratorReviewed to the row. It then shows one of
     * four states: approved, disapproved with the moderator comment, pending, or an error.
     */
    protected class AsyncFetchMyIssueReviewStatusTask extends AsyncTask<Void, Void, HashMap<String, Object>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            moderatorCommentL.setVisibility(View.GONE);
            reviewProgressBarV.setVisibility(View.VISIBLE);
            reviewStatusTextV.setText(R.string.button_my_issue_moderator_review_status_pending);
        }

        @Override
        protected HashMap<String, Object> doInBackground(Void... params) {
            HashMap<String, Object> callParam = new HashMap<>();
            callParam.put("issueId", issueId);
            try {
                return ParseCloud.callFunction("fetchMyIssueReviewStatus", callParam);
            } catch (ParseException e) {
                ParseSessionErrorHandler.handleParseError(e, parentActivity);
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> resultMap) {
            super.onPostExecute(resultMap);
            reviewProgressBarV.setVisibility(View.GONE);
            if (resultMap != null) {
                boolean isPublished = (boolean) resultMap.get("isPublished");
                boolean isNewlyPublished = (boolean) resultMap.get("isNewlyPublished");
                boolean approved = (boolean) resultMap.get("isModeratorApproved");
                boolean reviewed = (boolean) resultMap.get("isModeratorReviewed");
                // reviewClauseCode feeds the moderator comment text shown for a disapproval.
                int version = (int) resultMap.get("issueVersion");
                String clauseCode = (String) resultMap.get("reviewClauseCode");

                ContentValues values = new ContentValues();
                values.put("isPublished", isPublished);
                values.put("isModeratorApproved", approved);
                values.put("isModeratorReviewed", reviewed);
                contentResolver.update(
                        updateUri,
                        values,
                        null,
                        null);
                // Editing follows the review, as in fillData, and the menu shows it at once.
                isEditable = reviewed;
                parentActivity.invalidateOptionsMenu();

                if (reviewed) {
                    // The approval text depends on isNewlyPublished, while displayData's cached
                    // path uses the version instead. The disapproval text depends on isPublished.
                    if (approved) {
                        if (isNewlyPublished)
                            reviewStatusTextV.setText(R.string.button_my_issue_moderator_review_status_publish_approved);
                        else
                            reviewStatusTextV.setText(R.string.button_my_issue_moderator_review_status_edit_approved);
                        reviewStatusV.setBackgroundResource(R.drawable.issue_review_approved_background);

                        isShareable = true;
                        parentActivity.invalidateOptionsMenu();
                    } else {
                        if (isPublished)
                            reviewStatusTextV.setText(R.string.button_my_issue_moderator_review_status_edit_disapproved);
                        else
                            reviewStatusTextV.setText(R.string.button_my_issue_moderator_review_status_publish_disapproved);
                        reviewStatusV.setBackgroundResource(R.drawable.issue_review_disapproved_background);
                        moderatorCommentL.setVisibility(View.VISIBLE);
                        // The comment string is rendered as HTML with the moderator comment and
                        // clause code inserted, and the movement method makes any links in it
                        // clickable.
                        String comment = getString(R.string.view_issue_detail_text_moderator_comment, resultMap.get("moderatorComment"), clauseCode);
                        moderatorCommentTextV.setText(Html.fromHtml(comment));
                        moderatorCommentTextV.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                } else {
                    reviewStatusTextV.setText(R.string.button_my_issue_moderator_review_status_pending);
                    reviewStatusV.setBackgroundResource(R.drawable.issue_review_pending_background);
                }
            } else {
                reviewStatusTextV.setText(R.string.button_my_issue_moderator_review_status_error);
                reviewStatusV.setBackgroundResource(R.drawable.issue_review_pending_background);
            }
        }

        /**
         * A cancelled task skips onPostExecute, so the spinner is hidden here instead.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            reviewProgressBarV.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the flag choices for the flag dialog. onPostExecute collects the names and rebuilds
     * the menu even when the fetch failed, so the flag button shows only when a non-empty list is
     * present.
     */
    protected class AsyncFetchIssueFlagListTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> {

        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {
            try {
                // The cloud function result is assigned straight to the field, which the menu and
                // the dialog read; a failed call leaves the previous value in place.
                issueFlagList =
                        ParseCloud.callFunction("fetchIssueFlagList", new HashMap<String, Object>());
            } catch (ParseException e) {
                ParseSessionErrorHandler.handleParseError(e, parentActivity);
                e.printStackTrace();
                return null;
            }
            return issueFlagList;
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, Object>> issueFlagList) {
            if (issueFlagList != null) {
                issueFlagNameList.clear();
                for (HashMap<String, Object> flag : issueFlagList)
                    issueFlagNameList.add((String) flag.get("name"));
            }
            // Rebuilding the menu lets onPrepareOptionsMenu show or hide the flag button from the
            // new list.
            parentActivity.invalidateOptionsMenu();
            super.onPostExecute(issueFlagList);
        }
    }
}
