package com.mivorio.dev794332.app955967;

import android.content.Context;

/**
 * Facts about the application itself that the screens show.
 */
final class AppInfo {

    private AppInfo() {
    }

    /** Returns the resource id of the application's icon (0 if it has none). */
    static int getIconId(final Context context) {
        return context.getApplicationInfo().icon;
    }

    /**
     * Returns the application's name (its label), used in the share text when there is no track
     * to name. The screens pass the icon id they got from {@link #getIconId}; the label does not
     * depend on it.
     */
    static String getAppName(final Context context, final int iconId) {
        // loadLabel falls back to the package name when no label is set, so toString always has a
        // value to work on.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
