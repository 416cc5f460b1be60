package com.elletia.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that lets go of its image when it leaves the window, so a large bitmap is not kept
 * alive by a view that is no longer shown.
 */
public class RecyclingImageView extends ImageView {

    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The drawable is cleared before the view detaches. A view that is attached again shows
        // nothing until its image is set once more.
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }
}
