package com.welnerex.family;

final class TrackDownloadListener implements Downloader.Listener {
    private final Audioplayer_1605081523_bd848b33ab owner;
    private final AudioItem item;

    TrackDownloadListener(Audioplayer_1605081523_bd848b33ab owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onSuccess(DownloadResult result) {
        owner.openTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int statusCode) {
        // Codes -3 and -1 keep the stream URL on the owner; other status codes leave the last
        // stored URL as it was.
        if (statusCode == Downloader.ERROR_UNREADABLE ||
            statusCode == Downloader.ERROR_UNREACHABLE) {
            owner.lastBadUrl = url;
        }
    }
}
