package com.welnerex.family;

final class Audioplayer_1605081517_2b41897909_TrackDownloadListener implements Downloader.Listener
{
	final Audioplayer_1608603696_5d5f1ebbf0 owner;
	final AudioItem item;

	Audioplayer_1605081517_2b41897909_TrackDownloadListener(Audioplayer_1608603696_5d5f1ebbf0 player, AudioItem audioitem)
	{
		super();
		owner = player;
		item = audioitem;
	}

	@Override
	public final void onSuccess(DownloadResult result)
	{
		// Hands the finished download result back to the owner for this item.
		owner.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 keep the stream URL on the owner; other codes are ignored.
		if(code == Downloader.ERROR_UNREADABLE || code == Downloader.ERROR_UNREACHABLE)
			owner.lastBadUrl = url;
	}
}
