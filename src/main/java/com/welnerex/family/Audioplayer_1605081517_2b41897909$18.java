package com.welnerex.family;

final class Audioplayer_1605081517_2b41897909$18 implements Runnable
{
	final Audioplayer_1605081517_2b41897909 owner;
	final AudioItem item;

	Audioplayer_1605081517_2b41897909$18(Audioplayer_1605081517_2b41897909 player, AudioItem audioitem)
	{
		super();
		owner = player;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Fallback that shows the info dialog with only title and URL when no track details are
		// used.
		owner.removeDialog(3);
		Audioplayer_1605081517_2b41897909.access$5300(owner);
		Audioplayer_1605081517_2b41897909.access$5500(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoUrl = item.url;

		Audioplayer_1605081517_2b41897909.access$5100(owner);

		// Marked as showing before opening dialog 2, as in the track info callback.
		owner.showingInfo = true;
		owner.showDialog(2);
	}
}
