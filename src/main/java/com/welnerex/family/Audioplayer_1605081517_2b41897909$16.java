package com.welnerex.family;

final class Audioplayer_1605081517_2b41897909$16 implements Downloader.Listener
{
	final Audioplayer_1605081517_2b41897909 owner;
	final AudioItem item;

	Audioplayer_1605081517_2b41897909$16(Audioplayer_1605081517_2b41897909 player, AudioItem audioitem)
	{
		super();
		owner = player;
		item = audioitem;
	}

	@Override
	public final void onResult(DownloadResult result)
	{
		// Hands the finished download result back to the owner for this item.
		Audioplayer_1605081517_2b41897909.access$3300(owner, item, result);
	}

	@Override
	public final void onMessage(String message, int code)
	{
		// Only codes -3 and -1 are kept as the owner's error message; other codes are ignored.
		if(code == -3 || code == -1)
			owner.errorMessage = message;
	}
}
