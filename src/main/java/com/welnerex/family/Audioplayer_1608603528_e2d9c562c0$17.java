package com.welnerex.family;

// Anonymous inner class
final class Audioplayer_1608603528_e2d9c562c0$17 implements 
	TrackInfoCallback {
	final Audioplayer_1608603696_5d5f1ebbf0 owner;
	final AudioItem item;

	Audioplayer_1608603528_e2d9c562c0$17(Audioplayer_1608603696_5d5f1ebbf0 this$0, AudioItem item) {
		this.owner = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			// Empty strings rather than null, so the info dialog shows blank fields when no track
			// info came back.
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoDisplay();
		// Set before refreshTrackInfoFields runs, which may depend on it.
		this.owner.showingTrackInfo = true;
		this.owner.refreshTrackInfoFields();
		this.owner.showDialog(2);
	}
}
