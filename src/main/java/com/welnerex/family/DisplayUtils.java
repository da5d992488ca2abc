package com.welnerex.family;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.SparseIntArray;
import android.util.TypedValue;

/** Screen and theme figures the layouts are computed from. */
public class DisplayUtils {
    /** The colours of the themes that getThemeFromId has read, by theme. */
    private static final SparseIntArray primaryColors = new SparseIntArray();
    private static final SparseIntArray accentColors = new SparseIntArray();

    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenWidthPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The resource an attribute of the context's theme refers to, or 0 when it has none. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour an attribute of the context's theme gives. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /** Reads the primary and accent colours of a theme, so getPrimaryColor and getAccentColor know them. */
    public static int getThemeFromId(Context context, int themeResId) {
        TypedArray colors = context.obtainStyledAttributes(themeResId,
                new int[]{R.attr.colorPrimary, R.attr.colorAccent});
        try {
            if (colors.hasValue(0))
                primaryColors.put(themeResId, colors.getColor(0, 0));
            if (colors.hasValue(1))
                accentColors.put(themeResId, colors.getColor(1, 0));
        } finally {
            colors.recycle();
        }
        return themeResId;
    }

    public static int getPrimaryColor(int themeId) {
        return primaryColors.get(themeId, -1);
    }

    public static int getAccentColor(int themeId, int defaultColor) {
        return accentColors.get(themeId, defaultColor);
    }
}
