package com.welnerex.family;

final class Audioplayer_1608603528_e2d9c562c0$18 implements 
	Runnable {
	final Audioplayer_1608603528_e2d9c562c0 owner;
	final AudioItem item;
	
	Audioplayer_1608603528_e2d9c562c0$18(Audioplayer_1608603528_e2d9c562c0 this$0, AudioItem item) {
		this.owner = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audioplayer_1608603528_e2d9c562c0.access$5300(this.owner);
		// Unlike the callback path, access$5500 runs here before trackInfoReady is set; fields are
		// filled with blanks and only title and url.
		Audioplayer_1608603528_e2d9c562c0.access$5500(this.owner);
		this.owner.infoTitle = this.item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoYear = "";
		this.owner.infoComment = "";
		this.owner.infoUrl = this.item.url;
		Audioplayer_1608603528_e2d9c562c0.access$5100(this.owner);
		this.owner.trackInfoReady = true;
		this.owner.showDialog(2);
	}
}
