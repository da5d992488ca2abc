/*
 * Fills the player's track-info fields from a lookup result and opens the track info dialog. Title
 * and description always come from the audio item. Artist, album and year come from the result, or
 * become empty strings when it is null.
 */
package com.welnerex.family;

final class Audioplayer_1608603696_5d5f1ebbf0_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audioplayer_1608603696_5d5f1ebbf0 player;
    final AudioItem item;
    
    Audioplayer_1608603696_5d5f1ebbf0_TrackInfoLoadedCallback
                (Audioplayer_1608603696_5d5f1ebbf0 audioplayer,
                        AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }
    
    // Receive track info, or null if there is none.
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        
        player.removeDialog(Audioplayer_1608603696_5d5f1ebbf0.SEARCH_NOW_PLAYING_DIALOG);
        
        // Reset runs before any field is assigned, so the values set below are the ones that stay.
        player.resetTrackInfo();

        player.trackInfoTitle = item.title;
        if (trackInfo != null) {
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoYear = trackInfo.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;

        player.scrollTrackInfoToTop();
        player.showingTrackInfo = true;
        // The old dialog is dropped only after the fields are filled, then shown again by id.
        player.dropTrackInfoDialog();
        player.showDialog(Audioplayer_1608603696_5d5f1ebbf0.TRACK_INFO_DIALOG);
    }
}
