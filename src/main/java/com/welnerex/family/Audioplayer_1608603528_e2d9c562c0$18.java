package com.welnerex.family;

final class Audioplayer_1608603528_e2d9c562c0$18 implements 
	Runnable {
	final Audioplayer_1608603696_5d5f1ebbf0 owner;
	final AudioItem item;
	
	Audioplayer_1608603528_e2d9c562c0$18(Audioplayer_1608603696_5d5f1ebbf0 this$0, AudioItem item) {
		this.owner = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();
		// Unlike the callback path, refreshTrackInfoFields runs here before showingTrackInfo is set;
		// fields are filled with blanks and only title and description.
		this.owner.refreshTrackInfoFields();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoDisplay();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
