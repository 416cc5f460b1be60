/*
 * Turns each string of a shared list into a full-width, center-cropped thumbnail 110 dp tall,
 * reusing recycled views and loading through the shared ImageLoader.
 */
package com.elletia.util.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elletia.util.Constants;
import com.elletia.util.RecyclingImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Square thumbnails for a grid of images. Items are http URLs or bare local file paths; the list
 * is shared with the caller, who calls notifyDataSetChanged after changing it.
 */
public class ImageAdapter extends BaseAdapter {
    private static final int THUMB_SIZE_DP = 110;

    private final Context mContext;
    private final List<String> mImageUrls;

    public ImageAdapter(Context context, List<String> imageUrls) {
        mContext = context;
        mImageUrls = imageUrls;
    }

    @Override
    public int getCount() {
        // A null list reads as empty, so getItem and getView are never reached for it.
        return mImageUrls == null ? 0 : mImageUrls.size();
    }

    @Override
    public Object getItem(int position) {
        return mImageUrls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is always one created below, so the cast holds.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new RecyclingImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // At density 1.5 the height is 165 px; the width follows the grid's column width.
            int size = Math.round(THUMB_SIZE_DP * mContext.getResources().getDisplayMetrics().density);
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
        }
        String url = mImageUrls.get(position);
        // Strings with a scheme, such as http or file URIs, pass unchanged; bare paths get
        // Constants.FILE_PREFIX.
        if (!url.contains("://")) url = Constants.FILE_PREFIX + url;
        ImageLoader.getInstance().displayImage(url, imageView);
        return imageView;
    }
}
