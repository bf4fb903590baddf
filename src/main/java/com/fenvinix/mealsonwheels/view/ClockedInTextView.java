/*
 * A TextView that always renders in the Roboto Medium typeface from FontLoader. Every constructor
 * calls init, and both setTypeface overrides swap any typeface they are given for that font, so
 * neither layout XML nor code can change it at runtime.
 */
package com.fenvinix.mealsonwheels.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fenvinix.mealsonwheels.util.FontLoader;

public class ClockedInTextView extends TextView {

    public ClockedInTextView(Context context) {
        super(context);
        init(context);
    }

    public ClockedInTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ClockedInTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // In the layout editor's preview the font loader is skipped, and the view keeps its
        // default typeface.
        if (!isInEditMode()) {
            Typeface typeface = FontLoader.getInstance(context).getRobotoMedium();
            setTypeface(typeface);
        }
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // Outside edit mode the tf argument is ignored, but style is still passed on, so bold or
        // italic requests still take effect.
        super.setTypeface(isInEditMode() ? tf : FontLoader.getInstance(getContext()).getRobotoMedium(), style);
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(isInEditMode() ? tf : FontLoader.getInstance(getContext()).getRobotoMedium());
    }
}
