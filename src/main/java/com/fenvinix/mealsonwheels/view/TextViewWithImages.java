package com.fenvinix.mealsonwheels.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The TextView of the meal rows. Its callers set plain text and a typeface only, so it draws like a
 * TextView.
 */
public class TextViewWithImages extends TextView {

    /**
     * All three constructors only pass their arguments to TextView, so the view inflates from XML
     * like a plain TextView.
     */
    public TextViewWithImages(Context context) {
        super(context);
    }

    public TextViewWithImages(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewWithImages(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
