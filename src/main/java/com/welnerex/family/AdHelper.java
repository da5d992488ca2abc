package com.welnerex.family;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (ads are not part of this build): it loads no ad, so the screens'
 * ad containers stay empty.
 */
public class AdHelper {

    /** Would load a banner into the container; the container stays empty. */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    /** Would let the next screen start load a fresh ad. */
    public static void reset() {
    }
}
