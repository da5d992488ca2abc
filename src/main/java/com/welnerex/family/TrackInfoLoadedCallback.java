/*
 * Receives the fetched track info for an item. It closes the search dialog, fills the owner's
 * track-info fields from the result and the item, then drops any cached track-info dialog and
 * opens a fresh one. When trackInfo is null, artist, album and year become empty strings, so the
 * dialog still opens with only the title and description.
 */
package com.welnerex.family;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    private final Audioplayer_1605081523_bd848b33ab owner;
    private final AudioItem item;

    TrackInfoLoadedCallback(Audioplayer_1605081523_bd848b33ab owner,
							AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(Audioplayer_1605081523_bd848b33ab.SEARCH_NOW_PLAYING_DIALOG);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist =
                    owner.trackInfoAlbum =
                            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.scrollTrackInfoToTop();
        owner.showingTrackInfo = true;
        // The old dialog is dropped after the values are set, so the dialog shows this track.
        owner.dropTrackInfoDialog();
        owner.showDialog(Audioplayer_1605081523_bd848b33ab.TRACK_INFO_DIALOG);
    }
}
