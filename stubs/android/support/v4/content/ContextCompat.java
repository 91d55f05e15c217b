/*
 * Stand-in for the Android support library's ContextCompat: the members this app calls, handing on
 * to the framework.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public final class ContextCompat {
    private ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void startForegroundService(Context context, Intent intent) {
        // This needs API 26; the support library falls back to startService.
        context.startForegroundService(intent);
    }
}
