/*
 * Runnable that closes the owning player screen's now-playing search dialog and tells the user,
 * with a long toast, that the track's info could not be got.
 */
package com.welnerex.family;

import android.widget.Toast;

final class Audioplayer_1605081517_2b41897909_TrackInfoErrorRunnable implements Runnable
{
	final Audioplayer_1608603696_5d5f1ebbf0 owner;

	Audioplayer_1605081517_2b41897909_TrackInfoErrorRunnable(Audioplayer_1608603696_5d5f1ebbf0 player)
	{
		super();
		owner = player;
	}

	@Override
	public final void run()
	{
		// Removing, rather than dismissing, drops the dialog from the activity's managed dialogs,
		// so it is created anew when shown again.
		owner.removeDialog(Audioplayer_1608603696_5d5f1ebbf0.SEARCH_NOW_PLAYING_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
