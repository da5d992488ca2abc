package com.welnerex.family;

final class Audioplayer_1608603528_e2d9c562c0_TrackDownloadListener implements 
	Downloader.Listener {
	final Audioplayer_1608603696_5d5f1ebbf0 owner;
	final AudioItem item;
	
	Audioplayer_1608603528_e2d9c562c0_TrackDownloadListener(Audioplayer_1608603696_5d5f1ebbf0 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onSuccess(DownloadResult result) {
		this.owner.showTrackInfoDialog(this.item, result);
	}

	@Override
	public final void onError(String url, int status) {
		// Only statuses -3 and -1 record the stream URL; other statuses leave the previous one in
		// place.
		if (status == Downloader.ERROR_UNREADABLE || status == Downloader.ERROR_UNREACHABLE) {
			this.owner.lastBadUrl = url;
		}
	}
}
