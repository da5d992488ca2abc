/*
 * Shows the track info dialog for an audio item without lookup data. It closes the search dialog
 * and empties the artist, album, year and shoutcast fields. Only the item's title and description
 * are filled in.
 */
package com.welnerex.family;

final class Audioplayer_1608603696_5d5f1ebbf0_TrackInfoResetRunnable
    implements Runnable {

    final Audioplayer_1608603696_5d5f1ebbf0 player;
    final AudioItem item;

    Audioplayer_1608603696_5d5f1ebbf0_TrackInfoResetRunnable
                (Audioplayer_1608603696_5d5f1ebbf0 audioplayer,
                        AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        
        player.removeDialog(Audioplayer_1608603696_5d5f1ebbf0.SEARCH_NOW_PLAYING_DIALOG);
        
        player.resetTrackInfo();

        // Unlike Audioplayer_1608603696_5d5f1ebbf0_TrackInfoLoadedCallback, this call runs before the fields are filled in.
        player.dropTrackInfoDialog();
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;

        player.scrollTrackInfoToTop();
        // The showing flag is set just before the dialog is requested, as on the loaded-callback
        // path.
        player.showingTrackInfo = true;
        player.showDialog(Audioplayer_1608603696_5d5f1ebbf0.TRACK_INFO_DIALOG);
    }

}
