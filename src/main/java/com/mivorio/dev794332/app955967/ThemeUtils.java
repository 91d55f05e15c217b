package com.mivorio.dev794332.app955967;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the app theme and from styles it names, such as the toolbar theme whose text
 * colours tint the player controls.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** Returns the resource id a theme attribute points at, e.g. a style, or 0 if it has none. */
    static int getAttrResourceId(final Context context, final int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value. resourceId is 0 when
        // the attribute holds a plain value rather than a resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** Returns the context's theme with the given style laid over it, as a view styled by it sees it. */
    static Resources.Theme obtainStyledTheme(final Context context, final int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // The context's theme is copied first, so attributes the style leaves out still come from
        // it. force=true lets the style's values replace those already set.
        theme.setTo(context.getTheme());
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /** Returns the theme's primary text colour (black if it has none). */
    static int readPrimaryColor(final Resources.Theme theme) {
        // 0xFF000000 is opaque black in ARGB.
        return readColor(theme, android.R.attr.textColorPrimary, 0xFF000000);
    }

    /** Returns the theme's secondary text colour, or the given colour if it has none. */
    static int getSecondaryTextColor(final Resources.Theme theme, final int defaultColor) {
        return readColor(theme, android.R.attr.textColorSecondary, defaultColor);
    }

    /** Returns the colour a theme attribute of the context holds, e.g. colorPrimary, or 0 if none. */
    static int getAttrColor(final Context context, final int attr) {
        // A default of 0 is fully transparent, so a missing attribute can't be told from a
        // transparent colour.
        return readColor(context.getTheme(), attr, 0);
    }

    private static int readColor(final Resources.Theme theme, final int attr, final int defaultColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        try {
            // Index 0 is the only attribute requested.
            return a.getColor(0, defaultColor);
        } finally {
            // Recycled in finally, so the array is released even when getColor throws.
            a.recycle();
        }
    }
}
