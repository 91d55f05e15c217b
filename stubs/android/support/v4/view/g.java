/*
 * Stand-in for the Android support library's menu item helper, under the obfuscated name the
 * callers use (own code written from the callers): it hands on to the framework's MenuItem.
 */
package android.support.v4.view;

import android.view.MenuItem;

import com.mivorio.dev794332.app955967.R;

public class g {

    /**
     * Removes the progress spinner from the menu item, so its own action shows again.
     */
    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }

    /**
     * Shows an indeterminate progress spinner in place of the menu item's action.
     */
    public static MenuItem b(MenuItem item) {
        return item.setActionView(R.layout.refresh_progress);
    }
}
