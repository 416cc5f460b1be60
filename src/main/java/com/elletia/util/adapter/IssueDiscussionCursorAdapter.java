/*
 * Binds the chat messages of an issue discussion to list rows in two layouts. newView picks the
 * layout from the is-issue-owner column, and getItemViewType reports the same split, so the list
 * hands back recycled views of the matching kind. bindView fills the name, the message, the
 * delivery state or time, and a day divider found by peeking at the previous cursor row. Worker
 * rows also get a per-profile name color, a thumbnail and clicks that open the profile. The click
 * listeners read back the values bindView stores as view tags.
 */
package com.elletia.util.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.activity.profile.ViewProfileActivity;
import com.elletia.model.IssueComment;
import com.elletia.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.HashMap;

/**
 * Chat rows: issue-owner messages use the right-side layout, everyone else's the left, chosen by
 * the is-issue-owner column.
 */
public class IssueDiscussionCursorAdapter extends CursorAdapter {
    /**
     * Used by the click listeners for toasts, strings and starting activities. They cast it to
     * AppCompatActivity with an ElleTia application, so it must be such an activity.
     */
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private DisplayImageOptions profilePicDisplayOptions;
    private ImageLoadingListener mAnimateFirstListener;
    /**
     * One intent is reused for every profile click, and each click overwrites its profile id extra
     * before starting.
     */
    private Intent profileDetailIntent;

    // view type constants
    private static final int WORKER_LAYOUT = R.layout.chat_list_row_left_side;
    private static final int ISSUE_OWNER_LAYOUT = R.layout.chat_list_row_right_side;

    // holds a random name color per worker profile
    private static HashMap<String, Integer> ownerColorMap = new HashMap<String, Integer>();

    public IssueDiscussionCursorAdapter(Context context, Cursor c) {
        super(context, c, 0);
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        profileDetailIntent = new Intent(context, ViewProfileActivity.class);

        profilePicDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.male_placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        mAnimateFirstListener = new ProfileListAdapter.ProfileListAnimateFirstDisplayListener();
    }

    @Override
    public View newView(Context context, Cursor cur, ViewGroup parent) {
        View vView;
        // Owner rows (column value 1) get the right-side layout and a holder without a thumbnail;
        // any other value counts as a worker.
        if (cur.getInt(IssueComment.POS_IS_ISSUE_OWNER) == 1) {
            vView = mLayoutInflater.inflate(ISSUE_OWNER_LAYOUT, parent, false);
            vView.setTag(new ViewHolder(vView, true));
        } else {
            vView = mLayoutInflater.inflate(WORKER_LAYOUT, parent, false);
            vView.setTag(new ViewHolder(vView, false));
        }
        return vView;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        // Reads the same column as newView and getItemViewType, so this branch matches the layout
        // the recycled view was inflated with.
        boolean isIssueOwner = cursor.getInt(IssueComment.POS_IS_ISSUE_OWNER) == 1;
        ViewHolder vh = (ViewHolder) v.getTag();

        if (isIssueOwner) {
            vh.profileNameV.setText(R.string.issue_owner);
        } else {
            vh.profileNameV.setText(cursor.getString(IssueComment.POS_PROFILE_NAME));
        }

        // worker view must show profile thumbnails and unique colored profile names
        // so that they can be differentiated from group of others
        if (!isIssueOwner) {
            String ownerProfileId = cursor.getString(IssueComment.POS_PROFILE_ID);
            // The first time a profile id appears, a color is drawn and kept in the static map, so
            // that person keeps the same color in every row and in later adapters during the
            // process.
            if (ownerColorMap.containsKey(ownerProfileId)) {
                vh.profileNameV.setTextColor(ownerColorMap.get(ownerProfileId));
            } else {
                int colorCode = Utils.randColorCode();
                ownerColorMap.put(ownerProfileId, colorCode);
                vh.profileNameV.setTextColor(colorCode);
            }

            String profileThumb = cursor.getString(IssueComment.POS_PROFILE_THUMB);
            // A non-empty thumbnail clears the background and loads through the image loader,
            // which shows male_placeholder until the load is done.
            if (!TextUtils.isEmpty(profileThumb)) {
                vh.profileThumbV.setBackgroundResource(R.drawable.transparent);
                ImageLoader.getInstance().displayImage(
                        cursor.getString(IssueComment.POS_PROFILE_THUMB),
                        vh.profileThumbV, profilePicDisplayOptions, mAnimateFirstListener);
            } else {
                // A load still pending for the recycled view would paint over the placeholder.
                ImageLoader.getInstance().cancelDisplayTask(vh.profileThumbV);
                vh.profileThumbV.setImageResource(R.drawable.chat_profile_placeholder);
            }

            // The profile id is stored as the tag on both the name and the thumbnail, so a tap on
            // either opens that profile through profileClickListener.
            vh.profileNameV.setTag(ownerProfileId);
            vh.profileNameV.setOnClickListener(profileClickListener);
            vh.profileThumbV.setTag(ownerProfileId);
            vh.profileThumbV.setOnClickListener(profileClickListener);
        }

        vh.messageV.setText(cursor.getString(IssueComment.POS_MESSAGE));

        // show time here, and date in separate divider view
        String createdAtStr = Utils.formatSqlLiteDate(cursor.getString(IssueComment.POS_CREATED_AT), "h.mm a");

        // show message state - waiting server acceptance or failed to send
        vh.timeV.setVisibility(View.GONE);
        // The status icon is the default. The status code is kept as the icon's tag so that
        // statusClickListener can pick the matching toast.
        vh.statusV.setVisibility(View.VISIBLE);
        vh.statusV.setTag(cursor.getInt(IssueComment.POS_STATUS));
        vh.statusV.setOnClickListener(statusClickListener);
        // Any other code shows the delivery time instead.
        if (cursor.getInt(IssueComment.POS_STATUS) == IssueComment.STATUS_DRAFT) {
            vh.statusV.setBackgroundResource(R.drawable.ic_message_send_waiting);
        } else if (cursor.getInt(IssueComment.POS_STATUS) == IssueComment.STATUS_SEND_TO_SERVER_FAILED) {
            vh.statusV.setBackgroundResource(R.drawable.ic_message_send_failed);
        } else {
            // Delivered messages hide the icon and show the short time. The full date and time
            // goes into the time view's tag for the toast in dateClickListener.
            vh.statusV.setVisibility(View.GONE);
            vh.timeV.setVisibility(View.VISIBLE);
            vh.timeV.setTag(Utils.formatSqlLiteDate(cursor.getString(IssueComment.POS_CREATED_AT), "d MMM yyyy, h:mm a"));
            vh.timeV.setText(createdAtStr);
            vh.timeV.setOnClickListener(dateClickListener);
        }

        // show date in a little separator
        String thisDate = Utils.formatSqlLiteDate(cursor.getString(IssueComment.POS_CREATED_AT), "d MMM yyyy");
        // Stays null for the first row, or when the cursor cannot move back, so those rows always
        // show the divider.
        String prevDate = null;
        if(cursor.getPosition() > 0) {
            // Steps the shared cursor back to read the previous row's date, then forward again,
            // which leaves the cursor on the row being bound, where the adapter placed it.
            if(cursor.moveToPrevious()) {
                prevDate = Utils.formatSqlLiteDate(cursor.getString(IssueComment.POS_CREATED_AT), "d MMM yyyy");
                cursor.moveToNext();
            }
        }

        // Dates are compared at day precision: when two messages fall on the same day, the second
        // row's divider is hidden, while the first message of a new day shows the divider with
        // that day's date.
        if (prevDate != null && prevDate.equals(thisDate))
            vh.dateDividerV.setVisibility(View.GONE);
        else {
            vh.dateDividerV.setVisibility(View.VISIBLE);
            vh.dateV.setText(thisDate);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // getItem moves the cursor to this position and returns it.
        Cursor cursor = (Cursor) getItem(position);
        boolean isIssueOwner = cursor.getInt(IssueComment.POS_IS_ISSUE_OWNER) == 1;
        // Owner maps to 0 and worker to 1, both below the count of 2 from getViewTypeCount, as the
        // list requires.
        return (isIssueOwner) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /*
     * Holder pattern:
     * holds direct object references to views in a layout. reduces the number of expensive
     * findViewById() calls allows you to access views directly without accessing your layout
     * each time, and save time & memory
     */
    private static class ViewHolder {
        TextView profileNameV;
        TextView messageV;
        TextView dateV;
        TextView timeV;
        View dateDividerV;
        ImageView profileThumbV;
        ImageView statusV;

        boolean isIssueOwner;

        /**
         * Only worker layouts carry a profile thumbnail, so profileThumbV stays null for owner
         * rows; bindView touches it only for non-owner rows.
         */
        ViewHolder(View v, boolean isIssueOwner) {
            profileNameV = (TextView) v.findViewById(R.id.ownerName);
            messageV = (TextView) v.findViewById(R.id.message);
            dateV = (TextView) v.findViewById(R.id.date);
            timeV = (TextView) v.findViewById(R.id.time);
            dateDividerV = v.findViewById(R.id.date_divider);
            statusV = (ImageView) v.findViewById(R.id.status);

            this.isIssueOwner = isIssueOwner;
            if (!isIssueOwner)
                profileThumbV = (ImageView) v.findViewById(R.id.profile_thumb);
        }
    }

    // shows a toast explaining a waiting or failed message state
    private View.OnClickListener statusClickListener = new View.OnClickListener() {
        // The tag is the status int set in bindView. Only draft or failed rows show this icon, so
        // those are the codes that arrive here.
        public void onClick(View v) {
            // Other codes do nothing.
            if ((Integer) v.getTag() == IssueComment.STATUS_DRAFT) {
                Toast.makeText(mContext, R.string.discuss_comment_status_waiting, Toast.LENGTH_SHORT).show();
            } else if ((Integer) v.getTag() == IssueComment.STATUS_SEND_TO_SERVER_FAILED) {
                Toast.makeText(mContext, R.string.discuss_comment_status_failed, Toast.LENGTH_SHORT).show();
            }
        }
    };

    // shows delivered time of message
    private View.OnClickListener dateClickListener = new View.OnClickListener() {
        // Reads the full date-time string that bindView put in the tag; the analytics event is
        // logged before the toast appears.
        public void onClick(View v) {
            // send event to Google Analytics
            Tracker t = ((ElleTia) ((AppCompatActivity) mContext).getApplication())
                    .getDefaultTracker();
            Utils.gaSendEvent(t, mContext.getString(R.string.ga_event_category_issue),
                    mContext.getString(R.string.ga_event_action_display),
                    mContext.getString(R.string.ga_event_label_datetime), null);

            Toast.makeText(mContext, mContext.getString(R.string.discuss_comment_delivered_date, (String) v.getTag()), Toast.LENGTH_SHORT).show();
        }
    };

    private View.OnClickListener profileClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // send event to Google Analytics
            Tracker t = ((ElleTia) ((AppCompatActivity) mContext).getApplication())
                    .getDefaultTracker();
            Utils.gaSendEvent(t, mContext.getString(R.string.ga_event_category_profile),
                    mContext.getString(R.string.ga_event_action_view),
                    mContext.getString(R.string.ga_event_label_profile, (String) v.getTag()), null);

            // The tag is the profile id that bindView set on the name or the thumbnail.
            profileDetailIntent.putExtra("com.elletia.extra.profileId", (String)v.getTag());
            mContext.startActivity(profileDetailIntent);
        }
    };
}
