/*
 * Stand-in for the Android support library's AppCompatActivity (own code written from the
 * callers): a framework Activity that offers the custom non-configuration instance hook.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    /**
     * Called when the activity is destroyed for a configuration change; the object returned is
     * kept for the new instance.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * The framework's hook hands on to {@link #onRetainCustomNonConfigurationInstance()}.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        // The object is handed on unwrapped here, unlike in the support library.
        return onRetainCustomNonConfigurationInstance();
    }
}
