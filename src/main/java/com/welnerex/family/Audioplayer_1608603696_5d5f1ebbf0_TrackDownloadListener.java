package com.welnerex.family;

// Listener for downloading the metadata of an AudioItem.

final class Audioplayer_1608603696_5d5f1ebbf0_TrackDownloadListener
    implements Downloader.Listener {

    /**
     * The player whose metadata download this listener handles.
     */
    final Audioplayer_1608603696_5d5f1ebbf0 player;
    final AudioItem item;

    Audioplayer_1608603696_5d5f1ebbf0_TrackDownloadListener
                (Audioplayer_1608603696_5d5f1ebbf0 audioplayer,
                        AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onSuccess(DownloadResult result) {

        // On success, the download result is passed on to the player together with the item that
        // was requested.
        this.player.showTrackInfoDialog(this.item, result);
    }

    // Error handler for the downloader.
    @Override
    public final void onError(String url, int statusCode) {

        // Remember the stream URL for these status codes.
        if (statusCode == Downloader.ERROR_UNREADABLE || statusCode == Downloader.ERROR_UNREACHABLE) {
            player.lastBadUrl = url;
        }
        
    }

}
