package com.welnerex.family;

final class TrackInfoResetRunnable implements Runnable {
    private final Audioplayer_1605081523_bd848b33ab owner;
    private final AudioItem item;

    TrackInfoResetRunnable(Audioplayer_1605081523_bd848b33ab owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Here fields are refreshed before the new values are set, unlike TrackInfoLoadedCallback;
        // the dialog still opens with empty artist, album and year.
        owner.resetTrackInfo();
        owner.refreshTrackInfoFields();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = owner.trackInfoAlbum =
                owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDisplay();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
