/*
 * Binds rows of an issue cursor into list items. newView inflates the given layout and caches its
 * child views in a ViewHolder, and bindView fills those views from fixed column positions.
 * bindView also stores each row's serial number, ids and formatted date as tags on the row layout,
 * and the shared click listener reads them back to fill the detail intent and log an analytics
 * event. Thumbnails go through the image loader, and IssueAnimateFirstDisplayListener fades each
 * image URI in only the first time it appears.
 */
package com.elletia.util.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.activity.issue.ViewIssueDetailActivity;
import com.elletia.model.IssueFeed;
import com.elletia.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class IssueCursorAdapter extends CursorAdapter {
    /**
     * Column positions in the cursor this adapter receives; bindView reads columns by these fixed
     * indices, so the query must project its fields in this order.
     */
    private static final int LOCAL_ID_INDX = 0;
    static final int OBJECT_ID_INDX = 1;
    private static final int TITLE_COL_INDX = 2;
    private static final int DESC_COL_INDX = 3;
    private static final int THUMB_COL_INDX = 4;
    private static final int LAT_COL_INDX = 5;
    private static final int LON_COL_INDX = 6;
    private static final int SUB_ADDR_COL_INDX = 7;
    private static final int FAC_CNT_COL_INDX = 8;
    private static final int CREATED_DATE_INDX = 9;
    private static final int SERIAL_NO_INDX = 10;
    private static final int REPORTED_BY_ME_INDX = 11;
    private static final int STATUS_INDX = 12;
    private static final int IS_MOD_REVIEWED_INDX = 13;

    // a single intent is reused for every issue click. Set up in constructor.
    private static Intent issueDetailIntent;
    /**
     * Used by the click listener to start the detail activity and to reach the application. The
     * listener casts it to AppCompatActivity and its application to ElleTia, so the context passed
     * in must be such an activity.
     */
    private Context mContext;
    private int mLayout;
    private LayoutInflater mLayoutInflater;
    private DisplayImageOptions mDisplayImageOptions;
    private ImageLoadingListener mAnimateFirstListener;

    /**
     * One listener serves every row and holds no row state of its own; it reads the tags bindView
     * sets, so the keys and types must match (Long serial, String id, Integer local id, String
     * date).
     */
    private View.OnClickListener issueClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // send event to Google Analytics
            Tracker t = ((ElleTia) ((AppCompatActivity) mContext).getApplication())
                    .getDefaultTracker();
            Utils.gaSendEvent(t, mContext.getString(R.string.ga_event_category_issue),
                    mContext.getString(R.string.ga_event_action_view),
                    mContext.getString(R.string.ga_event_label_issue,
                            (Long) v.getTag(R.string.tag_serial_no)), null);

            // putExtra overwrites the previous click's values on the reused intent, so each launch
            // carries only the tapped row's data.
            issueDetailIntent.putExtra("com.elletia.extra.localId",
                    (Integer) v.getTag(R.string.tag_local_id));
            issueDetailIntent.putExtra("com.elletia.extra.issue.serialno",
                    (Long) v.getTag(R.string.tag_serial_no));
            issueDetailIntent.putExtra("com.elletia.id",
                    (String) v.getTag(R.string.tag_issue_id));
            issueDetailIntent.putExtra("com.elletia.date",
                    (String) v.getTag(R.string.tag_created_date));
            mContext.startActivity(issueDetailIntent);
        }
    };

    public IssueCursorAdapter(Context context, int layout, Cursor c) {
        super(context, c, 0);
        mContext = context;
        mLayout = layout;
        mLayoutInflater = LayoutInflater.from(context);
        // The intent is assigned to a static field, so all instances share it and each new adapter
        // replaces it.
        issueDetailIntent = new Intent(context, ViewIssueDetailActivity.class);

        mAnimateFirstListener = new IssueAnimateFirstDisplayListener();
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.empty_photo).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).build();
    }

    @Override
    public View newView(Context context, Cursor cur, ViewGroup parent) {
        View vView = mLayoutInflater.inflate(mLayout, parent, false);
        // The holder is stored as the view's plain tag, while row data goes into keyed tags on
        // issueL, so the two never overwrite each other.
        vView.setTag(new ViewHolder(vView));
        return vView;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        ViewHolder vh = (ViewHolder) v.getTag();

        vh.issueL.setTag(R.string.tag_serial_no, cursor.getLong(SERIAL_NO_INDX));
        vh.issueL.setTag(R.string.tag_issue_id, cursor.getString(OBJECT_ID_INDX));
        vh.issueL.setTag(R.string.tag_local_id, cursor.getInt(LOCAL_ID_INDX));
        vh.issueL.setTag(R.string.tag_created_date,
                Utils.formatSqlLiteDate(cursor.getString(CREATED_DATE_INDX),
                        "d MMM yyyy ~ h:mm a"));
        vh.issueL.setOnClickListener(issueClickListener);

        String title = cursor.getString(TITLE_COL_INDX);
        // Puts the title in sentence case, upper first character and lower rest; for example
        // 'bROKEN STREETLIGHT' becomes 'Broken streetlight'.
        title = title.substring(0, 1).toUpperCase(Locale.US) + title.substring(1).toLowerCase(Locale.US);
        vh.titleV.setText(title);

        // Hidden first because views are recycled, so a row without a serial number does not keep
        // the badge of the row bound to this view before.
        vh.serialNumberV.setVisibility(View.GONE);
        // Only positive serial numbers show a badge, styled as new. The updated and closed
        // branches below restyle the same badge, so this block must run before the status chain.
        if (cursor.getInt(SERIAL_NO_INDX) > 0) {
            vh.serialNumberV.setVisibility(View.VISIBLE);
            vh.serialNumberV.setText(context.getString(R.string.issue_list_serial_number,
                    cursor.getInt(SERIAL_NO_INDX)));
            vh.serialNumberV.setBackgroundResource(R.drawable.issue_status_new);
            vh.serialNumberV.setTextColor(
                    context.getResources().getColor(R.color.issue_list_serial_new_text_color));
        }

        // Made visible first because an earlier bind of this recycled view may have hidden it. A
        // row reported by the user (flag 1) and not yet moderator-reviewed (flag 0) shows as in
        // review whatever its open or closed status, and a status matched by no branch hides the
        // label.
        vh.statusV.setVisibility(View.VISIBLE);
        // Drafts are checked first, so a draft never shows as in review.
        if (cursor.getInt(STATUS_INDX) == IssueFeed.STATUS_DRAFT) {
            vh.statusV.setText(R.string.issue_status_draft);
        }
        else if (cursor.getInt(REPORTED_BY_ME_INDX) == 1
                && cursor.getInt(IS_MOD_REVIEWED_INDX) == 0) {
            vh.statusV.setText(R.string.issue_status_in_review);
        }
        else if (cursor.getInt(STATUS_INDX) == IssueFeed.STATUS_OPEN_UNSEEN) {
            vh.statusV.setText(R.string.issue_status_open_unseen);
        }
        else if (cursor.getInt(STATUS_INDX) == IssueFeed.STATUS_OPEN_UPDATED) {
            vh.statusV.setText(R.string.issue_status_open_updated);
            // Only the badge's look changes here; when the serial number is 0 or less the badge
            // stays hidden even though it is restyled.
            vh.serialNumberV.setBackgroundResource(R.drawable.issue_status_updated);
            vh.serialNumberV.setTextColor(
                    context.getResources().getColor(R.color.issue_list_serial_updated_text_color));
        }
        else if (cursor.getInt(STATUS_INDX) == IssueFeed.STATUS_CLOSED) {
            vh.statusV.setText(R.string.issue_status_closed);
            vh.serialNumberV.setBackgroundResource(R.drawable.issue_status_resolved);
            vh.serialNumberV.setTextColor(
                    context.getResources().getColor(R.color.issue_list_serial_resolved_text_color));
        }
        else {
            vh.statusV.setVisibility(View.GONE);
        }

        String description = cursor.getString(DESC_COL_INDX);
        if (!TextUtils.isEmpty(description)){
            // Unlike the title, only the first character is raised and the rest keeps its case; an
            // empty or null description falls back to the no-description string.
            description = description.substring(0, 1).toUpperCase(Locale.US) + description.substring(1);
        }
        else
            description = context.getString(R.string.no_desc_available);
        vh.descV.setText(description);

        String locality = cursor.getString(SUB_ADDR_COL_INDX);
        // Set to an empty string rather than left alone, so a recycled view does not keep the
        // previous row's locality.
        if (!TextUtils.isEmpty(locality))
            vh.localityV.setText(locality);
        else
            vh.localityV.setText("");

        String coverThumb = cursor.getString(THUMB_COL_INDX);
        // Without a stored thumbnail, a static map image with a marker at the issue's coordinates
        // is requested instead; for example, latitude 12.5 and longitude 77.6 give
        // markers=12.5,77.6 in the query.
        if (TextUtils.isEmpty(coverThumb))
            coverThumb = "http://maps.google.com/maps/api/staticmap?zoom=15&sensor=false&scale=2&markers="
                    + cursor.getDouble(LAT_COL_INDX) + "," + cursor.getDouble(LON_COL_INDX)
                    + "&size=100x100";

        vh.createdDateV.setText(Utils.formatSqlLiteDate(cursor.getString(CREATED_DATE_INDX),
                "d MMM"));

        if (!coverThumb.startsWith("http"))
            coverThumb = "file://" + coverThumb;
        ImageLoader.getInstance()
                .displayImage(coverThumb, vh.thumbV, mDisplayImageOptions, mAnimateFirstListener);
    }

    /* 
     * Holder pattern:
     * holds direct object references to views in a layout
     * reduce the number of expensive findViewById() method calls allows you to access
     * views directly without accessing your layout each time
     */
    static class ViewHolder {
        TextView titleV;
        TextView descV;
        TextView localityV;
        ImageView thumbV;
        TextView createdDateV;
        TextView statusV;
        TextView serialNumberV;
        TextView facerCountV;
        RelativeLayout issueL;

        TextView sectionTitleV;
        TextView sectionCountV;
        ImageView sectionIconV;
        RelativeLayout sectionL;

        ViewHolder(View v) {
            titleV = (TextView) v.findViewById(R.id.title);
            descV = (TextView) v.findViewById(R.id.description);
            localityV = (TextView) v.findViewById(R.id.locality);
            thumbV = (ImageView) v.findViewById(R.id.thumb);
            createdDateV = (TextView) v.findViewById(R.id.created_date);
            statusV = (TextView) v.findViewById(R.id.issue_status);
            serialNumberV = (TextView) v.findViewById(R.id.issue_serial_number);
            issueL = (RelativeLayout)v.findViewById(R.id.issueLayout);

            // section
            sectionL = (RelativeLayout) v.findViewById(R.id.sectionLayout);
            sectionIconV = (ImageView) v.findViewById(R.id.sectionIcon);
            sectionTitleV = (TextView) v.findViewById(R.id.sectionTitle);
            sectionCountV = (TextView) v.findViewById(R.id.sectionCount);
        }
    }

    /**
     * Fades an image in only on its first successful display. The list of shown URIs is static and
     * synchronized, so every instance of this listener in the process shares it.
     */
    public static class IssueAnimateFirstDisplayListener extends SimpleImageLoadingListener {
        public static final List<String> displayedImages = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A failed load gives a null bitmap and is not recorded, so the image still fades in
            // when it later loads.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 200);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

}
