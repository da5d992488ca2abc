package com.welnerex.family;

final class Audioplayer_1605081517_2b41897909$17 implements TrackInfoCallback
{
	final Audioplayer_1605081517_2b41897909 owner;
	final AudioItem item;

	Audioplayer_1605081517_2b41897909$17(Audioplayer_1605081517_2b41897909 player, AudioItem audioitem)
	{
		super();
		owner = player;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Closes dialog 3 before dialog 2 shows the track details.
		owner.removeDialog(3);
		Audioplayer_1605081517_2b41897909.access$5300(owner);
		// Title and URL come from the item; the rest come from the track info when present.
		owner.infoTitle = item.title;

		if(trackinfo != null)
		{
			owner.infoArtist = trackinfo.artist;
			owner.infoAlbum = trackinfo.album;
			owner.infoGenre = trackinfo.genre;
		}
		else
		{
			// A null track info leaves empty fields rather than values from a previous item.
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}

		owner.infoComment = "";

		owner.infoUrl = item.url;

		Audioplayer_1605081517_2b41897909.access$5100(owner);

		owner.showingInfo = true;

		Audioplayer_1605081517_2b41897909.access$5500(owner);

		// Set showingInfo before showing the dialog so the dialog sees the new fields.
		owner.showDialog(2);
	}
}
