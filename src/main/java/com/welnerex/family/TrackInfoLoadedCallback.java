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
        // Dialog 3 is removed before dialog 2 is shown with the new track details.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            // With no track info, artist, album and year are set to empty strings and not left
            // null, while the title and description come from the item.
            owner.trackInfoArtist =
                    owner.trackInfoAlbum =
                            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDisplay();
        owner.showingTrackInfo = true;
        // Fields are refreshed after the values are set, so the dialog shows this track.
        owner.refreshTrackInfoFields();
        owner.showDialog(2);
    }
}
