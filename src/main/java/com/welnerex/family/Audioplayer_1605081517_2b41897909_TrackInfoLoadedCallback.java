package com.welnerex.family;

final class Audioplayer_1605081517_2b41897909_TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audioplayer_1608603696_5d5f1ebbf0 owner;
	final AudioItem item;

	Audioplayer_1605081517_2b41897909_TrackInfoLoadedCallback(Audioplayer_1608603696_5d5f1ebbf0 player, AudioItem audioitem)
	{
		super();
		owner = player;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Closes dialog 3 before dialog 2 shows the track details.
		owner.removeDialog(Audioplayer_1608603696_5d5f1ebbf0.SEARCH_NOW_PLAYING_DIALOG);
		owner.resetTrackInfo();
		// Title and description come from the item; the rest come from the track info when present.
		owner.trackInfoTitle = item.title;

		if(trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		}
		else
		{
			// A null track info leaves empty fields rather than values from a previous item.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;

		owner.scrollTrackInfoToTop();

		owner.showingTrackInfo = true;

		owner.dropTrackInfoDialog();

		// Set showingTrackInfo before showing the dialog so the dialog sees the new fields.
		owner.showDialog(Audioplayer_1608603696_5d5f1ebbf0.TRACK_INFO_DIALOG);
	}
}
