package com.welnerex.family;

import android.widget.Toast;

final class Audioplayer_1608603528_e2d9c562c0$19 implements 
	Runnable {
	final Audioplayer_1608603696_5d5f1ebbf0 owner;
	
	Audioplayer_1608603528_e2d9c562c0$19(Audioplayer_1608603696_5d5f1ebbf0 this$0) {
		this.owner = this$0;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// A long toast replaces the info dialog when track info cannot be fetched.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}
}
