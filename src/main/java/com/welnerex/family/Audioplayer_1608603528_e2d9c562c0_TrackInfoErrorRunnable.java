/*
 * Closes the owner's now-playing search dialog and shows a long toast saying track info could not
 * be obtained, packaged as a Runnable.
 */
package com.welnerex.family;

import android.widget.Toast;

final class Audioplayer_1608603528_e2d9c562c0_TrackInfoErrorRunnable implements 
	Runnable {
	final Audioplayer_1608603696_5d5f1ebbf0 owner;
	
	Audioplayer_1608603528_e2d9c562c0_TrackInfoErrorRunnable(Audioplayer_1608603696_5d5f1ebbf0 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(Audioplayer_1608603696_5d5f1ebbf0.SEARCH_NOW_PLAYING_DIALOG);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}
}
