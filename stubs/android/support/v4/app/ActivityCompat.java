/*
 * Stand-in for the Android support library's ActivityCompat (own code written from the callers):
 * the permission calls hand on to the framework's Activity.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    /**
     * Whether the activity should explain why it asks for the permission before asking again.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Asks for the permissions; the result arrives in the activity's onRequestPermissionsResult.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // This has no fallback below API 23, unlike the support library.
        activity.requestPermissions(permissions, requestCode);
    }
}
