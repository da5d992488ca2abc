package com.welnerex.family;

final class Audioplayer_1608603528_e2d9c562c0_TrackInfoResetRunnable implements 
	Runnable {
	final Audioplayer_1608603696_5d5f1ebbf0 owner;
	final AudioItem item;
	
	Audioplayer_1608603528_e2d9c562c0_TrackInfoResetRunnable(Audioplayer_1608603696_5d5f1ebbf0 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(Audioplayer_1608603696_5d5f1ebbf0.SEARCH_NOW_PLAYING_DIALOG);
		this.owner.resetTrackInfo();
		// Unlike the callback path, dropTrackInfoDialog runs here before showingTrackInfo is set;
		// fields are filled with blanks and only title and description.
		this.owner.dropTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.scrollTrackInfoToTop();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Audioplayer_1608603696_5d5f1ebbf0.TRACK_INFO_DIALOG);
	}
}
