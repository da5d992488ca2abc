package com.welnerex.family;

import android.content.Context;
import android.content.res.Configuration;

/** Screen and theme figures the layouts are computed from. */
public class DisplayUtils {

    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenWidthPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
