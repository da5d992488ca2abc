package com.welnerex.family;

import android.content.Context;

/** What the app tells about itself, such as the station name that shared texts sign with. */
public class AppInfo {

    /** The string resource of the station name: the app's label. */
    public static int getStationNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getStationName(Context context, int stationNameId) {
        return context.getString(stationNameId);
    }
}
