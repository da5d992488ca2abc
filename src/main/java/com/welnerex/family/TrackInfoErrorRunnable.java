/*
 * Closes the owner's now-playing search dialog and shows a long toast saying that track info could
 * not be fetched.
 */
package com.welnerex.family;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    private final Audioplayer_1605081523_bd848b33ab owner;

    TrackInfoErrorRunnable(Audioplayer_1605081523_bd848b33ab owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audioplayer_1605081523_bd848b33ab.SEARCH_NOW_PLAYING_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
