package com.elletia.util.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elletia.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * An adapter that binds a collection of parties to views used for display in a list-like widget.
 *
 * The class displays party data in a BaseAdapter view. List of parties is
 * supplied as a collection of HashMaps where each HashMap contains key and value pairs of the
 * key name and its value. The row layout is inflated from the supplied layout resource.
 */
public class PartyListAdapter extends BaseAdapter {
    /**
     * Static, so the last adapter built replaces the inflater used by every instance.
     */
    private static LayoutInflater inflater = null;
    private int mLayout;

    private List items;
    private Context mContext;

    private PartyListAnimateFirstDisplayListener mAnimateFirstListener;
    private DisplayImageOptions mDisplayImageOptions;

    /**
     * Each item must be a HashMap with String keys "id", "title", "subTitle", "avatar", an Integer
     * "version" and an optional Boolean "isIndependent".
     */
    public PartyListAdapter(Context ctx, int layout, List objects) {
        mContext = ctx;
        mLayout = layout;
        items = objects;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAnimateFirstListener = new PartyListAnimateFirstDisplayListener();
        // The flag drawable stands in while loading and when the avatar URI is empty; images are
        // cached in memory and on disk.
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_flag_dark)
                .showImageForEmptyUri(R.drawable.ic_flag_dark)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }


    @Override
    public View getView(int position, View v, ViewGroup parent) {
        if (v == null) {
            // Inflated with no parent, so layout params from the root of the row layout are not
            // applied.
            v = inflater.inflate(mLayout, null);
            v.setTag(new ViewHolder(v));
        }

        // Get the party properties for each item in the list
        @SuppressWarnings("unchecked")
        HashMap<String, Object> item = (HashMap<String, Object>) items.get(position);
        ViewHolder vh = (ViewHolder) v.getTag();
        vh.partyId = (String) item.get("id");
        vh.partyName = (String) item.get("title");
        vh.partyCode = (String) item.get("subTitle");
        // Unboxing throws if "version" is missing.
        vh.partyVersion = (Integer) item.get("version");
        vh.nameV.setText(vh.partyName);

        // The code text is written on every bind so a recycled row does not keep the independent
        // title from an earlier party.
        vh.partyNameV.setText(vh.partyCode);
        if (item.containsKey("isIndependent")) {
            // Check whether party is independent
            if ((Boolean) item.get("isIndependent")) {
                vh.partyNameV.setText(mContext.getString(R.string.ind_party_title));
            }
        }

        // Display the image
        vh.partyAvatarUrl = (String) item.get("avatar");
        ImageLoader.getInstance().displayImage(vh.partyAvatarUrl, vh.avatarV,
                mDisplayImageOptions, mAnimateFirstListener);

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
        // Ids are positions, so they change when the list is reordered.
        return position;
    }

    /**
     * A static class to hold all the display elements of the party list rows
     */
    public static class ViewHolder {
        public String partyCode;
        TextView partyNameV;

        CheckedTextView nameV;
        public String partyId;
        public String partyName;
        public int partyVersion;

        ImageView avatarV;
        public String partyAvatarUrl;

        ViewHolder(View v) {
            nameV = (CheckedTextView) v.findViewById(R.id.title);
            partyNameV = (TextView) v.findViewById(R.id.party_name);
            avatarV = (ImageView) v.findViewById(R.id.avatar);
            avatarV.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    /**
     * Fades an image in only the first time its URI loads; later loads show it without animation.
     */
    public static class PartyListAnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Shared across all adapters and never cleared, so it grows by one entry per distinct URI
         * for the life of the process.
         */
        public static final List<String> displayedImages = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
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
