/*
 * Edit field that loads the bundled medium font from assets in each of its three constructors. XML
 * inflation and code creation both end up with that typeface.
 */
package com.elletia.util.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class RobotoMediumEditTextView extends EditText {

    public RobotoMediumEditTextView(Context context) {
        super(context);
        applyCustomFont();
    }

    public RobotoMediumEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont();
    }

    public RobotoMediumEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont();
    }

    /**
     * Reads the asset file on every construction. If the asset is missing, createFromAsset throws
     * a RuntimeException.
     */
    private void applyCustomFont() {
        Typeface customFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/roboto_medium.ttf");
        setTypeface(customFont);
    }
}
