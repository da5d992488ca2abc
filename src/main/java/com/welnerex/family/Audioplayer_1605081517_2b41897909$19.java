package com.welnerex.family;

import android.widget.Toast;

final class Audioplayer_1605081517_2b41897909$19 implements Runnable
{
	final Audioplayer_1608603696_5d5f1ebbf0 owner;

	Audioplayer_1605081517_2b41897909$19(Audioplayer_1608603696_5d5f1ebbf0 player)
	{
		super();
		owner = player;
	}

	@Override
	public final void run()
	{
		// Used when track info cannot be fetched: closes dialog 3 and shows a long toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
