/*
 * A text view that loads the SHRUTIB.TTF asset as its typeface when it is built from layout
 * attributes, and skips that load when isInEditMode is true.
 */
package com.cydania.gujaratistatus;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    private void applyTypeface() {
        if (!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(getResources().getAssets(), "SHRUTIB.TTF");
            setTypeface(tf);
        }
    }
}
