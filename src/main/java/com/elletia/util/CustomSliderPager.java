package com.elletia.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * An image slider whose swiping can be turned off, e.g. while it shows a single image. Pages can
 * still be changed in code.
 */
public class CustomSliderPager extends ViewPager {
    private boolean pagingEnabled = true;

    public CustomSliderPager(Context context) {
        super(context);
    }

    public CustomSliderPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming no touch stops swipes, but setCurrentItem still changes the page.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting leaves every touch to the page's own views.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
}
