package com.welnerex.family;

import android.os.AsyncTask;

/** A look-up of a track's info, run off the main thread, that a screen can cancel. */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
