package com.welnerex.family;

/** Hears the result of a track info look-up. */
public interface TrackInfoCallback {
    /** The track's info, or null when it could not be read. */
    void onTrackInfo(TrackInfo trackInfo);
}
