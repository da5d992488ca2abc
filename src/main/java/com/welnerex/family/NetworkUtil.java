package com.welnerex.family;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * Network state and the audio cache's download settings, read through the application context
 * that the audio cache service hands in.
 */
public class NetworkUtil {
    private static Context context;

    static void setContext(Context context) {
        NetworkUtil.context = context.getApplicationContext();
    }

    public static boolean isAvailable() {
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** Whether the network in use is a Wi-Fi network. */
    public static boolean isWifiConnected() {
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Whether cached items are checked against their files; on unless turned off. */
    public static boolean isCacheCleanupEnabled() {
        return context == null || PreferenceManager.getDefaultSharedPreferences(context).getBoolean("audio_cache_cleanup", true);
    }

    /** Whether queued tracks are downloaded on their own; off unless turned on. */
    public static boolean isAutoDownloadEnabled() {
        return context != null && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("audio_auto_download", false);
    }
}
