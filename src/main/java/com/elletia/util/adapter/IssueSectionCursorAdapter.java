/*
 * Groups issue rows from a cursor into sections by status, showing a header with label, colour,
 * icon and count above the first row of each run of equal status codes. It relies on the parent's
 * bindView and ViewHolder, then looks up each row's status in a map keyed by the string in column
 * 1, and the section size in a map keyed by that status number as a string. Both maps must be set
 * through the setters before any row is bound. Rows sharing a status must be adjacent in the
 * cursor for each status to get a single header.
 */
package com.elletia.util.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.elletia.R;
import com.elletia.model.Worker;

import java.util.HashMap;

public class IssueSectionCursorAdapter extends IssueCursorAdapter {

    /**
     * Row id to status code; every id in the cursor must be a key, since the value is unboxed to
     * an int.
     */
    private HashMap<String, Integer> mStatusMap;
    /**
     * Keyed by the status number as text, so status 3 is looked up under "3".
     */
    private HashMap<String, Integer> mSectionCountMap;

    public IssueSectionCursorAdapter(Context ctx, int layout, Cursor c) {
        super(ctx, layout, c);
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        // Bind the cursor data to the view
        super.bindView(v, context, cursor);
        ViewHolder vh = (ViewHolder) v.getTag();
        String objectId = cursor.getString(1);

        int statusCode = mStatusMap.get(objectId);

        // Check for headers: the first row, or one whose row above has another status, opens its
        // group whatever order the rows are bound in. The cursor is moved back to this row after.
        boolean isHeader = !cursor.moveToPrevious() || mStatusMap.get(cursor.getString(1)) != statusCode;
        // On the first row, moveToPrevious fails and leaves the cursor before the first row, so
        // this moveToNext returns it to position 0 in both cases.
        cursor.moveToNext();

        if (isHeader){
            // Display the header
            int count = mSectionCountMap.get(String.valueOf(mStatusMap.get(objectId)));
            switch (mStatusMap.get(objectId)) {

                case 1:
                    displaySection(vh, R.string.worker_status_notified, Worker.COLOR_NOTIFIED,
                            R.drawable.ic_notified, count);
                    break;
                case 3:
                    displaySection(vh, R.string.worker_status_marked_resolved,
                            Worker.COLOR_MARKED_RESOLVED,
                            R.drawable.ic_mark_resolved,
                            count);
                    break;
                case 4:
                    displaySection(vh, R.string.worker_status_resolved, Worker.COLOR_RESOLVED,
                            R.drawable.ic_approved,
                            count);
                    break;
                case 5:
                    displaySection(vh, R.string.worker_status_rejected, Worker.COLOR_REJECTED,
                            R.drawable.ic_rejected,
                            count);
                    break;
                case 2:
                    displaySection(vh, R.string.worker_status_in_progress,
                            Worker.COLOR_WORK_IN_PROGRESS, R.drawable.ic_wip,
                            count);
                    break;
            }
        } else {
            // Keep the header hidden
            vh.sectionL.setVisibility(View.GONE);
        }

        // Hide the status area as title will now display it
        vh.statusV.setVisibility(View.GONE);
    }

    /**
     * Sets the header back to VISIBLE because a recycled view may arrive with it GONE from a
     * non-header row.
     */
    private void displaySection(ViewHolder vh, int statusId, int statusColor, int iconId, int countNum) {
        vh.sectionL.setVisibility(View.VISIBLE);
        vh.sectionIconV.setBackgroundResource(iconId);
        vh.sectionTitleV.setText(statusId);
        vh.sectionTitleV.setTextColor(statusColor);
        vh.sectionCountV.setText(String.valueOf(countNum));
        vh.sectionCountV.setTextColor(statusColor);
    }

    public void setStatusMap(HashMap<String, Integer> statusMap) {
        mStatusMap = statusMap;
    }

    public void setSectionCountMap(HashMap<String, Integer> sectionCountMap) {
        mSectionCountMap = sectionCountMap;
    }
}
