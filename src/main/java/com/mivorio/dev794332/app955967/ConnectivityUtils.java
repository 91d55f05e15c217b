package com.mivorio.dev794332.app955967;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/**
 * Network checks for code that holds no Context: the application context is taken from the
 * running process.
 */
public final class ConnectivityUtils {
    private ConnectivityUtils() {
    }

    /** True when any network is connected. */
    public static boolean isNetworkAvailable() {
        return capabilities() != null;
    }

    /** True when a Wi-Fi network is connected. */
    public static boolean isWifiConnected() {
        NetworkCapabilities caps = capabilities();
        // Only the transport type is tested, not whether the network reaches the internet.
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /** True when a mobile data network is connected. */
    public static boolean isMobileConnected() {
        NetworkCapabilities caps = capabilities();
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    private static NetworkCapabilities capabilities() {
        // This needs the application object to exist in the process.
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network is asked. No active network gives null, which every check reads
        // as not connected.
        return manager.getNetworkCapabilities(manager.getActiveNetwork());
    }
}
