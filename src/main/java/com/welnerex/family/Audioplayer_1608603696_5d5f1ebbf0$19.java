package com.welnerex.family;

import android.widget.Toast;

/**
 * Runs when track info cannot be obtained: removes dialog 3 and shows a long toast instead of the
 * info dialog.
 */
final class Audioplayer_1608603696_5d5f1ebbf0$19
    implements Runnable {

    final Audioplayer_1608603696_5d5f1ebbf0 player;


    Audioplayer_1608603696_5d5f1ebbf0$19
                (Audioplayer_1608603696_5d5f1ebbf0 audioplayer) {
        this.player = audioplayer;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(
            player,
            R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
