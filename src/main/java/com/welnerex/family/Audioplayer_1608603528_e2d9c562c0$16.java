package com.welnerex.family;

// Anonymous inner class
final class Audioplayer_1608603528_e2d9c562c0$16 implements 
	Downloader.Listener {
	final Audioplayer_1608603696_5d5f1ebbf0 owner;
	final AudioItem item;
	
	Audioplayer_1608603528_e2d9c562c0$16(Audioplayer_1608603696_5d5f1ebbf0 this$0, AudioItem item) {
		this.owner = this$0;
		this.item = item;
	}

	@Override
	public final void onSuccess(DownloadResult result) {
		this.owner.showTrackInfoDialog(this.item, result);
	}

	@Override
	public final void onError(String errorMessage, int status) {
		// Only statuses -3 and -1 record the message; other statuses leave the previous error in
		// place.
		if (status == -3 || status == -1) {
			this.owner.lastBadHtml = errorMessage;
		}
	}
}
