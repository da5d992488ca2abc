package com.welnerex.family;

/**
 * Shows the info dialog using only the item's own title and description, with every lookup field
 * left blank.
 */
final class Audioplayer_1608603696_5d5f1ebbf0$18
    implements Runnable {

    final Audioplayer_1608603696_5d5f1ebbf0 player;
    final AudioItem item;

    Audioplayer_1608603696_5d5f1ebbf0$18
                (Audioplayer_1608603696_5d5f1ebbf0 audioplayer,
                        AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        
        player.removeDialog(3);
        
        player.resetTrackInfo();

        // Unlike $17, this call runs before the fields are filled in.
        player.refreshTrackInfoFields();
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;

        player.updateTrackInfoDisplay();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }

}
