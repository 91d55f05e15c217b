package com.mivorio.dev794332.app955967;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service of the larger app: ad services are not rebuilt here. The screens call
 * it where they would show an ad; it leaves the ad layout empty and has nothing to refresh.
 */
final class AdManager {

    /**
     * The private constructor leaves only the static calls; no instance of this class is made.
     */
    private AdManager() {
    }

    /** Would load an ad into the screen's ad layout; the layout is left empty. */
    static void loadBanner(final Activity activity, final LinearLayout adLayout) {
    }

    /** Would refresh the ads when a screen comes back; there are none. */
    static void refresh() {
    }
}
