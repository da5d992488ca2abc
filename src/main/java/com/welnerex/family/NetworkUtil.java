package com.welnerex.family;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network state, read through the application context that the audio cache service hands in. */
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
}
