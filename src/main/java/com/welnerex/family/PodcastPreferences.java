package com.welnerex.family;

import android.content.Context;

/** The player settings of the app's audio screens. */
public class PodcastPreferences {

    /** The audio screens all play with the streaming player. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
