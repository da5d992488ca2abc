package com.welnerex.family;

// Anonymous inner class
final class Audioplayer_1608603528_e2d9c562c0$17 implements 
	TrackInfoCallback {
	final Audioplayer_1608603528_e2d9c562c0 owner;
	final AudioItem item;

	Audioplayer_1608603528_e2d9c562c0$17(Audioplayer_1608603528_e2d9c562c0 this$0, AudioItem item) {
		this.owner = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
		this.owner.removeDialog(3);
		Audioplayer_1608603528_e2d9c562c0.access$5300(this.owner);
		this.owner.infoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.infoArtist = trackInfo.artist;
			this.owner.infoAlbum = trackInfo.album;
			this.owner.infoYear = trackInfo.year;
		} else {
			// Empty strings rather than null, so the info dialog shows blank fields when no track
			// info came back.
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoYear = "";
		}
		this.owner.infoComment = "";
		this.owner.infoUrl = this.item.url;
		Audioplayer_1608603528_e2d9c562c0.access$5100(this.owner);
		// Set before access$5500 runs, which may depend on it.
		this.owner.trackInfoReady = true;
		Audioplayer_1608603528_e2d9c562c0.access$5500(this.owner);
		this.owner.showDialog(2);
	}
}
