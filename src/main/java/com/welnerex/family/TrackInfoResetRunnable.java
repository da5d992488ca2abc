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
        owner.removeDialog(Audioplayer_1605081523_bd848b33ab.SEARCH_NOW_PLAYING_DIALOG);
        // Here the old dialog is dropped before the new values are set, unlike TrackInfoLoadedCallback;
        // the dialog still opens with empty artist, album and year.
        owner.resetTrackInfo();
        owner.dropTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = owner.trackInfoAlbum =
                owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.scrollTrackInfoToTop();
        owner.showingTrackInfo = true;
        owner.showDialog(Audioplayer_1605081523_bd848b33ab.TRACK_INFO_DIALOG);
    }
}
