/*
 * Runnable that clears the owner's track info and any earlier info dialog, then fills in only the
 * item's title and description, with empty artist, album, year and shoutcast fields. It marks the
 * info as showing and opens the track info dialog.
 */
package com.welnerex.family;

final class Audioplayer_1605081517_2b41897909_TrackInfoResetRunnable implements Runnable
{
	final Audioplayer_1608603696_5d5f1ebbf0 owner;
	final AudioItem item;

	Audioplayer_1605081517_2b41897909_TrackInfoResetRunnable(Audioplayer_1608603696_5d5f1ebbf0 player, AudioItem audioitem)
	{
		super();
		owner = player;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Fallback that shows the info dialog with only title and description when no track
		// details are used.
		owner.removeDialog(Audioplayer_1608603696_5d5f1ebbf0.SEARCH_NOW_PLAYING_DIALOG);
		owner.resetTrackInfo();
		owner.dropTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.scrollTrackInfoToTop();

		owner.showingTrackInfo = true;
		owner.showDialog(Audioplayer_1608603696_5d5f1ebbf0.TRACK_INFO_DIALOG);
	}
}
