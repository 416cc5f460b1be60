/*
 * Rows are filled from a cursor read by fixed column positions. newView inflates the layout and
 * keeps a ViewHolder as the row's tag. bindView fills that holder and stores a LikeTag and a
 * BuzzFeed on the action buttons. One shared click listener per action reads these tags back when
 * tapped, so it needs no row position. Cloud callbacks write the result either straight into
 * SQLite or through the content resolver, then notify BuzzFeed.CONTENT_URI. Failures all pass
 * through onActionError. The report flow depends on reportFeed, which the report tap sets before
 * any dialog callback reads it.
 */
package com.elletia.util.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.activity.buzz.NewBuzzPostActivity;
import com.elletia.activity.profile.ViewProfileActivity;
import com.elletia.activity.util.ImageDetailActivity;
import com.elletia.model.BuzzFeed;
import com.elletia.network.sync.db.CustomDatabaseHelper;
import com.elletia.network.sync.main.SyncBuzzFeed;
import com.elletia.util.ParseSessionErrorHandler;
import com.elletia.util.Utils;
import com.elletia.util.widget.ReportAbusePickerDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Binds buzz rows from a cursor in the column order of ViewBuzzListFragment's projection. The
 * nearby feed shows each post's author; a profile's feed leaves the author out, as every post is
 * that profile's. The row actions (like, report, edit, delete) call the cloud and then change the
 * local row, whose change notification makes the list's loader bind the row again.
 */
public class BuzzCursorAdapter extends CursorAdapter
        implements ReportAbusePickerDialog.ReportAbusePickerDialogListener {
    /**
     * Column positions in ViewBuzzListFragment's projection; changing either alone breaks every
     * row.
     */
    private static final int LOCAL_ID_INDX = 0;
    private static final int OBJECT_ID_INDX = 1;
    private static final int MESSAGE_INDX = 2;
    /**
     * Positions 3, 11 and 16 to 18 of the projection are not read here, so only the listed
     * positions constrain the fragment's column order.
     */
    private static final int MEDIA_FILES_INDX = 4;
    private static final int LOC_HIDDEN_INDX = 5;
    private static final int LAT_INDX = 6;
    private static final int LON_INDX = 7;
    private static final int LOCALITY_INDX = 8;
    private static final int LIKES_COUNT_INDX = 9;
    private static final int CREATED_DATE_INDX = 10;
    private static final int PUBLISHED_BY_ME_INDX = 12;
    private static final int LIKED_BY_ME_INDX = 13;
    private static final int REPORTED_SPAM_INDX = 14;
    private static final int REPORTED_ABUSIVE_INDX = 15;
    private static final int PROFILE_ID_INDX = 19;
    private static final int PROFILE_NAME_INDX = 20;
    private static final int PROFILE_DISPLAY_NAME_INDX = 21;
    private static final int PROFILE_THUMB_INDX = 22;
    private static final int PARTY_THUMB_INDX = 23;

    /**
     * The constructor, the report picker and onActionError all cast this to AppCompatActivity, so
     * the adapter must be built with such an activity and not an application context.
     */
    private Context mContext;
    private int mLayout;
    private boolean isNearbyFeed;
    private LayoutInflater mLayoutInflater;
    /**
     * Post images show a placeholder only while loading; profile and party thumbnails also show
     * their placeholder when the URI is null or empty.
     */
    private DisplayImageOptions mDisplayImageOptions, mProfileDisplayOptions, mPartyDisplayOptions;
    private ImageLoadingListener mAnimateFirstListener;
    private Tracker mTracker;

    /**
     * The post whose report dialog is open; the dialog's callbacks carry no row of their own.
     */
    private BuzzFeed reportFeed;

    private View.OnClickListener authorClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The id comes from the tag bindView sets under the R.string.tag_profile_id key, which
            // only happens for the nearby feed, the only case where this listener is attached.
            String profileId = (String) v.getTag(R.string.tag_profile_id);
            Utils.gaSendEvent(mTracker, mContext.getString(R.string.ga_event_category_buzz),
                    mContext.getString(R.string.ga_event_action_view),
                    mContext.getString(R.string.ga_event_label_profile, profileId), null);

            Intent profileIntent = new Intent(mContext, ViewProfileActivity.class);
            profileIntent.putExtra("com.elletia.extra.profileId", profileId);
            mContext.startActivity(profileIntent);
        }
    };

    /**
     * Each image is tagged with its index, and its strip with the row's whole list, so the
     * fullscreen screen pages through every image of the post starting at the tapped one.
     */
    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Utils.gaSendEvent(mTracker, mContext.getString(R.string.ga_event_category_buzz),
                    mContext.getString(R.string.ga_event_action_view),
                    mContext.getString(R.string.ga_event_label_image_slideshow), null);

            Intent fullscreenIntent = new Intent(mContext, ImageDetailActivity.class);
            fullscreenIntent.putExtra("com.elletia.extra.image_urls", (String[]) ((View) v.getParent()).getTag());
            fullscreenIntent.putExtra("extra_image", (Integer) v.getTag());
            mContext.startActivity(fullscreenIntent);
        }
    };

    /**
     * The server is asked for the opposite of the row's like state; once it agrees, the local
     * count goes up or down by one through SyncBuzzFeed's like queries.
     */
    private View.OnClickListener likeClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            // The tag is rebuilt on every bind from the row's local id, server id, liked flag and
            // count, so it reflects the last bind and not any change made since.
            final SyncBuzzFeed.LikeTag likeTag = (SyncBuzzFeed.LikeTag) v.getTag();
            Utils.gaSendEvent(mTracker, mContext.getString(R.string.ga_event_category_buzz),
                    mContext.getString(R.string.ga_event_action_edit),
                    mContext.getString(R.string.ga_event_label_buzz_like, likeTag.objectId), null);

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("buzzId", likeTag.objectId);
            // The server receives the negated state; for example, a row bound with like false
            // sends like true.
            params.put("like", !likeTag.like);
            // Disabled until the answer, so a second tap cannot send the same change twice.
            v.setEnabled(false);
            ParseCloud.callFunctionInBackground("likeUnlikeBuzzPost", params, new FunctionCallback<HashMap<String, Object>>() {
                @Override
                public void done(HashMap<String, Object> result, ParseException e) {
                    // Re-enabled before the result is checked, so the button comes back after a
                    // failure as well.
                    v.setEnabled(true);
                    if (e == null) {
                        // The write goes straight to SQLite through a new helper, bypassing the
                        // content resolver. That is why notifyChange is called by hand afterwards;
                        // otherwise the list's loader would never re-query.
                        SQLiteDatabase db = new CustomDatabaseHelper(mContext).getWritableDatabase();
                        // A row that was liked runs DISLIKE_QUERY, otherwise LIKE_QUERY. Either
                        // query ends in a placeholder bound to the local id, and the count changes
                        // by one.
                        db.execSQL((likeTag.like ? SyncBuzzFeed.DISLIKE_QUERY : SyncBuzzFeed.LIKE_QUERY) + "?",
                                new Object[]{likeTag.id});
                        db.close();
                        mContext.getContentResolver().notifyChange(BuzzFeed.CONTENT_URI, null, false);
                    } else {
                        // Handles the failure against the row's local id, so a post that is gone
                        // on the server can be dropped locally.
                        onActionError(e, likeTag.id);
                    }
                }
            });
        }
    };

    /**
     * One's own posts also get the picker's hide entry.
     */
    private View.OnClickListener reportClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Kept in the field because the picker's callbacks receive only the dialog; a later
            // report tap replaces it.
            reportFeed = (BuzzFeed) v.getTag();
            // The adapter itself is the picker's listener, so the choice returns through
            // onReportSpamClick, onReportAbuseClick or onHidePostClick.
            ReportAbusePickerDialog.newInstance(R.string.buzz_report_dialog_title, reportFeed.isPublishedByMe(),
                    BuzzCursorAdapter.this).show(((AppCompatActivity) mContext).getSupportFragmentManager(), "report");
        }
    };

    private View.OnClickListener editClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Utils.gaSendEvent(mTracker, mContext.getString(R.string.ga_event_category_buzz),
                    mContext.getString(R.string.ga_event_action_edit), null, null);

            Intent editIntent = new Intent(mContext, NewBuzzPostActivity.class);
            editIntent.putExtra("com.elletia.pagemode", "com.elletia.pagemode.edit");
            // The BuzzFeed built in bindView is handed over whole as the edit data, together with
            // the edit page mode.
            editIntent.putExtra("com.elletia.issue.edit.data", (BuzzFeed) v.getTag());
            mContext.startActivity(editIntent);
        }
    };

    /**
     * A post that never reached the server is only marked removed here, which also keeps pushNew
     * from sending it.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final BuzzFeed feed = (BuzzFeed) v.getTag();
            new AlertDialog.Builder(mContext).setMessage(R.string.buzz_delete_dialog_message)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.buzz_row_delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Utils.gaSendEvent(mTracker, mContext.getString(R.string.ga_event_category_buzz),
                                    mContext.getString(R.string.ga_event_action_edit),
                                    mContext.getString(R.string.ga_event_label_buzz_delete, feed.getObjectId()), null);

                            // The null check runs after the analytics event, so the event is sent
                            // even when no cloud call follows.
                            if (feed.getObjectId() == null) {
                                markRemoved(feed.getId());
                                return;
                            }
                            HashMap<String, Object> params = new HashMap<String, Object>();
                            params.put("buzzId", feed.getObjectId());
                            // Utils.pdia holds this progress dialog; the callback dismisses it
                            // through that shared field.
                            Utils.showProgressDialog(mContext, R.string.one_moment_please_title, R.string.please_wait_under_process, false);
                            ParseCloud.callFunctionInBackground("deleteBuzzPost", params, new FunctionCallback<HashMap<String, Object>>() {
                                @Override
                                public void done(HashMap<String, Object> result, ParseException e) {
                                    // Dismissed before branching, so the dialog closes on success
                                    // and on failure alike.
                                    Utils.pdia.dismiss();
                                    if (e == null) {
                                        markRemoved(feed.getId());
                                    } else {
                                        onActionError(e, feed.getId());
                                    }
                                }
                            });
                        }
                    }).show();
        }
    };

    public BuzzCursorAdapter(Context context, int layout, Cursor c, boolean nearbyFeed) {
        // Flags 0 register no content observer and enable no auto-requery. New data arrives only
        // when the owner swaps in a fresh cursor.
        super(context, c, 0);
        mContext = context;
        mLayout = layout;
        isNearbyFeed = nearbyFeed;
        mLayoutInflater = LayoutInflater.from(context);
        // Requires the context to be an AppCompatActivity whose application is ElleTia; any other
        // context fails with a ClassCastException here.
        mTracker = ((ElleTia) ((AppCompatActivity) context).getApplication()).getDefaultTracker();

        // One listener serves every image of every row; the set of URIs it has already faded in is
        // static and shared.
        mAnimateFirstListener = new BuzzAnimateFirstDisplayListener();
        // considerExifParams makes the loader honour the orientation recorded in a photo's EXIF
        // data.
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.empty_photo).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).build();
        mProfileDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.male_placeholder).showImageForEmptyUri(R.drawable.male_placeholder)
                .cacheInMemory(true).cacheOnDisk(true).build();
        mPartyDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_flag_dark).showImageForEmptyUri(R.drawable.ic_flag_dark)
                .cacheInMemory(true).cacheOnDisk(true).build();
    }

    @Override
    public View newView(Context context, Cursor cur, ViewGroup parent) {
        // Attached to the parent as false because the list itself adds the returned row.
        View vView = mLayoutInflater.inflate(mLayout, parent, false);
        // bindView casts the row's tag back to ViewHolder, so nothing else may overwrite the row
        // view's tag.
        vView.setTag(new ViewHolder(vView));
        return vView;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        ViewHolder vh = (ViewHolder) v.getTag();
        int localId = cursor.getInt(LOCAL_ID_INDX);
        String objectId = cursor.getString(OBJECT_ID_INDX);
        boolean isPublishedByMe = cursor.getInt(PUBLISHED_BY_ME_INDX) == 1;
        boolean isLocationHidden = cursor.getInt(LOC_HIDDEN_INDX) == 1;
        // A null result becomes an empty list, so the image loop, toArray and BuzzFeed below never
        // see null.
        List<String> mediaList = Utils.convertStringToList(cursor.getString(MEDIA_FILES_INDX));
        if (mediaList == null) mediaList = new ArrayList<String>();

        vh.authorL.setVisibility(isNearbyFeed ? View.VISIBLE : View.GONE);
        if (isNearbyFeed) {
            vh.authorL.setTag(R.string.tag_profile_id, cursor.getString(PROFILE_ID_INDX));
            vh.authorL.setOnClickListener(authorClickListener);
            vh.profileNameV.setText(cursor.getString(PROFILE_NAME_INDX));
            String displayName = cursor.getString(PROFILE_DISPLAY_NAME_INDX);
            // A null or empty display name clears the text instead of formatting the handle string
            // with nothing in it.
            vh.displayNameV.setText(TextUtils.isEmpty(displayName) ? ""
                    : context.getString(R.string.user_display_handle, displayName));
            ImageLoader.getInstance().displayImage(cursor.getString(PROFILE_THUMB_INDX), vh.profileThumbV, mProfileDisplayOptions);
            ImageLoader.getInstance().displayImage(cursor.getString(PARTY_THUMB_INDX), vh.partyThumbV, mPartyDisplayOptions);
        }

        vh.messageV.setText(cursor.getString(MESSAGE_INDX));
        vh.createdDateV.setText(Utils.formatSqlLiteDate(cursor.getString(CREATED_DATE_INDX), "d MMM"));
        // Only the shown text changes; the coordinates are still copied into the BuzzFeed further
        // down.
        if (isLocationHidden) {
            vh.localityV.setText(R.string.location_hidden);
        } else {
            vh.localityV.setText(cursor.getString(LOCALITY_INDX));
        }

        // Image views are reused across rows: extra ones are hidden, missing ones added.
        vh.imagesL.setTag(mediaList.toArray(new String[mediaList.size()]));
        // Runs to the larger of the two counts. With 2 images and 3 children, indexes 0 and 1 are
        // shown and 2 is hidden. With 4 images and 2 children, 0 and 1 are reused and 2 and 3 are
        // created.
        for (int i = 0; i < Math.max(mediaList.size(), vh.imagesL.getChildCount()); i++) {
            if (i >= mediaList.size()) {
                vh.imagesL.getChildAt(i).setVisibility(View.GONE);
                continue;
            }
            if (i >= vh.imagesL.getChildCount()) {
                ImageView imageV = new ImageView(context);
                // 120 dp converted to pixels; at density 2.0 that is 240 px. The 4 right margin
                // below is in raw pixels.
                int size = (int) (120 * context.getResources().getDisplayMetrics().density);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.rightMargin = 4;
                imageV.setLayoutParams(params);
                imageV.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageV.setOnClickListener(imageClickListener);
                vh.imagesL.addView(imageV);
            }
            ImageView imageV = (ImageView) vh.imagesL.getChildAt(i);
            imageV.setVisibility(View.VISIBLE);
            // The index is what imageClickListener hands on as the starting image.
            imageV.setTag(i);
            String mediaUrl = mediaList.get(i);
            // Posts not yet uploaded still hold local paths.
            if (!mediaUrl.startsWith("http")) mediaUrl = "file://" + mediaUrl;
            ImageLoader.getInstance().displayImage(mediaUrl, imageV, mDisplayImageOptions, mAnimateFirstListener);
        }

        // The post as NewBuzzPostActivity's edit mode and the other actions read it.
        BuzzFeed feed = new BuzzFeed();
        feed.setId(localId);
        feed.setObjectId(objectId);
        feed.setMessage(cursor.getString(MESSAGE_INDX));
        feed.setMediaFiles(mediaList);
        feed.setLatitude(cursor.getDouble(LAT_INDX));
        feed.setLongitude(cursor.getDouble(LON_INDX));
        feed.setLocationHidden(isLocationHidden);
        feed.setPublishedByMe(isPublishedByMe);

        boolean isLikedByMe = cursor.getInt(LIKED_BY_ME_INDX) == 1;
        int likesCount = cursor.getInt(LIKES_COUNT_INDX);
        vh.likeBtnV.setTag(new SyncBuzzFeed.LikeTag(localId, objectId, isLikedByMe, likesCount));
        vh.likeBtnV.setText(isLikedByMe ? R.string.buzz_row_liked : R.string.buzz_row_like);
        // A recycled button may still be disabled by a like that is in flight for another row, so
        // every bind enables it again.
        vh.likeBtnV.setEnabled(true);
        vh.likeBtnV.setOnClickListener(likeClickListener);
        vh.likesCountV.setText(context.getString(R.string.single_number, likesCount));

        // Either flag counts; a row with spam 0 and abusive 1 shows the reported text and a
        // disabled button.
        boolean isReported = cursor.getInt(REPORTED_SPAM_INDX) == 1 || cursor.getInt(REPORTED_ABUSIVE_INDX) == 1;
        vh.reportBtnV.setTag(feed);
        vh.reportBtnV.setText(isReported ? R.string.buzz_row_reported : R.string.buzz_row_report);
        vh.reportBtnV.setEnabled(!isReported);
        vh.reportBtnV.setOnClickListener(reportClickListener);

        // A post not yet on the server can be neither liked nor reported.
        int serverActionVisibility = (objectId != null) ? View.VISIBLE : View.GONE;
        vh.likeBtnV.setVisibility(serverActionVisibility);
        vh.likesCountV.setVisibility(serverActionVisibility);
        vh.reportBtnV.setVisibility(serverActionVisibility);

        // Only one's own posts show edit and delete; this is independent of whether the post has a
        // server id.
        int ownActionVisibility = isPublishedByMe ? View.VISIBLE : View.GONE;
        vh.editBtnV.setVisibility(ownActionVisibility);
        vh.deleteBtnV.setVisibility(ownActionVisibility);
        // Report, edit and delete all carry the same BuzzFeed instance from this bind.
        vh.editBtnV.setTag(feed);
        vh.deleteBtnV.setTag(feed);
        vh.editBtnV.setOnClickListener(editClickListener);
        vh.deleteBtnV.setOnClickListener(deleteClickListener);
    }

    /**
     * The three picker callbacks differ only in the code passed to reportBuzz; the dialog argument
     * is not used.
     */
    @Override
    public void onReportSpamClick(DialogFragment dialog) {
        reportBuzz(922);
    }

    @Override
    public void onReportAbuseClick(DialogFragment dialog) {
        reportBuzz(923);
    }

    /**
     * Hiding one's own post is sent as a report with the removed code 921; the post then leaves
     * the feed.
     */
    @Override
    public void onHidePostClick(DialogFragment dialog) {
        reportBuzz(921);
    }

    /**
     * Spam (922) and abuse (923) set the row's reported flag through SyncBuzzFeed.reportAbuseBuzz.
     */
    private void reportBuzz(final int reportCode) {
        // Copied into a final local so the callback acts on this post even if another report tap
        // replaces reportFeed before the answer arrives.
        final BuzzFeed feed = reportFeed;
        Utils.gaSendEvent(mTracker, mContext.getString(R.string.ga_event_category_buzz),
                mContext.getString(R.string.ga_event_action_edit),
                mContext.getString(R.string.ga_event_label_buzz_report, feed.getObjectId()), (long) reportCode);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("buzzId", feed.getObjectId());
        params.put("reportCode", reportCode);
        // The hide flag is added only for 921; 922 and 923 send just the id and the code.
        if (reportCode == 921) params.put("hide", true);
        Utils.showProgressDialog(mContext, R.string.one_moment_please_title, R.string.please_wait_under_process, false);
        ParseCloud.callFunctionInBackground("reportAbuseBuzzPost", params, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> result, ParseException e) {
                // Dismissed first, so the progress dialog closes on every outcome.
                Utils.pdia.dismiss();
                if (e != null) {
                    onActionError(e, feed.getId());
                } else if (reportCode == 921) {
                    markRemoved(feed.getId());
                } else {
                    // Reached only for 922 and 923; the row stays in the feed with its reported
                    // flag set locally.
                    new SyncBuzzFeed(mContext).reportAbuseBuzz(feed.getId(), reportCode);
                    Toast.makeText(mContext, R.string.buzz_toast_reported, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * A post removed or deleted on the server (921, or 942 inside a 142) leaves the feed here too;
     * any other failure shows the common error.
     */
    private void onActionError(ParseException e, int localId) {
        // Every failure goes to the session handler first, whatever its code.
        ParseSessionErrorHandler.handleParseError(e, (AppCompatActivity) mContext);
        // The code is read from the JSON in the message. A 142 wraps a second error, which is
        // unpacked, so an outer 142 holding 942 ends up as 942.
        ParseException pExc = Utils.getParseExcFromJSON(e.getMessage());
        if (pExc != null && pExc.getCode() == 142) pExc = Utils.getCustomParseExcFromJSON(pExc.getMessage());

        if (pExc != null && (pExc.getCode() == 921 || pExc.getCode() == 942)) {
            markRemoved(localId);
            Toast.makeText(mContext, R.string.buzz_toast_removed, Toast.LENGTH_SHORT).show();
        } else {
            // Any other code, or a message that yields no exception, ends here.
            Utils.showCommonErrorMessage(mContext);
        }
    }

    /**
     * The row is kept and only flagged isRemoved = 1. The update targets the item URI, for example
     * CONTENT_URI/17 for local id 17, and the base URI is then notified explicitly so the list's
     * loader re-queries.
     */
    private void markRemoved(int localId) {
        ContentValues values = new ContentValues();
        values.put("isRemoved", 1);
        mContext.getContentResolver().update(BuzzFeed.CONTENT_URI.buildUpon()
                .appendPath(Integer.toString(localId)).build(), values, null, null);
        mContext.getContentResolver().notifyChange(BuzzFeed.CONTENT_URI, null, false);
    }

    /*
     * Holder pattern: direct references to the row's views, found once per inflated row.
     */
    static class ViewHolder {
        View authorL;
        ImageView profileThumbV;
        TextView profileNameV;
        TextView displayNameV;
        ImageView partyThumbV;
        TextView messageV;
        LinearLayout imagesL;
        TextView localityV;
        TextView createdDateV;
        TextView likeBtnV;
        TextView likesCountV;
        TextView reportBtnV;
        TextView editBtnV;
        TextView deleteBtnV;

        /**
         * Each id must exist in the layout given to the constructor with the cast type. bindView
         * always touches authorL, so it must exist even for a profile's feed.
         */
        ViewHolder(View v) {
            authorL = v.findViewById(R.id.buzz_row_layout_author);
            profileThumbV = (ImageView) v.findViewById(R.id.buzz_row_image_profile_thumb);
            profileNameV = (TextView) v.findViewById(R.id.buzz_row_text_profile_name);
            displayNameV = (TextView) v.findViewById(R.id.buzz_row_text_display_name);
            partyThumbV = (ImageView) v.findViewById(R.id.buzz_row_image_party_thumb);
            messageV = (TextView) v.findViewById(R.id.buzz_row_text_message);
            imagesL = (LinearLayout) v.findViewById(R.id.buzz_row_layout_images);
            localityV = (TextView) v.findViewById(R.id.buzz_row_text_locality);
            createdDateV = (TextView) v.findViewById(R.id.buzz_row_text_date);
            likeBtnV = (TextView) v.findViewById(R.id.buzz_row_btn_like);
            likesCountV = (TextView) v.findViewById(R.id.buzz_row_text_likes_count);
            reportBtnV = (TextView) v.findViewById(R.id.buzz_row_btn_report);
            editBtnV = (TextView) v.findViewById(R.id.buzz_row_btn_edit);
            deleteBtnV = (TextView) v.findViewById(R.id.buzz_row_btn_delete);
        }
    }

    /**
     * Fades an image in only the first time its URI loads. ViewBuzzListFragment clears the list
     * when it is destroyed.
     */
    public static class BuzzAnimateFirstDisplayListener extends SimpleImageLoadingListener {
        /**
         * Static and synchronized so every adapter and the clearing fragment share one list.
         * contains is linear in the number of URIs already shown.
         */
        public static final List<String> displayedImages = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap records nothing, so a failed load can still fade in on a later
            // success.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // The fade lasts 200 ms; every later display of the same URI shows without
                    // animation.
                    FadeInBitmapDisplayer.animate(imageView, 200);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
