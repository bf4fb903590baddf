package com.fenvinix.mealsonwheels.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Loads the app's Roboto faces from assets/fonts once and hands out the same Typeface objects.
 */
public class FontLoader {
    /**
     * The one loader for the whole process, made on the first getInstance call and kept for good.
     */
    private static FontLoader instance;

    private final Typeface robotoLight;
    private final Typeface robotoRegular;
    private final Typeface robotoMedium;
    private final Typeface robotoMediumItalic;
    private final Typeface robotoBold;

    /**
     * Each face is read from the assets only here, so every caller afterwards gets the same
     * Typeface objects.
     */
    private FontLoader(Context context) {
        robotoLight = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        robotoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        robotoMedium = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
        robotoMediumItalic = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-MediumItalic.ttf");
        robotoBold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
    }

    /**
     * The fonts are read through the application context, so the loader never holds an activity.
     */
    public static synchronized FontLoader getInstance(Context context) {
        // The method is synchronized, so two threads that call it at once cannot each build a
        // loader.
        if (instance == null) {
            instance = new FontLoader(context.getApplicationContext());
        }
        return instance;
    }

    public Typeface getRobotoLight() {
        return robotoLight;
    }

    public Typeface getRobotoRegular() {
        return robotoRegular;
    }

    public Typeface getRobotoMedium() {
        return robotoMedium;
    }

    public Typeface getRobotoMediumItalic() {
        return robotoMediumItalic;
    }

    public Typeface getRobotoBold() {
        return robotoBold;
    }

    /**
     * Sets the typeface on the view and, for a view group, on every TextView (buttons and edit
     * texts included) below it.
     */
    public void applyCustomFont(View view, Typeface typeface) {
        // Button and EditText are TextViews, so they are styled here. Views that are neither a
        // TextView nor a group are left as they are.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Recurses once for each level of nesting in the view tree.
                applyCustomFont(group.getChildAt(i), typeface);
            }
        }
    }
}
