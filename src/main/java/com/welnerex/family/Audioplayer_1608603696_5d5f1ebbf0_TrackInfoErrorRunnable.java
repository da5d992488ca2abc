/*
 * Runs on the player to close the now-playing search dialog and show a long toast that track info
 * could not be fetched.
 */
package com.welnerex.family;

import android.widget.Toast;

final class Audioplayer_1608603696_5d5f1ebbf0_TrackInfoErrorRunnable
    implements Runnable {

    final Audioplayer_1608603696_5d5f1ebbf0 player;


    Audioplayer_1608603696_5d5f1ebbf0_TrackInfoErrorRunnable
                (Audioplayer_1608603696_5d5f1ebbf0 audioplayer) {
        this.player = audioplayer;
    }

    @Override
    public final void run() {
        // The search dialog is removed before the toast so it does not stay open after the lookup
        // fails.
        player.removeDialog(Audioplayer_1608603696_5d5f1ebbf0.SEARCH_NOW_PLAYING_DIALOG);
        Toast.makeText(
            player,
            R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
