/*
 * Lists flag options for a dialog from a plain list whose entries are HashMaps with String values
 * under name and description. getView inflates the layout only when no recycled view is given,
 * then fills the cached CheckedTextView and TextView.
 */
package com.elletia.util.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.elletia.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.HashMap;
import java.util.List;

public class IssueFlagDialogAdapter extends BaseAdapter {
    /**
     * Static, so every instance uses the inflater from the context of the most recently
     * constructed adapter.
     */
    private static LayoutInflater inflater = null;
    private int mLayout;
    private DisplayImageOptions mDisplayImageOptions;
    private String listType;
    private List items;


    public IssueFlagDialogAdapter(Context ctx, int layout, List items) {
        Context mContext = ctx;
        mLayout = layout;
        this.items = items;

        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // holder pattern
    public View getView(int position, View v, ViewGroup parent) {
        if (v == null) {
            // Inflated with no parent, so layout parameters on the row layout's root are not
            // applied.
            v = inflater.inflate(mLayout, null);
            v.setTag(new ViewHolder(v));
        }

        // Bind the data efficiently with the holder.
        HashMap<String, Object> item = (HashMap<String, Object>) items.get(position);
        ViewHolder vh = (ViewHolder) v.getTag();

        vh.nameV.setText((String)item.get("name"));
        vh.descV.setText((String)item.get("description"));

        return v;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are just positions, so they are not stable when the list changes.
        return position;
    }

    private static class ViewHolder {
        CheckedTextView nameV;
        TextView descV;

        ViewHolder(View v) {
            nameV = (CheckedTextView) v.findViewById(R.id.name);
            descV = (TextView) v.findViewById(R.id.description);
        }
    }
}
