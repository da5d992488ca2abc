/*
 * Takes a track-info lookup result for one audio item, fills the owner's track-info fields, then
 * swaps the search dialog for the track-info dialog. Title and description always come from the
 * item. Artist, album and year come from the lookup, or are blanked when it returns null, and the
 * Shoutcast field is always cleared.
 */
package com.welnerex.family;

final class Audioplayer_1608603528_e2d9c562c0_TrackInfoLoadedCallback implements 
	TrackInfoCallback {
	final Audioplayer_1608603696_5d5f1ebbf0 owner;
	final AudioItem item;

	Audioplayer_1608603528_e2d9c562c0_TrackInfoLoadedCallback(Audioplayer_1608603696_5d5f1ebbf0 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.owner.removeDialog(Audioplayer_1608603696_5d5f1ebbf0.SEARCH_NOW_PLAYING_DIALOG);
		this.owner.resetTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.scrollTrackInfoToTop();
		// Set before dropTrackInfoDialog runs, which may depend on it.
		this.owner.showingTrackInfo = true;
		this.owner.dropTrackInfoDialog();
		this.owner.showDialog(Audioplayer_1608603696_5d5f1ebbf0.TRACK_INFO_DIALOG);
	}
}
